// The start: Robolectric, Android's host here, creates MainApplication from the manifest; this
// starts its reactHost as Android does and prints what the app loaded and gives to JS.
// Run: mvn -q test -Dtest=StartApp
package com.belnetia.xingguangshu

import com.belnetia.xingguangshu.stubs.ShadowReactHostImpl
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import com.belnetia.xingguangshu.ota.OtaUpdaterModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    app.reactHost.start()
    val engine = Shadow.extract<ShadowReactHostImpl>(app.reactHost)
    println("bundle: ${engine.loadedBundle}")
    for (name in listOf("XgsOta", "WechatAuth", "WechatPay", "Alipay")) {
      println("module $name: ${engine.module(name)?.javaClass?.name}")
    }
    val ota = engine.module("XgsOta") as OtaUpdaterModule
    ota.getRuntimeVersion(PromiseImpl(
      Callback { println("XgsOta.getRuntimeVersion: ${it[0]}") },
      Callback { println("XgsOta.getRuntimeVersion failed: ${it[0]}") },
    ))
  }
}
