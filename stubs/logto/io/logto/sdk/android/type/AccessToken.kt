// Stand-in for the Logto Android SDK (io.logto.sdk.android), which no registry serves: only the
// members this app calls. An access token as LogtoClient.getAccessToken hands it out.
package io.logto.sdk.android.type

class AccessToken(val token: String)
