/*
 * Plain unit tests, with no UI, for the sign-in parsers: server origin normalization, WeChat
 * authorization URIs and the native identity callback. Each test pairs accepted inputs with a list
 * of near-miss inputs, and every one of them must throw IllegalArgumentException.
 */
package com.bridavio.app

import com.bridavio.app.data.BoxApi
import com.bridavio.app.data.NativeOAuthConfig
import com.bridavio.app.data.PreferencesServerOriginStore.Companion.normalizeHttpsOrigin
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The sign-in rules: server origins, and the WeChat authorization and identity callback URIs. */
class SignInRulesTest {
    /**
     * Runs the lambda, ignores its result and passes only if it throws IllegalArgumentException.
     */
    private fun refused(value: () -> Any?) = assertThrows(IllegalArgumentException::class.java) { value() }

    @Test
    fun anOriginIsHttpsWithoutPathCredentialsOrQuery() {
        // Normalizing trims spaces, lowercases the host and strips trailing slashes.
        // `requireOrigin` instead returns a URL whose string keeps one trailing slash.
        assertEquals("https://box.example", normalizeHttpsOrigin(" https://Box.Example/ "))
        assertEquals("https://localhost:8443", normalizeHttpsOrigin("https://localhost:8443//"))
        assertEquals("https://box.example/", BoxApi.requireOrigin("https://box.example").toString())
        // Refused inputs include blanks, a missing scheme, plain http even on localhost, and any
        // path, user info, query or fragment.
        listOf("", "   ", "box.example", "http://box.example", "http://localhost:8443", "https://box.example/api",
            "https://user:pw@box.example", "https://box.example/?next=1", "https://box.example/#top")
            .forEach { refused { normalizeHttpsOrigin(it) } }
    }

    @Test
    fun aWechatAuthorizationNamesAWechatAppAndEchoesTheState() {
        // The state is percent-decoded before it is compared, so "a%2Bb%3D" matches "a+b=". The
        // universal_link key is tolerated.
        val parsed = parseWechatAuthorization("wechat://?app_id=wx5f1c0d2b7a93e648&state=a%2Bb%3D&universal_link=x", "a+b=")
        assertEquals("wx5f1c0d2b7a93e648" to "a+b=", parsed.appId to parsed.state)
        // An unencoded "=" inside a value is kept, so state=s=1 yields "s=1".
        assertEquals("s=1", parseWechatBindingAuthorization("wechat://?state=s=1&app_id=wx0123456789abcdef").state)
        // Each refused URI changes one thing: uppercase hex in the app id, a 15-character id, a
        // prefix other than wx, a different state, a repeated state, an extra scope key, a state
        // without a value, an empty pair, a host, or another scheme.
        listOf(
            "wechat://?app_id=wx5F1C0D2B7A93E648&state=S", "wechat://?app_id=wx5f1c0d2b7a93e64&state=S",
            "wechat://?app_id=xx5f1c0d2b7a93e648&state=S", "wechat://?app_id=wx5f1c0d2b7a93e648&state=T",
            "wechat://?app_id=wx5f1c0d2b7a93e648&state=S&state=S", "wechat://?app_id=wx5f1c0d2b7a93e648&state=S&scope=x",
            "wechat://?app_id=wx5f1c0d2b7a93e648&state", "wechat://?app_id=wx5f1c0d2b7a93e648&&state=S",
            "wechat://host?app_id=wx5f1c0d2b7a93e648&state=S", "weixin://?app_id=wx5f1c0d2b7a93e648&state=S",
        ).forEach { refused { parseWechatAuthorization(it, "S") } }
    }

    @Test
    fun anIdentityCallbackCarriesCodeStateAndTheExactIssuer() {
        val oauth = NativeOAuthConfig(
            "https://id.example", "https://id.example/oidc", "app", "https://box.example/api", "session:exchange",
            emptyList(), "com.bridavio.app://callback", "com.bridavio.app://logout",
        )
        // The issuer is compared with the config's issuer URL after decoding, so a trailing slash
        // or another host is refused below.
        val iss = "iss=https%3A%2F%2Fid.example%2Foidc"
        // The code is percent-decoded, so "K%3D1" comes back as "K=1".
        assertEquals("K=1", nativeWechatCallbackCode("com.bridavio.app://callback?code=K%3D1&state=S&$iss", oauth, "S"))
        // Refused callbacks lack the issuer, name the wrong issuer, carry a different state or an
        // error parameter, use the logout URI, or add a fragment.
        listOf(
            "com.bridavio.app://callback?code=K&state=S", "com.bridavio.app://callback?code=K&state=S&iss=https%3A%2F%2Fid.example%2Foidc%2F",
            "com.bridavio.app://callback?code=K&state=S&iss=https%3A%2F%2Fother.example%2Foidc", "com.bridavio.app://callback?code=K&state=T&$iss",
            "com.bridavio.app://callback?code=K&state=S&$iss&error=x", "com.bridavio.app://logout?code=K&state=S&$iss",
            "com.bridavio.app://callback?code=K&state=S&$iss#f",
        ).forEach { refused { nativeWechatCallbackCode(it, oauth, "S") } }
        // A callback that is otherwise valid but has no code throws IOException, not the
        // IllegalArgumentException that the malformed cases above throw.
        assertThrows(IOException::class.java) { nativeWechatCallbackCode("com.bridavio.app://callback?state=S&$iss", oauth, "S") }
    }
}
