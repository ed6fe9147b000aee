// Stand-in for the Logto Android SDK (io.logto.sdk.android), which no registry serves: only the
// members this app calls. The configuration a LogtoClient signs in with.
package io.logto.sdk.android.type

class LogtoConfig(
    val endpoint: String,
    val appId: String,
    val scopes: List<String>,
    val resources: List<String>,
    val usingPersistStorage: Boolean,
)
