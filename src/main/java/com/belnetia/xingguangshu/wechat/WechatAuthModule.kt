/*
 * Exposes WeChat login to JavaScript. auth sends a SendAuth request carrying a random state and
 * parks its promise in companion fields. onSendAuthResp receives WeChat's reply and settles that
 * promise with the auth code or a mapped error. A 120-second main-thread timeout or a failed
 * launch can also settle it, and the settled flag makes the first of these paths the only one that
 * resolves or rejects. obtainApi lazily creates and registers the IWXAPI that WechatPayModule also
 * reuses, and invalidate detaches it.
 */
package com.belnetia.xingguangshu.wechat

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.UUID

class WechatAuthModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val MODULE_NAME = "WechatAuth"
        private const val APP_ID = "WECHAT_APP_ID"
        /**
         * 120_000 ms is two minutes before the timeout rejects with ERR_TIMEOUT.
         */
        private const val AUTH_TIMEOUT_MS = 120_000L

        private const val ERR_NOT_INSTALLED = "WECHAT_NOT_INSTALLED"
        private const val ERR_BUSY = "WECHAT_BUSY"
        private const val ERR_LAUNCH_FAILED = "WECHAT_LAUNCH_FAILED"
        private const val ERR_TIMEOUT = "WECHAT_TIMEOUT"
        private const val ERR_CANCELLED = "WECHAT_CANCELLED"
        private const val ERR_DENIED = "WECHAT_DENIED"
        private const val ERR_FAILED = "WECHAT_FAILED"

        // 微信 SDK 返回的 errCode 取值
        private const val WECHAT_ERR_OK = 0
        /**
         * onSendAuthResp maps -2 to ERR_CANCELLED and -4 to ERR_DENIED. Any other non-zero code,
         * or 0 with an empty code, falls through to ERR_FAILED.
         */
        private const val WECHAT_ERR_USER_CANCEL = -2
        private const val WECHAT_ERR_AUTH_DENIED = -4

        /**
         * Held in the companion, so every module instance and WechatPayModule share one IWXAPI.
         * Volatile makes a write on one thread visible on others.
         */
        @Volatile
        private var api: IWXAPI? = null

        // 同一时间只允许一笔授权在途
        @Volatile
        private var authInFlight = false

        /**
         * pendingPromise holds the promise of the in-flight auth call and pendingState holds its
         * state. auth sets both and settleLocked clears both once the promise is settled.
         */
        private var pendingPromise: Promise? = null
        private var pendingState: String? = null
        /**
         * auth resets this to false for each request. The first path to settle the promise sets it
         * to true, and later paths then do nothing.
         */
        @Volatile
        private var settled = false

        @JvmStatic
        fun obtainApi(context: Context): IWXAPI {
            // Returns the cached instance when there is one. Otherwise it builds one on the
            // application context and registers APP_ID before caching it.
            api?.let { return it }
            val instance = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, false)
            instance.registerApp(APP_ID)
            api = instance
            return instance
        }

        /**
         * 接收微信返回的 SendAuth.Resp。
         * true = 这个 promise 已结束；false = 没有在途授权、state 不匹配或已结束，本次回调需要忽略。
         */
        @JvmStatic
        @Synchronized
        fun onSendAuthResp(resp: SendAuth.Resp): Boolean {
            val promise = pendingPromise ?: return false
            val expectedState = pendingState
            // A reply is dropped only when both states are present and differ; a reply with a null
            // state is accepted. For example, pending "a" and reply "b" return false and leave the
            // promise pending.
            if (expectedState != null && resp.state != null && resp.state != expectedState) {
                return false
            }
            // Returns false if another path has already settled this promise.
            if (settled) return false
            settled = true
            when {
                // errCode 0 resolves with the code only when the code is non-empty. A null or
                // empty code falls to the else branch and rejects as ERR_FAILED.
                resp.errCode == WECHAT_ERR_OK && !resp.code.isNullOrEmpty() ->
                    promise.resolve(resp.code)
                resp.errCode == WECHAT_ERR_USER_CANCEL ->
                    promise.reject(ERR_CANCELLED, "已取消微信授权")
                resp.errCode == WECHAT_ERR_AUTH_DENIED ->
                    promise.reject(ERR_DENIED, "你拒绝了微信授权")
                else ->
                    promise.reject(ERR_FAILED, resp.errStr?.takeIf { it.isNotEmpty() }
                        ?: "微信授权失败（${resp.errCode}）")
            }
            // Clears the busy flag and the pending fields so the next auth call can start.
            settleLocked()
            return true
        }

        private fun settleLocked() {
            authInFlight = false
            pendingState = null
            pendingPromise = null
        }
    }

    override fun getName(): String = MODULE_NAME

    private fun api(): IWXAPI = obtainApi(reactContext)

    @ReactMethod
    fun isInstalled(promise: Promise) {
        promise.resolve(api().isWXAppInstalled)
    }

    @ReactMethod
    fun auth(promise: Promise) {
        // Rejecting here keeps the existing pending promise in place instead of overwriting it.
        if (authInFlight) {
            promise.reject(ERR_BUSY, "上一次微信授权还未结束，请稍候")
            return
        }
        val wxapi = api()
        if (!wxapi.isWXAppInstalled) {
            promise.reject(ERR_NOT_INSTALLED, "当前设备未安装微信")
            return
        }
        // A new UUID for each request lets onSendAuthResp drop replies whose state belongs to a
        // different request.
        val state = UUID.randomUUID().toString()
        val request = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            this.state = state
        }
        // Pending state is stored before the timeout is scheduled and before sendReq, so a reply
        // can find the promise.
        synchronized(this) {
            authInFlight = true
            pendingState = state
            settled = false
            pendingPromise = promise
        }
        // 微信一直没有回调时，用超时保证前端能收到结果
        Handler(Looper.getMainLooper()).postDelayed({
            synchronized(this@WechatAuthModule) {
                // The === check makes the timeout a no-op once a reply has settled this promise or
                // a newer request has replaced it.
                if (!settled && pendingPromise === promise) {
                    settled = true
                    promise.reject(ERR_TIMEOUT, "微信长时间没有返回授权结果")
                    settleLocked()
                }
            }
        }, AUTH_TIMEOUT_MS)
        // false means WeChat was not opened, so no reply will come. The promise is rejected at
        // once, and the timeout scheduled earlier later finds it settled.
        val launched = wxapi.sendReq(request)
        if (!launched) {
            synchronized(this) {
                if (!settled) {
                    settled = true
                    promise.reject(ERR_LAUNCH_FAILED, "无法拉起微信。请确认已安装微信，或应用签名与开放平台登记不一致")
                    settleLocked()
                }
            }
        }
    }

    override fun invalidate() {
        super.invalidate()
        // Dropping the shared instance makes the next obtainApi call create and register a new
        // one.
        api?.detach()
        api = null
    }
}
