/*
 * Wires React Native into the process. onCreate readies native library loading, and the lazily
 * built reactHost loads JS through OtaReactHostDelegate, which chooses between the built-in bundle
 * and a downloaded one. One package list feeds both the legacy reactNativeHost and the new host.
 * The OTA package gets a callback that reloads that same host, so a reload requested from JS runs
 * bundle selection again.
 */
package com.belnetia.xingguangshu

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

import com.belnetia.xingguangshu.ota.OtaReactHostDelegate
import com.belnetia.xingguangshu.ota.OtaUpdaterPackage
import com.belnetia.xingguangshu.payment.PaymentPackage

class MainApplication : Application(), ReactApplication {

  /**
   * Lazy, and the OTA lambda reads reactHost only when it fires, so building the list never forces
   * the host, which itself needs this list.
   */
  private val packages: List<ReactPackage> by lazy {
    listOf(MainReactPackage(), OtaUpdaterPackage { reactHost.reload("ota") }, PaymentPackage())
  }

  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = this@MainApplication.packages

      override fun getUseDeveloperSupport(): Boolean = false
    }

  /** Built as DefaultReactHost builds its own, but over the OTA delegate, which picks the bundle. */
  override val reactHost: ReactHost by lazy {
    val componentFactory = ComponentFactory()
    // The default components are registered on the factory before the host is created with it.
    DefaultComponentsRegistry.register(componentFactory)
    ReactHostImpl(this, OtaReactHostDelegate(this, packages), componentFactory, true, false)
  }

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }
}
