/*
 * Keeps the hot-update bundle on disk under `<filesDir>/ota` and decides at each cold start
 * whether to load a downloaded bundle or fall back to the built-in one. An update runs as
 * resetStaging, then downloadToStaging once per file, then commitStaging, which moves staged files
 * into `files`, merges the local manifest and writes a pending pointer. A pending pointer becomes
 * active either through activateForReload or at the next cold start in resolveBundleFileOrNull. A
 * launch-attempt counter, reset only by markLaunchOk, triggers an automatic rollback. The only
 * in-memory state is stagingVersion; everything else lives in the JSON files under the ota
 * directory.
 */
package com.belnetia.xingguangshu.ota

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import org.json.JSONException
import org.json.JSONObject

/**
 * 热更文件仓库 —— 热更资源落盘位置、本地清单、staging 暂存与生效指针（`active.json`）的读写集中处。
 *
 * 清单记录 ≠ 文件真实存在。启动只信「指针指向的文件存在」这一条事实。
 */
object OtaStore {

    private const val TAG = "XgsOta"

    /** 存放根目录：`<filesDir>/ota`。 */
    private const val OTA_DIR = "ota"
    /** 按相对路径展开的全部热更文件根目录：`<ota>/files`。 */
    private const val FILES_DIR = "files"
    /** 下载暂存根目录：`<ota>/staging/<bundleVersion>`。 */
    private const val STAGING_DIR = "staging"
    /** 当前生效 bundle 指针：`<ota>/active.json`。 */
    private const val ACTIVE_FILE = "active.json"
    /** 记录的原生版本快照，用来识别原生版本变化。 */
    private const val LAST_RUNTIME_FILE = "last-runtime.json"
    /** 未标记成功的启动尝试次数；达到两次即回滚到内置包。 */
    private const val ATTEMPTS_FILE = "launch-attempts.json"
    /** 原生版本变化标记；由冷启动写入，[consumeRuntimeChangedFlag] 消费。 */
    private const val RUNTIME_CHANGED_FILE = "runtime-changed.flag"
    /** 自动回滚标记：记录最近一次自动回滚的包版本、次数与时间。 */
    private const val ROLLBACK_FILE = "rollback.json"
    /** 本地清单：`<ota>/local-manifest.json`。 */
    private const val LOCAL_MANIFEST_FILE = "local-manifest.json"
    /** 内置清单（assets）。 */
    private const val BUILTIN_MANIFEST_FILE = "ota-manifest.json"

    /** 当前已就绪的 staging 版本；未就绪为 null。 */
    @Volatile
    private var stagingVersion: String? = null

