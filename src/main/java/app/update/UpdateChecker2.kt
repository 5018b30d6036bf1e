package app.update

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import g0.q_2
import g0.r_2
import h0.b
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * 自动更新：并发探测多个更新地址，并用系统 DownloadManager 下载 APK。
 */
object UpdateChecker2 {

    val updateHosts = listOf(
        "https://updates-a.example",
        "https://updates-b.example",
        "https://updates-c.example"
    )

    // connect 超时 15000ms，read 超时 10000ms
    val httpClient: r_2 = q_2().let { builder ->
        builder.v = b.b(15000L, TimeUnit.MILLISECONDS)
        builder.w = b.b(10000L, TimeUnit.MILLISECONDS)
        r_2(builder)
    }

    /**
     * 为每个更新地址各开一个探测线程，最多等待 17000ms，返回最先入队的结果；
     * 超时或等待被打断时返回 [ProbeOutcome.DONE]。
     */
    fun findReachableUpdate(): UpdateEvent {
        val queue = LinkedBlockingQueue<UpdateEvent>()
        val sent = AtomicInteger(0)
        val needed = updateHosts.size
        for (host in updateHosts) {
            Thread(
                UpdateChecker(host, queue, sent, needed),
                "cr-update-probe"
            ).apply { start() }
        }
        return try {
            queue.poll(17000L, TimeUnit.MILLISECONDS)
                ?: ProbeOutcome.DONE
        } catch (t: Throwable) {
            ProbeOutcome.DONE
        }
    }

    // ===== 下载该 APK：系统 DownloadManager =====
    fun enqueueDownload(ctx: Context, info: UpdateInfo): Long {
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val req = DownloadManager.Request(Uri.parse(info.apkUrl)).apply {
            setTitle("ChatRoom ${info.versionName}")
            setDescription("正在下载新版本…")
            setMimeType("application/vnd.android.package-archive")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalFilesDir(ctx, android.os.Environment.DIRECTORY_DOWNLOADS, "chatroom-${info.versionName}.apk")
        }
        return dm.enqueue(req)
    }
}
