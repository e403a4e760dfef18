/*
 * Runs the TaskRunnable selectors that act on Firebase apps and Firestore instances, and checks
 * each selector's success and failure paths. Every selector runs on a separate thread that off
 * joins. go returns what Reply recorded (null on success, otherwise the thrown exception), while
 * source returns the Task of a TaskCompletionSource. The apps come from newApp, so each test
 * instance works on freshly named apps.
 */
package app.tasks

import app.tasks2.*
import com.google.android.gms.tasks.*
import com.google.firebase.firestore.*
import firebase.AppInstance
import io.flutter.plugins.firebase.auth.d_2
import io.flutter.plugins.firebase.firestore.*
import logging.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import java.io.*

@RunWith(RobolectricTestRunner::class)
class FirebaseSelectorsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val r = newApp()
    private val fs = g.a(r)

    private fun go(sel: Int, target: Any?) = Reply().also { off { TaskRunnable(sel, target, it).run() } }.got

    private fun source(sel: Int, target: Any?) = TaskCompletionSource<Any?>().also { off { TaskRunnable(sel, target, it).run() } }.task

    // Creates the database file and its -wal sibling at the path used for the app's default
    // database, with "(default)" percent-encoded as %28default%29. This gives the
    // clear-persistence selectors files to delete.
    private fun files(app: String) = ctx.getDatabasePath("firestore.$app.%28default%29").let {
        it.parentFile!!.mkdirs()
        listOf(it, File("$it-wal")).onEach { f -> f.createNewFile() }
    }

    @Test
    fun sel0DeletesApp() {
        AppInstance("s0", ctx)
        // Deleting the same app a second time fails with IllegalStateException.
        assertTrue(source(0, "s0").isSuccessful)
        assertTrue(source(0, "s0").exception is IllegalStateException)
    }

    @Test
    fun sel8ClearsPersistence() {
        val made = files("app")
        val db = FirebaseFirestore(ctx, "(default)", "app")
        assertTrue(source(8, db).isSuccessful && made.none { it.exists() })
        // A directory holding a file now sits at the database path, so the next clear fails with
        // I_2.
        File(made[0], "x").apply { parentFile!!.mkdirs() }.createNewFile()
        assertTrue(source(8, db).exception is I_2)
    }

    @Test
    fun sel15ResetsAuthPlugin() {
        d_2.Z[1] = "cred"
        // When c throws, its IOException propagates and the entry in d_2.Z stays. A normal reset
        // succeeds and empties it.
        assertTrue(source(15, object : d_2() { override fun c(): Unit = throw IOException() }).exception is IOException)
        assertEquals(1, d_2.Z.size)
        assertTrue(source(15, d_2()).isSuccessful && d_2.Z.isEmpty())
    }

    @Test
    fun sel16ClearsPersistenceThroughPlugin() {
        val made = files(r.a)
        assertEquals(listOf(null), go(16, r))
        assertTrue(made.none { it.exists() })
        // After ensureConfigured has run on k, clearing persistence fails with I_2.
        fs.k.ensureConfigured()
        assertTrue(go(16, r).single() is I_2)
    }

    @Test
    fun sel17And20SwitchNetwork() {
        assertEquals(listOf(null), go(20, r))
        // Selector 20 turns the client network off and 17 turns it back on. After j has run, both
        // selectors report IllegalStateException.
        assertFalse(fs.k.client!!.networkEnabled)
        assertEquals(listOf(null), go(17, r))
        assertTrue(fs.k.client!!.networkEnabled)
        fs.j()
        assertTrue(go(17, r).single() is IllegalStateException)
        assertTrue(go(20, r).single() is IllegalStateException)
    }

    @Test
    fun sel18SetsLogLevel() {
        // true sets the logger level to DEBUG, and false sets it to WARN.
        assertEquals(listOf(null), go(18, true))
        assertEquals(LogLevel.DEBUG, Logger.level)
        go(18, false)
        assertEquals(LogLevel.WARN, Logger.level)
    }

    @Test
    fun sel19TerminatesAll() {
        val plugin = g()
        val other = g.a(newApp())
        plugin.handlers["s"] = 1
        // Selector 19 succeeds, empties g.Y and the plugin's handlers, and terminates the clients
        // of every instance, including the one made for another app.
        assertTrue(source(19, plugin).isSuccessful && g.Y.isEmpty() && plugin.handlers.isEmpty())
        assertTrue(fs.k.client!!.terminated && other.k.client!!.terminated)
    }

    @Test
    fun sel21WaitsForPendingWrites() {
        // Selector 21 succeeds until j has run on the instance, then reports
        // IllegalStateException.
        assertEquals(listOf(null), go(21, r))
        fs.j()
        assertTrue(go(21, r).single() is IllegalStateException)
    }

    @Test
    fun sel22TerminatesOne() {
        // Selector 22 removes the instance from g.Y and terminates its client. For an app named
        // "none" it fails, and g.Y keeps its size.
        assertEquals(listOf(null), go(22, r))
        assertTrue(!g.Y.containsKey(fs) && fs.k.client!!.terminated)
        val size = g.Y.size
        assertTrue(go(22, r_2("none")).single() is IllegalStateException)
        assertEquals(size, g.Y.size)
    }
}
