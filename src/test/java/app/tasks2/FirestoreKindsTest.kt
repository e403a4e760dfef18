package app.tasks2

import android.util.Log
import async.WorkQueue
import authcallbacks.AuthCallback
import authresults.AuthResults
import bundle.BundleReader
import bundle.BundledQuery
import bundle.NamedQueryBundle
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.FirebaseFirestoreException.Code
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.LoadBundleTaskProgress
import com.google.firebase.firestore.LoadBundleTaskProgress.TaskState.RUNNING
import com.google.firebase.firestore.LoadBundleTaskProgress.TaskState.SUCCESS
import com.google.firebase.firestore.SetOptions
import core.LocalStore
import core.NamedQueryResult
import core.QueryTargetData
import time.AppContext
import time.TimestampInstant
import firebase.AppInstance
import io.flutter.plugins.firebase.auth.s_2
import io.flutter.plugins.firebase.firestore.D_2
import io.flutter.plugins.firebase.firestore.F_2
import io.flutter.plugins.firebase.firestore.g
import io.flutter.plugins.firebase.firestore.n_2
import io.flutter.plugins.firebase.firestore.o_2
import io.flutter.plugins.firebase.firestore.r_2
import io.flutter.plugins.firebase.firestore.u_2
import local.ListenSource
import local.ListenTarget
import local.ListenTargetState
import local.QueryEngine
import model.DocumentKey
import mutation.DeleteMutation
import mutation.PatchMutation
import mutation.Precondition
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import user.AuthUser
import java.io.ByteArrayInputStream
import java.util.Date
import kotlin.concurrent.thread
import io.flutter.plugins.firebase.auth.n_2 as AuthApp

class Reply : s_2 {
    val got = ArrayList<Any?>()
    override fun c(result: Any?) { got.add(result) }
    override fun a(error: Throwable) { got.add(error) }
}

private var apps = 0

fun newApp() = r_2("app${++apps}").also { AppInstance(it.a, RuntimeEnvironment.getApplication()) }

fun offMain(block: () -> Unit) = thread { block() }.join()

@RunWith(RobolectricTestRunner::class)
class FirestoreKindsTest {
    private val store = LocalStore(QueryEngine(), WorkQueue())
    private val docs = store.queryEngine.documents
    private val k1 = DocumentKey("c/1")
    private val k2 = DocumentKey("c/2")
    private val target = QueryTargetData("c", null, emptyList(), emptyList(), 5, null, null)

    private fun go(a: Any?, b: Any?, kind: Int) = Reply().also { offMain { TaskDispatcher(a, b, it, kind).run() } }

    private fun req(path: String, data: Map<Any?, Any?>?, opt: o_2 = o_2(null, null)) = n_2(path, data, opt, null, null)

    @Test
    fun kind3WritesOneBatch() {
        docs[k1] = mapOf("a" to 1)
        docs[k2] = mapOf("y" to 0)
        val tcs = TaskCompletionSource<Any>()
        val patch = PatchMutation(k2, mapOf("x" to 1), listOf(FieldPath(listOf("x"))), Precondition.of(true), emptyList())
        TaskDispatcher(store, listOf(DeleteMutation(k1, Precondition.NONE), patch), tcs, 3).run()
        val written = mapOf("y" to 0, "x" to 1)
        assertEquals(mapOf(k1 to null, k2 to written), store.state.views)
        assertEquals(mapOf(k2 to written), docs)
        assertTrue(tcs.task.isSuccessful)
        assertTrue(store.state.pendingWrites[null]!!.isEmpty())
        // A patch of a missing document fails the whole batch.
        val failing = listOf(DeleteMutation(k2, Precondition.NONE), PatchMutation(k1, mapOf(), listOf(), Precondition.of(true), listOf()))
        val e = assertThrows(FirebaseFirestoreException::class.java) { TaskDispatcher(store, failing, TaskCompletionSource<Any>(), 3).run() }
        assertEquals(Code.NOT_FOUND, e.code)
        assertEquals(mapOf(k2 to written), docs)
    }

