/*
 * Starts one probe thread per update host, all feeding one shared queue, and returns the first
 * event. The download side passes the APK url to the system DownloadManager and returns the
 * download id.
 */
package app.update

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import okhttp3.OkHttpClient
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * 自动更新：并发探测多个更新地址，并用系统 DownloadManager 下载 APK。
 */
object UpdateManager {

    /**
     * A getter, so the property is read again on each access; a comma-separated value replaces the
     * three defaults and is split without trimming.
     */
    val updateHosts: List<String> get() = System.getProperty("chatroom.updates")?.split(",") ?: listOf(
        "https://updates-a.example",
        "https://updates-b.example",
        "https://updates-c.example"
    )

    // connect 超时 15000ms，read 超时 10000ms
    @JvmField
    val httpClient: OkHttpClient = OkHttpClient.Builder().let { builder ->
        builder.connectTimeout(15000L, TimeUnit.MILLISECONDS)
        builder.readTimeout(10000L, TimeUnit.MILLISECONDS)
        builder.build()
    }

    /**
     * 为每个更新地址各开一个探测线程，最多等待 17000ms，返回最先入队的结果；
     * 超时或等待被打断时返回 [UpdateSignal.DONE]。
     */
    @JvmStatic
    fun findReachableUpdate(): UpdateEvent {
        val queue = LinkedBlockingQueue<UpdateEvent>()
        // The counter and the needed count are shared by every UpdateChecker; with the defaults,
        // needed is 3.
        val sent = AtomicInteger(0)
        val needed = updateHosts.size
        for (host in updateHosts) {
            Thread(
                UpdateChecker(host, queue, sent, needed),
                "cr-update-probe"
            ).apply { start() }
        }
        return try {
            // poll gives null when nothing arrives within 17000 ms, which becomes DONE; the probe
            // threads are not stopped here.
            queue.poll(17000L, TimeUnit.MILLISECONDS)
                ?: UpdateSignal.DONE
        } catch (t: Throwable) {
            UpdateSignal.DONE
        }
    }

    // ===== 下载该 APK：系统 DownloadManager =====
    @JvmStatic
    fun enqueueDownload(ctx: Context, info: UpdateInfo): Long {
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val req = DownloadManager.Request(Uri.parse(info.apkUrl)).apply {
            setTitle("ChatRoom ${info.versionName}")
            setDescription("正在下载新版本…")
            setMimeType("application/vnd.android.package-archive")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The file lands in the app's external Downloads directory, for example
            // chatroom-2.1.apk when versionName is "2.1".
            setDestinationInExternalFilesDir(ctx, android.os.Environment.DIRECTORY_DOWNLOADS, "chatroom-${info.versionName}.apk")
        }
        // The returned id is the one the system's completion broadcast carries as
        // EXTRA_DOWNLOAD_ID.
        return dm.enqueue(req)
    }
}
