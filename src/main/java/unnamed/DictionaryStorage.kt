/*
 * Tracks the dictionary files of one folder as a StateFlow, changed by copying files in and
 * deleting them. The list is read from disk once at construction; after that only import and
 * remove keep it in step with the folder.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

// The installed dictionary files in dir; a file's id is its name without .gz, .dsl, .dz (once each).
class DictionaryStorage(private val dir: String) {
    /**
     * A missing folder gives null from listFiles, so the list starts empty. Example id: de.dsl.gz
     * loses .gz, then .dsl, leaving de.
     */
    private val installed = MutableStateFlow(File(dir).listFiles().orEmpty().map(::installed))
    val dictionaries: StateFlow<List<InstalledDictionary>> = installed
    /**
     * Volatile so a cancel from another thread is seen by the import loop.
     */
    @Volatile private var cancelled = false

    private fun installed(file: File) =
        InstalledDictionary(file.name.removeSuffix(".gz").removeSuffix(".dsl").removeSuffix(".dz"), file.path)

    fun listFiles(dir: String): List<String>? = File(dir).list()?.toList()

    // Copies the file at name, or each file of the folder name, into dir.
    suspend fun import(name: String): OperationResult<Int> = withContext(Dispatchers.IO) {
        val source = File(name)
        if (!source.exists()) return@withContext OperationResult.Failure("Nothing to import at $name")
        // Cleared at the start, so a cancel issued before import begins has no effect; one issued
        // during the loop stops before the next file and keeps the files already copied.
        cancelled = false
        var count = 0
        // A folder contributes only its top-level regular files; an empty folder yields
        // Success(0).
        for (file in if (source.isDirectory) source.listFiles().orEmpty().filter { it.isFile } else listOf(source)) {
            if (cancelled) break
            val copy = installed(file.copyTo(File(dir, file.name), true))
            // Re-importing a file overwrites it and replaces its entry by path, moving it to the
            // end instead of adding a second one.
            installed.update { list -> list.filter { it.path != copy.path } + copy }
            count++
        }
        OperationResult.Success(count)
    }

    fun cancel() {
        cancelled = true
    }

    fun remove(dictionary: InstalledDictionary) {
        File(dictionary.path).delete()
        installed.update { it - dictionary }
    }
}
