/*
 * Downloads one URL over HTTP GET into a temporary ".part" file next to the target. It gunzips the
 * body when the response declares gzip, and feeds the same bytes to an MD5 digest and a running
 * byte count while writing them. When the stream ends, it checks the size and MD5, then moves the
 * part file onto the target by rename, or by copy if the rename fails. It returns null on success
 * or a short reason code otherwise.
 */
package com.belnetia.xingguangshu.ota

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.GZIPInputStream

/**
 * OTA 下载器：
 *  - 流式 MD5 + 改名 + .part 中间文件
 *  - 失败必删 .part
 */
internal object OtaDownloader {
    private const val TAG = "XgsOta"
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 20_000
    private const val BUFFER_SIZE = 64 * 1024
    /**
     * These are the lowercase hex digits used by toHex, so the MD5 strings it builds are always
     * lowercase.
     */
    private val HEX = "0123456789abcdef".toCharArray()

    /**
     * 下载单个文件到 target。
     * @return null 表示成功；非空表示失败原因。
     */
    fun download(
        url: String,
        target: File,
        expectedMd5: String,
        expectedSize: Long,
    ): String? {
        val parent = target.parentFile
        // The parent directory is created on demand. A failed mkdirs aborts before any network
        // work.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return "MKDIR_FAILED"
        }
        if (parent != null && !parent.isDirectory) return "PARENT_NOT_DIR"
        // If the target has no parent, this becomes a relative path named after the target plus
        // ".part".
        val partFile = File(parent, target.name + ".part")
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = true
                useCaches = false
                // 只接受 gzip 编码，解压由下面手动完成
                setRequestProperty("Accept", "*/*")
                setRequestProperty("Accept-Encoding", "gzip")
            }
            val responseCode = connection.responseCode
            // Only 2xx codes pass. Because redirects are followed, a 3xx code reaches this check
            // only when it was not followed.
            if (responseCode !in 200..299) {
                Log.w(TAG, "下载失败：HTTP $responseCode / $url")
                deleteQuietly(partFile)
                return "HTTP_$responseCode"
            }
            // 服务端通过 gzip 编码返回时，要先解压再算 md5 / size，否则校验必然不通过。
            // 真正落盘的是解压后的明文字节流。
            val contentEncoding = connection.getHeaderField("Content-Encoding")?.lowercase() ?: ""
            val md5Digest = MessageDigest.getInstance("MD5")
            var total = 0L
            val rawStream = connection.inputStream
            // The byte count and the digest cover the decompressed bytes, so expectedSize and
            // expectedMd5 describe the unpacked file.
            val inputStream: InputStream =
                if (contentEncoding.contains("gzip")) GZIPInputStream(rawStream)
                else rawStream
            inputStream.use { input ->
                FileOutputStream(partFile).use { out ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // A zero-length read carries no data, so the loop reads again.
                        if (read == 0) continue
                        md5Digest.update(buffer, 0, read)
                        out.write(buffer, 0, read)
                        total += read
                        // A negative expectedSize turns off both size checks. With expectedSize
                        // 1000, chunks of 600 and 600 reach a total of 1200 and stop the download
                        // early.
                        if (expectedSize >= 0L && total > expectedSize) {
                            Log.w(TAG, "下载中断：字节数超过声明值（> $expectedSize）/ $url")
                            deleteQuietly(partFile)
                            return "SIZE_MISMATCH"
                        }
                    }
                    out.flush()
                    // The sync is best effort, and a failure is ignored.
                    runCatching { out.fd.sync() }
                }
            }
            if (contentEncoding.contains("gzip")) {
                Log.i(TAG, "gzip 响应已解压：${target.name}（$contentEncoding）")
            }
            // This catches a stream that ends short of the declared size, for example 800 bytes
            // against 1000.
            if (expectedSize >= 0L && total != expectedSize) {
                Log.w(TAG, "下载失败：size 不符（期望 $expectedSize，实际 $total）/ $url")
                deleteQuietly(partFile)
                return "SIZE_MISMATCH"
            }
            val actualMd5 = toHex(md5Digest.digest())
            // The comparison ignores case because toHex yields lowercase while the expected value
            // may be uppercase.
            if (!actualMd5.equals(expectedMd5, ignoreCase = true)) {
                Log.w(TAG, "下载失败：md5 不符（期望 $expectedMd5，实际 $actualMd5）/ $url")
                deleteQuietly(partFile)
                return "MD5_MISMATCH"
            }
            // An existing target is removed first so the rename has a free destination. If the
            // removal fails, the old file stays in place.
            if (target.exists() && !target.delete()) {
                deleteQuietly(partFile)
                return "REPLACE_FAILED"
            }
            // If renameTo returns false, the code falls back to an overwriting copy, then deletes
            // the part file.
            if (!partFile.renameTo(target)) {
                try {
                    partFile.copyTo(target, overwrite = true)
                    deleteQuietly(partFile)
                } catch (io: IOException) {
                    deleteQuietly(partFile)
                    return "MOVE_FAILED"
                }
            }
            // The final file length must equal the decompressed total, otherwise the target itself
            // is deleted.
            if (!target.isFile || target.length() != total) {
                deleteQuietly(target)
                return "WRITE_INCOMPLETE"
            }
            Log.i(TAG, "下载完成：${target.name}（$total 字节，md5=$actualMd5）")
            null
        } catch (io: IOException) {
            // The reason code is "IO:" plus the exception's simple class name, for example
            // "IO:SocketTimeoutException".
            deleteQuietly(partFile)
            Log.w(TAG, "下载异常：$url / ${io.message}")
            "IO:${io.javaClass.simpleName}"
        } catch (unknown: Exception) {
            // Other exceptions, such as a ClassCastException when the URL does not open an HTTP
            // connection, also get the "IO:" prefix.
            deleteQuietly(partFile)
            Log.w(TAG, "下载异常（未知）：$url / ${unknown.message}")
            "IO:${unknown.javaClass.simpleName}"
        } finally {
            // This runs on every return path, including the early returns inside try.
            connection?.disconnect()
        }
    }

    /**
     * Any error from the check or the delete is swallowed, and a missing file is a no-op.
     */
    private fun deleteQuietly(file: File) {
        runCatching {
            if (file.exists()) file.delete()
        }
    }

    private fun toHex(data: ByteArray): String {
        val out = StringBuilder(data.size * 2)
        for (byte in data) {
            // Masking turns the signed byte into 0..255. For example, byte -1 becomes 255 and is
            // written as "ff".
            val value = byte.toInt() and 0xFF
            out.append(HEX[value ushr 4])
            out.append(HEX[value and 0x0F])
        }
        return out.toString()
    }
}
