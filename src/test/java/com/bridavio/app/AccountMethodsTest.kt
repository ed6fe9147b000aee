package com.bridavio.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** J10: sign-in methods shown, identity verified (email code, phone in the browser), phone/email/WeChat bound, WeChat unbound. */
@RunWith(AndroidJUnit4::class)
class AccountMethodsTest : AppTest() {
    /** Signs in and opens the methods from Settings, or from the workspace choice when the account has none. */
    private fun openMethods(ready: Boolean = true) {
        signIn()
        if (ready) openTab("Settings")
        tap(s(R.string.account_methods_title))
        waitFor(s(R.string.account_methods_verify_methods))
    }

    private fun enterCode(destination: String) {
        waitFor(s(R.string.account_methods_code_sent_to, destination))
        compose.onNode(hasSetTextAction()).performTextInput(data.codeSentTo(destination)!!)
        tap(s(R.string.account_methods_verify))
    }

    /** Proves the identity with the email code and allows the verification. */
    private fun verifyByEmail(email: String, choose: Boolean) {
        if (choose) waitFor(s(R.string.account_methods_choose_method)).also { tap(s(R.string.account_methods_email)) }
        enterCode(email)
        tap(s(R.string.account_methods_allow_verification))
    }

    @Test
    fun showsTheMethodsAndBindsAPhoneAfterAnEmailCode() {
        openMethods()
        waitFor(s(R.string.account_methods_verified_contact, "sam@example.com"))
        compose.onNodeWithText(s(R.string.account_methods_not_linked)).assertExists()
        compose.onNodeWithText(s(R.string.account_methods_wechat_unavailable)).assertExists()
        tap(s(R.string.account_methods_add_phone))
        verifyByEmail("sam@example.com", choose = false)
        waitFor(s(R.string.account_methods_phone_format))
        compose.onNode(hasSetTextAction()).performTextInput("138 0013-8000")
        tap(s(R.string.account_methods_send_code))
        enterCode("+8613800138000")
        enterCode("sam@example.com")
        waitFor(s(R.string.account_methods_verified_contact, "+8613800138000"))
        waitFor(s(R.string.account_methods_binding_complete))
        assertEquals("+8613800138000", data.defaultUser.phone)
    }

    @Test
    fun verifiesByPhoneInTheBrowserAndBindsAnEmail() {
        val pat = data.addUser("Pat", phone = "+8613900139000").also { data.browserAccount = it }
        openMethods(ready = false)
        tap(s(R.string.account_methods_add_email))
        waitFor(s(R.string.account_methods_browser_verification))
        var authorize: Uri? = null
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            authorize = generateSequence { shadowOf(context as android.app.Application).nextStartedActivity }
                .mapNotNull { it.data }.firstOrNull { it.path == "/oidc/auth" } ?: authorize
            authorize != null
        }
        val callback = server.browserCallback(authorize.toString())
        Robolectric.buildActivity(AccountAuthRedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(callback))).create()
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("Pat@Example.com")
        tap(s(R.string.account_methods_send_code))
        enterCode("pat@example.com")
        enterCode("+8613900139000")
        waitFor(s(R.string.account_methods_verified_contact, "pat@example.com"))
        assertEquals("pat@example.com", pat.email)
    }

    @Test
    fun bindsAndUnbindsWechat() {
        data.wechatLoginEnabled = true
        data.wechatAccountManagementEnabled = true
        val lee = data.addUser("Lee", email = "lee@example.com", phone = "+8613700137000").also { data.browserAccount = it }
        installWechat()
        openMethods(ready = false)
        waitFor(s(R.string.account_methods_not_linked))
        tap(s(R.string.account_methods_link_wechat))
        verifyByEmail("lee@example.com", choose = true)
        enterCode("+8613700137000")
        answerWechat(data.wechatCode())
        waitFor(s(R.string.account_methods_verified))
        waitFor(s(R.string.account_methods_binding_complete))
        assertNotNull(lee.wechatOpenId)

        tap(s(R.string.account_methods_unlink_wechat))
        waitFor(s(R.string.account_methods_unlink_confirmation))
        tap(s(R.string.account_methods_unlink_wechat))
        verifyByEmail("lee@example.com", choose = true)
        enterCode("+8613700137000")
        waitFor(s(R.string.account_methods_unbinding_complete))
        waitFor(s(R.string.account_methods_not_linked))
        assertNull(lee.wechatOpenId)
    }

    @Test
    fun unbindingWechatWithoutAPhoneIsRefused() {
        data.wechatLoginEnabled = true
        data.wechatAccountManagementEnabled = true
        data.linkWechat(data.defaultUser)
        openMethods()
        tap(s(R.string.account_methods_unlink_wechat))
        waitFor(s(R.string.account_methods_unlink_confirmation))
        tap(s(R.string.account_methods_unlink_wechat))
        verifyByEmail("sam@example.com", choose = false)
        waitFor(s(R.string.account_methods_need_phone))
        assertNotNull(data.defaultUser.wechatOpenId)
    }
}
