// Stand-in (test double) for the app's server and its identity (sign-in) service, in one small
// in-memory HTTPS server on localhost, for the tests, the launch and a person's own runs. Not the
// real server. Start: StandInServer.start(port) or main(--port N); see README.md, Stand-ins.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class StandInServer private constructor(private val http: HttpsServer, private val root: HeldCertificate, val trustStore: File) {
    val port: Int = http.address.port
    /** https://localhost:PORT, the address to give the app. */
    val origin: String = "https://localhost:$port"

    /** The data, knobs and seeding functions. [reset] replaces it, so read it through the server each time. */
    @Volatile var data: Store = Store(origin)
        private set

    /** The last requests since the last [reset], "METHOD /path", oldest first (at most 500). */
    val requests: List<String> get() = synchronized(log) { log.toList() }
    private val log = ArrayDeque<String>()

    /** Back to the seed: the default user and workspace, default knobs, nothing else, and an empty request log. */
    fun reset() { data = Store(origin); synchronized(log) { log.clear() } }

    /**
     * Makes this JVM trust the server: points the javax.net.ssl trust store properties at [trustStore].
     * Robolectric loads this class once per sandbox, so one JVM may run several stand-ins: the roots
     * in the stand-in trust store set before are copied in, so they stay trusted too.
     */
    fun trust() {
        val previous = System.getProperty("javax.net.ssl.trustStore")?.let(::File)
        if (previous != null && previous != trustStore && System.getProperty("javax.net.ssl.trustStorePassword") == TRUST_PASSWORD) {
            val old = KeyStore.getInstance("PKCS12").apply { previous.inputStream().use { load(it, TRUST_PASSWORD.toCharArray()) } }
            KeyStore.getInstance("PKCS12").run {
                trustStore.inputStream().use { load(it, TRUST_PASSWORD.toCharArray()) }
                old.aliases().toList().forEach { setCertificateEntry("$it-${previous.name}", old.getCertificate(it)) }
                trustStore.outputStream().use { store(it, TRUST_PASSWORD.toCharArray()) }
            }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    /** Plays the browser for an /oidc/auth URL the app opened: signs in [account] and returns the app's callback URI. */
    fun browserCallback(authorizeUrl: String, account: User = data.browserAccount): String = data.let { synchronized(it) { it.browserSignIn(authorizeUrl, account) } }

    fun shutdown() = http.stop(0)

    /** The root certificate in PEM form, for tools outside the JVM (curl --cacert). */
    fun rootPem(): String = root.certificatePem()

    private fun handle(exchange: HttpExchange) = exchange.use {
        val headers = Headers.Builder().apply { exchange.requestHeaders.forEach { (name, values) -> values.forEach { add(name, it) } } }.build()
        val req = Req(exchange.requestMethod, (origin + exchange.requestURI.rawPath + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")).toHttpUrl(),
            headers, exchange.requestBody.readBytes())
        synchronized(log) { log.addLast("${req.method} ${req.path}"); if (log.size > 500) log.removeFirst() }
        val store = data
        val resp = synchronized(store) {
            try {
                when {
                    req.path.startsWith("/api/v1/") -> store.appRoute(req)
                    req.path == "/invitation" -> Resp(200, "Open this link in the app.".encodeToByteArray(), "text/plain")
                    else -> store.identityRoute(req)
                }
            } catch (f: Fail) {
                f.resp(req.path)
            } catch (e: Exception) {
                Fail(500, "internal_error", e.toString()).resp(req.path)
            }
        }
        resp.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        resp.type?.let { exchange.responseHeaders.set("Content-Type", it) }
        exchange.sendResponseHeaders(resp.status, if (resp.body.isEmpty()) -1 else resp.body.size.toLong())
        if (resp.body.isNotEmpty()) exchange.responseBody.write(resp.body)
    }

    companion object {
        const val TRUST_PASSWORD = "standin"
        private var shared: StandInServer? = null

        /**
         * Starts a server on [port] (0 picks a free one) with a certificate made now, and writes a
         * PKCS12 trust store holding its root to [trustStore] (a temporary file by default).
         * Its threads are daemons when this runs on a daemon thread ([shared] does so).
         */
        @JvmStatic @JvmOverloads
        fun start(port: Int = 0, trustStore: File? = null): StandInServer {
            val root = HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in root").build()
            val leaf = HeldCertificate.Builder().signedBy(root).commonName("localhost").addSubjectAlternativeName("localhost").build()
            val certificates = HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build()
            val file = trustStore ?: File.createTempFile("standin-trust", ".p12").also { it.deleteOnExit() }
            file.absoluteFile.parentFile?.mkdirs()
            KeyStore.getInstance("PKCS12").run {
                load(null, null)
                setCertificateEntry("standin-root", root.certificate)
                file.outputStream().use { store(it, TRUST_PASSWORD.toCharArray()) }
            }
            // The JDK server closes each finished connection unannounced once 200 are idle, and every
            // client of a test run keeps its own open; a client reusing one then fails or retries.
            System.setProperty("sun.net.httpserver.maxIdleConnections", "100000")
            val http = HttpsServer.create(InetSocketAddress("localhost", port), 0)
            http.httpsConfigurator = HttpsConfigurator(certificates.sslContext())
            val daemon = Thread.currentThread().isDaemon
            http.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-server").apply { isDaemon = daemon } }
            val server = StandInServer(http, root, file)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }

        /** One server for the whole JVM, started (on daemon threads) and trusted on first use. Call [reset] between tests. */
        @JvmStatic @Synchronized
        fun shared(): StandInServer = shared ?: run {
            var started: Result<StandInServer>? = null
            Thread { started = runCatching { start() } }.apply { isDaemon = true; start(); join() }
            started!!.getOrThrow().also { it.trust(); shared = it }
        }
    }
}

/**
 * Runs the stand-in for a person's own use: `--port N` (default 8443), `--wechat` (WeChat sign-in
 * and account management on, market "cn"), `--new-account` (the next sign-in is an account that
 * has not accepted the terms), `--no-workspace`, `--trust-store FILE`. Prints the origin.
 */
fun main(args: Array<String>) {
    fun value(flag: String) = args.indexOf(flag).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val server = StandInServer.start(value("--port")?.toInt() ?: 8443, value("--trust-store")?.let(::File))
    server.data.run {
        if ("--wechat" in args) { wechatLoginEnabled = true; wechatAccountManagementEnabled = true; market = "cn" }
        if ("--new-account" in args) browserAccount = addUser("New User", email = "new@example.com", acceptedTerms = false)
        if ("--no-workspace" in args) browserAccount = addUser("Robin Park", email = "robin@example.com")
    }
    val pem = File(server.trustStore.absolutePath.removeSuffix(".p12") + ".pem").apply { writeText(server.rootPem()) }
    println("Stand-in server (app server + sign-in service) at ${server.origin}")
    println("Trust store: ${server.trustStore.absolutePath} (PKCS12, password ${StandInServer.TRUST_PASSWORD}); root certificate: ${pem.absolutePath}")
    println("Signed-in account: ${server.data.browserAccount.displayName}. Press Ctrl+C to stop.")
    Thread.currentThread().join()
}
