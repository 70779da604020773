/*
 * Drives the OTA module the way JS does, against a local HTTP server. A version is staged, each
 * file is downloaded and checked by MD5 and size, and commit moves the files into ota/files behind
 * a pending pointer. OtaStore.resolveBundleFileOrNull acts as one cold start and decides which
 * bundle loads. The tests cover rollback after unconfirmed starts, strikes per version, the wipe
 * on a native version change, activation by reload, and the query methods.
 */
package com.belnetia.xingguangshu

import com.belnetia.xingguangshu.ota.OtaStore
import com.belnetia.xingguangshu.ota.OtaUpdaterModule
import com.facebook.react.bridge.JavaOnlyArray
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtaTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * A getter, but the host caches each module by name, so every read gives the same instance.
   */
  private val ota get() = app.host.module("XgsOta") as OtaUpdaterModule
  private val otaDir get() = File(app.filesDir, "ota")
  /**
   * The absolute path that loadedBundle and resolveBundleFileOrNull report when the OTA bundle is
   * chosen.
   */
  private val bundleFile get() = File(otaDir, "files/$BUNDLE").absolutePath

  /** The update server: serves [files]; `?gzip` sends the file with Content-Encoding gzip. */
  private val files = mapOf("/$SCRIPT" to "var a = 1;".toByteArray(), "/$BUNDLE" to "run(1);".toByteArray())
  /**
   * Port 0 lets the OS pick a free port, which is read later from server.address.port. Requests
   * are answered off the test thread while the test waits in Answer.await.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      val body = files[exchange.requestURI.path]
      if (body == null) {
        // A length of -1 sends no body, so the 404 status alone produces HTTP_404.
        exchange.sendResponseHeaders(404, -1)
      } else if (exchange.requestURI.query == "gzip") {
        // The file is compressed whole first, so Content-Length is the gzipped size. The size
        // check still passes with the plain size (7 bytes for run(1);), so the module checks the
        // decoded bytes.
        val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(body) } }.toByteArray()
        exchange.responseHeaders.add("Content-Encoding", "gzip")
        exchange.sendResponseHeaders(200, zipped.size.toLong())
        exchange.responseBody.write(zipped)
      } else {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
      }
      exchange.close()
    }
    start()
  }

  @After
  fun stopServer() = server.stop(0)

  private fun md5(path: String) =
    MessageDigest.getInstance("MD5").digest(files.getValue("/$path")).joinToString("") { "%02x".format(it) }

  /**
   * The defaults describe a correct download, and each failure test overrides one argument. size
   * is sent as a Double because JS numbers arrive as doubles.
   */
  private fun download(path: String, md5: String = md5(path), size: Int = files.getValue("/$path").size, url: String = path) =
    call { ota.downloadFile("http://127.0.0.1:${server.address.port}/$url", path, md5, size.toDouble(), it) }

  /**
   * Gives null for an ok answer and the module's reason code otherwise.
   */
  private fun reason(answer: Answer) = if (answer.map.getBoolean("ok")) null else answer.map.getString("reason")

  /**
   * The manifest maps each path to its MD5, with BUNDLE as the entry; removed lists paths to
   * delete from ota/files.
   */
  private fun commit(version: String, entries: List<String>, removed: List<String> = emptyList()) =
    call { ota.commitStaging(version, BUNDLE, jsMap(entries.associateWith { md5(it) }), JavaOnlyArray.from(removed), it) }

  /** What JS does for an update: stage, download both files (the bundle gzipped), commit. */
  private fun update(version: String = "v1") {
    // Staging must exist first, because a download without it fails with NO_STAGING.
    call { ota.resetStaging(version, it) }
    assertNull(reason(download(SCRIPT)))
    assertNull(reason(download(BUNDLE, url = "$BUNDLE?gzip")))
    assertNull(reason(commit(version, listOf(SCRIPT, BUNDLE))))
  }

  /**
   * The marker arrives as a JSON string; after clearRollbackMarker it is an empty string, which
   * JSONObject would reject.
   */
  private fun rollbackMarker() = JSONObject(call { ota.getRollbackMarker(it) }.value as String)

  @Test
  fun coldStartLoadsTheCommittedBundleAndRollsBackAfterTwoUnconfirmedStarts() {
    // Starts from a confirmed launch, so the two starts below are the only unconfirmed ones.
    call { ota.markLaunchOk(it) }
    update()
    app.reactHost.start()
    assertEquals(bundleFile, app.host.loadedBundle)
    // The next start of the process, with no markLaunchOk in between, rolls back.
    assertNull(OtaStore.resolveBundleFileOrNull(app))
    assertFalse(File(bundleFile).exists())
    assertEquals("v1", rollbackMarker().getString("bundleVersion"))
    assertEquals(1, rollbackMarker().getInt("strikes"))
    // The start after that is no native version change: no flag, and the marker stays.
    assertNull(OtaStore.resolveBundleFileOrNull(app))
    assertEquals(false, call { ota.consumeRuntimeChangedFlag(it) }.value)
    assertEquals(1, rollbackMarker().getInt("strikes"))
    call { ota.clearRollbackMarker(it) }
    assertEquals("", call { ota.getRollbackMarker(it) }.value)
  }

  @Test
  fun rollbacksOfTheSameVersionAddUpStrikesAndAnotherVersionStartsAgain() {
    // Each round installs an update and then makes two unconfirmed starts. A second rollback of v1
    // raises the strikes to 2, while v2 replaces the marker and starts again at 1.
    for ((version, strikes) in listOf("v1" to 1, "v1" to 2, "v2" to 1)) {
      call { ota.markLaunchOk(it) }
      update(version)
      // The result is ignored: this is the first unconfirmed start, which still gets the OTA
      // bundle.
      OtaStore.resolveBundleFileOrNull(app)
      assertNull(OtaStore.resolveBundleFileOrNull(app))
      assertEquals(version, rollbackMarker().getString("bundleVersion"))
      assertEquals(strikes, rollbackMarker().getInt("strikes"))
    }
  }

  @Test
  fun markLaunchOkKeepsTheOtaBundleForLaterStarts() {
    call { ota.markLaunchOk(it) }
    update()
    app.reactHost.start()
    // Confirming after the start keeps the next start on the OTA bundle.
    call { ota.markLaunchOk(it) }
    assertEquals(bundleFile, OtaStore.resolveBundleFileOrNull(app))
  }

  @Test
  fun aChangedNativeVersionWipesTheOtaFolderAndLeavesTheFlagOnce() {
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    // A changed version code and a changed version name each count as a native change.
    for (change in listOf({ info.longVersionCode = 2 }, { info.versionName = "1.1.0" })) {
      call { ota.markLaunchOk(it) }
      update()
      change()
      assertNull(OtaStore.resolveBundleFileOrNull(app))
      assertFalse(File(otaDir, "files").exists())
      assertEquals(true, call { ota.consumeRuntimeChangedFlag(it) }.value)
      // The flag is given once and then reads false.
      assertEquals(false, call { ota.consumeRuntimeChangedFlag(it) }.value)
    }
  }

  @Test
  fun downloadChecksEveryFileAndCommitMovesThemAndWritesAPendingPointer() {
    assertEquals("NO_STAGING", reason(download(SCRIPT)))
    call { ota.resetStaging("v1", it) }
    assertEquals("MD5_MISMATCH", reason(download(SCRIPT, md5 = md5(BUNDLE))))
    // A declared size that is too small and one that is too large fail the same way.
    assertEquals("SIZE_MISMATCH", reason(download(SCRIPT, size = 3)))
    assertEquals("SIZE_MISMATCH", reason(download(SCRIPT, size = 100)))
    assertEquals("HTTP_404", reason(download(SCRIPT, url = "common/none.js")))
    assertEquals("BAD_PATH", reason(download("assets/a.js", md5(SCRIPT), 10, url = SCRIPT)))
    // Commit reports the first listed file that was not downloaded.
    assertEquals("MISSING_FILE:$SCRIPT", reason(commit("v1", listOf(SCRIPT))))
    assertNull(reason(download(SCRIPT)))
    assertNull(reason(download(BUNDLE, url = "$BUNDLE?gzip")))
    assertNull(reason(commit("v1", listOf(SCRIPT, BUNDLE))))
    assertEquals("run(1);", File(bundleFile).readText())
    assertFalse(File(otaDir, "staging/v1").exists())
    val pointer = call { ota.getCurrentBundle(it) }.map
    assertEquals("v1", pointer.getString("bundleVersion"))
    assertEquals("pending", pointer.getString("state"))
    // v2 reuses the committed bundle and removes the script.
    call { ota.resetStaging("v2", it) }
    assertNull(reason(commit("v2", listOf(BUNDLE), removed = listOf(SCRIPT))))
    assertFalse(File(otaDir, "files/$SCRIPT").exists())
    assertEquals(mapOf(BUNDLE to md5(BUNDLE)), call { ota.getLocalManifest(it) }.map.getMap("files")!!.toHashMap())
  }

  @Test
  fun discardStagingAndClearLocalRemoveWhatTheySay() {
    update()
    call { ota.resetStaging("v2", it) }
    // Only the v2 staging area goes; the committed v1 files stay until clearLocal.
    call { ota.discardStaging("v2", it) }
    assertFalse(File(otaDir, "staging/v2").exists())
    assertEquals("NO_STAGING", reason(download(SCRIPT)))
    call { ota.clearLocal(it) }
    assertFalse(File(otaDir, "files").exists())
    assertNull(call { ota.getCurrentBundle(it) }.value)
  }

  @Test
  fun queriesReportTheRuntimeTheBundleAndBothManifests() {
    assertEquals("1.0.0-1", call { ota.getRuntimeVersion(it) }.value)
    assertNull(call { ota.getCurrentBundle(it) }.value)
    assertEquals("1.0.0", call { ota.getBuiltinManifest(it) }.map.getString("bundleVersion"))
    update()
    // The size is the plain bundle size, 7, although the bundle was sent gzipped.
    assertEquals(files.getValue("/$BUNDLE").size.toDouble(), call { ota.getCurrentBundle(it) }.map.getDouble("size"), 0.0)
    val local = call { ota.getLocalManifest(it) }.map
    assertEquals("v1", local.getString("bundleVersion"))
    assertEquals(BUNDLE, local.getString("entry"))
    assertEquals(md5(SCRIPT), local.getMap("files")!!.getString(SCRIPT))
  }

  @Test
  fun reloadActivatesThePendingBundleAndReloadsTheHostOntoIt() {
    app.reactHost.start()
    // With nothing pending, reload answers false.
    assertEquals(false, call { ota.reload(it) }.value)
    update()
    // The pending bundle becomes active, and the callback given in MainApplication reloads the
    // host onto it.
    assertEquals(true, call { ota.reload(it) }.value)
    assertEquals(bundleFile, app.host.loadedBundle)
    assertEquals("active", call { ota.getCurrentBundle(it) }.map.getString("state"))
    assertEquals(false, call { ota.reload(it) }.value)
  }

  private companion object {
    const val SCRIPT = "common/a.js"
    const val BUNDLE = "platforms/android/index.android.bundle"
  }
}
