/*
 * Searches one on-disk index for a query, combining the repository's search results for the
 * normalized query and for its alternate key, with duplicates removed. Results are stored in the
 * repository's result cache under the index key plus the sanitized query, so a repeated query
 * skips loading and reading. Cancellation and user-facing exceptions pass through, and other
 * failures become SearchFailedException with a localized message.
 */
package unnamed

import android.content.ComponentCallbacks2
import com.example.research.R
import java.io.File
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.yield

class FileSearchTask(
    private val environment: SearchRepository,
    private val query: String,
    private val cacheKey: String
) {
    suspend fun run(): List<IndexEntry> {
        // Blank queries return before any cache lookup or index load.
        if (query.isBlank()) return emptyList()

        val normalizedQuery = normalizeQuery(query).lowercase(Locale.ROOT).trim()

        val queryKey = toQueryKey(normalizedQuery)

        // Colons, newlines and tabs become underscores, so the query part of the key holds no
        // colon; for index key "idx" and query "a:b" the cache path is "idx:false:a_b".
        val safe = normalizedQuery
            .replace(":", "_")
            .replace("\n", "_")
            .replace("\t", "_")

        val cachePath = "$cacheKey:false:$safe"

        val cached = environment.resultCache.get(cachePath)
        if (cached != null) return cached

        try {
            val index = environment.indexLoader.load(cacheKey) { environment.loadIndex(cacheKey) }

            val limit = index.entryCount
            // An empty index returns an empty list, which is not cached.
            if (limit == 0) return emptyList()

            val file = File(cacheKey)

            if (!file.exists()) {
                throw IndexFileMissingException(cacheKey, null)
            }

            // The reader is closed when the block ends; its last expression puts direct hits
            // before scan matches, keeping the first entry for each length, offset and path.
            val results = IndexReader(file).use { reader ->
                val fuzzy = false

                val entries = environment.search(reader, index, normalizedQuery).toMutableList()

                // Search a second time with the alternate form of the query when it differs
                if (queryKey != normalizedQuery) {
                    entries.addAll(environment.search(reader, index, queryKey))
                }

                val matches = ArrayList<IndexEntry>()
                // The set is pre-filled with every direct hit, so the scan below adds only entries
                // not already found.
                val seen = HashSet<EntryKey>()
                for (entry in entries) {
                    seen.add(EntryKey(entry.length, entry.offset, entry.path))
                }

                // Linear scan over all index entries, matching names by substring
                if (fuzzy && limit <= 200000 && seen.size < 100 && normalizedQuery.length >= 2) {
                    reader.position = index.dataOffset
                    var offset = 0
                    while (offset < limit) {
                        // Give other coroutines a chance during long scans
                        if (offset % 1000 == 0) yield()
                        // The scan stops once 100 new matches are collected.
                        if (matches.size >= 100) break
                        val entry = environment.readEntry(reader, index)
                        val name = entry.name.lowercase(Locale.ROOT)
                        if (name.contains(normalizedQuery)) {
                            if (seen.add(EntryKey(entry.length, entry.offset, entry.path))) {
                                matches.add(entry.copy(name = name))
                            }
                        }
                        offset++
                    }
                }

                (entries + matches).distinctBy { EntryKey(it.length, it.offset, it.path) }
            }

            // Only successful results reach the cache, so a failed search is retried on the next
            // call.
            environment.resultCache.put(cachePath, results)

            return results
        } catch (e: CancellationException) {
            // Cancellation is rethrown unchanged, ahead of the general Exception handler.
            throw e
        } catch (e: OutOfMemoryError) {
            // Caches are fully trimmed before the error is wrapped; the message includes at most
            // the first 20 characters of the query and of the index key.
            environment.trimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
            val message = environment.context.getString(
                R.string.error_search_failed,
                query.take(20),
                cacheKey.take(20)
            )
            throw SearchFailedException(message, e)
        } catch (e: Exception) {
            // A UserFacingException is rethrown unchanged, and any other exception is wrapped.
            if (e is UserFacingException) throw e
            val message = environment.context.getString(
                R.string.error_search_failed,
                query.take(20),
                cacheKey.take(20)
            )
            throw SearchFailedException(message, e)
        }
    }
}
