// Stand-in for SoLoader, React Native's native library loader: the native layer (C++, Hermes)
// can't load on the JVM, so init and loadLibrary load nothing. NativeLoader, which fbjni's classes
// load through, gets a delegate that loads nothing as well.
package com.belnetia.xingguangshu.stubs

import android.content.Context
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader
import com.facebook.soloader.nativeloader.NativeLoaderDelegate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic
    @Implementation
    fun init(context: Context, mapping: ExternalSoMapping?) {
      NativeLoader.initIfUninitialized(object : NativeLoaderDelegate {
        override fun loadLibrary(name: String, flags: Int) = true
        override fun getLibraryPath(name: String): String? = null
        override fun getSoSourcesVersion() = 0
      })
    }

    @JvmStatic
    @Implementation
    fun loadLibrary(name: String): Boolean = true
  }
}
