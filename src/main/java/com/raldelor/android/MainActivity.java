/*
 * Runs a single-window voice chat client with two panes: a passphrase gate and a room view,
 * switched by toggling their visibility. Entering hashes the passphrase into a room id, then
 * startSession builds a ChatRoom mesh with an optional local audio track and a RoomSession wired
 * to the mesh's handlers, and connects a SignalClient. Roster and state updates drive
 * onRosterUpdated, applyMicState, updateRoomControls and updateRoomTimer, all sharing the session,
 * mesh, members and mic flags. leaveRoom tears this down and returns to the gate, while onCreate
 * also registers a download receiver and starts a background update check that can reveal the
 * update bar.
 */
package com.raldelor.android;

import app.callback.ActivityResultHandler;

import app.chatroom.ui.MainActivityClickListener;
import app.chatroom.ui.PeerStateListener;
import app.chatroom.ui.PeriodicTickRunnable;
import app.chatroom.ui.UpdateReceiver;
import app.chatroom.ui.SignalHandler;
import app.chatroom.ui.PeerLogger;
import app.chatroom.ui.PermissionDialogListener;
import app.chatroom.ui.DialogButtonListener;
import app.chatroom.ui.RecordButtonListener;
import app.chatroom.ui.DeleteRecordingListener;
import app.chatroom.ui.PlaybackClickListener;
import app.chatroom.ui.SubmitClickListener;
import app.chatroom.ui.RecorderDismissListener;

import app.chatroom.ui.UiRunnable;

import app.update.AudioRecorder;
import app.update.UpdateInfo;

import R.PeerInfo;
import R.RoomState;
import R.RoomSession;
import R.SignalClient;
import R.SessionTask;
import R.TrueCondition;
import R.RoomLimits;

import app.mesh.ChatRoom;

import b0.f;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import status.StatusTask;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 手机端主界面：入口门（输入口令）+ 房间界面（语音组网）。
 */
public final class MainActivity extends AppCompatActivity {

    /**
     * Public constant not read anywhere in this class.
     */
    public static final int DEFAULT_FLAGS = 0;

    // ---- 组网层 ----
    /** 组网连接/音频；离房释放后换新实例。 */
    public ChatRoom mesh;

    // ---- 房间会话 ----
    /** 房间会话，由 {@link #startSession()} 创建，离房/销毁时停止。 */
    public RoomSession session;

    // ---- 门（入口）----
    public ScrollView gateRoot;
    /**
     * The passphrase field; startSession reads it and rejects anything under 4 characters after
     * the f0.d_2.o0 call.
     */
    public EditText passInput;
    public Button enterButton;
    public TextView gateError;

    // ---- 房间（同一窗口两段式）----
    public View roomRoot;
    /**
     * Shows the head count computed by updateRoomCount.
     */
    public TextView roomCount;
    /**
     * Shows either the supervisor text before the start or the mm:ss countdown once the session
     * has started.
     */
    public TextView roomTimer;
    public LinearLayout memberList;
    public ImageButton micButton;
    public Button startButton;       // 仅房主可见：开始倒计时
    public TextView waitHost;        // 仅非房主可见：等待房主开始

    /**
     * Bound to the main looper, so posted runnables may touch views; leaveRoom and onDestroy
     * remove callbacks from it.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Tick runnable built with mode 1; leaveRoom removes it from uiHandler so the countdown stops
     * after leaving.
     */
    public final PeriodicTickRunnable timerTick = new PeriodicTickRunnable(this, 1);
    /**
     * Tick runnable built with mode 0; meshMuteReset removes it from uiHandler.
     */
    public final PeriodicTickRunnable idleCheck = new PeriodicTickRunnable(this, 0);

    /** 麦克静音状态（true = 不发音）；倒计时开始前一律为 true。 */
    public boolean micMuted = true;
    /** 额外的静音标记，倒计时开始后仍让麦保持静音。 */
    public boolean micForced;

    /** 成员列表（id → PeerInfo）。 */
    public final LinkedHashMap<String, PeerInfo> members = new LinkedHashMap<>();
    /**
     * Peer ids in this set get the speaking ring and status in refreshMemberList; leaveRoom clears
     * it along with members.
     */
    public final LinkedHashSet<String> knownPeers = new LinkedHashSet<>();

