/*
 * Supplies the React Native host with its JS bundle source and its exception handling. When OTA is
 * enabled and OtaStore yields a file path, the bundle loader loads that file; otherwise it loads
 * the bundle packaged in the APK assets. Instance exceptions go to the injected handler, which
 * rethrows by default.
 */
package com.belnetia.xingguangshu.ota

import android.content.Context

import com.facebook.react.ReactPackage
import com.facebook.react.ReactPackageTurboModuleManagerDelegate
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.runtime.BindingsInstaller
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.ReactHostDelegate
import com.facebook.react.runtime.hermes.HermesInstance

/**
 * OTA 启动入口：把本地 OTA 包作为本次启动的 bundle（没有时退到内置 assets）。
 */
class OtaReactHostDelegate(
  private val context: Context,
  override val reactPackages: List<ReactPackage>,
  override val jsMainModulePath: String = "index",
  private val jsBundleAssetPath: String = "index.android.bundle",
  private val useOta: Boolean = true,
  override val jsRuntimeFactory: JSRuntimeFactory = HermesInstance(),
  override val bindingsInstaller: BindingsInstaller? = null,
  override val turboModuleManagerDelegateBuilder: ReactPackageTurboModuleManagerDelegate.Builder =
    DefaultTurboModuleManagerDelegate.Builder(),
  private val exceptionHandler: (Exception) -> Unit = { throw it },
) : ReactHostDelegate {

  // Holds the path chosen on the first loader read, where null means the asset bundle is used.
  @Volatile
  private var coldStartPath: String? = null

  // Set after the first read, so later reads (for example on reload) ask OtaStore for the
  // currently loaded bundle instead of repeating the cold-start lookup.
  @Volatile
  private var coldStartResolved: Boolean = false

  override val jsBundleLoader: JSBundleLoader
    get() {
      // 首次（冷启动）解析一次本地 OTA 包并记下；之后按当前已加载的包解析。
      val path = if (!coldStartResolved) {
        coldStartPath = if (useOta) OtaStore.resolveBundleFileOrNull(context) else null
        coldStartResolved = true
        coldStartPath
      } else if (useOta) {
        OtaStore.resolveLoadedBundleOrNull(context)
      } else {
        null
      }
      return if (path != null) {
        JSBundleLoader.createFileLoader(path)
      } else {
        // The true flag asks for the asset to be loaded synchronously.
        JSBundleLoader.createAssetLoader(
          context.applicationContext,
          "assets://$jsBundleAssetPath",
          true,
        )
      }
    }

  // With the default handler, the exception is rethrown here.
  override fun handleInstanceException(error: Exception) {
    exceptionHandler(error)
  }
}
