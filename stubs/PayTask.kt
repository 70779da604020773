// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app.PayTask), which comes before the SDK's
// own class on the test class path: Alipay is a billing service and is not rebuilt, and Robolectric
// can't instrument the SDK's class to shadow it. payV2 always answers unpaid, with resultStatus
// 6001, the code for a payment the user cancelled.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
  @Synchronized
  fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
    mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户中途取消")
}