    public Toast toast;

    /**
     * Released through discard() and nulled in onDestroy.
     */
    public AudioRecorder keepAlive;

    /** 正在离房，防止重入。 */
    public boolean leaving;

    public long downloadId = -1L;

    public TextView updateBar;
    public UpdateInfo pendingUpdate;
    public boolean flagUnused;
    /**
     * Single worker thread; onDestroy calls shutdownNow, so queued tasks are dropped when the
     * activity dies.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** 时间到的对话框是否已弹过。 */
    public boolean timeWarned;

    /**
     * Assigned in the constructor because AndroidX requires result launchers to be registered
     * before the activity reaches STARTED.
     */
    public final ActivityResultLauncher<String> permissionLauncher;
    /**
     * Registered in onCreate for download-complete broadcasts and unregistered in onDestroy.
     */
    public final UpdateReceiver downloadReceiver = new UpdateReceiver(0, this);

    public MainActivity() {
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                new ActivityResultHandler(this));
    }

    /**
     * Wraps the message in a StatusTask and runs it through runOnUiThread, so a background thread
     * such as the update check can report status.
     */
    public static void postStatus(MainActivity activity, String message) {
        activity.runOnUiThread(new StatusTask(activity, message, 0));
    }

    /** 停止回放：释放播放器并把播放按钮恢复原文字。 */
    public static final void stopPlayback(f player, b0.e_2 playing, Button playButton, MainActivity activity) {
        // The cast shows the holder's b field carries the MediaPlayer; it is null when nothing is
        // playing, which the check below allows.
        MediaPlayer mediaPlayer = (MediaPlayer) player.b;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Clearing the reference keeps a second stop from releasing the same player twice.
        player.b = null;
        playing.a = false;
        // Restores the play label so the button reads as idle again after release.
        playButton.setText(activity.getString(R.string.fa_record_play));
    }

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_main);

        // ---- 门（入口）视图 ----
        gateRoot = findViewById(R.id.gate_root);
        passInput = findViewById(R.id.pass_input);
        enterButton = findViewById(R.id.enter_btn);
        gateError = findViewById(R.id.gate_error);

        // 口令框按密码显示
        passInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passInput.setTypeface(passInput.getTypeface());

        // All MainActivityClickListener instances share this activity; the integer selects the
        // action, e.g. 0 for settings and 1 for enter.
        findViewById(R.id.settings_btn).setOnClickListener(new MainActivityClickListener(this, 0));

        enterButton.setOnClickListener(new MainActivityClickListener(this, 1));

        // ---- 房间视图（同窗口，默认隐藏）----
        roomRoot = findViewById(R.id.room_root);
        // The room pane stays hidden until the session joins; leaveRoom hides it again.
        roomRoot.setVisibility(View.GONE);
        roomCount = roomRoot.findViewById(R.id.room_count);
        roomTimer = roomRoot.findViewById(R.id.room_timer);
        memberList = roomRoot.findViewById(R.id.member_list);
        micButton = roomRoot.findViewById(R.id.mic_btn);
        startButton = roomRoot.findViewById(R.id.start_btn);
        waitHost = roomRoot.findViewById(R.id.wait_host);

        // 房间内事件绑定只做一次。
        micButton.setOnClickListener(new MainActivityClickListener(this, 2));
        roomRoot.findViewById(R.id.chat_btn).setOnClickListener(new MainActivityClickListener(this, 4));
        roomRoot.findViewById(R.id.exit_btn).setOnClickListener(new MainActivityClickListener(this, 3));
        startButton.setOnClickListener(new MainActivityClickListener(this, 5));

        // 更新顶栏
        updateBar = findViewById(R.id.update_bar);
        // Tapping the bar acts on pendingUpdate, which showUpdateBar fills before making the bar
        // visible.
        updateBar.setOnClickListener(new MainActivityClickListener(this, 6));
        findViewById(R.id.credits).setOnClickListener(new MainActivityClickListener(this, 7));

        // 版本号
        String ver = "1.0.0";
        // "1.0.0" remains the label if the package lookup throws or reports a null versionName.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (versionName != null) ver = versionName;
        } catch (Throwable ignored) {}
        ((TextView) findViewById(R.id.credits)).setText(getString(R.string.fa_credits, ver));

        // 注册下载完成广播；API 33+ 需显式声明导出标志。
        IntentFilter dlFilter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        // On API 33 and later the three-argument form is used with RECEIVER_NOT_EXPORTED; older
        // releases use the two-argument overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(downloadReceiver, dlFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, dlFilter);
        }

        // 后台检查更新
        new Thread(new UiRunnable(this, 0), "cr-update").start();
    }

    @Override
    public final void onBackPressed() {
        // Back leaves the room only when a session exists and has joined; otherwise the default
        // back behaviour applies, such as finishing the activity.
        RoomSession s = session;
        if (s != null && s.joined) {
            leaveRoom();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Wrapped in try because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Throwable ignored) {
            // 接收器可能已注销
        }
        // A null token removes every pending callback and message, including both tick runnables,
        // so none runs after destruction.
        uiHandler.removeCallbacksAndMessages(null);
        // Leaves the session before stopping the guard service and discarding keepAlive, mirroring
        // leaveRoom.
        if (session != null) session.leave();
        session = null;
        try {
            stopService(new Intent(this, RoomGuardService.class));
        } catch (Throwable ignored) {}
        if (keepAlive != null) keepAlive.discard();
        keepAlive = null;
        executor.shutdownNow();
    }

    // ============================ 门（入口）============================

    public final void startSession() {
        // The passphrase length is checked after the f0.d_2.o0 call on the raw text, so three
        // characters plus padding, for example, would still fail.
        String pw = f0.d_2.o0(passInput.getText().toString()).toString();
        if (pw.length() < 4) {
            showGateError("口令太短了，至少 4 位");
            return;
        }
        gateError.setVisibility(View.GONE);
        // The button stays disabled with the connecting label until a failure path below or
        // leaveRoom re-enables it.
        enterButton.setEnabled(false);
        enterButton.setText(getString(R.string.fa_connecting));

        // A fresh mesh per entry; start() must run before factory and captureEnabled are read.
        mesh = new ChatRoom(this);
        mesh.start();
        // 需要采集时建本地音频源和音轨；建不出来就不进房。
        if (mesh.captureEnabled) {
            // Echo cancellation, noise suppression and auto gain are mandatory constraints; if the
            // factory is null or creation throws, audioSource stays null.
            if (mesh.audioSource == null) {
                MediaConstraints mc = new MediaConstraints();
                mc.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
                mc.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
                mc.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
                try {
                    PeerConnectionFactory pcf = mesh.factory;
                    mesh.audioSource = (pcf != null) ? pcf.createAudioSource(mc) : null;
                } catch (Throwable e) {
                    Log.w("ChatRoom.Mesh", "createAudioSource 失败，降级为纯接收模式", e);
                }
            }
            // A track is only built on top of an existing source, named "cr-local".
            if (mesh.audioSource != null) {
                PeerConnectionFactory pcf = mesh.factory;
                mesh.localTrack = (pcf != null) ? pcf.createAudioTrack("cr-local", mesh.audioSource) : null;
            }
            // With capture enabled, missing either piece aborts: the mesh is closed and the gate
            // is restored with the microphone-unavailable error. With capture disabled this whole
            // block is skipped and the room is entered receive-only.
            if (mesh.audioSource == null || mesh.localTrack == null) {
                mesh.close();
                enterButton.setEnabled(true);
                enterButton.setText(getString(R.string.fa_enter));
                showGateError(getString(R.string.fa_mic_unavailable));
                return;
            }
        }
        // 切到通话音频路由并开外放
        try {
            // Communication mode plus speakerphone routes call audio to the loudspeaker; a failure
            // is only logged and entry continues.
            Object audioSvc = mesh.context.getSystemService(Context.AUDIO_SERVICE);
            if (audioSvc instanceof AudioManager) {
                AudioManager am = (AudioManager) audioSvc;
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.setSpeakerphoneOn(true);
            }
        } catch (Throwable e) {
            Log.w("ChatRoom.Mesh", "切音频路由失败", e);
        }

        // The session must exist before the handlers below, because each one wraps it;
        // SignalHandler index 0 handles SDP and 1 handles ICE for the mesh.
        session = new RoomSession(this, mesh, this);
        mesh.sdpHandler = new SignalHandler(session, 0);
        mesh.iceHandler = new SignalHandler(session, 1);
        mesh.peerStateListener = new PeerStateListener(session, this);
        mesh.peerLogger = new PeerLogger();

        // The room id depends only on the passphrase, so everyone typing the same phrase derives
        // the same id.
        final String roomId = derivePoolId(f0.d_2.o0(pw).toString());

        session.roomId = roomId;
        // A new random client id is drawn on every entry, so a rejoin looks like a new client.
        session.clientId = UUID.randomUUID().toString();
        String deviceName = "手机";
        try {
            session.context.getSystemService(Context.AUDIO_SERVICE);
            String model = Build.MODEL;
            if (model == null) model = "";
            // The name defaults to "手机" and is replaced by Build.MODEL when f0.d_2.g0 rejects the
            // model string; any exception leaves the default.
            deviceName = f0.d_2.n0(24, f0.d_2.g0(model) ? "手机" : model);
        } catch (Throwable ignored) {}
        session.name = deviceName;
        // joined starts false; onBackPressed and showTimeUpDialog treat the session as in the room
        // only once it becomes true.
        session.joined = false;

        SignalClient client = new SignalClient(new SessionTask(0, session),
                new SignalHandler(session, 2),
                new SessionTask(1, session),
                new TrueCondition(),
                new SignalHandler(session, 3));
        // The client is attached to the session before connect() so callbacks fired during
        // connection can reach it.
        session.signal = client;
        client.enabled = true;
        // Enabling the client and zeroing failureCount gives each entry a clean connection state
        // before connect().
        client.failureCount = 0;
        client.connect();
    }

    /** 口令 → roomId：PBKDF2-HMAC-SHA256（盐 "chatroom/v1"，100000 轮），取前 16 字节转 hex。 */
    private static String derivePoolId(String secret) {
        // Output is 16 bytes rendered as 32 lowercase hex characters.
        byte[] pw;
        try {
            pw = secret.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        byte[] okm = new byte[16];
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] salt = "chatroom/v1".getBytes(StandardCharsets.UTF_8);
            if (pw.length == 0) pw = new byte[64];
            mac.init(new SecretKeySpec(pw, "HmacSHA256"));
            // HMAC-SHA256 gives hLen = 32, so n = (16 + 32 − 1) / 32 = 1 and only one block is
            // computed, of which the first 16 bytes are kept.
            int hLen = mac.getMacLength(), n = (okm.length + hLen - 1) / hLen;
            byte[] T = new byte[n * hLen];
            for (int i = 1; i <= n; i++) {
                // The block index is appended big-endian after the salt, so i = 1 becomes bytes 00
                // 00 00 01.
                byte[] ti = new byte[]{(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i};
                mac.update(salt);
                mac.update(ti);
                byte[] block = mac.doFinal();
                byte[] out = Arrays.copyOf(block, block.length);
                // Each later round MACs the previous output and XORs it into the running block;
                // together with the first MAC above that makes 100000 rounds.
                for (int loop = 2; loop <= 100_000; loop++) {
                    block = mac.doFinal(block);
                    for (int j = 0; j < out.length; j++) out[j] ^= block[j];
                }
                System.arraycopy(out, 0, T, (i - 1) * hLen, hLen);
            }
            okm = Arrays.copyOf(T, 16);
        } catch (java.security.GeneralSecurityException e) {
            // Declared as returning RuntimeException so this line can use throw, though
            // sneakyThrow itself always throws.
            throw MainActivity.<RuntimeException>sneakyThrow(e);
        }
        StringBuilder sb = new StringBuilder(okm.length * 2);
        for (byte b : okm) {
            int v = b & 0xff;
            if (v < 0x10) sb.append('0');
            sb.append(Integer.toString(v, 16));
        }
        return sb.toString();
    }

    /** 原样抛出受检异常，不做包装。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave without being declared; T is inferred
        // as RuntimeException at the call site.
        throw (T) thrown;
    }

    // ============================ 房间 ============================

    /** 退出房间并回到门页。 */
    public final void leaveRoom() {
        // Re-entry guard: back press and the exit button can both call this, and the flag is reset
        // only at the end.
        if (leaving) return;
        leaving = true;
        if (session != null) session.leave();
        // Nulling session first makes updateRoomControls, updateRoomTimer and showTimeUpDialog
        // return early if a callback fires during teardown.
        session = null;
        members.clear();
        knownPeers.clear();
        uiHandler.removeCallbacks(timerTick);
        // 重置麦克状态，下次进门不带上局状态。
        meshMuteReset();
        // Assumes mesh is set; a fresh ChatRoom takes its place so later mic calls find a non-null
        // mesh.
        mesh.close();
        mesh = new ChatRoom(this);
        try {
            stopService(new Intent(this, RoomGuardService.class));
        } catch (Throwable ignored) {}
        // 切回门
        startButton.setVisibility(View.GONE);
        waitHost.setVisibility(View.GONE);
        roomTimer.setVisibility(View.GONE);
        roomRoot.setVisibility(View.GONE);
        gateRoot.setVisibility(View.VISIBLE);
        enterButton.setEnabled(true);
        enterButton.setText(getString(R.string.fa_enter));
        // Cleared last so a call made during teardown still returns at the guard.
        leaving = false;
    }

    /**
     * Resets mic flags and the time-up warning so the next entry starts muted and can warn again,
     * and stops the idle tick.
     */
    private void meshMuteReset() {
        micMuted = true;
        micForced = false;
        timeWarned = false;
        uiHandler.removeCallbacks(idleCheck);
    }

    /** 成员名单更新：刷新成员列表、人数和麦克状态。 */
    public final void onRosterUpdated(List<PeerInfo> list) {
        // The map is rebuilt from the full list, so peers missing from it disappear; insertion
        // order keeps the list's order.
        members.clear();
        for (PeerInfo p : list) members.put(p.peerId, p);
        refreshMemberList();
        updateRoomCount();
        // Count and mic state are recomputed after every roster change, since both depend on the
        // current session state.
        applyMicState();
    }

    /** 房间人数：优先用房间状态里的人数，否则按成员数加自己。 */
    public final void updateRoomCount() {
        RoomState state = session != null ? session.state : null;
        int count;
        if (state != null) {
            Integer total = state.count;
            // A non-positive server count is treated as absent, e.g. count 0 with 2 members shows
            // 3, counting this device.
            if (total.intValue() <= 0) {
                total = null;
            }
            count = total != null ? total : members.size() + 1;
        } else {
            count = members.size() + 1;
        }
        roomCount.setText(getString(R.string.fa_room_count, count));
    }

    /** 成员名单渲染，首行是自己。 */
    public final void refreshMemberList() {
        memberList.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);
        // The own row always comes first and is drawn neither muted nor speaking.
        addMemberRow(inf, "我", true, false);
        for (PeerInfo p : members.values()) {
            String peerName = p.name;
            // Peers without a usable name (per f0.d_2.g0) are listed as "?".
            if (f0.d_2.g0(peerName)) peerName = "?";
            boolean speaking = knownPeers.contains(p.peerId);
            addMemberRow(inf, peerName, p.muted, speaking);
        }
    }

    public final void addMemberRow(LayoutInflater inf, String name, boolean muted, boolean speaking) {
        View mr = inf.inflate(R.layout.item_member, memberList, false);
        TextView ring = mr.findViewById(R.id.m_ring);
        String in = f0.d_2.n0(1, name).toUpperCase(Locale.ROOT);
        ring.setText(in);
        // Speaking wins over muted for both the ring and the status text; a peer that is neither
        // gets the idle ring and an empty status.
        ring.setBackground(speaking ? getDrawable(R.drawable.bg_ring_speaking)
                : muted ? getDrawable(R.drawable.bg_ring_muted)
                        : getDrawable(R.drawable.bg_ring_idle));
        ((TextView) mr.findViewById(R.id.m_name)).setText(name);
        ((TextView) mr.findViewById(R.id.m_status)).setText(
                speaking ? getString(R.string.fa_room_mem_st_speaking)
                         : muted ? getString(R.string.fa_room_mic_muted)
                                 : "");
        memberList.addView(mr);
    }

    /**
     * 麦克状态下发：倒计时开始前一律静音；开始后由 {@link #micForced} 决定是否静音。
     */
    public final void applyMicState() {
        // Returns early while mesh is null.
        if (mesh == null) return;
        RoomState rs = session != null ? session.state : null;
        boolean started = rs != null && rs.sessionStarted;
        // micMuted tracks only whether the session has started; micForced can keep audio muted
        // afterwards, so the mesh is muted before the start or when forced.
        micMuted = !started;
        mesh.setMuted(!started || micForced);
        updateMicButton();
    }

    /** 刷新麦克按钮的可用性、透明度、图标和说明。 */
    public final void updateMicButton() {
        if (micButton == null) return;
        // The mic counts as live only when both flags are false; the button is enabled whenever
        // the session has started, even while micForced holds it silent.
        boolean speaking = !micMuted && !micForced;
        // 倒计时开始前按钮灰显且不可点。
        micButton.setEnabled(!micMuted);
        // Before the start the button is drawn at 45% opacity.
        micButton.setAlpha(micMuted ? 0.45f : 1.0f);
        micButton.setImageResource(speaking ? R.drawable.ic_mic_on : R.drawable.ic_mic_off);
        micButton.setContentDescription(getString(
                speaking ? R.string.fa_room_mic_loudspeaker : R.string.fa_room_mic_muted));
    }

    /** 录音对话框：录音、回放、删除、提交。 */
    public final void showSettingsDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_record, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        EditText messageInput = view.findViewById(R.id.rec_text);
        Button recordButton = view.findViewById(R.id.rec_record_btn);
        TextView recordStatus = view.findViewById(R.id.rec_status);
        LinearLayout clipRow = view.findViewById(R.id.rec_clip);
        TextView clipLength = view.findViewById(R.id.rec_clip_len);
        Button deleteButton = view.findViewById(R.id.rec_delete_btn);
        Button playButton = view.findViewById(R.id.rec_play_btn);
        Button submitButton = view.findViewById(R.id.rec_submit_btn);
        TextView hintText = view.findViewById(R.id.rec_hint);
        TextView limitText = view.findViewById(R.id.rec_limit);
        ImageView recordIcon = view.findViewById(R.id.rec_image);
        messageInput.setText("");
        RoomSession s = session;
        RoomLimits limits;
        int maxSeconds;
        // The label value comes from limits.noteWindowMinutes when the session has limits.
        if (s != null && (limits = s.limits) != null) {
            maxSeconds = limits.noteWindowMinutes;
        } else {
            // If there is no session or no limits, the label falls back to 10 minutes.
            maxSeconds = 10;
        }
        limitText.setText(getString(R.string.fa_record_limit, maxSeconds));
        recordIcon.setImageResource(R.drawable.ic_rec);
        // The same recording and playback holders are shared by every listener below, so record,
        // delete, play, submit and dismiss all see one state.
        f recording = new f(0);
        b0.e_2 recordingActive = new b0.e_2();
        f player = new f(0);
        b0.e_2 playing = new b0.e_2();
        recordButton.setOnClickListener(new RecordButtonListener(recordingActive, this, recordButton, recordStatus,
                hintText, recording, clipRow, clipLength, player, playing, playButton));
        deleteButton.setOnClickListener(new DeleteRecordingListener(recording, clipRow, recordStatus, player, playing,
                playButton, this));
        playButton.setOnClickListener(new PlaybackClickListener(playButton, playing, recording, player, this));
        submitButton.setOnClickListener(new SubmitClickListener(messageInput, recording, hintText, submitButton, this,
                dialog));
        ((Button) view.findViewById(R.id.rec_close_btn)).setOnClickListener(new PermissionDialogListener(this, dialog));
        // Dismissal goes through RecorderDismissListener, which receives the player and playing
        // flag, so closing the dialog by any path passes through it.
        dialog.setOnDismissListener(new RecorderDismissListener(playButton, playing, recording, player, this));
        dialog.show();
        // The window is resized after show(); e.g. a 2000-pixel-tall screen gives a dialog 1720
        // pixels high.
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.86F);
            window.setAttributes(attributes);
        }
    }

    /** 按房间状态刷新计时牌 / 开始按钮 / 等待提示。 */
    public final void updateRoomControls() {
        RoomSession s = session;
        // Returns early when there is no session or no room state.
        if (s == null || s.state == null) return;
        if (s.state.sessionStarted) {
            // 倒计时中：隐藏开始按钮和等待提示，显示计时。
            startButton.setVisibility(View.GONE);
            waitHost.setVisibility(View.GONE);
            // The countdown text itself is written by updateRoomTimer, not here.
            roomTimer.setVisibility(View.VISIBLE);
            return;
        }
        roomTimer.setVisibility(View.VISIBLE);
        roomTimer.setText(getString(R.string.fa_supervisor_on));
        // Host means a non-empty hostId equal to this session's token; an empty hostId shows the
        // waiting hint to everyone.
        if (session != null && session.state.hostId.length() > 0
                && Objects.equals(session.state.hostId, session.token)) {
            // 我是房主：显示开始按钮
            startButton.setVisibility(View.VISIBLE);
            waitHost.setVisibility(View.GONE);
        } else {
            // 成员：显示等待提示
            startButton.setVisibility(View.GONE);
            waitHost.setVisibility(View.VISIBLE);
        }
    }

    // ============================ 门页 / 公用 ============================

    public final void showGateError(String msg) {
        gateError.setText(msg);
        gateError.setVisibility(View.VISIBLE);
    }

    /** 房间计时牌：显示剩余时间（开始时刻 + 时长 − 校正后的当前时间），到点弹提示。 */
    public final void updateRoomTimer() {
        RoomSession s = session;
        if (s == null || s.state == null) return;
        if (!s.state.sessionStarted) {
            roomTimer.setVisibility(View.VISIBLE);
            roomTimer.setText(getString(R.string.fa_supervisor_on));
            return;
        }
        // End time is start plus duration; current time is shifted by serverOffset to follow the
        // server clock. Example: 125400 ms left gives 125 s, shown as 02:05.
        long total = s.state.sessionStartedAt + s.state.durationMs;
        RoomSession current = session;
        long remaining = total - (System.currentTimeMillis() + (current != null ? current.serverOffset : 0L));
        // Once time is up the label sticks at 00:00, and each later tick calls showTimeUpDialog,
        // which stays silent after the first time.
        if (remaining <= 0) {
            roomTimer.setText("00:00");
            showTimeUpDialog();
            return;
        }
        long sec = remaining / 1000;
        long m = sec / 60, s2 = sec % 60;
        roomTimer.setText(String.format(Locale.US, "%02d:%02d", m, s2));
    }

    /** 时间已到：弹一次不可取消的对话框。 */
    public final void showTimeUpDialog() {
        // timeWarned makes this a one-shot per entry until meshMuteReset clears it; finishing or
        // destroyed activities must not show dialogs.
        if (timeWarned || isFinishing() || isDestroyed()) return;
        RoomSession s = session;
        if (s == null || !s.joined) return;
        timeWarned = true;
        // Without room state the message assumes 3600000 ms, shown as 60 minutes; 1800000 ms would
        // show 30.
        long durMs = s.state != null ? s.state.durationMs : 3_600_000L;
        new AlertDialog.Builder(this)
                .setTitle(R.string.fa_time_up_title)
                .setMessage(getString(R.string.fa_time_up_msg, (int) (durMs / 60000)))
                .setCancelable(false)
                .setPositiveButton(R.string.fa_time_up_continue, new DialogButtonListener(this, 0))
                .setNegativeButton(R.string.fa_time_up_dismiss, new DialogButtonListener(this, 1))
                .show();
    }

    /** 发现新版本 → 显示更新顶栏。 */
    public final void showUpdateBar(UpdateInfo u) {
        // Kept so the update bar's click listener can act on this update.
        pendingUpdate = u;
        updateBar.setText(getString(R.string.fa_update_bar, u.versionName));
        updateBar.setVisibility(View.VISIBLE);
    }
}
