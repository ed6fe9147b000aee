package com.bridavio.app

import android.os.Looper
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tencent.mm.opensdk.modelbase.BaseResp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * J6: WeChat sign-in with consent, cancel, and its errors. The test plays the WeChat app.
 */
@RunWith(AndroidJUnit4::class)
class WechatSignInTest : AppTest() {
    @Before
    fun enableWechat() {
        data.wechatLoginEnabled = true
        installWechat()
    }

    private fun wechat() = click(s(R.string.sign_in_with_wechat))

    @Test
    fun signsInAfterConsentAndDecliningCancelsThenSignsOutRevoking() {
        // Linking makes `wechatCode` for the default user resolve to that account.
        data.linkWechat(data.defaultUser)
        launch()
        wechat()
        answerWechat(data.wechatCode(data.defaultUser))
        // The first answer is declined at the consent step, which reports a cancelled sign-in; the
        // second pass consents and goes on to Settings.
        click("取消")
        waitFor(s(R.string.wechat_sign_in_cancelled))
        wechat()
        answerWechat(data.wechatCode(data.defaultUser))
        click("授权并继续")
        openTab("Settings")
        // Revocations are counted just before sign-out, so exactly one more must follow it.
        val revocations = server.requests.count { it == "POST /oidc/token/revocation" }
        waitFor(s(R.string.sign_out)).performScrollTo().performClick()
        waitFor(s(R.string.auth_continue_login))
        assertEquals(revocations + 1, server.requests.count { it == "POST /oidc/token/revocation" })
    }

    @Test
    fun aNewWechatAccountSeesTheTermsAndRegisters() {
        launch()
        wechat()
        // After consent, a user holding a WeChat open id exists. The test switches to another
        // account and then retries with that user's code to reach the terms screen.
        answerWechat(data.wechatCode())
        click("授权并继续")
        click(s(R.string.sign_in_other_account))
        wechat()
        // `single` fails unless exactly one user has a WeChat open id, and it reads under the data
        // lock.
        val user = synchronized(data) { data.users.values.single { it.wechatOpenId != null } }
        answerWechat(data.wechatCode(user))
        waitFor(s(R.string.complete_registration))
        click(s(R.string.create_account))
        waitFor(s(R.string.no_workspace))
        assertTrue(user.termsAccepted)
    }

    @Test
    fun cancelStopsTheAttemptAndErrorsAreShown() {
        data.wechatRegistrationOpen = false
        launch()
        wechat()
        // Waits until the request is pending before cancelling, so the second wait shows that
        // cancel cleared it.
        until { WechatOpenSdk.pendingAppId() != null }
        click(s(R.string.cancel_wechat_sign_in))
        until { WechatOpenSdk.pendingAppId() == null }

        wechat()
        // A null code with ERR_USER_CANCEL is the answer WeChat gives when the user cancels there.
        answerWechat(null, BaseResp.ErrCode.ERR_USER_CANCEL)
        waitFor(s(R.string.wechat_sign_in_cancelled))

        wechat()
        // With registration closed, a WeChat identity that has no account gets the unavailable
        // message.
        answerWechat(data.wechatCode())
        waitFor(s(R.string.wechat_registration_unavailable))

        wechat()
        until { WechatOpenSdk.pendingAppId() != null }
        // Advances the main looper by 121 seconds with no answer, after which the timeout message
        // shows and nothing is left pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        waitFor(s(R.string.wechat_sign_in_timeout))
        assertNull(WechatOpenSdk.pendingAppId())
    }
}
