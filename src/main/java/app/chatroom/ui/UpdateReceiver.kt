/*
 * Handles broadcasts by mode, and only mode 0 does anything: it treats target as a MainActivity
 * and acts only on a download-complete broadcast whose id matches the activity's pending
 * downloadId. It clears that id and asks DownloadManager for the downloaded file's Uri. It then
 * starts a package-installer view and posts a failure or completion status string to the activity.
 */
package app.chatroom.ui

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import app.update.UpdateManager
import com.raldelor.android.MainActivity
import com.raldelor.android.R

/**
 * 合并后的广播接收器，通过 mode 区分行为。
 *
 * mode = 0：下载完成回调——仅在拿到的 downloadId 与 activity 记录的待安装下载 id 一致时才拉起安装界面。
 */
class UpdateReceiver(val mode: Int, val target: Any?) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (mode) {
            0 -> {
                val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
                // A missing extra or null intent yields -1, and any id at or below zero is
                // ignored.
                if (id <= 0L) return
                val activity = target as MainActivity
                if (id != activity.downloadId) return
                // Clearing the id before acting means a repeated broadcast for the same download
                // stops at the check above.
                activity.downloadId = -1L

                // 触发 UpdateManager 的初始化
                UpdateManager.httpClient

                val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val uri: Uri? = dm.getUriForDownloadedFile(id)
                if (uri == null) {
                    MainActivity.postStatus(activity, activity.getString(R.string.update_status_download_failed_reason))
                    return
                }
                val intentInstall = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // FLAG_GRANT_READ_URI_PERMISSION lets the activity that handles the view read
                    // the file behind the content Uri.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                try {
                    activity.startActivity(intentInstall)
                } catch (t: Throwable) {
                    Log.w("ChatRoom.Update", "拉起安装界面失败", t)
                    MainActivity.postStatus(activity, activity.getString(R.string.update_status_download_failed_reason))
                    return
                }
                MainActivity.postStatus(activity, activity.getString(R.string.update_status_download_complete_installer))
            }
        }
    }
}
