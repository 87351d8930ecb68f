/*
 * Supplies coroutine plumbing that starts suspend code directly on a caller's continuation.
 * SuspendTask drives a hand-written state machine and passes failures into invokeSuspend as
 * ResultChecks.Failure values. ScopeRunner and StoreAction start work and return either a result
 * or COROUTINE_SUSPENDED.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.coroutineScope

class TaskTag

object ResultChecks {
   class Failure(val exception: Throwable)

   fun throwOnFailure(value: Any?) {
      /**
       * invokeSuspend must call this on its input, or a failed resume is taken for an ordinary
       * value.
       */
      if (value is Failure) throw value.exception
   }
}

/**
 * A coroutine body run by hand: resumeWith hands the result to invokeSuspend and, unless it
 * suspends, resumes the completion with its value or exception.
 */
abstract class SuspendTask(val arity: Int, val completion: Continuation<Any?>?) : Continuation<Any?> {
   /**
    * Without a completion the task runs in EmptyCoroutineContext.
    */
   override val context get() = completion?.context ?: EmptyCoroutineContext

   open fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> = throw UnsupportedOperationException()

   abstract fun invokeSuspend(result: Any?): Any?

   override fun resumeWith(result: Result<Any?>) {
      val outcome = runCatching { invokeSuspend(result.getOrElse { ResultChecks.Failure(it) }) }
      // Exceptions from invokeSuspend become a failed Result for the completion, and completion
      // must not be null once the body finishes.
      if (outcome.getOrNull() !== COROUTINE_SUSPENDED) completion!!.resumeWith(outcome)
   }
}

/**
 * Runs action with a new coroutine scope as its value.
 */
object ScopeRunner {
   fun run(action: (Any?, Any?) -> Any?, completion: Continuation<Any?>): Any? = suspend {
      // action gets the scope and the continuation; when it returns COROUTINE_SUSPENDED it must
      // resume that continuation later, and coroutineScope also waits for any children launched in
      // the scope.
      coroutineScope { suspendCoroutineUninterceptedOrReturn<Any?> { action(this, it) } }
   }.startCoroutineUninterceptedOrReturn(completion)
}

/**
 * Variant 0 refreshes the store with the caller's continuation.
 */
class StoreAction(val store: AppStore, val completion: Continuation<Any?>?, val variant: Int) : (Any?, Any?) -> Any? {
   /**
    * Returns whatever refresh returns: Unit when the read finished at once, otherwise
    * COROUTINE_SUSPENDED.
    */
   override fun invoke(scope: Any?, completion: Any?): Any? = store.refresh(completion as Continuation<Any?>)
}
