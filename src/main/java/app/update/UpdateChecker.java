/*
 * Probes one server's version.json on the calling thread and reports into a queue shared with
 * other checkers. Each run queues at most one event: UpdateAvailable when the online versionCode
 * is above the local 4, SKIPPED when it is not, and nothing on an HTTP error, a missing body or
 * any exception. The shared counter is raised only after the event is queued, and the run that
 * brings it to total adds DONE, so the events of runs counted before it are already in the queue.
 */
package app.update;

import android.os.Build;
import android.util.Log;

import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.connection.RealCall;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** 探测 {baseUrl}/version.json: 线上 versionCode 比本机新则把 UpdateAvailable 放进 results, 不新则放 UpdateSignal.SKIPPED;
 *  最后一个结束的探测再放 UpdateSignal.DONE。
 */
public final class UpdateChecker implements Runnable {
  public final String baseUrl;
  public final LinkedBlockingQueue<UpdateEvent> results;
  public final AtomicInteger finished;
  public final int total;

  public UpdateChecker(String baseUrl, LinkedBlockingQueue<UpdateEvent> results, AtomicInteger finished, int total) {
    super();
    this.baseUrl = baseUrl;
    this.results = results;
    this.finished = finished;
    this.total = total;
  }

  @Override
  public final void run() {
    UpdateEvent event = null;
    // The current time as a query parameter makes every request URL distinct, so a cached copy is
    // not served.
    long bust = System.currentTimeMillis();
    String url = this.baseUrl + "/version.json?t=" + bust;
    try {
      Request.Builder builder = new Request.Builder();
      builder.url(url);
      builder.header("User-Agent", "ChatRoom/1.0.3 (Android " + Build.VERSION.SDK_INT + ")");
      Request req = builder.build();
      OkHttpClient client = UpdateManager.httpClient;
      // Runs the call synchronously on this thread, not as a web socket.
      Response resp = new RealCall(client, req, false).execute();
      UpdateEvent found = null;
      try {
        // Any status outside 200 to 299, such as 304 or 404, gives no event.
        if (resp.code() / 100 != 2) {
          Log.i("ChatRoom.Update", url + " → HTTP " + resp.code() + "，跳过");
        } else {
          ResponseBody body = resp.body();
          if (body != null) {
            String txt = body.string();
            JSONObject j = new JSONObject(txt);
            // A missing or non-numeric versionCode reads as 0 and then counts as not newer.
            int code = j.optInt("versionCode", 0);
            Log.i("ChatRoom.Update", url + " → 200，线上 code=" + code + " / 本机 4");
            // The local versionCode is fixed at 4: online 4 gives SKIPPED, online 5 gives an
            // update.
            if (code <= 4) {
              found = UpdateSignal.SKIPPED;
            } else {
              String displayName = j.optString("versionName");
              // A blank or missing name falls back to "v" plus the code, so code 7 gives "v7".
              if (StringsKt.isBlank(displayName)) displayName = "v" + code;
              String apk = j.optString("apk");
              if (StringsKt.isBlank(apk)) apk = "chatroom.apk";
              // The apk entry, chatroom.apk by default, is joined to baseUrl with one slash.
              String u = this.baseUrl + "/" + apk;
              UpdateInfo info = new UpdateInfo(code, displayName, u);
              found = new UpdateAvailable(info);
            }
          }
        }
      } catch (Throwable raw) {
        // Closes the response with the original error attached, then rethrows it to the outer
        // handler.
        try { throw raw; } catch (Throwable cause) { CloseableKt.closeFinally(resp, raw); throw cause; }
      }
      CloseableKt.closeFinally(resp, null);
      event = found;
    } catch (Throwable t) {
      Throwable throwable = t; // 网络或解析失败只记日志
      Log.i("ChatRoom.Update", "探测未成功（" + url + "）：" + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
    }
    if (event != null) this.results.offer(event);
    // The count is raised after failures too, so DONE still arrives when some probes fail.
    int done = this.finished.incrementAndGet();
    if (done == this.total) this.results.offer(UpdateSignal.DONE);
  }
}
