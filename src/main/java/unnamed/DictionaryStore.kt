/*
 * Holds the shared transfer state and download log, and turns dictionary sources into installed
 * files and a search index. download fetches each chosen source into the cache folder, imports it
 * through DictionaryStorage and reports progress; the shared status is checked between files, so a
 * reset from the service stops the loop. rebuildIndex parses every installed file, writes the
 * binary index that SearchRepository reads and then empties the repository's caches.
 */
package unnamed

import android.content.ComponentCallbacks2
import java.io.DataOutputStream
import java.io.File
import java.net.URL
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class DownloadStateHolder {
    class Download {
        val status = MutableStateFlow<TransferState>(TransferState.Idle)
    }

    val download = Download()

    fun reset() {
        download.status.value = TransferState.Idle
    }
}

class DownloadTracker(val repository: DictionaryManager, onChange: () -> Unit) {
    val progress = MutableStateFlow(ProgressState(0, false))
}

// Keeps log lines until flush appends them to the file.
class DownloadLogger(private val file: File) {
    private val lines = ArrayList<String>()

    /**
     * Synchronized with flush, so lines logged on one thread are never lost between another
     * thread's append and clear.
     */
    @Synchronized fun log(line: String) {
        lines.add(line)
    }

    @Synchronized fun flush() {
        // Each buffered line gets its own newline; with nothing buffered nothing is appended.
        file.appendText(lines.joinToString("") { "$it\n" })
        lines.clear()
    }
}

class DictionaryStore(
    private val manager: DictionaryManager,
    private val storage: DictionaryStorage,
    private val stateHolder: DownloadStateHolder,
    private val tracker: DownloadTracker,
    private val logger: DownloadLogger,
    private val search: SearchRepository,
    private val index: File
) {
    // Ids whose source is newer than the installed file
    fun checkForUpdates(selected: List<DictionaryInfo>): Set<String> = selected.filter { info ->
        val file = File(storage.dictionaries.value.first { isSameDictionary(info, it) }.path)
        // Each selected entry needs an installed dictionary with the same id, or first throws
        // NoSuchElementException. The server's Last-Modified time in milliseconds is compared with
        // the file's; a server without that header reports 0 and never counts as newer.
        URL(info.url).openConnection().lastModified > file.lastModified()
    }.mapTo(LinkedHashSet()) { it.id }

    suspend fun download(ids: Set<String>) = withContext(Dispatchers.IO) {
        val status = stateHolder.download.status
        status.value = TransferState.Busy
        val language = Locale.getDefault().language
        // Only ids that were asked for and have an http or https URL are fetched, in the manager's
        // list order.
        val chosen = manager.dictionaries.first().filter { it.id in ids && DictionaryInfo.isDownloadable(it.url) }
        for ((i, info) in chosen.withIndex()) {
            if (status.value !is TransferState.Busy) break
            // The cache file is named from the URL, and DictionaryStorage derives the installed id
            // from that name.
            val file = File(manager.application.cacheDir, DictionaryInfo.fileName(info.url, language))
            URL(info.url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            storage.import(file.path)
            file.delete()
            // Example with three sources: 33 and running after the first, 100 and not running
            // after the third.
            tracker.progress.value = ProgressState(100 * (i + 1) / chosen.size, i + 1 < chosen.size)
            logger.log("Downloaded ${info.id} from ${info.url}")
        }
        status.value = TransferState.Idle
    }

    /**
     * Index: int entry count, long data offset, then per entry UTF name, long offset, int length,
     * UTF path. A headword is an unindented line not starting with #; its article is the indented
     * lines after it.
     */
    fun rebuildIndex() {
        val headword = Regex("""(?m)^([^\s#].*)\R?((?:[ \t].*\R?)*)""")
        val entries = storage.dictionaries.value.flatMap { dictionary ->
            val file = File(dictionary.path)
            val zipped = file.name.endsWith(".gz") || file.name.endsWith(".dz")
            // Files ending in .gz or .dz are read through GZIPInputStream; the text is decoded as
            // UTF-8.
            val text = (if (zipped) GZIPInputStream(file.inputStream()) else file.inputStream()).reader().use { it.readText() }
            headword.findAll(text).map { m ->
                val article = m.groups[2]!!
                // The offset is the article's character index in the decoded text. Example: for
                // the text word, newline, tab, article, newline, the headword is word and the
                // article starts at 5 with length 9.
                IndexEntry(m.groupValues[1].trim(), article.range.first.toLong(), article.value.length, file.path)
            }.toList()
        }
        DataOutputStream(index.outputStream().buffered()).use { out ->
            out.writeInt(entries.size)
            // Entries begin right after the 12-byte header: the 4-byte count plus this 8-byte
            // offset.
            out.writeLong(12)
            for (e in entries) {
                out.writeUTF(e.name)
                out.writeLong(e.offset)
                out.writeInt(e.length)
                out.writeUTF(e.path)
            }
        }
        // Drops the cached results and loaded indexes, so later searches read the new file rather
        // than data from the old one.
        search.trimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
    }
}
