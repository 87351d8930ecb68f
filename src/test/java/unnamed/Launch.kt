/*
 * Drives the main activity under Robolectric from system properties and prints the text it finally
 * shows. With a dictionaries property, a first activity imports it and waits until the index file
 * has content. A second activity then starts, carrying a search intent when a query is given.
 */
package unnamed

import android.app.SearchManager
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.example.research.MainActivity
import com.example.research.ReSearchApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a start, left out of the test run:
 * mvn test -Dtest=Launch [-Ddictionaries=file or folder to import first] [-Dquery=word]
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun launch() {
        System.getProperty("dictionaries")?.let {
            val start = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            start.viewModel.onAction(DownloadAction.Download(it))
            // Waiting stops only once the index file is non-empty and the text has also held
            // still.
            settle(start) { (start.application as ReSearchApplication).indexFile.length() > 0 }
        }
        val query = System.getProperty("query")
        val intent = if (query == null) Intent() else Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
        // Ready is always true here, so stillness alone ends the wait.
        println(settle(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()) { true })
    }

    // Runs the main looper until ready and the text has stayed the same for a while
    private fun settle(activity: MainActivity, ready: () -> Boolean): String {
        // The cast throws unless the content view's first child is a TextView.
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        var shown = ""
        var still = 0
        // The loop needs 20 unchanged passes in a row, at least half a second at 25 ms each, and
        // never returns if the text keeps changing.
        while (still < 20 || !ready()) {
            shadowOf(Looper.getMainLooper()).idle()
            still = if (view.text.toString() == shown) still + 1 else 0
            shown = view.text.toString()
            Thread.sleep(25)
        }
        return shown
    }
}
