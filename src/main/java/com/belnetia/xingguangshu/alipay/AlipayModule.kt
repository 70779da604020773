/*
 * Exposes Alipay payment to JS as the Alipay module. pay passes the order string to PayTask from
 * the current Activity on a new thread and resolves with the SDK's resultStatus, result and memo
 * as strings. It rejects only when no Activity is current.
 */
package com.belnetia.xingguangshu.alipay

import com.alipay.sdk.app.PayTask
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap

class AlipayModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val MODULE_NAME = "Alipay"
        private const val ERR_NO_ACTIVITY = "ALIPAY_NO_ACTIVITY"
    }

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun pay(orderInfo: String, promise: Promise) {
        val activity = currentActivity
        // PayTask is built from an Activity, so without one the call fails at once with
        // ALIPAY_NO_ACTIVITY.
        if (activity == null) {
            promise.reject(ERR_NO_ACTIVITY, "当前没有可用的页面，无法拉起支付宝")
            return
        }
        // PayTask blocks until Alipay answers, so it must not run on the main thread.
        Thread {
            val result = PayTask(activity).payV2(orderInfo, true)
            promise.resolve(WritableNativeMap().apply {
                putString("resultStatus", result["resultStatus"])
                putString("result", result["result"])
                putString("memo", result["memo"])
            })
        }.start()
    }
}