    @Test
    fun kind4GetsNamedQuery() {
        val time = TimestampInstant(Date(7))
        store.queryEngine.namedQueries["q"] = NamedQueryBundle("q", BundledQuery(target, time))
        val tcs = TaskCompletionSource<NamedQueryResult?>()
        TaskDispatcher(store, "q", tcs, 4).run()
        assertEquals(NamedQueryResult("c", null, emptyList(), emptyList(), 5, time, null, null), tcs.task.result)
        val missing = TaskCompletionSource<NamedQueryResult?>()
        TaskDispatcher(store, "missing", missing, 4).run()
        assertNull(missing.task.result)
    }

    @Test
    fun kind5LoadsBundle() {
        fun el(json: String) = "${json.length}$json"
        val body = el("""{"namedQuery":{"name":"q","bundledQuery":{"parent":"c"},"readTime":5}}""") +
            el("""{"documentMetadata":{"name":"p/documents/c/d","exists":true}}""") +
            el("""{"document":{"name":"p/documents/c/d","fields":{"a":1}}}""")
        val n = body.length.toLong()
        val bundle = el("""{"metadata":{"id":"b","createTime":1,"totalDocuments":1,"totalBytes":$n}}""") + body
        var closed = false
        val stream = object : ByteArrayInputStream(bundle.toByteArray()) { override fun close() { closed = true } }
        val task = LoadBundleTask()
        TaskDispatcher(store, BundleReader(stream), task, 5).run()
        val done = LoadBundleTaskProgress(1, 1, n, n, null, SUCCESS)
        assertEquals(listOf(LoadBundleTaskProgress(0, 1, 0, n, null, RUNNING), done.copy(taskState = RUNNING), done), task.updates)
        assertTrue(closed)
        assertEquals(mapOf("a" to 1), store.state.views[DocumentKey("c/d")])
        assertEquals("c", store.queryEngine.namedQueries["q"]!!.query.target.path)
        // The same bundle again is reported loaded at once.
        val again = LoadBundleTask()
        TaskDispatcher(store, BundleReader(ByteArrayInputStream(bundle.toByteArray())), again, 5).run()
        assertEquals(listOf(done), again.updates)
        val bad = LoadBundleTask()
        TaskDispatcher(store, BundleReader(ByteArrayInputStream(body.toByteArray())), bad, 5).run()
        assertEquals(Code.INVALID_ARGUMENT, (bad.task.exception as FirebaseFirestoreException).code)
    }

    @Test
    fun kind10AllocatesListenTarget() {
        val engine = QueryEngine()
        engine.idGenerator.next = 4
        val state = ListenTargetState()
        TaskDispatcher(engine, state, target, 10).run()
        val listen = ListenTarget(target, 4, 0, ListenSource.LISTEN)
        assertEquals(4, state.id)
        assertEquals(6, engine.idGenerator.next)
        assertEquals(listen, state.target)
        assertEquals(listen, engine.queue.targets[4])
    }

    @Test
    fun kind18GetsIdToken() {
        val auth = FirebaseAuth.getInstance(AppContext.get("a18"))
        auth.currentUser = AuthUser("a18", "u")
        val got = ArrayList<Any>()
        val cb = object : AuthCallback {
            override fun success(result: AuthResults) { got.add(result) }
            override fun error(error: Throwable) { got.add(error) }
        }
        offMain { TaskDispatcher(AuthApp("a18"), cb, false, 18).run() }
        auth.currentUser = null
        offMain { TaskDispatcher(AuthApp("a18"), cb, false, 18).run() }
        assertEquals(AuthResults("u.1"), got[0])
        assertTrue((got[1] as IllegalStateException).message!!.startsWith("no-current-user"))
    }

    @Test
    fun kind19SetsIndexConfiguration() {
        val r = newApp()
        assertEquals(listOf(null), go(r, """{"indexes":[{"collectionGroup":"c"}],"fieldOverrides":[]}""", 19).got)
        assertEquals(1, (g.a(r).k.secondArg as LocalStore).fieldIndexes.size)
        assertTrue(go(r, "{", 19).got.single() is JSONException)
    }

    @Test
    fun kind20DeletesDocument() {
        val r = newApp()
        val fs = g.a(r)
        fs.document("c/d").set(mapOf("a" to 1), SetOptions.c)
        assertEquals(listOf(null), go(r, req("c/d", null), 20).got)
        assertNull(fs.read(DocumentKey("c/d")))
    }

