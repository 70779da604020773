/*
 * Checks the WeChat modules against WechatApp, which installs a WeChat package and answers the
 * last request through the SDK's channel to the wxapi entry activities. Auth rejects when WeChat
 * is missing, when a login is already waiting, and when the user cancels. Pay checks its order
 * fields and resolves with WeChat's errCode.
 */
package com.belnetia.xingguangshu

import com.belnetia.xingguangshu.stubs.WechatApp
import com.belnetia.xingguangshu.wechat.WechatAuthModule
import com.belnetia.xingguangshu.wechat.WechatPayModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WechatTest {
  private val app = startedApp()
  private val auth get() = app.host.module("WechatAuth") as WechatAuthModule
  private val pay get() = app.host.module("WechatPay") as WechatPayModule

  /** The engine invalidates the modules when its instance ends. */
  @After
  fun endInstance() {
    // WechatApp.paid lives in a shared object, so it is reset here to keep the next test unpaid by
    // default.
    auth.invalidate()
    WechatApp.paid = false
  }

  private fun order(vararg changes: Pair<String, String>) =
    jsMap(listOf("appid", "partnerid", "prepayid", "package", "noncestr", "timestamp", "sign").associateWith { "x" } + changes)

  @Test
  fun isInstalledFollowsWhetherWechatIsOnTheDevice() {
    assertEquals(listOf(false, false), listOf(call { auth.isInstalled(it) }.value, call { pay.isInstalled(it) }.value))
    WechatApp.install()
    assertEquals(listOf(true, true), listOf(call { auth.isInstalled(it) }.value, call { pay.isInstalled(it) }.value))
  }

  @Test
  fun authResolvesWechatsCodeAndRejectsCancelBusyAndNotInstalled() {
    assertEquals("WECHAT_NOT_INSTALLED", call { auth.auth(it) }.code)
    WechatApp.install()
    // The Answer is built by hand and not awaited, so the login stays waiting while a second auth
    // is tried.
    val login = Answer().also { auth.auth(it.promise) }
    assertEquals("WECHAT_BUSY", call { auth.auth(it) }.code)
    WechatApp.answer()
    // WechatApp answers with code- followed by the request's state.
    assertEquals(true, (login.await().value as String).startsWith("code-"))
    val cancelled = Answer().also { auth.auth(it.promise) }
    WechatApp.answer(cancel = true)
    assertEquals("WECHAT_CANCELLED", cancelled.await().code)
  }

  @Test
  fun payChecksItsFieldsAndResolvesWechatsAnswer() {
    WechatApp.install()
    assertEquals("WECHAT_PAY_PARAMS_INVALID", call { pay.pay(order("sign" to " "), it) }.code)
    val unpaid = Answer().also { pay.pay(order(), it.promise) }
    WechatApp.answer()
    // An unpaid answer carries errCode -2, the user-cancel value that WechatApp sends.
    assertEquals(-2, unpaid.await().map.getInt("errCode"))
    WechatApp.paid = true
    val paid = Answer().also { pay.pay(order(), it.promise) }
    WechatApp.answer()
    assertEquals(0, paid.await().map.getInt("errCode"))
  }
}
