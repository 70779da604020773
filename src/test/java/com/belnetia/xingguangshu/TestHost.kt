package com.belnetia.xingguangshu

import android.os.Looper
import com.belnetia.xingguangshu.stubs.ShadowReactHostImpl
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** The MainApplication that Robolectric created from the manifest, with its host started. */
fun startedApp(): MainApplication =
  (RuntimeEnvironment.getApplication() as MainApplication).also { it.reactHost.start() }

/** The engine's side of the app's host. */
val MainApplication.host: ShadowReactHostImpl
  get() = Shadow.extract(reactHost)

/** A JS object as the bridge hands it to a module (JavaOnlyMap.from fails on a map, so pairs go to of). */
fun jsMap(map: Map<String, String>): JavaOnlyMap = JavaOnlyMap.of(*map.flatMap { listOf(it.key, it.value) }.toTypedArray())

/** Calls a module's method as JS does and waits for its answer. */
fun call(method: (Promise) -> Unit): Answer = Answer().also { method(it.promise) }.await()

/** A promise as JS holds it: [await] waits for the module's answer, running the main looper. */
class Answer {
  private val done = CountDownLatch(1)
  var value: Any? = null
  var error: ReadableMap? = null

  val promise = PromiseImpl(
    Callback { args -> value = args.firstOrNull(); done.countDown() },
    Callback { args -> error = args.first() as ReadableMap; done.countDown() },
  )

  val map: ReadableMap get() = value as ReadableMap
  val code: String? get() = error?.getString("code")

  fun await(): Answer {
    val deadline = System.currentTimeMillis() + 10_000
    do {
      shadowOf(Looper.getMainLooper()).idle()
    } while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline)
    assertTrue("no answer", done.count == 0L)
    return this
  }
}