    /**
     * Returns the absolute path of the pointer's entry file, or null to mean the built-in bundle.
     * The checks run in a fixed order: no history, native version change, a valid pointer, an
     * entry file that exists, then the attempt limit. Side effects include wiping the directory,
     * bumping the counter and promoting the pointer.
     */
    fun resolveBundleFileOrNull(context: Context): String? {
        val appContext = context.applicationContext
        val otaDir = otaDir(appContext)
        val snapshot = File(otaDir, LAST_RUNTIME_FILE)

        // 既无原生版本快照也无热更目录：从未热更过，直接用内置包。
        if (!snapshot.exists() && !otaDir.exists()) {
            Log.i(TAG, "cold-start: 无记录无目录，使用内置包")
            return null
        }

        // 原生版本已变化：清空整个热更目录，留下变化标记并记录当前版本，回内置包。
        if (!appContext.matchesCurrentPackage(readJson(snapshot))) {
            // A missing or unreadable snapshot also counts as a change, because
            // matchesCurrentPackage returns false for null, so an ota directory without
            // last-runtime.json is wiped as well.
            Log.i(TAG, "cold-start: 原生版本已变化，清空热更目录并回内置包")
            deleteRecursively(otaDir)
            // The flag is written after the wipe; writeText recreates the ota directory that
            // deleteRecursively just removed.
            writeText(File(otaDir, RUNTIME_CHANGED_FILE), "1")
            // The snapshot is recorded here, so the next start gets past this check and, having no
            // pointer, uses the built-in bundle.
            writeJson(File(otaDir, LAST_RUNTIME_FILE), appContext.currentRuntimeJson())
            return null
        }

        // readActive yields null for a missing or corrupt pointer, or when bundleVersion or entry
        // is empty.
        val pointer = readActive(otaDir)
        if (pointer == null) {
            Log.i(TAG, "cold-start: 无有效指针，使用内置包")
            return null
        }

        // 指针指向的 entry 文件必须真实落盘，才用它替代内置包。
        val file = File(filesDir(appContext), pointer.entry)
        if (!file.isFile || file.length() <= 0L) {
            Log.w(TAG, "cold-start: 指针指向的文件不存在，清指针回内置包")
            // Only the pointer is deleted; the manifest and the files under `files` stay in place.
            File(otaDir, ACTIVE_FILE).runCatching { delete() }
            return null
        }

        // 每次加载沙箱包先累加尝试次数；未经 markLaunchOk 清零而达到两次即回滚。
        val attempts = bumpAttempts(otaDir)
        // Example: the first start after a commit finds no attempts file and bumps to 1, so the
        // bundle loads. If markLaunchOk is never called, the next start bumps to 2 and rolls back.
        if (attempts >= 2) {
            Log.w(TAG, "cold-start: 沙箱包已尝试 $attempts 次仍未成功，回滚到内置包")
            val version = pointer.bundleVersion
            // The pointer's version is read before the wipe, because the wipe removes active.json.
            // rollback.json survives it, so strikes of the same version add up, and so does
            // last-runtime.json, so the next start is not taken for a native version change.
            otaDir.listFiles()?.filter { it.name != ROLLBACK_FILE && it.name != LAST_RUNTIME_FILE }
                ?.forEach { deleteRecursively(it) }
            // Passes the version captured before the wipe, so the marker can compare it with the
            // previous rollback's version.
            writeRollbackMarker(appContext, version)
            return null
        }

        // A first successful resolve turns a pending pointer into an active one; this happens
        // before the bundle has actually launched.
        markPointerActive(otaDir)
        Log.i(TAG, "cold-start: 加载沙箱包 ${pointer.bundleVersion}（第 $attempts 次尝试）")
        return file.absolutePath
    }

    /** 当前原生版本：`versionName-versionCode`；读不到包信息返回空串。 */
    fun getRuntimeVersion(context: Context): String {
        // Without package info there is no version at all, so the empty string is returned instead
        // of a partial one.
        val info = context.packageInfo() ?: return ""
        // Example: versionName "1.2.0" with versionCode 42 gives "1.2.0-42"; a null versionName
        // gives "0-42".
        return "${info.versionName ?: "0"}-${context.currentVersionCode()}"
    }

    /**
     * 只读当前生效 bundle 指针（与 [resolveBundleFileOrNull] 同源解析，不产生 bump/rollback 副作用）。
     * 无有效指针返回 null。
     */
    fun readActiveBundle(context: Context): ActiveBundle? = readActive(otaDir(context.applicationContext))

    /** 标记本次启动可用：启动尝试次数清零，并记录当前原生版本。 */
    fun markLaunchOk(context: Context) {
        val appContext = context.applicationContext
        val otaDir = otaDir(appContext)
        // Writing 0 rather than deleting the file means the next bumpAttempts returns 1.
        writeJson(File(otaDir, ATTEMPTS_FILE), JSONObject().put("attempts", 0))
        // Refreshes the snapshot, so the cold-start comparison is made against the version that
        // last launched successfully.
        writeJson(File(otaDir, LAST_RUNTIME_FILE), appContext.currentRuntimeJson())
    }

    /** 消费原生版本变化标记：存在则删除并返回 true。 */
    fun consumeRuntimeChangedFlag(context: Context): Boolean {
        val flag = File(otaDir(context.applicationContext), RUNTIME_CHANGED_FILE)
        if (!flag.isFile) return false
        // Returns true once the flag was seen, even if the delete fails, so the flag could be
        // reported again on a later call.
        val deleted = flag.delete()
        Log.i(TAG, "runtime-changed 标记已消费（delete=$deleted）")
        return true
    }

