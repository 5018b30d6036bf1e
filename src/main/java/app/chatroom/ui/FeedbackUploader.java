/*
 * Performs a feedback submission off the main thread. It reads the clip from resultHolder and
 * builds a JSON object with the message text, a device label and, when there is audio, a base64
 * block, then POSTs it with the shared NetConfig client. The reply is reduced to an ActionResult,
 * which counts as success only for a 2xx code whose body has ok set to true; a network or response
 * failure becomes a generic failure result. The result and the dialog views go to
 * DialogUpdateRunnable through runOnUiThread, because the views belong to the main thread.
 */
package app.chatroom.ui;

import android.app.AlertDialog;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import app.update.ActionResult;
import app.update.AudioClip;
import app.update.NetConfig;

import com.raldelor.android.MainActivity;

import kotlin.io.CloseableKt;
import kotlin.text.Charsets;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The background half of a feedback submit: build the JSON body (text,
 * device model and the optional recording as base64), POST it, turn the
 * reply into an {@link ActionResult} and hand it back to the main thread
 * via {@link DialogUpdateRunnable}.
 */
public final class FeedbackUploader implements Runnable {

    public final MainActivity activity;

    public final String message;

    public final b0.f resultHolder;

    public final AlertDialog dialog;

    public final TextView statusView;

    public final Button submitButton;

    public FeedbackUploader(MainActivity activity, String message, b0.f resultHolder, AlertDialog dialog, TextView statusView, Button submitButton) {
        super();
        this.activity = activity;
        this.message = message;
        this.resultHolder = resultHolder;
        this.dialog = dialog;
        this.statusView = statusView;
        this.submitButton = submitButton;
    }

    @Override
    public final void run() {
        try {
            AudioClip clip = (AudioClip) resultHolder.b;
            String device;
            // Device model with a fallback for a missing or blank value, cut to 24 characters.
            {
                String model;
                try {
                    // Reading Build.MODEL is guarded so that both a null and a throw yield the
                    // empty string, which then takes the fallback.
                    model = Build.MODEL;
                    if (model == null) {
                        model = "";
                    }
                } catch (Throwable t) {
                    model = "";
                }
                device = f0.d_2.n0(24, f0.d_2.g0(model) ? "手机" : model);
            }
            TextView statusView$point = statusView;
            JSONObject object = new JSONObject();
            object.put("text", f0.d_2.o0(message).toString());
            object.put("device", f0.d_2.n0(60, device));
            if (clip != null) {
                byte[] audio = clip.data;
                // Audio is attached only for a non-empty byte array, and a present clip is
                // expected to have non-null data. NO_WRAP keeps the base64 on one line inside the
                // JSON string. At 64 kbps a 30-second clip is roughly 240 KB, or about 320 KB once
                // base64-encoded.
                if (audio.length != 0) {
                    object.put("audio",
                            new JSONObject().put("mime", "audio/mp4").put("b64", Base64.encodeToString(audio, Base64.NO_WRAP)));
                }
            }
            byte[] body = object.toString().getBytes(Charsets.UTF_8);
            Request.Builder builder = new Request.Builder();
            // The endpoint can be overridden through the chatroom.notes system property.
            builder.url(System.getProperty("chatroom.notes", "https://notes.example/note"));
            builder.post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8")));
            Request req = builder.build();
            ActionResult result;
            try {
                Response response = NetConfig.CLIENT.newCall(req).execute();
                try {
                    JSONObject obj;
                    ResponseBody responseBody = response.body();
                    String bodyText = responseBody != null ? responseBody.string() : null;
                    try {
                        // A missing, empty or non-JSON body falls back to an empty object, so
                        // optBoolean gives false and optString gives an empty string.
                        obj = new JSONObject(bodyText != null ? bodyText : "");
                    } catch (Exception unused) {
                        obj = new JSONObject();
                    }
                    int code = response.code();
                    if (200 <= code && code < 300 && obj.optBoolean("ok")) {
                        result = new ActionResult("收到了，谢谢", true);
                    } else {
                        String err = obj.optString("error");
                        // Example: a 503 with no usable body has no error text, so err becomes the
                        // fallback text with 503 appended.
                        if (f0.d_2.g0(err)) {
                            err = "发送失败（" + code + "）";
                        }

                        // Server error texts mapped to the wording shown in the dialog.
                        switch (err) {
                            case "这个音频格式不支持":
                                err = "这个音频格式不支持";
                                break;
                            case "写点什么或录一段吧":
                                err = "写点什么或者录一段";
                                break;
                            case "太大":
                                err = "语音太长了";
                                break;
                            case "window-busy":
                                err = "现在有人在留言，等一下再试";
                                break;
                            default:
                                break;
                        }

                        result = new ActionResult(err, false);
                    }
                } catch (Throwable e) {
                    // closeFinally gets the response on both paths: with the failure before
                    // rethrowing, and with null after success.
                    CloseableKt.closeFinally(response, e);
                    throw e;
                }
                CloseableKt.closeFinally(response, null);
            } catch (Throwable ext) {
                Log.w("ChatRoom.Feedback", "留言提交失败", ext);
                result = new ActionResult("网络不太好，再试一次", false);
            }

            activity.runOnUiThread(new DialogUpdateRunnable(dialog, result, activity, statusView$point, submitButton));
        } catch (JSONException e) {
            // A JSONException from building the body is rethrown unchecked out of run, and in that
            // case no result is posted.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
