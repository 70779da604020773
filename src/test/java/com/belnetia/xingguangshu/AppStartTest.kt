/*
 * Checks a cold start: with no OTA bundle the host loads the asset bundle, and each package name
 * resolves to a module of that name. Alipay pay rejects without an Activity and resolves once one
 * is resumed.
 */
package com.belnetia.xingguangshu

import android.app.Activity
import com.belnetia.xingguangshu.alipay.AlipayModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

  @Test
  fun coldStartLoadsTheBuiltInBundleAndThePackagesGiveTheModules() {
    val app = startedApp()
    assertEquals("assets://index.android.bundle", app.host.loadedBundle)
    for (name in listOf("XgsOta", "WechatAuth", "WechatPay", "Alipay")) {
      assertEquals(name, app.host.module(name)?.name)
    }
  }

  @Test
  fun alipayPayNeedsAnActivityAndResolvesTheUnpaidAnswer() {
    val app = startedApp()
    val alipay = app.host.module("Alipay") as AlipayModule
    assertEquals("ALIPAY_NO_ACTIVITY", call { alipay.pay("order", it) }.code)

    // onHostResume makes the built Activity current, so pay reaches PayTask, which answers here
    // with resultStatus 6001 and an empty result.
    app.reactHost.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    val answer = call { alipay.pay("order", it) }
    assertEquals("6001", answer.map.getString("resultStatus"))
    assertEquals("", answer.map.getString("result"))
  }
}
