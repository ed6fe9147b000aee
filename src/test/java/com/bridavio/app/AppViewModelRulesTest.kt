/*
 * Drives the real AppViewModel against a shared in-process server whose data is reset before each
 * test, checking its state rules. Each test calls start() to store a signed-in session and build
 * the view model, then waits until loading settles. It then calls instrument() to swap in a BoxApi
 * whose interceptor can hold chosen requests on a one-shot latch or answer chosen paths with a 503
 * error body. Tests then call view model methods and poll `vm.state` through await(). await()
 * idles the Robolectric main looper between checks so that posted updates land. instrument() must
 * follow start(), because `vm` is lateinit and throws until start() assigns it.
 */
package com.bridavio.app

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bridavio.app.data.ApiException
import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.CreateInventoryDraft
import com.bridavio.app.data.KeystoreSessionStore
import com.bridavio.app.data.signInSession
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** State rules of the real AppViewModel against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class AppViewModelRulesTest {
    /**
     * One server serves every test; setUp() resets it, so each test starts from the server's
     * default data.
     */
    private val server = StandInServer.shared()
    private val data get() = server.data
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Owned by the test; tearDown() clears it, which clears the view model it holds.
     */
    private val viewModels = ViewModelStore()
    private lateinit var vm: AppViewModel
    /**
     * A single-count latch: once counted down it stays open, so every held request and any later
     * gated one pass straight through.
     */
    private val gate = CountDownLatch(1)
    /**
     * Volatile because the interceptor reads it while a request runs, which may be on a thread
     * other than the test's; the default holds nothing.
     */
    @Volatile private var gated: (Request) -> Boolean = { false }
    /**
     * A path suffix to answer with 503; null lets every request reach the server.
     */
    @Volatile private var failing: String? = null

    private val state get() = vm.state.value
    /**
     * Throws ClassCastException unless the state is Ready, so use it only after waiting for Ready.
     */
    private val ready get() = state as AppState.Ready
    private val names get() = ready.items.map { it.name }

    @Before
    fun setUp() {
        server.reset()
        // commit() writes synchronously, so the origin is stored before start() builds the view
        // model.
        app.getSharedPreferences("server_configuration", Context.MODE_PRIVATE).edit().putString("origin", server.origin).commit()
    }

    @After
    fun tearDown() {
        // Releases any request still held so no interceptor call stays blocked for its 20 s wait
        // after the test ends.
        gate.countDown()
        viewModels.clear()
    }

    /** Signs in (cookies in the app's session store) and starts the view model as the app does after a restart. */
    private fun start() {
        signInSession(server, BoxApi(server.origin, KeystoreSessionStore(app)))
        // With the same store, ViewModelProvider returns the existing instance rather than a new
        // one.
        vm = ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]
    }

    /** The app's client, with requests that [gated] picks held until [gate] opens and those ending in [failing] answered 503. */
    private fun instrument() {
        // Startup requests already went through the default client; only calls made after this
        // replacement see the interceptor.
        vm.api = BoxApi(server.origin, KeystoreSessionStore(app), OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            // The await result is ignored, so after 20 s a held request proceeds anyway; await()
            // gives up after 15 s, so a stuck test fails first.
            if (gated(request)) gate.await(20, TimeUnit.SECONDS)
            // With `failing` null the let yields null, which is `!= true`, so the request
            // proceeds. Only a true suffix match builds the 503. For example, "/api/v1/me" matches
            // that path but not "/api/v1/workspaces".
            if (failing?.let(request.url.encodedPath::endsWith) != true) chain.proceed(request)
            else Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(503).message("Unavailable")
                .body("""{"error":{"code":"unavailable","message":"Server down"}}""".toResponseBody(BoxApi.JSON_MEDIA)).build()
        })
    }

    /**
     * Polls every 5 ms for up to 15 s. On timeout, check() throws IllegalStateException showing
     * the current state.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Runs main-thread work the view model posted, so the condition can see the new state.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out; state: $state" }
            Thread.sleep(5)
        }
    }

    /**
     * Any state other than Ready, or Ready still loading, keeps it waiting.
     */
    private fun awaitLoaded() = await { (state as? AppState.Ready)?.loading == false }

    /**
     * Locks on `data`, then drops every session the server holds, so the app's stored cookie no
     * longer signs anything in.
     */
    private fun expireServerSessions() = synchronized(data) { data.sessions.clear() }

    @Test
    fun startupFailureKeepsTheUserUnlessTheSessionExpired() {
        start()
        awaitLoaded()
        instrument()
        // The workspace list fails while the user lookup still succeeds, so the view model reaches
        // WorkspaceUnavailable with the server's message.
        failing = "/api/v1/workspaces"
        vm.refreshSession()
        await { state is AppState.WorkspaceUnavailable }
        assertEquals("Server down", (state as AppState.WorkspaceUnavailable).message)
        // Now the user lookup itself fails with 503: the state becomes SignedOut carrying the
        // message, but the stored session survives.
        failing = "/api/v1/me"
        vm.refreshSession()
        await { state is AppState.SignedOut }
        assertEquals(AppState.SignedOut(server.origin, "Server down"), state)
        // Only a 401 drops the stored session; then the sign-in screen shows no error.
        assertTrue(vm.api!!.hasSession())
        failing = null
        // With no failures injected but the server's sessions gone, the refresh signs out without
        // a message and drops the stored session.
        expireServerSessions()
        vm.refreshSession()
        await { state == AppState.SignedOut(server.origin) }
        assertFalse(vm.api!!.hasSession())
    }

    @Test
    fun failedRefreshShowsItsMessageAndUnauthorizedSignsOut() {
        start()
        awaitLoaded()
        instrument()
        // Matches the inventory listing, so only the refresh fails while the session stays valid.
        failing = "/inventory/entities"
        vm.refreshInventory()
        // A failed refresh stays in Ready and carries the server's message.
        await { (state as? AppState.Ready)?.message == "Server down" }
        assertFalse(ready.loading)
        failing = null
        expireServerSessions()
        vm.refreshInventory()
        await { state == AppState.SignedOut(server.origin) }
        // An empty load for the origin plus "/" shows that the sign-out removed the stored cookies
        // as well.
        assertTrue(KeystoreSessionStore(app).load(server.origin + "/").isEmpty())
    }

    @Test
    fun inventoryOfThePreviousWorkspaceIsDroppedAfterASwitch() {
        val home = data.defaultWorkspace
        data.addItem(home, "Lamp")
        // Two workspaces, so startup stops at WorkspaceChoice instead of opening one.
        data.addItem(data.addWorkspace("Cabin", data.defaultUser), "Kayak")
        start()
        await { state is AppState.WorkspaceChoice }
        val workspaces = (state as AppState.WorkspaceChoice).workspaces
        vm.chooseWorkspace(workspaces.single { it.id == home.id })
        awaitLoaded()
        assertEquals(listOf("Lamp"), names)
        instrument()
        // Holds only inventory requests for Home; Cabin's requests pass.
        gated = { "/workspaces/${home.id}/inventory/" in it.url.encodedPath }
        // The returned job is used later to know when this stale refresh has finished.
        val stale = vm.refreshInventory()
        vm.changeWorkspace()
        vm.chooseWorkspace(workspaces.single { it.name == "Cabin" })
        await { (state as? AppState.Ready)?.workspace?.name == "Cabin" && !ready.loading }
        // Releases Home's held response only after Cabin is shown, so it arrives late.
        gate.countDown()
        await { stale.isCompleted }
        // The late Home result is discarded: the list is still Cabin's single "Kayak".
        assertEquals("Cabin" to listOf("Kayak"), ready.workspace.name to names)
    }

    @Test
    fun loadMoreAppendsTheNextPageToTheLatestList() {
        // Five items at two per page give pages of 2, 2 and 1.
        data.maxPageSize = 2
        (1..5).forEach { data.addItem(data.defaultWorkspace, "Item $it") }
        start()
        awaitLoaded()
        assertEquals(listOf("Item 1", "Item 2"), names)
        instrument()
        // Only follow-up pages carry a cursor, so the first page already loaded stays unaffected
        // and the next-page request is held.
        gated = { it.url.queryParameter("cursor") != null }
        val more = vm.refreshInventory(append = true)
        // An item created while the page loads stays in the list the page is added to.
        vm.createEntity(CreateInventoryDraft(UUID.randomUUID().toString(), UUID.randomUUID().toString(), "Torch", "item", null, "count", "1")) {}
        await { names.firstOrNull() == "Torch" && !ready.busy }
        gate.countDown()
        await { more.isCompleted }
        // The held page (Item 3, Item 4) is appended after Torch and the first page rather than
        // replacing the list.
        assertEquals(listOf("Torch", "Item 1", "Item 2", "Item 3", "Item 4"), names)
        val last = vm.refreshInventory(append = true)
        await { last.isCompleted }
        assertEquals(listOf("Torch", "Item 1", "Item 2", "Item 3", "Item 4", "Item 5"), names)
        // The third page holds the last item, so no cursor remains.
        assertNull(ready.nextCursor)
    }

    @Test
    fun onlyThrottledServerAndNetworkFailuresAreRetryableReads() {
        val errors = listOf(ApiException(429, "rate_limited", ""), ApiException(500, "internal_error", ""), ApiException(404, "not_found", ""),
            IOException("timeout"), IllegalStateException("bad state"))
        // 429 and 500 count as retryable, 404 does not; an IOException does, an
        // IllegalStateException does not.
        assertEquals(listOf(true, true, false, true, false), errors.map { it.isRetryableOrganizingRead() })
    }
}
