/*
 * Registers the OTA native module with React Native. getModule builds an OtaUpdaterModule, passing
 * along the restart callback, only when asked for that module's name, and the info provider
 * declares that single module under the same name.
 */
package com.belnetia.xingguangshu.ota

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class OtaUpdaterPackage(
  private val reloadHost: () -> Unit,
) : BaseReactPackage() {

  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == OtaUpdaterModule.MODULE_NAME) OtaUpdaterModule(reactContext, reloadHost) else null

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    // The flags mark the module as not overriding an existing one, created lazily, not a C++
    // module and not a TurboModule.
    mapOf(
      OtaUpdaterModule.MODULE_NAME to ReactModuleInfo(
        OtaUpdaterModule.MODULE_NAME,
        OtaUpdaterModule.MODULE_NAME,
        false, false, false, false,
      ),
    )
  }
}