    @Test
    fun kind21SetsDocumentByOptions() {
        val r = newApp()
        val fs = g.a(r)
        fs.document("c/d").set(mapOf("a" to 0, "b" to 1), SetOptions.c)
        fun set(data: Map<Any?, Any?>, opt: o_2): Any? {
            assertEquals(listOf(null), go(r, req("c/d", data, opt), 21).got)
            return fs.read(DocumentKey("c/d"))
        }
        assertEquals(mapOf("a" to 1, "b" to 1), set(mapOf("a" to 1), o_2(true, null)))
        assertEquals(mapOf("a" to 2, "b" to 1), set(mapOf("a" to 2, "z" to 9), o_2(null, listOf(listOf("a")))))
        assertEquals(mapOf("a" to 3), set(mapOf("a" to 3), o_2(null, null)))
    }

    @Test
    fun kind22GetsDocument() {
        val r = newApp()
        g.a(r).document("c/d").set(mapOf("a" to 1), SetOptions.c)
        assertEquals(listOf(mapOf("path" to "c/d", "data" to mapOf("a" to 1))), go(req("c/d", null), r, 22).got)
        assertEquals(listOf(mapOf("path" to "c/e", "data" to null)), go(req("c/e", null), r, 22).got)
    }

    @Test
    fun kind23CommitsBatch() {
        val r = newApp()
        val fs = g.a(r)
        fs.document("c/b").set(mapOf("v" to 0), SetOptions.c)
        val res = Reply()
        val writes = listOf(
            D_2(F_2.SET, "c/a", mapOf("x" to 1), o_2(null, null)), D_2(F_2.UPDATE, "c/a", mapOf("y" to 2), null),
            D_2(F_2.DELETE_TYPE, "c/b", null, null)
        )
        offMain { TaskDispatcher(r, writes, res, 23).run() }
        assertEquals(mapOf("x" to 1, "y" to 2), fs.read(DocumentKey("c/a")))
        assertNull(fs.read(DocumentKey("c/b")))
        // A SET without options aborts the batch before anything is written.
        offMain { TaskDispatcher(r, listOf(D_2(F_2.DELETE_TYPE, "c/a", null, null), D_2(F_2.SET, "c/x", mapOf(), null)), res, 23).run() }
        assertEquals(null, res.got[0])
        assertTrue(res.got[1] is NullPointerException)
        assertEquals(mapOf("x" to 1, "y" to 2), fs.read(DocumentKey("c/a")))
    }

    @Test
    fun kind24AppliesIndexSettings() {
        val r = newApp()
        val fs = g.a(r)
        val res = Reply()
        TaskDispatcher(r, u_2.ENABLE_INDEX_AUTO_CREATION, res, 24).run()
        val local = fs.k.secondArg as LocalStore
        val manager = fs.m
        assertTrue(local.indexAutoCreation)
        local.fieldIndexes.add("i")
        TaskDispatcher(r, u_2.DELETE_ALL_INDEXES, res, 24).run()
        assertSame(manager, fs.m)
        assertTrue(local.fieldIndexes.isEmpty())
        offMain { Tasks.await(local.queue.enqueue {}) }
        assertTrue(local.deletedIndexes.isEmpty())
        // Without a persistent cache there is no index manager.
        val other = newApp()
        g.a(other).j = FirebaseFirestoreSettings(true, Any())
        TaskDispatcher(other, u_2.ENABLE_INDEX_AUTO_CREATION, res, 24).run()
        assertNull(g.a(other).m)
        assertEquals(listOf(null, null, null), res.got)
        assertTrue(ShadowLog.getLogsForTag("FlutterFirestorePlugin").any { it.type == Log.DEBUG })
    }

    @Test
    fun kind25UpdatesFields() {
        val r = newApp()
        val fs = g.a(r)
        fs.document("c/d").set(mapOf("b" to mapOf("x" to 0)), SetOptions.c)
        assertEquals(listOf(null), go(r, req("c/d", mapOf("a" to 1, "b.c" to 2)), 25).got)
        assertEquals(mapOf("a" to 1, "b" to mapOf("x" to 0, "c" to 2)), fs.read(DocumentKey("c/d")))
        assertTrue(go(r, req("c/d", mapOf(5 to 1)), 25).got.single() is IllegalArgumentException)
        assertEquals(Code.NOT_FOUND, (go(r, req("c/e", mapOf("a" to 1)), 25).got.single() as FirebaseFirestoreException).code)
    }
}
