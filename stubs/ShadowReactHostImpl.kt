// Stand-in for the engine half of React Native's ReactHostImpl: the JS engine can't run on the
// JVM. start() and reload(reason) load the bundle as the engine does, through the host's own
// delegate (jsBundleLoader.loadScript), and keep what was loaded in loadedBundle; module(name) is
// the lookup the engine does when JS asks for a native module. The rest of ReactHostImpl is real.
package com.belnetia.xingguangshu.stubs

import android.content.res.AssetManager
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JSBundleLoaderDelegate
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.runtime.ReactHostDelegate
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.internal.bolts.Task
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(ReactHostImpl::class)
class ShadowReactHostImpl {
  @RealObject
  private lateinit var host: ReactHostImpl

  /** The source URL of the last bundle that start or reload loaded. */
  var loadedBundle: String? = null
    private set

  private val context by lazy { BridgeReactContext(RuntimeEnvironment.getApplication()) }
  private val modules = HashMap<String, NativeModule?>()

  private val delegate: ReactHostDelegate
    get() = ReflectionHelpers.getField(host, "mReactHostDelegate")

  @Implementation
  fun start(): TaskInterface<Void> = load()

  @Implementation
  fun reload(reason: String): TaskInterface<Void> = load()

  @Implementation
  fun getCurrentReactContext(): ReactContext = context

  /** The module that the host's packages give for [name], created once, as the engine does. */
  fun module(name: String): NativeModule? = modules.getOrPut(name) {
    delegate.reactPackages.firstNotNullOfOrNull { (it as? BaseReactPackage)?.getModule(name, context) }
  }

  private fun load(): TaskInterface<Void> {
    loadedBundle = delegate.jsBundleLoader.loadScript(NoEngine)
    return Task.forResult(null)
  }

  /** The engine side of loadScript: there is no engine to hand the script to. */
  private object NoEngine : JSBundleLoaderDelegate {
    override fun loadScriptFromAssets(assetManager: AssetManager, assetURL: String, loadSynchronously: Boolean) = Unit
    override fun loadScriptFromFile(fileName: String, sourceURL: String, loadSynchronously: Boolean) = Unit
    override fun loadSplitBundleFromFile(fileName: String, sourceURL: String) = Unit
    override fun setSourceURLs(deviceURL: String, remoteURL: String) = Unit
  }
}
