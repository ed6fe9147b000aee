// Stand-in for the Logto Android SDK (io.logto.sdk.android), which no registry serves: only the
// members this app calls. The stand-in signs in without a browser, so no redirect ever carries a
// result here: the activity only closes.
package io.logto.sdk.android.auth.logto

import android.app.Activity
import android.os.Bundle

class LogtoRedirectReceiverActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
