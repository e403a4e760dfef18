/*
 * Checks TaskDispatcher kinds 3 to 25 against a local store, query engines, Firebase Auth and
 * Firestore instances, and defines helpers that the selector tests share. Calls that report
 * through a callback run on a joined separate thread via off and are collected by Reply, so each
 * result list holds null for success or the thrown exception. Documents are seeded with put and
 * read back with doc, so tests compare stored maps before and after the dispatched work.
 */
package app.tasks2

import async.WorkQueue
import authcallbacks.*
import authresults.*
import bundle.*
import com.google.android.gms.tasks.*
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.*
import com.google.firebase.firestore.FirebaseFirestoreException.Code
import com.google.firebase.firestore.LoadBundleTaskProgress.TaskState.*
import core.*
import firebase.AppInstance
import io.flutter.plugins.firebase.auth.s_2
import io.flutter.plugins.firebase.firestore.*
import local.*
import model.DocumentKey
import mutation.*
import org.json.JSONException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import time.*
import user.AuthUser
import java.io.ByteArrayInputStream
import java.util.Date
import kotlin.concurrent.thread

/**
 * Callback recorder: each result, null included, and each error is appended to got in arrival
 * order.
 */
class Reply : s_2 {
    val got = ArrayList<Any?>()
    override fun c(result: Any?) { got += result }
    override fun a(error: Throwable) { got += error }
}

/**
 * Counter behind newApp, so every app made in the test process gets a new name.
 */
private var apps = 0

/**
 * Makes an r_2 named app1, app2 and so on, and registers an AppInstance for it with the
 * application context.
 */
fun newApp() = r_2("app${++apps}").also { AppInstance(it.a, RuntimeEnvironment.getApplication()) }

/**
 * Runs the block on a new thread and joins it, so the work finishes before the caller continues.
 * An exception thrown inside the block does not reach the caller.
 */
fun off(block: () -> Unit) = thread { block() }.join()

@RunWith(RobolectricTestRunner::class)
class FirestoreKindsTest {
    private val store = LocalStore(QueryEngine(), WorkQueue())
    // Query target data shared by the named-query and listen-target tests.
    private val qt = QueryTargetData("c", null, listOf(), listOf(), 5, null, null)
    private val r = newApp()
    private val fs = g.a(r)

    // Runs one kind with a fresh Reply and returns what it recorded.
    private fun go(a: Any?, b: Any?, kind: Int) = Reply().also { off { TaskDispatcher(a, b, it, kind).run() } }.got

    private fun req(p: String, d: Map<Any?, Any?>?, o: o_2 = o_2(null, null)) = n_2(p, d, o, null, null)

    private fun doc(path: String) = fs.read(DocumentKey(path))

    // Reads the Firestore error code from a reported exception.
    private fun code(e: Any?) = (e as FirebaseFirestoreException).code

    private fun put(path: String, data: Map<String, Any>) = fs.document(path).set(data, SetOptions.c)

    @Test
    fun kind3WritesOneBatch() {
        // Kind 3 applies the delete and the patch as one batch. Worked: c/2 holds {y:0}, and the
        // patch with mask x adds x=1, giving {y:0, x:1}. c/1 disappears from documents but shows
        // in views as null. The task succeeds, and the pending writes for a null user end empty.
        val (k1, k2) = listOf(DocumentKey("c/1"), DocumentKey("c/2"))
        val docs = store.queryEngine.documents
        docs[k1] = mapOf("a" to 1)
        docs[k2] = mapOf("y" to 0)
        val tcs = TaskCompletionSource<Any>()
        val patch = PatchMutation(k2, mapOf("x" to 1), listOf(FieldPath(listOf("x"))), Precondition.of(true), listOf())
        TaskDispatcher(store, listOf(DeleteMutation(k1, Precondition.NONE), patch), tcs, 3).run()
        val out = mapOf(k2 to mapOf("y" to 0, "x" to 1))
        assertEquals(listOf(mapOf(k1 to null) + out, out), listOf(store.state.views, docs))
        assertTrue(tcs.task.isSuccessful && store.state.pendingWrites[null]!!.isEmpty())
    }

