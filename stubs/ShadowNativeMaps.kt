// Stand-ins for the C++ side of React Native's ReadableNativeMap and WritableNativeMap: each map
// keeps what is put in it (numbers as doubles, as the native side does) and hands it back through
// importKeys, importValues and importTypes, so the Java side of the maps reads it as usual.
package com.belnetia.xingguangshu.stubs

import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableNativeMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ReadableNativeMap::class)
open class ShadowReadableNativeMap {
  protected val entries = LinkedHashMap<String, Any?>()

  @Implementation
  fun importKeys(): Array<String> = entries.keys.toTypedArray()

  @Implementation
  fun importValues(): Array<Any?> = entries.values.toTypedArray()

  @Implementation
  fun importTypes(): Array<Any?> = entries.values.map {
    when (it) {
      null -> ReadableType.Null
      is Boolean -> ReadableType.Boolean
      is Number -> ReadableType.Number
      is String -> ReadableType.String
      is ReadableNativeMap -> ReadableType.Map
      else -> ReadableType.Array
    }
  }.toTypedArray()
}

@Implements(WritableNativeMap::class)
class ShadowWritableNativeMap : ShadowReadableNativeMap() {
  @Implementation
  fun putBoolean(key: String, value: Boolean) { entries[key] = value }

  @Implementation
  fun putDouble(key: String, value: Double) { entries[key] = value }

  @Implementation
  fun putInt(key: String, value: Int) { entries[key] = value.toDouble() }

  @Implementation
  fun putNull(key: String) { entries[key] = null }

  @Implementation
  fun putString(key: String, value: String?) { entries[key] = value }

  @Implementation
  fun putNativeMap(key: String, value: ReadableNativeMap?) { entries[key] = value }
}
