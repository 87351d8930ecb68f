/*
 * Reads the binary search index: loadIndex takes the header's entry count and data offset, and
 * search seeks an IndexReader to that offset and scans every entry. The LRU result cache and
 * IndexLoader hold data built from the current index, and trimMemory drops both. toQueryKey strips
 * accents after decomposing, so Café becomes Cafe while case stays as it is.
 */
package unnamed

import android.content.Context
import android.util.LruCache
import java.io.DataInputStream
import java.io.File
import java.io.RandomAccessFile
import java.text.Normalizer
import java.util.Locale

data class SearchIndex(val entryCount: Int, val dataOffset: Long)

data class IndexEntry(val name: String, val offset: Long, val length: Int, val path: String)

data class EntryKey(val length: Int, val offset: Long, val path: String)

class IndexReader(file: File) : RandomAccessFile(file, "r") {
    var position: Long
        get() = filePointer
        set(value) = seek(value)
}

// One loaded index per key
class IndexLoader : HashMap<String, SearchIndex>() {
    /**
     * Synchronized, so each key's loader runs once until the map is cleared, even when several
     * threads ask at the same time.
     */
    @Synchronized fun load(key: String, loader: () -> SearchIndex) = getOrPut(key, loader)
}

open class UserFacingException(message: String, cause: Throwable?) : Exception(message, cause)

class IndexFileMissingException(path: String, cause: Throwable?) : UserFacingException("Index file missing: $path", cause)

class SearchFailedException(message: String, cause: Throwable?) : Exception(message, cause)

/**
 * Composes to NFC and collapses each whitespace run to one space without trimming; example: a,
 * tab, space, b gives a b.
 */
fun normalizeQuery(text: String) = Normalizer.normalize(text, Normalizer.Form.NFC).replace(Regex("\\s+"), " ")

// The accent-free form
fun toQueryKey(text: String) = Normalizer.normalize(normalizeQuery(text), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

// Reads the index that DictionaryStore.rebuildIndex writes.
class SearchRepository(val context: Context) {
    /**
     * Holds at most 100 query results, each counting as one.
     */
    val resultCache = LruCache<String, List<IndexEntry>>(100)
    val indexLoader = IndexLoader()

    fun loadIndex(path: String) = DataInputStream(File(path).inputStream()).use { SearchIndex(it.readInt(), it.readLong()) }

    // Entries whose lower-cased name starts with query
    fun search(reader: IndexReader, index: SearchIndex, query: String): List<IndexEntry> {
        reader.position = index.dataOffset
        // Only the names are lower-cased, so query must already be lower case; caf matches café
        // and cafeteria. Every entry is read on each call, and an entry count of 0 gives an empty
        // list.
        return List(index.entryCount) { readEntry(reader, index) }.filter { it.name.lowercase(Locale.ROOT).startsWith(query) }
    }

    /**
     * Reads the fields in the order rebuildIndex writes them; RandomAccessFile.readUTF reads the
     * format that DataOutputStream.writeUTF produces.
     */
    fun readEntry(reader: IndexReader, index: SearchIndex) =
        IndexEntry(reader.readUTF(), reader.readLong(), reader.readInt(), reader.readUTF())

    fun trimMemory(level: Int) {
        resultCache.evictAll()
        indexLoader.clear()
    }
}