    /** 写入自动回滚标记：同一个包版本连续回滚时累加次数。 */
    private fun writeRollbackMarker(context: Context, bundleVersion: String) {
        val appContext = context.applicationContext
        val otaDir = otaDir(appContext)
        val markerFile = File(otaDir, ROLLBACK_FILE)
        val previous = readJson(markerFile)
        // Strikes grow only while the same version keeps failing. Example: "v3" rolled back twice
        // in a row gives 1, then 2. A different version restarts at 1. A marker without strikes is
        // treated as 1, so the next value is 2.
        val strikes = if (previous?.optString("bundleVersion") == bundleVersion) {
            (previous?.optInt("strikes", 1) ?: 1) + 1
        } else {
            1
        }
        val marker = JSONObject()
            .put("bundleVersion", bundleVersion)
            .put("strikes", strikes)
            .put("atMs", System.currentTimeMillis())
            .put("runtimeVersion", getRuntimeVersion(appContext))
        writeJson(markerFile, marker)
        Log.w(TAG, "已记录自动回滚：$bundleVersion（第 $strikes 次）")
    }

    /** 读取自动回滚标记的 JSON 文本；无标记返回空串。 */
    fun readRollbackMarker(context: Context): String {
        // Returns the marker's compact JSON text; a missing or corrupt file yields the empty
        // string.
        return readJson(File(otaDir(context.applicationContext), ROLLBACK_FILE))?.toString().orEmpty()
    }

    /** 清除自动回滚标记。 */
    fun clearRollbackMarker(context: Context) {
        val markerFile = File(otaDir(context.applicationContext), ROLLBACK_FILE)
        if (markerFile.isFile) {
            val deleted = markerFile.delete()
            if (deleted) Log.i(TAG, "自动回滚标记已清除")
        }
    }

    /** 只检查 active 指针指向的代码包文件是否存在；不做 bump/rollback。 */
    fun resolveLoadedBundleOrNull(context: Context): String? {
        // Unlike activateForReload, this ignores the pointer state, so a pending pointer's file is
        // also reported.
        val appContext = context.applicationContext
        val pointer = readActive(otaDir(appContext)) ?: return null
        val file = File(filesDir(appContext), pointer.entry)
        return file.absolutePath.takeIf { file.isFile && file.length() > 0L }
    }

    /** 指针仍为 pending 且 entry 文件存在时提升为 active 并返回其路径，否则返回 null。 */
    fun activateForReload(context: Context): String? {
        val appContext = context.applicationContext
        val otaDir = otaDir(appContext)
        val pointer = readActive(otaDir) ?: return null
        // readActive has already reduced state to exactly "active" or "pending", so this
        // comparison covers every case.
        if (pointer.state != "pending") {
            Log.i(TAG, "reload 跳过：指针已是 ${pointer.state}")
            return null
        }
        val file = File(filesDir(appContext), pointer.entry)
        if (file.isFile && file.length() > 0L) {
            // Promotes the pointer before returning the path, so a later cold start treats this
            // bundle as already active.
            markPointerActive(otaDir)
            Log.i(TAG, "reload 生效：加载沙箱包 ${pointer.bundleVersion}")
            return file.absolutePath
        }
        Log.w(TAG, "reload 跳过：指针指向的文件不存在")
        return null
    }

    /**
     * active.json 生效指针快照。
     *
     * @property bundleVersion 当前生效代码包版本。
     * @property entry bundle 在 files 下的相对 entry 路径。
     * @property md5 entry 文件的 MD5。
     * @property sizeBytes entry 文件大小。
     * @property state `active` 或 `pending`。
     */
    data class ActiveBundle(
        val bundleVersion: String,
        val entry: String,
        val md5: String,
        val sizeBytes: Long,
        val state: String,
    )

