// Stand-in for the Logto Android SDK (io.logto.sdk.android), which no registry serves: only the
// members this app calls. The error a LogtoClient callback receives.
package io.logto.sdk.android.exception

class LogtoException(message: String, cause: Throwable? = null) : Exception(message, cause)
