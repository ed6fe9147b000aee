// Stand-in for the Logto Android SDK (io.logto.sdk.android), which no registry serves: only the
// members this app calls. It signs in without a browser: each call is one HTTP POST (okhttp, off
// the main thread) to the identity endpoint that LogtoConfig names, which the project's stand-in
// server answers:
//   sign in:   {endpoint}/oidc/token  grant_type=urn:standin:sign-in, client_id, scope, resource?
//   token:     {endpoint}/oidc/token  grant_type=refresh_token, client_id, refresh_token, resource?
//   sign out:  {endpoint}/oidc/token/revocation  token=<refresh token>, client_id
// Tokens live in memory only. Every callback runs on the main thread.
package io.logto.sdk.android

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import io.logto.sdk.android.exception.LogtoException
import io.logto.sdk.android.type.AccessToken
import io.logto.sdk.android.type.LogtoConfig
import io.logto.sdk.android.type.SignInOptions
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class LogtoClient(val logtoConfig: LogtoConfig, application: Application) {
    private val http = OkHttpClient()
    @Volatile
    private var refreshToken: String? = null

    fun signIn(context: Activity, options: SignInOptions, completion: (LogtoException?) -> Unit) {
        val form = FormBody.Builder()
            .add("grant_type", "urn:standin:sign-in")
            .add("client_id", logtoConfig.appId)
            .add("scope", logtoConfig.scopes.joinToString(" "))
        // Only the first configured resource goes into the sign-in request, while the Logto SDK's
        // authorization request carries every entry of resources.
        logtoConfig.resources.firstOrNull()?.let { form.add("resource", it) }
        post(listOf("token"), form.build()) { error, json ->
            refreshToken = json?.text("refresh_token")
            completion(error ?: if (refreshToken == null) LogtoException("No refresh token was returned.") else null)
        }
    }

    fun getAccessToken(resource: String? = null, completion: (LogtoException?, AccessToken?) -> Unit) {
        val refresh = refreshToken
        if (refresh == null) {
            onMain { completion(LogtoException("Not signed in."), null) }
            return
        }
        val form = FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("client_id", logtoConfig.appId)
            .add("refresh_token", refresh)
        resource?.let { form.add("resource", it) }
        // Every call spends the refresh token on a new grant, even when a token for the same
        // resource was handed out moments before. The Logto SDK instead keeps access tokens per
        // resource and answers from that cache until they expire.
        post(listOf("token"), form.build()) { error, json ->
            json?.text("refresh_token")?.let { refreshToken = it }
            val token = json?.text("access_token")
            when {
                error != null -> completion(error, null)
                token == null -> completion(LogtoException("No access token was returned."), null)
                else -> completion(null, AccessToken(token))
            }
        }
    }

    fun signOut(context: Activity?, postLogoutRedirectUri: String, completion: (LogtoException?) -> Unit) {
        val refresh = refreshToken
        refreshToken = null
        if (refresh == null) {
            onMain { completion(null) }
            return
        }
        val form = FormBody.Builder()
            .add("token", refresh)
            .add("client_id", logtoConfig.appId)
            .build()
        post(listOf("token", "revocation"), form) { error, _ -> completion(error) }
    }

    /** Sends the form off the main thread and answers on it, with the JSON object of a 2xx reply. */
    private fun post(path: List<String>, form: FormBody, answer: (LogtoException?, JsonObject?) -> Unit) {
        val url = logtoConfig.endpoint.toHttpUrl().newBuilder()
            .addPathSegment("oidc")
            .apply { path.forEach(::addPathSegment) }
            .build()
        val request = Request.Builder().url(url).post(form).header("Accept", "application/json").build()
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onMain { answer(LogtoException("Could not reach the identity server.", e), null) }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = runCatching {
                    response.use {
                        val text = it.body?.string().orEmpty()
                        val json = text.takeIf(String::isNotBlank)?.let { body -> Json.parseToJsonElement(body) as? JsonObject }
                        if (it.isSuccessful) {
                            null to json
                        } else {
                            val message = json?.text("error_description") ?: json?.text("error") ?: "HTTP ${it.code}"
                            LogtoException(message) to null
                        }
                    }
                }.getOrElse { LogtoException("The identity server returned an invalid response.", it) to null }
                onMain { answer(result.first, result.second) }
            }
        })
    }

    private fun JsonObject.text(name: String): String? =
        (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