    @Test
    fun kind4GetsNamedQuery() {
        val t = TimestampInstant(Date(7))
        store.queryEngine.namedQueries["q"] = NamedQueryBundle("q", BundledQuery(qt, t))
        fun get(q: String) = TaskCompletionSource<NamedQueryResult?>().also { TaskDispatcher(store, q, it, 4).run() }.task.result
        assertEquals(NamedQueryResult("c", null, listOf(), listOf(), 5, t, null, null), get("q"))
        assertNull(get("x"))
    }

    @Test
    fun kind5LoadsBundle() {
        // Each bundle element is its JSON text prefixed by that text's length in characters. Since
        // all of it is ASCII, this equals the byte length.
        fun el(json: String) = "${json.length}$json"
        val body = el("""{"documentMetadata":{"name":"c/d","exists":true}}""") +
            el("""{"document":{"name":"p/documents/c/d","fields":{"a":1}}}""")
        // totalBytes is the body's length only, so the metadata element is not counted.
        val n = body.length.toLong()
        val bundle = el("""{"metadata":{"id":"b","createTime":1,"totalDocuments":1,"totalBytes":$n}}""") + body
        fun load(s: String) = LoadBundleTask().also { TaskDispatcher(store, BundleReader(ByteArrayInputStream(s.toByteArray())), it, 5).run() }
        val done = LoadBundleTaskProgress(1, 1, n, n, null, SUCCESS)
        // The first load reports 0 of 1 documents and 0 of n bytes, then 1 document and n bytes
        // while running, then success. A second load of the same bundle reports success only, and
        // a body without metadata fails with INVALID_ARGUMENT.
        assertEquals(listOf(done.copy(0, 1, 0, taskState = RUNNING), done.copy(taskState = RUNNING), done), load(bundle).updates)
        assertEquals(mapOf("a" to 1), store.state.views[DocumentKey("c/d")])
        assertEquals(listOf(done), load(bundle).updates)
        assertEquals(Code.INVALID_ARGUMENT, code(load(body).task.exception))
    }

    @Test
    fun kind10AllocatesListenTarget() {
        val engine = QueryEngine()
        engine.idGenerator.next = 4
        engine.runner.execute("t") {}
        val state = ListenTargetState()
        TaskDispatcher(engine, state, qt, 10).run()
        val t = ListenTarget(qt, 4, 1, ListenSource.LISTEN)
        assertEquals(listOf(4, 6, t, t), listOf(state.id, engine.idGenerator.next, state.target, engine.queue.targets[4]))
    }

    @Test
    fun kind18GetsIdToken() {
        // Kind 18 reports the token "u.1" for user u. Once the current user is cleared, it reports
        // an error naming no-current-user.
        val auth = FirebaseAuth.getInstance(AppContext.get("a"))
        auth.currentUser = AuthUser("a", "u")
        val got = ArrayList<Any>()
        val cb = object : AuthCallback {
            override fun success(result: AuthResults) { got += result }

            override fun error(error: Throwable) { got += error }
        }
        fun go() = off { TaskDispatcher(io.flutter.plugins.firebase.auth.n_2("a"), cb, false, 18).run() }
        go()
        auth.currentUser = null
        go()
        assertEquals(AuthResults("u.1"), got[0])
        assertTrue("${got[1]}".contains("no-current-user"))
    }

    @Test
    fun kind19SetsIndexConfiguration() {
        // Kind 19 parses the index JSON: one empty index entry adds one field index, and malformed
        // JSON is reported as JSONException.
        assertEquals(listOf(null), go(r, """{"indexes":[{}]}""", 19))
        assertEquals(1, (fs.k.store as LocalStore).fieldIndexes.size)
        assertTrue(go(r, "{", 19).single() is JSONException)
    }

    @Test
    fun kind20DeletesDocument() {
        put("c/d", mapOf("a" to 1))
        // Kind 20 deletes the document and replies null.
        assertEquals(listOf(null), go(r, req("c/d", null), 20))
        assertNull(doc("c/d"))
    }

    @Test
    fun kind21SetsDocumentByOptions() {
        // Worked from {a:0, b:1}. Merge true with {a:1} gives {a:1, b:1}. Merging only field a
        // from {a:2, z:9} gives {a:2, b:1} and drops z. With no merge options, {a:3} replaces the
        // whole document.
        put("c/d", mapOf("a" to 0, "b" to 1))
        fun set(data: Map<Any?, Any?>, opt: o_2) = go(r, req("c/d", data, opt), 21) + doc("c/d")
        assertEquals(listOf(null, mapOf("a" to 1, "b" to 1)), set(mapOf("a" to 1), o_2(true, null)))
        assertEquals(listOf(null, mapOf("a" to 2, "b" to 1)), set(mapOf("a" to 2, "z" to 9), o_2(null, listOf(listOf("a")))))
        assertEquals(listOf(null, mapOf("a" to 3)), set(mapOf("a" to 3), o_2(null, null)))
    }

