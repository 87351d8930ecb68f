/*
 * Runs one of several small suspendable steps against an AppStore, picked by the variant byte
 * fixed at construction. invoke clones the job through create and starts the clone with
 * invokeSuspend. The first entry does the step; if the step suspended, a later resume returns the
 * result it is given. The label flag is the only state kept between those two entries.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class DictionaryJob(val store: AppStore, completion: Continuation<Any?>?, val variant: Byte) :
   SuspendTask(2, completion), (Any?, Any?) -> Any? {
   /**
    * False until the step has started; once true, invokeSuspend treats its argument as the step's
    * result instead of starting the step again.
    */
   var label: Boolean = false

   constructor(store: AppStore, tag: TaskTag?, completion: Continuation<Any?>?) : this(store, completion, 2)

   /**
    * The input is only cast and never passed on, since create ignores it; a value of the wrong
    * type for the variant (Boolean, FlowCollector or CoroutineScope) throws ClassCastException
    * before any work starts.
    */
   override fun invoke(value: Any?, completion: Any?): Any? {
      when (variant.toInt()) {
         0 -> {
            val flag = value as Boolean
            return (this.create(completion as Continuation<Any?>, flag) as DictionaryJob).invokeSuspend(Unit)
         }
         1 -> {
            val collector = value as FlowCollector<Any?>
            return (this.create(completion as Continuation<Any?>, collector) as DictionaryJob).invokeSuspend(Unit)
         }
         2 -> {
            val scope = value as CoroutineScope
            return (this.create(completion as Continuation<Any?>, scope) as DictionaryJob).invokeSuspend(Unit)
         }
         else -> {
            val flag = value as Boolean
            return (this.create(completion as Continuation<Any?>, flag) as DictionaryJob).invokeSuspend(Unit)
         }
      }
   }

   /**
    * Variants 0, 1 and 2 are kept as they are and any other becomes 3, so a job with variant 7
    * yields a clone with variant 3.
    */
   override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
      when (variant.toInt()) {
         0 -> return DictionaryJob(this.store, completion, 0)
         1 -> return DictionaryJob(this.store, completion, 1)
         2 -> return DictionaryJob(this.store, null as TaskTag?, completion)
         else -> return DictionaryJob(this.store, completion, 3)
      }
   }

   override fun invokeSuspend(result: Any?): Any? {
      when (variant.toInt()) {
         0 -> {
            var value: Any? = result
            if (this.label) {
               ResultChecks.throwOnFailure(value)
            } else {
               ResultChecks.throwOnFailure(value)
               val holder: StateHolder = this.store.state()
               this.label = true
               value = holder.current()
            }
            return value
         }
         1 -> {
            if (this.label) {
               ResultChecks.throwOnFailure(result)
            } else {
               ResultChecks.throwOnFailure(result)
               this.label = true
               // refresh receives this job as its continuation, so when it suspends, the resume
               // runs the label-true branch and returns Unit.
               if (this.store.refresh(this) === COROUTINE_SUSPENDED) {
                  return COROUTINE_SUSPENDED
               }
            }
            return Unit
         }
         2 -> {
            var value: Any? = result
            if (this.label) {
               ResultChecks.throwOnFailure(value)
            } else {
               ResultChecks.throwOnFailure(value)
               val action = StoreAction(this.store, null, 0)
               this.label = true
               value = ScopeRunner.run(action, this)
            }
            return value
         }
         else -> {
            var value: Any? = result
            if (this.label) {
               ResultChecks.throwOnFailure(value)
            } else {
               ResultChecks.throwOnFailure(value)
               val holder: StateHolder = this.store.state()
               this.label = true
               value = holder.current()
            }
            return value
         }
      }
   }
}
