// Stand-in for the Hermes JS engine's JNI half: Hermes can't run on the JVM, so initHybrid returns
// a plain HybridData with no native peer, and the JSRuntimeFactory that OtaReactHostDelegate
// builds by default can be created.
package com.belnetia.xingguangshu.stubs

import com.facebook.jni.HybridData
import com.facebook.react.runtime.hermes.HermesInstance
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(HermesInstance::class)
class ShadowHermesInstance {
  companion object {
    @JvmStatic
    @Implementation
    fun initHybrid(allocInOldGenBeforeTTI: Boolean): HybridData = HybridData()
  }
}
