/*
 * Bridges WeChat Pay to JavaScript. pay validates the order fields sent from JS, builds a PayReq,
 * stores its promise in the companion, and sends the request through the IWXAPI shared with
 * WechatAuthModule. handlePayResult receives WeChat's result and resolves that promise with a map
 * of errCode and errStr, leaving JS to tell success, cancel and failure apart. A 5-minute timeout
 * or a failed send can also end the payment, and the settled flag lets only the first of them
 * settle the promise. invalidate drops the pending promise and marks it settled.
 */
package com.belnetia.xingguangshu.wechat

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq

class WechatPayModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val MODULE_NAME = "WechatPay"
        private const val ERR_NOT_INSTALLED = "WECHAT_PAY_NOT_INSTALLED"
        private const val ERR_BUSY = "WECHAT_PAY_BUSY"
        private const val ERR_PARAMS_INVALID = "WECHAT_PAY_PARAMS_INVALID"
        private const val ERR_SEND_FAILED = "WECHAT_PAY_SEND_FAILED"
        private const val ERR_TIMEOUT = "WECHAT_PAY_TIMEOUT"
        /**
         * 300_000 ms is five minutes before the timeout rejects with ERR_TIMEOUT.
         */
        private const val PAY_TIMEOUT_MS = 300_000L

        /**
         * Non-null while a payment is pending. pay checks it and rejects concurrent calls with
         * ERR_BUSY.
         */
        @Volatile
        private var pendingPromise: Promise? = null

        /**
         * pay resets this to false for each payment. The first of result, timeout, send failure or
         * invalidate sets it to true.
         */
        @Volatile
        private var settled = false

        // 把微信支付结果（errCode / errStr）回传给前端，前端据此区分成功/取消/失败
        @JvmStatic
        @Synchronized
        fun handlePayResult(errCode: Int, errStr: String?): Boolean {
            // When nothing is pending, for example after the timeout or invalidate cleared the
            // promise, the result is dropped and false is returned.
            val promise = pendingPromise ?: return false
            if (settled) return false
            settled = true
            // The promise resolves even for a non-zero errCode; rejections come only from pay's
            // own checks and the timeout. A null errStr becomes an empty string.
            promise.resolve(WritableNativeMap().apply {
                putInt("errCode", errCode)
                putString("errStr", errStr ?: "")
            })
            // Clearing the promise frees pay for the next payment. settled stays true until pay
            // resets it.
            pendingPromise = null
            return true
        }
    }

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun isInstalled(promise: Promise) {
        promise.resolve(WechatAuthModule.obtainApi(reactContext).isWXAppInstalled)
    }

    @ReactMethod
    fun pay(params: ReadableMap, promise: Promise) {
        synchronized(this) {
            if (pendingPromise != null) {
                promise.reject(ERR_BUSY, "上一笔微信支付还未结束，请稍候")
                return
            }
        }
        // Every field is trimmed and a null becomes empty, so blank values fail the check below.
        val appId = params.getString("appid")?.trim().orEmpty()
        val partnerId = params.getString("partnerid")?.trim().orEmpty()
        val prepayId = params.getString("prepayid")?.trim().orEmpty()
        val packageValue = params.getString("package")?.trim().orEmpty()
        val nonceStr = params.getString("noncestr")?.trim().orEmpty()
        val timeStamp = params.getString("timestamp")?.trim().orEmpty()
        val sign = params.getString("sign")?.trim().orEmpty()
        // All seven fields are required. Any empty one rejects with ERR_PARAMS_INVALID before
        // WeChat is contacted.
        if (appId.isEmpty() || partnerId.isEmpty() || prepayId.isEmpty() ||
            packageValue.isEmpty() || nonceStr.isEmpty() || timeStamp.isEmpty() || sign.isEmpty()
        ) {
            promise.reject(ERR_PARAMS_INVALID, "微信支付参数不完整")
            return
        }
        val wxapi = WechatAuthModule.obtainApi(reactContext)
        if (!wxapi.isWXAppInstalled) {
            promise.reject(ERR_NOT_INSTALLED, "当前设备未安装微信")
            return
        }
        val request = PayReq().apply {
            this.appId = appId
            this.partnerId = partnerId
            this.prepayId = prepayId
            this.packageValue = packageValue
            this.nonceStr = nonceStr
            this.timeStamp = timeStamp
            this.sign = sign
            // Always sent as RSA, since params has no field for the sign type.
            signType = "RSA"
        }
        synchronized(this) {
            // Stored just before sending so handlePayResult can find it when WeChat answers.
            pendingPromise = promise
            settled = false
        }
        Handler(Looper.getMainLooper()).postDelayed({
            synchronized(this@WechatPayModule) {
                // The identity check keeps an earlier payment's timeout from rejecting a later
                // payment that has replaced pendingPromise.
                if (!settled && pendingPromise === promise) {
                    settled = true
                    promise.reject(ERR_TIMEOUT, "微信支付长时间没有返回结果，请稍后查询订单")
                    pendingPromise = null
                }
            }
        }, PAY_TIMEOUT_MS)
        // A false return means WeChat Pay never opened. The promise is rejected now instead of
        // after five minutes, and the scheduled timeout then finds it settled.
        if (!wxapi.sendReq(request)) {
            synchronized(this) {
                if (!settled) {
                    settled = true
                    promise.reject(ERR_SEND_FAILED, "无法拉起微信支付，请确认应用签名与开放平台登记一致")
                    pendingPromise = null
                }
            }
        }
    }

    // 微信支付的回调
    fun isPayResp(resp: BaseResp): Boolean = resp.type == ConstantsAPI.COMMAND_PAY_BY_WX

    override fun invalidate() {
        super.invalidate()
        // The pending promise is dropped without being resolved or rejected. Marking it settled
        // makes a late handlePayResult or timeout do nothing.
        synchronized(this) {
            pendingPromise = null
            settled = true
        }
    }
}
