// Stand-in for the WeChat app, a sign-in and billing service that is not rebuilt. install()
// registers package com.tencent.mm with Robolectric's package manager, so the WeChat SDK finds it
// installed. answer() takes the request that the SDK started for com.tencent.mm and answers it
// the way WeChat does: MMessageActV2.send from a context whose package is com.tencent.mm, to the
// app's wxapi entry activity, with WeChat's token extra; then that activity is started.
package com.belnetia.xingguangshu.stubs

import android.app.Activity
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object WechatApp {
  private const val PACKAGE = "com.tencent.mm"
  private const val USER_CANCEL = -2

  /** Whether a payment goes through; unpaid unless a test sets it. */
  var paid = false

  fun install() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      packageName = PACKAGE
      applicationInfo = ApplicationInfo().apply {
        packageName = PACKAGE
        // Where WeChat takes payments; the SDK reads it before it sends a PayReq.
        metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "$PACKAGE.PayEntryActivity") }
      }
    })
  }

  /** Answers the last request sent to WeChat; a login is cancelled by the user when [cancel]. */
  fun answer(cancel: Boolean = false) {
    val app = RuntimeEnvironment.getApplication()
    val request = shadowOf(app).nextStartedActivity
    check(request?.component?.packageName == PACKAGE) { "no request was sent to WeChat" }
    val extras = request.extras!!
    val (resp, entry) = if (extras.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_SENDAUTH) {
      val state = SendAuth.Req(extras).state
      SendAuth.Resp().apply {
        this.state = state
        if (cancel) errCode = USER_CANCEL else code = "code-$state"
      } to "WXEntryActivity"
    } else {
      PayResp().apply {
        prepayId = PayReq().apply { fromBundle(extras) }.prepayId
        if (!paid) errCode = USER_CANCEL
      } to "WXPayEntryActivity"
    }
    val wechat = object : ContextWrapper(app) {
      override fun getPackageName() = PACKAGE
    }
    MMessageActV2.send(wechat, MMessageActV2.Args().apply {
      targetPkgName = app.packageName
      targetClassName = "${app.packageName}.wxapi.$entry"
      content = request.getStringExtra("_mmessage_content")
      bundle = Bundle().also { resp.toBundle(it) }
    })
    val answer = shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
    @Suppress("UNCHECKED_CAST")
    Robolectric.buildActivity(Class.forName(answer.component!!.className) as Class<Activity>, answer).setup()
  }
}