    /** 只读 active.json。损坏或 bundleVersion/entry 缺失一律返回 null。 */
    private fun readActive(otaDir: File): ActiveBundle? {
        val pointer = readJson(File(otaDir, ACTIVE_FILE)) ?: return null
        val bundleVersion = pointer.optString("bundleVersion")
        val entry = pointer.optString("entry")
        /**
         * Any state other than "active", including a missing one, is read as "pending".
         */
        return if (bundleVersion.isNotEmpty() && entry.isNotEmpty()) {
            ActiveBundle(
                bundleVersion = bundleVersion,
                entry = entry,
                md5 = pointer.optString("md5"),
                sizeBytes = pointer.optLong("size", 0L),
                state = if (pointer.optString("state") == "active") "active" else "pending",
            )
        } else {
            null
        }
    }

    /** 把 pending 指针提升为 active；已是 active 或读不到时不写。 */
    private fun markPointerActive(otaDir: File) {
        val pointerFile = File(otaDir, ACTIVE_FILE)
        // Reads the raw JSON rather than an ActiveBundle, so every other key, such as
        // committedAtMs, is written back unchanged.
        val pointer = readJson(pointerFile) ?: return
        if (pointer.optString("state") == "active") return
        writeJson(pointerFile, pointer.put("state", "active"))
    }

    /** 启动尝试次数加一并落盘，返回新次数。 */
    private fun bumpAttempts(otaDir: File): Int {
        val attemptsFile = File(otaDir, ATTEMPTS_FILE)
        // A missing or corrupt file counts as 0, so the result is at least 1.
        val attempts = (readJson(attemptsFile)?.optInt("attempts", 0) ?: 0) + 1
        writeJson(attemptsFile, JSONObject().put("attempts", attempts))
        return attempts
    }

    /** 清除本地热更指针、清单、文件与 staging；保留 last-runtime。 */
    fun clearLocal(context: Context) {
        val appContext = context.applicationContext
        val otaDir = otaDir(appContext)
        // rollback.json and last-runtime.json are not in this list, so the rollback marker and the
        // native version snapshot survive.
        for (name in listOf(ACTIVE_FILE, ATTEMPTS_FILE, RUNTIME_CHANGED_FILE,
            LOCAL_MANIFEST_FILE)) {
            File(otaDir, name).runCatching { delete() }
        }
        deleteRecursively(File(otaDir, FILES_DIR))
        deleteRecursively(stagingRoot(appContext))
        // Until resetStaging runs again, downloadToStaging answers NO_STAGING.
        stagingVersion = null
        Log.i(TAG, "本地热更资源已清除（保留 last-runtime）")
    }

    // ===== staging 暂存 =====

    /** 清掉其他版本的 staging，再为 [bundleVersion] 重建空目录并设为当前 staging。 */
    fun resetStaging(context: Context, bundleVersion: String): Boolean {
        val appContext = context.applicationContext
        val root = stagingRoot(appContext)
        // The root directory is created on demand; failing that, staging is left unset so no
        // download can start.
        if (!root.isDirectory && !root.mkdirs()) {
            Log.w(TAG, "staging 根目录创建失败：${root.absolutePath}")
            stagingVersion = null
            return false
        }
        // Keeps at most one version's staging on disk at a time.
        root.listFiles()?.forEach { child ->
            if (child.name != bundleVersion) deleteRecursively(child)
        }
        val dir = File(root, bundleVersion)
        // The directory for the same version is wiped too, so files left over from an earlier
        // attempt are not reused.
        deleteRecursively(dir)
        // mkdirs returns false when the directory already exists, so isDirectory is the real test.
        if (!dir.mkdirs() && !dir.isDirectory) {
            Log.w(TAG, "staging 目录创建失败：${dir.absolutePath}")
            stagingVersion = null
            return false
        }
        // Set only once the directory exists; downloadToStaging relies on this field and checks
        // the directory again.
        stagingVersion = bundleVersion
        Log.i(TAG, "staging 已就绪：$bundleVersion")
        return true
    }

