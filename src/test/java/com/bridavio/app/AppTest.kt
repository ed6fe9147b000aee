package com.bridavio.app

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bridavio.app.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.a.b as WxChecksum
import com.tencent.mm.opensdk.constants.Build as WxBuild
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * Base of the job tests: the stand-in server (reset before each test), the app pointed at it the
 * way a user leaves it (the saved origin), and MainActivity launched under Robolectric.
 */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val server: StandInServer = StandInServer.shared()
    protected val data get() = server.data
    protected val context: Context get() = ApplicationProvider.getApplicationContext()

    protected fun s(id: Int, vararg args: Any): String = context.getString(id, *args)

    @Before
    fun resetServer() = server.reset()

    /** AndroidViewModelFactory keeps the first test's Application in a static; Robolectric makes a new one per test. */
    @Before
    fun forgetOldApplication() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)

    /** Saves the stand-in's origin as the app's server (unless [saveOrigin] is false) and starts MainActivity. */
    protected fun launch(saveOrigin: Boolean = true): ActivityScenario<MainActivity> {
        if (saveOrigin) {
            context.getSharedPreferences("server_configuration", Context.MODE_PRIVATE).edit()
                .putString("origin", server.origin).commit()
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits until a node with [text] shows, then gives it. */
    protected fun waitFor(text: String, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
        compose.waitUntil(timeoutMs) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text)
    }

    /** Waits until the enabled node with [text] shows, then clicks it. */
    protected fun click(text: String, timeoutMs: Long = 15_000) {
        compose.waitUntil(timeoutMs) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and isEnabled()).performClick()
    }

    /** Waits for the Ready tabs, then opens tab_[name] (the tab row scrolls: later tabs start off screen). */
    protected fun openTab(name: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("tab_$name")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("tab_$name").performScrollTo().performClick()
    }

    /** Like [click], but scrolls the node into view first (long screens start below the fold). */
    protected fun tap(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and isEnabled()).performScrollTo().performClick()
    }

    /** Waits for [condition], running the main looper meanwhile (a condition that reads no screen does not). */
    protected fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Plays the WeChat app being installed, signed with the certificate that the WeChat SDK checks. */
    protected fun installWechat() = shadowOf(context.packageManager).installPackage(PackageInfo().apply {
        packageName = "com.tencent.mm"
        applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm"; enabled = true }
        signatures = arrayOf(Signature(Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String))
    })

    /** Plays WeChat: waits for the app's SendAuth request, then answers it through WXEntryActivity, as WeChat does. */
    protected fun answerWechat(code: String?, error: Int = BaseResp.ErrCode.ERR_OK) {
        until { WechatOpenSdk.pendingAppId() != null }
        val content = "weixin://sendresp?appid=" + WechatOpenSdk.pendingAppId()
        val extras = Bundle().apply {
            putString("wx_token_key", "com.tencent.mm.openapi.token")
            putString("_mmessage_appPackage", "com.tencent.mm")
            putInt("_mmessage_sdkVersion", WxBuild.SDK_INT)
            putString("_mmessage_content", content)
            putByteArray("_mmessage_checksum", WxChecksum.a(content, WxBuild.SDK_INT, "com.tencent.mm"))
            putInt("_wxapi_command_type", 1)
            SendAuth.Resp().apply { errCode = error; this.code = code; state = data.lastWechatState }.toBundle(this)
        }
        Robolectric.buildActivity(WXEntryActivity::class.java, Intent().putExtras(extras)).create()
    }

    /** Launches the app and signs in as the server's browser account, up to the screen that follows. */
    protected fun signIn(): ActivityScenario<MainActivity> = launch().also { click(s(R.string.auth_continue_login)) }
}
