/*
 * Receives WeChat's callback intent, lets the SDK dispatch it to onReq or onResp, and closes
 * itself in both cases. A pay response is rebroadcast locally under PAY_ACTION with its type as a
 * string, its errCode and its errStr, for whichever page listens; other response types are
 * dropped.
 */
package com.pelreza.xny.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付结果页：把微信返回的结果广播给网页所在的页面
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once in onCreate before handleIntent, so onNewIntent can reuse it for a later
        // callback.
        api = WXAPIFactory.createWXAPI(this, null)
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the latest callback rather than the one that first
        // started the activity.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(PAY_ACTION)
                    .putExtra("type", resp.type.toString())
                    .putExtra("errCode", resp.errCode)
                    .putExtra("errStr", resp.errStr))
        }
        finish()
    }

    companion object {
        /**
         * Receivers must register for this exact action string to get pay results.
         */
        const val PAY_ACTION = "com.pelreza.xny.WX_PAY_RESULT"
    }
}