    @Test
    fun kind22GetsDocument() {
        put("c/d", mapOf("a" to 1))
        // Kind 22 takes the request first and the app second. It replies with the path and the
        // data, and the data is null for a missing document.
        fun get(p: String) = go(req(p, null), r, 22).single()
        assertEquals(mapOf("path" to "c/d", "data" to mapOf("a" to 1)), get("c/d"))
        assertEquals(mapOf("path" to "c/e", "data" to null), get("c/e"))
    }

    @Test
    fun kind23CommitsBatch() {
        put("c/b", mapOf("v" to 0))
        val res = Reply()
        fun go(vararg w: D_2) = off { TaskDispatcher(r, w.toList(), res, 23).run() }
        // Kind 23 applies set, update and delete in one commit: c/a becomes {x:1, y:2} and c/b is
        // removed.
        go(D_2(F_2.SET, "c/a", mapOf("x" to 1), o_2(null, null)), D_2(F_2.UPDATE, "c/a", mapOf("y" to 2), null), D_2(F_2.DELETE_TYPE, "c/b", null, null))
        val a = mapOf("x" to 1, "y" to 2)
        assertEquals(listOf(a, null), listOf(doc("c/a"), doc("c/b")))
        // A set with null options fails with NullPointerException, and the delete in the same
        // batch is not applied, so c/a keeps its data.
        go(D_2(F_2.DELETE_TYPE, "c/a", null, null), D_2(F_2.SET, "c/x", mapOf(), null))
        assertTrue(res.got[0] == null && res.got[1] is NullPointerException)
        assertEquals(a, doc("c/a"))
    }

    @Test
    fun kind24AppliesIndexSettings() {
        // Kind 24 turns on index auto creation. Deleting all indexes empties the field indexes and
        // leaves fs.m the same object. For another app whose j was assigned custom settings,
        // enabling leaves its m null and writes one plugin log line. Every reply is null.
        val res = Reply()
        fun set(app: r_2, u: u_2) = TaskDispatcher(app, u, res, 24).run()
        set(r, u_2.ENABLE_INDEX_AUTO_CREATION)
        val local = fs.k.store as LocalStore
        val m = fs.m!!
        assertTrue(local.indexAutoCreation)
        local.fieldIndexes.add("i")
        set(r, u_2.DELETE_ALL_INDEXES)
        assertTrue(m === fs.m && local.fieldIndexes.isEmpty())
        // Waits for the store's queue to drain, so any queued index deletion has run before
        // deletedIndexes is checked.
        off { Tasks.await(local.queue.enqueue {}) }
        assertTrue(local.deletedIndexes.isEmpty())
        val other = newApp()
        val o = g.a(other).apply { j = FirebaseFirestoreSettings(true, Any()) }
        set(other, u_2.ENABLE_INDEX_AUTO_CREATION)
        assertNull(o.m)
        assertEquals(listOf(null, null, null), res.got)
        assertEquals(1, ShadowLog.getLogsForTag("FlutterFirestorePlugin").size)
    }

    @Test
    fun kind25UpdatesFields() {
        // Kind 25 treats "b.c" as a path into map b, so {b:{x:0}} becomes {a:1, b:{x:0, c:2}}. A
        // non-string field key gives IllegalArgumentException, and a missing document gives
        // NOT_FOUND.
        put("c/d", mapOf("b" to mapOf("x" to 0)))
        assertEquals(listOf(null), go(r, req("c/d", mapOf("a" to 1, "b.c" to 2)), 25))
        assertEquals(mapOf("a" to 1, "b" to mapOf("x" to 0, "c" to 2)), doc("c/d"))
        assertTrue(go(r, req("c/d", mapOf(5 to 1)), 25).single() is IllegalArgumentException)
        assertEquals(Code.NOT_FOUND, code(go(r, req("c/e", mapOf("a" to 1)), 25).single()))
    }
}