    /** 丢弃 [bundleVersion] 的 staging；本地清单与指针不动。 */
    fun discardStaging(context: Context, bundleVersion: String) {
        val appContext = context.applicationContext
        val root = stagingRoot(appContext)
        deleteRecursively(File(root, bundleVersion))
        // Clears the field only if it still names this version, so discarding a stale version does
        // not cancel the current staging.
        if (stagingVersion == bundleVersion) {
            stagingVersion = null
        }
        Log.i(TAG, "staging 已丢弃：$bundleVersion（旧清单与旧指针未变）")
    }

    /** 把单个文件下载到当前 staging 目录；参数不合法时返回错误码。 */
    fun downloadToStaging(
        context: Context,
        url: String,
        path: String,
        expectedMd5: String,
        expectedSize: Long,
    ): String? {
        // Each validation returns an error code; if all pass, the result of OtaDownloader.download
        // is returned unchanged.
        val version = stagingVersion ?: return "NO_STAGING"
        val appContext = context.applicationContext
        val root = stagingRoot(appContext)
        val dir = File(root, version)
        if (!dir.isDirectory) {
            return "NO_STAGING"
        }
        // The path is checked before the File is built, so the target stays inside the staging
        // directory.
        if (!isSafeRelativePath(path)) {
            Log.w(TAG, "拒绝越界路径：$path")
            return "BAD_PATH"
        }
        // isMd5 accepts only lowercase hex, so an uppercase hash gets BAD_MD5.
        if (!isMd5(expectedMd5)) {
            return "BAD_MD5"
        }
        return OtaDownloader.download(url, File(dir, path), expectedMd5, expectedSize)
    }

