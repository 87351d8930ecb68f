/*
 * Exercises the app under Robolectric through MainActivity, its view model and the application's
 * shared objects, with local HTTP servers serving dictionary files. Most tests first wait for the
 * first download-state check to settle, then drive actions and read back results from the stores,
 * the files in filesDir and the activity's text. Servers started by serve are stopped after each
 * test.
 */
package unnamed

import android.app.SearchManager
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.example.research.MainActivity
import com.example.research.ReSearchApplication
import com.example.research.feature.download.service.DictionaryForegroundService
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.zip.GZIPOutputStream
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * setup runs onCreate, so the first use also starts the state collection; each test gets a new
     * activity and application.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val app get() = activity.application as ReSearchApplication
    private val vm get() = activity.viewModel
    /**
     * The same default language that downloads and checks use, so the saved check strings match.
     */
    private val lang = Locale.getDefault().language
    private val servers = ArrayList<HttpServer>()

    @After fun stopServers() = servers.forEach { it.stop(0) }

    private fun state() = vm.uiState.value.downloadState

    /**
     * Runs the posted main-thread work, then polls up to 500 times at 10 ms, about five seconds,
     * before failing.
     */
    private fun settle(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("never settled")
    }

    // Serves one small dictionary at every path, modified at the given time
    private fun serve(modified: Long): String {
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val time = Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)
            // checkForUpdates reads this header through URLConnection.lastModified, in RFC 1123
            // form.
            exchange.responseHeaders.add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(time))
            // One headword, word, with one indented article line.
            val body = "word\n\tarticle\n".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        servers.add(server)
        return "http://127.0.0.1:${server.address.port}/"
    }

    /**
     * One day ahead, so the source is always newer than a freshly installed file.
     */
    private fun newer() = serve(System.currentTimeMillis() + 86_400_000)

    // A folder with en.dsl and the gzipped de.dsl.gz
    private fun dictionaries(): File {
        val dir = File(app.cacheDir, "in").apply { mkdirs() }
        // The #NAME line is skipped by the headword pattern, leaving café, cafeteria and cat.
        File(dir, "en.dsl").writeText("#NAME \"en\"\ncafé\n\tcoffee\ncafeteria\n\tdiner\ncat\n\tanimal\n")
        // The .gz name gives the id de in storage and makes rebuildIndex unzip the file.
        GZIPOutputStream(File(dir, "de.dsl.gz").outputStream()).use { it.write("Haus\n\thouse\n".toByteArray()) }
        return dir
    }

    /**
     * Installs only en.dsl, giving one dictionary with id en.
     */
    private fun install() = runBlocking { app.storage.import(File(dictionaries(), "en.dsl").path) }

    private fun search(query: String): String {
        val intent = Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
        // A fresh activity started with ACTION_SEARCH runs one search and shows the result text.
        return text(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get())
    }

    /**
     * The only child of the content view is the TextView set in onCreate.
     */
    private fun text(screen: MainActivity) =
        (screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()

    @Test fun startShowsFirstCheck() {
        // With nothing installed, the first check settles on NoDictionaries, and the text shows
        // that name.
        settle { state() == DownloadState.NoDictionaries }
        assertEquals("NoDictionaries", text(activity))
    }

    @Test fun importInstallsRefreshesAndIndexes() {
        settle { state() == DownloadState.NoDictionaries }
        // A folder path imports both files, en.dsl and de.dsl.gz.
        vm.onAction(DownloadAction.Download(dictionaries().path))
        // Waits for the follow-up check and for a non-empty index file.
        settle { state() == DownloadState.UpToDate && app.indexFile.length() > 0 }
        assertEquals(setOf("en", "de"), app.storage.dictionaries.value.map { it.id }.toSet())
        runBlocking {
            assertEquals(DownloadEvent.DictionariesImported, withTimeout(5000) { vm.events.first() })
            // A path that does not exist gives Failure and emits no event, as the short timeout
            // below confirms.
            assertTrue(vm.downloadDictionary("/missing") is OperationResult.Failure)
            assertNull(withTimeoutOrNull(300) { vm.events.first() })
            // A successful import must clear the pending up-to-date flag.
            vm.pendingUpToDate = true
            vm.downloadDictionary(File(app.cacheDir, "in/en.dsl").path)
            assertFalse(vm.pendingUpToDate)
        }
    }

    @Test fun checkComparesSourcesAndDropsStaleEntries() = runBlocking<Unit> {
        settle { state() == DownloadState.NoDictionaries }
        install()
        // en has an installed file and a newer source; gone has no file.
        app.manager.importWords(DictionaryInfo("en", newer() + "en.dsl"))
        app.manager.importWords(DictionaryInfo("gone", newer() + "gone.dsl"))
        assertEquals(DownloadState.NeedsUpdate(setOf("en")), vm.checkDictionaries())
        // Only en was reported, and the entry without a file is dropped from the stored list.
        assertEquals(listOf("en"), app.manager.dictionaries.first().map { it.id })
        // Replacing en with a source whose Last-Modified time is far older than the installed file
        // makes it current.
        app.manager.importWords(DictionaryInfo("en", serve(1_000_000_000_000) + "en.dsl"))
        assertEquals(DownloadState.UpToDate, vm.checkDictionaries())
    }

    @Test fun checkFailsOnlyWithNothingInstalled() = runBlocking<Unit> {
        settle { state() == DownloadState.NoDictionaries }
        // An existing but empty folder leaves nothing installed.
        File(app.manager.dictionaryDir).mkdirs()
        app.manager.importWords(DictionaryInfo("gone", ""))
        // The store can no longer write, so dropping the stale entry fails
        File(app.filesDir, "datastore/app.preferences_pb.tmp/x").mkdirs()
        // With nothing installed the failed write surfaces as an Error state.
        assertTrue(vm.checkDictionaries() is DownloadState.Error)
        install()
        // With en installed the same unwritable store still gives UpToDate.
        assertEquals(DownloadState.UpToDate, vm.checkDictionaries())
        // A cancelled check ends with the cancellation, not a result
        var thrown: Throwable? = null
        // cancel() cancels the launched job itself before the check is called.
        launch { cancel(); thrown = runCatching { vm.checkDictionaries() }.exceptionOrNull() }.join()
        assertTrue(thrown is CancellationException)
    }

    @Test fun savedCheckIsReused() = runBlocking<Unit> {
        settle { state() == DownloadState.NoDictionaries }
        install()
        app.manager.importWords(DictionaryInfo("en", newer() + "en.dsl"))
        // Status, language and comma-separated ids are joined by bars; a saved UpToDate for the
        // current language is reused without a network check.
        app.manager.saveCheckStatus("UpToDate|$lang|")
        vm.refreshState()
        assertEquals(DownloadState.UpToDate, vm.currentStatus)
        // A different language makes the saved status stale, so a new check runs and its result is
        // saved back.
        app.manager.saveCheckStatus("UpToDate|xx|")
        vm.refreshState()
        assertEquals(DownloadState.NeedsUpdate(setOf("en")), vm.currentStatus)
        assertEquals("NeedsUpdate|$lang|en", app.manager.loadCheckStatus())
        // enx.dsl is not there, so en stays missing; de is dropped
        app.manager.importWords(DictionaryInfo("en", serve(1_000_000_000_000) + "enx.dsl"))
        app.manager.saveCheckStatus("NeedsUpdate|$lang|en,de")
        vm.refreshState()
        assertEquals(DownloadState.NeedsUpdate(setOf("en")), vm.currentStatus)
    }

    @Test fun downloadSelectedFetchesAndLogs() {
        // fr has no installed file and a newer source at an http URL, so it can be downloaded.
        runBlocking { app.manager.importWords(DictionaryInfo("fr", newer() + "fr.dsl")) }
        vm.onAction(DownloadAction.DownloadSelected(setOf("fr")))
        // Waits until the file is installed and the loop has set the status back to Idle.
        settle { app.storage.dictionaries.value.any { it.id == "fr" } && app.stateHolder.download.status.value == TransferState.Idle }
        // One source: 100 * 1 / 1 is 100, and 1 < 1 is false.
        assertEquals(ProgressState(100, false), app.tracker.progress.value)
        app.logger.flush()
        // One line for the one download; the log stays in memory until flush.
        assertEquals(1, File(app.filesDir, "download.log").readLines().size)
    }

    @Test fun stopReachesTheService() {
        // Busy as if a transfer were running, with one unflushed log line.
        app.stateHolder.download.status.value = TransferState.Busy
        app.logger.log("fetching")
        vm.onAction(DownloadAction.Stop)
        // The Stop action starts the service; Robolectric only records the intent, so the test
        // starts the service by hand.
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(DictionaryForegroundService::class.java, intent).create().startCommand(0, 1)
        assertEquals(TransferState.Idle, app.stateHolder.download.status.value)
        // The service's flush writes the buffered line to the log file.
        assertEquals(listOf("fetching"), File(app.filesDir, "download.log").readLines())
    }

    @Test fun removeDeletesTheDictionary() {
        install()
        val installed = app.storage.dictionaries.value.single()
        vm.onAction(DownloadAction.Remove(installed))
        // Waits for the entry to leave the storage list; the file must be gone as well.
        settle { app.storage.dictionaries.value.isEmpty() }
        assertFalse(File(installed.path).exists())
    }

    @Test fun screenSettingsTakeEffect() {
        // An entry with an empty URL is never downloadable, so the check finds nothing installed.
        runBlocking { app.manager.importWords(DictionaryInfo("en", "")) }
        vm.onAction(DownloadAction.SelectSource(DictionarySource.SYSTEM))
        vm.onAction(DownloadAction.SetFilter(DictionaryFilter.ALL))
        vm.onAction(DownloadAction.SetEnabled("en", false))
        vm.onAction(DownloadAction.SetLanguage("xx"))
        vm.onAction(DownloadAction.Refresh)
        // The Refresh check saves its result with the language set just before it.
        settle { runBlocking { app.manager.loadCheckStatus() } == "NoDictionaries|xx|" }
        runBlocking {
            // The stored source and filter are the enum names.
            assertEquals("SYSTEM", app.manager.getCacheStore.first())
            assertEquals("ALL", app.manager.settingsStore.first())
            assertFalse(app.manager.dictionaries.first().single().enabled)
        }
        vm.onAction(DownloadAction.ClearCache(listOf("en")))
        // ClearCache drops en from the stored list.
        settle { runBlocking { app.manager.dictionaries.first() }.isEmpty() }
    }

    @Test fun dictionaryListStore() = runBlocking<Unit> {
        val manager = app.manager
        manager.importWords(DictionaryInfo("a", "u"))
        manager.importWords(DictionaryInfo("b", "u"))
        manager.importWords(DictionaryInfo("a", "v"))
        manager.setDictionaryEnabled("b", false)
        // Re-adding a moves it behind b with its new URL, while b keeps its disabled flag.
        assertEquals(listOf(DictionaryInfo("b", "u", false), DictionaryInfo("a", "v")), manager.dictionaries.first())
        manager.updateDictionary("b", true)
        manager.updateDictionary("c", true)
        manager.updateDictionary("c", false)
        // c is added and removed again, leaving only b in the updates set.
        assertEquals(setOf("b"), manager.getWordStore.first())
        manager.archiveDictionary("a")
        // Archiving also drops a from the dictionary list.
        assertEquals(setOf("a"), manager.historyStore.first())
        manager.exportDictionary("b")
        assertEquals(setOf("b"), manager.getFavoriteStore.first())
        manager.selectDictionary("b")
        assertEquals("b", manager.readSelectedDictionary())
        manager.deleteDictionary("b")
        // Deleting b leaves the list empty.
        assertEquals(emptyList<DictionaryInfo>(), manager.dictionaries.first())
        install()
        manager.importWords(DictionaryInfo("en", ""))
        manager.importWords(DictionaryInfo("lost", ""))
        manager.refreshIndex()
        // Only en has an installed file whose name starts with its id, so lost is dropped.
        assertEquals(listOf("en"), manager.dictionaries.first().map { it.id })
        // Undecodable JSON reads as an empty list.
        assertEquals(emptyList<Any>(), manager.readDictionaryList("[{"))
    }

    @Test fun wordListAndSettings() = runBlocking<Unit> {
        val manager = app.manager
        // The duplicate collapses, so the stored words are x and y before y is removed.
        manager.addEntries(listOf("x", "y", "x"))
        manager.removeEntry("y")
        assertEquals(listOf("x"), manager.wordFlow.first())
        assertEquals(listOf("x"), manager.readWordList(manager.wordStore.first() as String))
        manager.setSyncEnabled(true)
        assertEquals(true, manager.syncStore.first())
        // With nothing stored, only highlightMatches is expected to be on.
        assertEquals(SearchSettings(false, false, false, true), manager.readSettings())
    }

    @Test fun searchFindsHeadwords() {
        runBlocking { app.storage.import(dictionaries().path) }
        // Indexes en.dsl and the gzipped de.dsl.gz together.
        app.store.rebuildIndex()
        // For a mixed-case, accented query, café and cafeteria are expected in file order, but not
        // cat.
        assertEquals("café\ncafeteria", search("Café"))
        assertEquals("Haus", search("haus"))
        // A blank query shows no names.
        assertEquals("", search(" "))
        app.indexFile.delete()
        // A repeated query for haus still succeeds after the file is deleted, while a new query
        // reports the missing file by its path.
        assertEquals("Haus", search("haus"))
        assertEquals("Index file missing: ${app.indexFile.path}", search("cat"))
    }

    @Test fun searchWithoutIndexFails() {
        // With no index ever built, the message names the query and the failure.
        assertTrue(search("cat").startsWith("Search for \"cat\" failed in"))
    }

    @Test fun storeTasksRunOverTheAppStore() = runBlocking<Unit> {
        // Runs DictionaryJob directly on this coroutine's continuation, returning its value or
        // suspending until the job resumes it.
        suspend fun job(store: AppStore, variant: Byte, value: Any?) =
            suspendCoroutineUninterceptedOrReturn<Any?> { DictionaryJob(store, null, variant).invoke(value, it) }
        val store = app.appStore
        assertNull(job(store, 0, true))
        assertEquals(Unit, job(store, 1, FlowCollector<Any?> {}))
        assertNotNull(job(store, 3, true))
        assertEquals(Unit, job(store, 2, this))
        // The file holds text that is not a valid preferences file, so reading it throws and the
        // job fails.
        val file = File(app.filesDir, "bad.preferences_pb").apply { writeText("bad") }
        val broken = AppStore(PreferenceDataStoreFactory.create { file })
        assertThrows(Exception::class.java) { runBlocking { job(broken, 2, this) } }
    }
}
