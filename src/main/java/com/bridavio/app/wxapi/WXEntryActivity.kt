package com.bridavio.app.wxapi

import android.app.Activity
import android.os.Bundle
import com.bridavio.app.WechatOpenSdk
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** Receives WeChat's answer to a pending authorization and hands it to WechatOpenSdk. */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no attempt pending there is nothing to complete.
        WechatOpenSdk.pendingAppId()?.let { appId ->
            val api = WXAPIFactory.createWXAPI(applicationContext, appId, true)
            try {
                api.handleIntent(intent, this)
            } finally {
                api.detach()
            }
        }
        finish()
    }

    override fun onReq(request: BaseReq) = Unit

    override fun onResp(response: BaseResp) {
        WechatOpenSdk.receive(response)
    }
}
