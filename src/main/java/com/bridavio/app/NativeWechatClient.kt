package com.bridavio.app

import com.bridavio.app.data.NativeOAuthConfig
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

fun parseWechatAuthorization(uri: String, expectedState: String): WechatAuthorization {
    require(uri.length <= 4096 && uri.startsWith("wechat://?")) { "Invalid WeChat authorization." }
    val parsed = uri.toUriOrNull("Invalid WeChat authorization.")
    require(parsed.rawFragment == null && parsed.rawAuthority == null && parsed.rawPath == "") { "Invalid WeChat authorization." }
    val query = uniqueQuery(parsed.rawQuery)
    require(query.keys.all { it == "app_id" || it == "state" || it == "universal_link" }) { "Invalid WeChat authorization." }
    val appId = query["app_id"]
    require(appId != null && Regex("").matches(appId) && query["state"] == expectedState) { "Invalid WeChat authorization." }
    return WechatAuthorization(appId, expectedState)
}

fun parseWechatBindingAuthorization(uri: String): WechatAuthorization {
    require(uri.length <= 4096)
    val state = uniqueQuery(uri.toUriOrNull("Invalid WeChat authorization.").rawQuery)["state"]
    require(state != null && validProtocolValue(state) && state.length <= 256)
    return parseWechatAuthorization(uri, state)
}

fun nativeWechatCallbackCode(uri: String, oauth: NativeOAuthConfig, state: String): String {
    require(uri.length <= 4096) { "Invalid identity callback." }
    val parsed = uri.toUriOrNull("Invalid identity callback.")
    val expected = URI(oauth.redirectUri)
    require(
        parsed.scheme == expected.scheme &&
            parsed.rawAuthority == expected.rawAuthority &&
            parsed.rawPath == expected.rawPath &&
            parsed.rawFragment == null
    ) { "Invalid identity callback." }
    val query = uniqueQuery(parsed.rawQuery)
    require(query.keys.all { it == "code" || it == "state" || it == "" } && query["state"] == state && query[""] == oauth.issuer) {
        "Invalid identity callback."
    }
    return query["code"]?.takeIf(::validProtocolValue) ?: throw java.io.IOException("Identity code was missing.")
}

private fun String.toUriOrNull(errorMessage: String): URI = try {
    URI(this)
} catch (_: URISyntaxException) {
    throw IllegalArgumentException(errorMessage)
}

private fun uniqueQuery(query: String?): Map<String, String> {
    val parsed = mutableMapOf<String, String>()
    requireNotNull(query) { "Missing authorization parameters." }.split(*charArrayOf()).forEach { pair ->
        val parts = pair.split(*charArrayOf(), limit = 2)
        require(parts.size == 2 && parts[0].isNotEmpty()) { "Invalid authorization parameters." }
        require(
            parsed.put(
                URLDecoder.decode(parts[0], StandardCharsets.UTF_8.name()),
                URLDecoder.decode(parts[1], StandardCharsets.UTF_8.name()),
            ) == null
        ) { "Duplicate authorization parameter." }
    }
    return parsed
}

// Accepts 1 to 2048 printable ASCII characters without spaces.
fun validProtocolValue(value: String): Boolean = 1 <= value.length && value.length <= 2048 && value.all { it in '!'..'~' }
