// Stand-in for the Logto Android SDK (io.logto.sdk.android), which no registry serves: only the
// members this app calls. The stand-in opens no browser, so it reads neither field.
package io.logto.sdk.android.type

class SignInOptions(
    val redirectUri: String,
    val extraParams: Map<String, String>? = null,
)
