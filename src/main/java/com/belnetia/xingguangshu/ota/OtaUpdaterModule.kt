/*
 * Exposes OTA operations to JavaScript as a native module in which each method is a thin wrapper
 * over OtaStore that resolves a promise. Reads and quick writes run on the calling thread. Reset,
 * download, commit and discard run on a four-thread pool and report failure through the resolved
 * value rather than by rejecting. reload activates a manifest, resolves true, then posts the
 * host-restart callback to the main thread. invalidate shuts the pool down, after which the
 * executor rejects further staging calls.
 */
package com.belnetia.xingguangshu.ota

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * OTA 原生桥：bundle / manifest 查询、暂存区下载与提交、单一 `reload()`。
 *
 * - `reload()` 激活后在主线程触发 [reloadHost]。
 * - 具体存储逻辑全部在 [OtaStore]。
 *
 * Promise 契约：
 * - 暂存区操作失败不 reject：下载 / 提交 resolve `{ ok, reason }`，重置 / 丢弃 resolve(null)。
 * - 异常信息仅 `Log.w`，不跨桥接。
 */
class OtaUpdaterModule(
  reactContext: ReactApplicationContext,
  private val reloadHost: () -> Unit,
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = MODULE_NAME

  /**
   * Shared by all staging operations. Up to four may run at once, so concurrent calls, even for
   * the same bundleVersion, run in no fixed order relative to each other.
   */
  private val io: ExecutorService = Executors.newFixedThreadPool(IO_THREADS)

  // ==================== 特征查询 ====================

  @ReactMethod
  fun getRuntimeVersion(promise: Promise) {
    promise.resolve(OtaStore.getRuntimeVersion(reactApplicationContext))
  }

  // ==================== 读写（暴露给 JS Bridge）====================

  @ReactMethod
  fun getCurrentBundle(promise: Promise) {
    val desc = OtaStore.readActiveBundle(reactApplicationContext)
    // When OtaStore reports no active bundle, JS receives null rather than an empty map.
    if (desc == null) {
      promise.resolve(null); return
    }
    val map = Arguments.createMap().apply {
      putString("bundleVersion", desc.bundleVersion)
      putString("entry", desc.entry)
      putString("md5", desc.md5)
      // JS numbers are doubles, so the byte size is sent as one; it stays exact up to 2^53 bytes.
      putDouble("size", desc.sizeBytes.toDouble())
      putString("state", desc.state)
    }
    promise.resolve(map)
  }

  @ReactMethod
  fun getLocalManifest(promise: Promise) {
    promise.resolve(manifestToMap(OtaStore.readLocalManifest(reactApplicationContext)))
  }

  @ReactMethod
  fun getBuiltinManifest(promise: Promise) {
    promise.resolve(manifestToMap(OtaStore.readBuiltinManifest(reactApplicationContext)))
  }

  @ReactMethod
  fun resetStaging(bundleVersion: String, promise: Promise) {
    io.execute {
      // A failure is only logged, and the promise resolves null either way, so JS cannot tell
      // success from failure for this call.
      runCatching { OtaStore.resetStaging(reactApplicationContext, bundleVersion) }.onFailure {
        Log.w(TAG, "resetStaging 异常：${it.message}")
      }
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun downloadFile(url: String, path: String, md5: String, size: Double, promise: Promise) {
    io.execute {
      val outcome =
        runCatching {
          // size arrives as a JS number and is truncated to whole bytes; for example, 1024.0
          // becomes 1024.
          OtaStore.downloadToStaging(reactApplicationContext, url, path, md5, size.toLong())
        }.getOrElse { it.message ?: "NATIVE_THROW" }
      promise.resolve(outcomeOf(outcome))
    }
  }

  @ReactMethod
  fun commitStaging(bundleVersion: String, entry: String, entries: ReadableMap, removed: ReadableArray, promise: Promise) {
    // Entries are copied on the calling thread before the hand-off to the pool, keeping their
    // insertion order. Null values are dropped.
    val entriesMap = LinkedHashMap<String, String>()
    val keys = entries.keySetIterator()
    while (keys.hasNextKey()) {
      val k = keys.nextKey()
      entries.getString(k)?.let { v -> entriesMap[k] = v }
    }
    val removedList = ArrayList<String>(removed.size())
    // Null items in removed are dropped, so removedList may be shorter than the array.
    for (i in 0 until removed.size()) removed.getString(i)?.let { removedList.add(it) }
    io.execute {
      val outcome =
        runCatching {
          OtaStore.commitStaging(reactApplicationContext, bundleVersion, entry, entriesMap, removedList)
        }.getOrElse { it.message ?: "NATIVE_THROW" }
      promise.resolve(outcomeOf(outcome))
    }
  }

  @ReactMethod
  fun discardStaging(bundleVersion: String, promise: Promise) {
    io.execute {
      runCatching { OtaStore.discardStaging(reactApplicationContext, bundleVersion) }.onFailure {
        Log.w(TAG, "discardStaging 异常：${it.message}")
      }
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun clearLocal(promise: Promise) {
    // This call, markLaunchOk and the rollback-marker calls run synchronously on the calling
    // thread and do not catch exceptions here.
    OtaStore.clearLocal(reactApplicationContext)
    promise.resolve(null)
  }

  @ReactMethod
  fun markLaunchOk(promise: Promise) {
    OtaStore.markLaunchOk(reactApplicationContext)
    promise.resolve(null)
  }

  @ReactMethod
  fun consumeRuntimeChangedFlag(promise: Promise) {
    promise.resolve(OtaStore.consumeRuntimeChangedFlag(reactApplicationContext))
  }

  @ReactMethod
  fun getRollbackMarker(promise: Promise) {
    promise.resolve(OtaStore.readRollbackMarker(reactApplicationContext))
  }

  @ReactMethod
  fun clearRollbackMarker(promise: Promise) {
    OtaStore.clearRollbackMarker(reactApplicationContext)
    promise.resolve(null)
  }

  // ==================== reload（单一动词）====================

  /** 唯一刷新动词：激活 manifest → 触发宿主重启。未激活则 resolve(false)。 */
  @ReactMethod
  fun reload(promise: Promise) {
    // A null result from activateForReload means nothing was activated: JS gets false and the host
    // keeps running.
    val ok = OtaStore.activateForReload(reactApplicationContext) != null
    if (!ok) { promise.resolve(false); return }
    // The promise resolves before the restart is posted, so JS receives true before the host
    // reload begins.
    promise.resolve(true)
    Handler(Looper.getMainLooper()).post {
      try {
        // Errors from the restart callback are only logged, because the promise has already
        // settled.
        reloadHost()
      } catch (e: Exception) {
        Log.w(TAG, "reload 调用失败：${e.message}")
      }
    }
  }

  // ==================== helpers ====================

  private fun outcomeOf(reason: String?): WritableMap =
    Arguments.createMap().apply {
      // A null reason means success, giving {ok: true}; a reason such as NATIVE_THROW gives {ok:
      // false, reason: "NATIVE_THROW"}.
      if (reason == null) {
        putBoolean("ok", true)
      } else {
        putBoolean("ok", false)
        putString("reason", reason)
      }
    }

  private fun manifestToMap(manifest: OtaStore.LocalManifest): WritableMap =
    Arguments.createMap().apply {
      // Missing fields are written as explicit nulls, so JS sees the keys present with null
      // values.
      if (manifest.bundleVersion == null) putNull("bundleVersion") else putString("bundleVersion", manifest.bundleVersion)
      if (manifest.entry == null) putNull("entry") else putString("entry", manifest.entry)
      val files = Arguments.createMap()
      // files becomes a nested string-to-string map; a manifest with no files still yields an
      // empty files object.
      for ((k, v) in manifest.files) files.putString(k, v)
      putMap("files", files)
    }

  override fun invalidate() {
    super.invalidate()
    // Work already queued still finishes; the idle threads then end with this module instance.
    io.shutdown()
  }

  companion object {
    /**
     * JS looks the module up by this name, and OtaUpdaterPackage matches module requests against
     * it.
     */
    const val MODULE_NAME = "XgsOta"
    private const val IO_THREADS = 4
    private const val TAG = "XgsOta"
  }
}
