/*
 * Turns an order handed over by the web page into a WeChat pay request and sends it through the
 * WeChat SDK. The payment result comes back through WXPayEntryActivity.
 */
package com.pelreza.xny.thirdparty

import android.content.Context
import com.alibaba.fastjson.JSONObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object PayUtils {

    /** 网页给的订单 JSON 转成微信支付请求，通过微信 SDK 发出 */
    fun wxPay(context: Context, obj: Any) {
        // obj is read through toString, so it must print as a JSON object holding the seven keys
        // below; a missing key leaves that field null.
        val json = JSONObject.parseObject(obj.toString())
        val req = PayReq()
        req.appId = json.getString("appid")
        req.partnerId = json.getString("partnerid")
        req.prepayId = json.getString("prepayid")
        req.packageValue = json.getString("package")
        req.nonceStr = json.getString("noncestr")
        req.timeStamp = json.getString("timestamp")
        req.sign = json.getString("sign")
        // The order's own appid is used both to create and to register the API before the request
        // is sent.
        val api = WXAPIFactory.createWXAPI(context, req.appId)
        api.registerApp(req.appId)
        api.sendReq(req)
    }
}
