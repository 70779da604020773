/*
 * Registers three native modules with React Native: getModule builds WechatAuthModule,
 * WechatPayModule or AlipayModule from the name the bridge requests, and
 * getReactModuleInfoProvider advertises the same three names.
 */
package com.belnetia.xingguangshu.payment

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.belnetia.xingguangshu.alipay.AlipayModule
import com.belnetia.xingguangshu.wechat.WechatAuthModule
import com.belnetia.xingguangshu.wechat.WechatPayModule

class PaymentPackage : BaseReactPackage() {
    /**
     * Names this package does not provide get null.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        return when (name) {
            WechatAuthModule.MODULE_NAME -> WechatAuthModule(reactContext)
            WechatPayModule.MODULE_NAME -> WechatPayModule(reactContext)
            AlipayModule.MODULE_NAME -> AlipayModule(reactContext)
            else -> null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            // Keys here must match the branches in getModule; a listed name without a branch there
            // would produce null when the bridge creates it.
            mapOf(
                WechatAuthModule.MODULE_NAME to info(WechatAuthModule.MODULE_NAME),
                WechatPayModule.MODULE_NAME to info(WechatPayModule.MODULE_NAME),
                AlipayModule.MODULE_NAME to info(AlipayModule.MODULE_NAME),
            )
        }
    }

    /**
     * The same string fills both the name and class-name slots, and every boolean flag is false.
     */
    private fun info(name: String): ReactModuleInfo =
        ReactModuleInfo(name, name, false, false, false, false)
}
