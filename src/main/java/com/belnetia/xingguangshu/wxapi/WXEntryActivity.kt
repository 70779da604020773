/*
 * Receives WeChat's callbacks. onCreate and onNewIntent both hand the intent to the shared WeChat
 * API, which calls back onReq or onResp. onResp sends a login answer to WechatAuthModule and a
 * payment answer to WechatPayModule, then closes the screen. WXPayEntryActivity subclasses it, so
 * one routine serves both entry points.
 */
package com.belnetia.xingguangshu.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.belnetia.xingguangshu.wechat.WechatAuthModule
import com.belnetia.xingguangshu.wechat.WechatPayModule
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信回调入口：WeChat answers a login here (and a payment to [WXPayEntryActivity]); the answer is
 * handed to the module that is waiting for it.
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WechatAuthModule.obtainApi(this).handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current when this instance is reused.
        setIntent(intent)
        WechatAuthModule.obtainApi(this).handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) = Unit

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            WechatAuthModule.onSendAuthResp(resp)
        } else if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WechatPayModule.handlePayResult(resp.errCode, resp.errStr)
        }
        finish()
    }
}