    /**
     * 把 staging 中的文件移入 files 目录，删除 [removed]，更新本地清单并写 pending 指针。
     * 成功返回 null，失败返回错误码。
     */
    fun commitStaging(
        context: Context,
        bundleVersion: String,
        entry: String,
        entries: Map<String, String>,
        removed: Collection<String>,
    ): String? {
        // Returns null on success or an error code such as "BAD_PATH:common/a.js" that names the
        // failing path.
        val appContext = context.applicationContext
        val otaDir = otaDir(appContext)
        val stagingDir = File(stagingRoot(appContext), bundleVersion)
        if (!stagingDir.isDirectory) {
            return "NO_STAGING"
        }
        if (!isSafeRelativePath(entry)) {
            return "BAD_ENTRY"
        }
        val filesRoot = filesDir(appContext)
        // The loop returns at the first failing path; files moved earlier in the loop stay in
        // `files`.
        for ((relPath, md5) in entries) {
            if (!isSafeRelativePath(relPath)) {
                return "BAD_PATH:$relPath"
            }
            if (!isMd5(md5)) {
                return "BAD_MD5:$relPath"
            }
            val target = File(filesRoot, relPath)
            val staged = File(stagingDir, relPath)
            // A staged file is moved in. A file that was not staged must already exist in `files`
            // from an earlier bundle, otherwise the result is MISSING_FILE.
            if (staged.isFile) {
                val parent = target.parentFile
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    return "MKDIR_FAILED:$relPath"
                }
                // The existing target is removed first, so the rename moves onto a free name.
                if (target.exists() && !target.delete()) {
                    return "REPLACE_FAILED:$relPath"
                }
                // rename 失败（如跨分区）时退回复制
                if (!staged.renameTo(target)) {
                    try {
                        staged.copyTo(target, overwrite = true)
                        staged.runCatching { delete() }
                    } catch (e: IOException) {
                        return "MOVE_FAILED:$relPath"
                    }
                }
                // Checks the moved or copied result, so an empty file is never committed.
                if (!target.isFile || target.length() <= 0L) {
                    return "EMPTY_FILE:$relPath"
                }
            } else if (!target.isFile || target.length() <= 0L) {
                return "MISSING_FILE:$relPath"
            }
        }
        // Unsafe removal paths are skipped silently instead of failing the commit.
        for (relPath in removed) {
            if (isSafeRelativePath(relPath)) {
                File(filesRoot, relPath).runCatching { delete() }
            }
        }
        // Checked after the removals, so an entry that also appears in removed gives
        // MISSING_ENTRY.
        val entryFile = File(filesRoot, entry)
        if (!entryFile.isFile || entryFile.length() <= 0L) {
            return "MISSING_ENTRY"
        }
        // The entry's MD5 comes from the merged manifest; if neither entries nor the old manifest
        // lists it, an empty string is written.
        val entryMd5 = commitLocalManifest(appContext, bundleVersion, entry, entries, removed).files[entry]
        writeActivePointer(appContext, bundleVersion, entry, entryMd5 ?: "", entryFile.length(), "pending")
        // writeActivePointer reports no errors, so the presence of the file is checked here
        // instead.
        if (!File(otaDir, ACTIVE_FILE).isFile) {
            return "POINTER_WRITE_FAILED"
        }
        // Staging is deleted only after the pointer is written, so a failure before this point
        // leaves the staged files in place.
        deleteRecursively(stagingDir)
        if (stagingVersion == bundleVersion) {
            stagingVersion = null
        }
        Log.i(TAG, "提交完成：$bundleVersion（entry=$entry，${entries.size} 个文件）")
        return null
    }

    // ===== files 清单 + 热更指针写入 =====

    /**
     * 读本地 files 清单（`relPath -> md5`）；读不到或损坏按空清单处理。
     * 清单中 entry 缺失时取 active 指针的 entry。
     */
    fun readLocalManifest(context: Context): LocalManifest {
        val otaDir = otaDir(context.applicationContext)
        val raw = readJson(File(otaDir, LOCAL_MANIFEST_FILE))
            ?: return LocalManifest(null, null, emptyMap())
        val files = parseFilesObject(raw.optJSONObject("files"))
        val bundleVersion = raw.optString("bundleVersion").takeIf { it.isNotEmpty() }
        // A manifest without an entry borrows it from the active pointer.
        val entry = raw.optString("entry").takeIf { it.isNotEmpty() } ?: readActive(otaDir)?.entry
        return LocalManifest(bundleVersion, entry, files)
    }

    /**
     * 读内置清单 `assets/ota-manifest.json`（其 `files[]` 为 `[{path,md5}]`）。
     * 缺失或损坏一律返回空清单。
     */
    fun readBuiltinManifest(context: Context): LocalManifest {
        // An IOException, including a missing asset, returns an empty manifest without logging;
        // corrupt JSON is logged.
        return try {
            context.applicationContext.assets.open(BUILTIN_MANIFEST_FILE).use { input ->
                val text = InputStreamReader(input, Charsets.UTF_8).buffered().readText()
                if (text.isEmpty()) LocalManifest(null, null, emptyMap())
                else parseBuiltinManifest(JSONObject(text))
            }
        } catch (e: IOException) {
            LocalManifest(null, null, emptyMap())
        } catch (e: JSONException) {
            Log.w(TAG, "内置清单损坏，按空清单处理：${e.message}")
            LocalManifest(null, null, emptyMap())
        }
    }

    /**
     * 把 [entries] 中 MD5 合法的文件合并进本地清单，移除 [removed] 中的路径，整体落盘。
     * [bundleVersion] / [entry] 为 null 时沿用旧值。
     */
    fun commitLocalManifest(
        context: Context,
        bundleVersion: String?,
        entry: String?,
        entries: Map<String, String>,
        removed: Collection<String> = emptyList(),
    ): LocalManifest {
        val otaDir = otaDir(context.applicationContext)
        val old = readLocalManifest(context)
        // The LinkedHashMap keeps the old order, and new paths are appended at the end.
        val merged = LinkedHashMap(old.files)

        // Entries with an invalid MD5 are skipped, which leaves any older value for that path in
        // place.
        for ((relPath, md5) in entries) {
            if (isMd5(md5)) merged[relPath] = md5
        }
        // Removals run after the merge, so a path present in both entries and removed ends up
        // absent.
        for (relPath in removed) {
            merged.remove(relPath)
        }

        val next = LocalManifest(
            bundleVersion = bundleVersion ?: old.bundleVersion,
            entry = entry ?: old.entry,
            files = merged,
        )
        // The whole manifest is rewritten every time; a null version or entry is stored as JSON
        // null.
        val raw = JSONObject()
            .put("bundleVersion", next.bundleVersion ?: JSONObject.NULL)
            .put("entry", next.entry ?: JSONObject.NULL)
            .put(
                "files",
                JSONObject().also { filesJson -> next.files.forEach { (key, value) -> filesJson.put(key, value) } }
            )
        writeJson(File(otaDir, LOCAL_MANIFEST_FILE), raw)
        return next
    }

    /** 写生效指针 `active.json`。 */
    fun writeActivePointer(
        context: Context,
        bundleVersion: String,
        entry: String,
        md5: String,
        sizeBytes: Long,
        state: String,
    ) {
        // committedAtMs is written only here; markPointerActive keeps it when it flips the state.
        val otaDir = otaDir(context.applicationContext)
        val pointer = JSONObject()
            .put("bundleVersion", bundleVersion)
            .put("entry", entry)
            .put("md5", md5)
            .put("size", sizeBytes)
            .put("state", state)
            .put("committedAtMs", System.currentTimeMillis())
        writeJson(File(otaDir, ACTIVE_FILE), pointer)
    }

    /** @return `<ota>/files/<relativePath>`。 */
    fun fileFor(context: Context, relativePath: String): File =
        File(filesDir(context.applicationContext), relativePath)

    /** @return `<ota>/files` 根目录。 */
    fun filesDir(context: Context): File = File(otaDir(context.applicationContext), FILES_DIR)

    /** @return `<ota>/staging` 根目录。 */
    fun stagingRoot(context: Context): File = File(otaDir(context.applicationContext), STAGING_DIR)

    /** @return `<ota>/staging/<bundleVersion>`。 */
    fun stagingDir(context: Context, bundleVersion: String): File =
        File(stagingRoot(context.applicationContext), bundleVersion)

    // ===== 内部实现 =====

    /** 原生版本记录的 versionName 与 versionCode 都与当前包一致才算匹配。 */
    private fun Context.matchesCurrentPackage(record: JSONObject?): Boolean {
        // A missing versionCode reads as -1, which never equals a real version code, so the record
        // does not match.
        if (record == null) return false
        return record.optString("versionName", "") == versionNameOf() &&
            record.optLong("versionCode", -1L) == currentVersionCode()
    }

    private fun Context.versionNameOf(): String = packageInfo()?.versionName ?: ""

    @Suppress("DEPRECATION")
    private fun Context.currentVersionCode(): Long {
        val info = packageInfo() ?: return 0L
        // From API 28 the long version code includes the major part; older releases only have the
        // int versionCode.
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    }

    /**
     * Looking up the app's own package only fails with NameNotFoundException, which is turned into
     * null.
     */
    private fun Context.packageInfo(): PackageInfo? = try {
        packageManager.getPackageInfo(packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        Log.w(TAG, "读不到自身包信息：${e.message}")
        null
    }

    /**
     * Uses the same two fields that matchesCurrentPackage compares, so a record written here
     * matches on the next start.
     */
    private fun Context.currentRuntimeJson(): JSONObject = JSONObject()
        .put("versionName", versionNameOf())
        .put("versionCode", currentVersionCode())

    /**
     * Keys whose value is not a valid MD5 are dropped, so a damaged manifest shrinks instead of
     * failing to load.
     */
    private fun parseFilesObject(obj: JSONObject?): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        obj?.keys()?.forEach { key ->
            val value = obj.optString(key)
            if (isMd5(value)) out[key] = value
        }
        return out
    }

    /**
     * Unlike the local manifest, built-in paths must also pass the path whitelist. Items that are
     * not objects or that are invalid are skipped.
     */
    private fun parseBuiltinManifest(obj: JSONObject): LocalManifest {
        val files = LinkedHashMap<String, String>()
        val array = obj.optJSONArray("files")
        if (array != null) {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val path = item.optString("path")
                val md5 = item.optString("md5")
                if (!isSafeRelativePath(path) || !isMd5(md5)) continue
                files[path] = md5
            }
        }
        return LocalManifest(
            bundleVersion = obj.optString("bundleVersion").takeIf { it.isNotEmpty() },
            entry = obj.optString("entry").takeIf { it.isNotEmpty() },
            files = files,
        )
    }

    /** 读 JSON 文件；不存在、损坏或读失败按缺失处理。 */
    private fun readJson(file: File): JSONObject? {
        // Treats missing, corrupt and unreadable files all as null, so every caller handles just
        // one failure case.
        if (!file.isFile) return null
        return try {
            JSONObject(file.readText())
        } catch (e: JSONException) {
            Log.w(TAG, "JSON 损坏，按缺失处理：${file.name} / ${e.message}")
            null
        } catch (e: IOException) {
            Log.w(TAG, "读文件失败，按缺失处理：${file.name} / ${e.message}")
            null
        }
    }

    /** 原子写（写 .tmp 再 rename），写失败不向上抛。 */
    private fun writeJson(file: File, obj: JSONObject) = writeText(file, obj.toString())

    private fun writeText(file: File, text: String) {
        try {
            val parent = file.parentFile
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                Log.w(TAG, "创建目录失败：${parent.absolutePath}")
                return
            }
            // The temp file sits in the same directory, so the rename never crosses a filesystem.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(text)
            if (!tmp.renameTo(file)) {
                // If the rename fails, the text is written straight to the target and the temp
                // file is removed.
                file.writeText(text)   // rename 失败兜底直写
                tmp.delete()
            }
        } catch (e: IOException) {
            Log.w(TAG, "写文件失败（已忽略）：${file.name} / ${e.message}")
        }
    }

    /** 递归删除；失败只记日志不抛，下次冷启动会再试。 */
    private fun deleteRecursively(file: File) {
        // Children are deleted first, because File.delete fails on a directory that is not empty.
        if (!file.exists()) return
        file.listFiles()?.forEach { deleteRecursively(it) }
        if (!file.delete()) Log.w(TAG, "删除失败（下次冷启动会再试）：${file.absolutePath}")
    }

    /**
     * Every path in this object derives from this directory, so the whole store lives under
     * `<filesDir>/ota`.
     */
    private fun otaDir(context: Context): File = File(context.filesDir, OTA_DIR)

    /** 32 位小写十六进制。 */
    private fun isMd5(value: String): Boolean =
        value.length == 32 && value.all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * 相对路径白名单：只允许 `common/...` 与 `platforms/<android|harmony|ios>/...`，
     * 拒绝绝对路径、反斜杠、空段、`.` 与 `..`。
     */
    fun isSafeRelativePath(value: String): Boolean {
        // Examples: "common/a.js" and "platforms/android/x.js" pass. "a.js" fails with only one
        // segment, "platforms/ios" fails with fewer than three, and "platforms/web/x" fails
        // because web is not listed.
        if (value.isEmpty() || value.length > 256) return false
        // A "//" would also show up as an empty segment below; this check rejects it earlier.
        if (value.startsWith("/") || value.contains('\\') || value.contains("//")) return false
        if (value.endsWith("/")) return false
        val segments = value.split("/")
        if (segments.size < 2) return false
        for (segment in segments) {
            if (segment.isEmpty() || segment == "." || segment == "..") return false
        }
        return when (segments[0]) {
            "common" -> true
            "platforms" -> segments.size >= 3 && segments[1] in ALLOWED_PLATFORMS
            else -> false
        }
    }

    private val ALLOWED_ROOTS = listOf("common", "platforms")
    /**
     * Only the second segment of a "platforms/..." path is compared against this list.
     */
    private val ALLOWED_PLATFORMS = listOf("android", "harmony", "ios")

    /**
     * 本地 files 清单快照。
     *
     * @property bundleVersion 清单对应的 bundle 版本；可为空。
     * @property entry bundle 相对 entry；可为空。
     * @property files `relPath -> md5`。
     */
    data class LocalManifest(
        val bundleVersion: String?,
        val entry: String?,
        val files: Map<String, String>,
    )

}
