// The start: Robolectric, Android's host here, creates MainApplication from the manifest; this
// starts its reactHost as Android does and prints what the app loaded and gives to JS.
// Run: mvn -q test -Dtest=StartApp
package com.belnetia.xingguangshu

import com.belnetia.xingguangshu.ota.OtaUpdaterModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val app = startedApp()
    println("bundle: ${app.host.loadedBundle}")
    for (name in listOf("XgsOta", "WechatAuth", "WechatPay", "Alipay")) {
      println("module $name: ${app.host.module(name)?.javaClass?.name}")
    }
    val ota = app.host.module("XgsOta") as OtaUpdaterModule
    println("XgsOta.getRuntimeVersion: ${call { ota.getRuntimeVersion(it) }.value}")
  }
}
