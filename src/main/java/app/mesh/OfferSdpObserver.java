/*
 * The constructor decides which of several unrelated roles an instance plays, and all roles share
 * four untyped fields. The roles are an SDP offer observer for one peer, a call queue that
 * promotes ready calls onto a lazily created thread pool, an action-mode callback adapter with
 * wrapper and menu caches, and a char table built from font metadata. Each method casts the fields
 * to the types its own constructor stored, so calling it on an instance built another way fails
 * with ClassCastException.
 */
package app.mesh;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.emoji2.text.r_2;
import androidx.fragment.app.v_2;

import b0.Intrinsics;

import h.C_2;
import h.n_2;
import h.u_2;

import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import k0.AsyncCall;
import k0.RealCall;

import l.k_2;

import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** 创建 offer 的观察者：成功后设为本地描述，失败时清除 makingOffer。 */
public final class OfferSdpObserver implements SdpObserver {
    public Object state;
    public final Object peer;
    public final Object peerId;
    public Object room;

    /**
     * Kind 4 makes three deques: peer holds ready calls and peerId holds running calls, while
     * state stays null until promoteAsyncCalls creates the executor. Any other kind makes a list
     * and two maps and leaves room null.
     */
    public OfferSdpObserver(int kind) {
        switch (kind) {
            case 4:
                peer = new ArrayDeque();
                peerId = new ArrayDeque();
                room = new ArrayDeque();
                break;

            default:
                this.state = new ArrayList();
                this.peer = new HashMap();
                this.peerId = new HashMap();
                break;
        }
    }

    public void releaseAll() {
        Iterator it = ((HashMap) peer).values().iterator();
        while (true) {
            if (!it.hasNext()) {
                return;
            }
            v_2.b(it.next());
        }
    }

    /**
     * Removing a call that is not in the deque throws. Promotion runs only after this lock is
     * released, and promoteAsyncCalls takes the lock again itself.
     */
    public void finish(ArrayDeque calls, Object call) {
        synchronized (this) {
            if (!calls.remove(call)) {
                throw new AssertionError("Call wasn't in-flight!");
            }
        }

        promoteAsyncCalls();
    }

    public void finished(AsyncCall call) {
        Intrinsics.e(call, "call");
        // Undoes the increment that promoteAsyncCalls made to call.b when it promoted the call,
        // then frees the call's running slot, which can let a waiting call start.
        call.b.decrementAndGet();
        finish((ArrayDeque) peerId, call);
    }

    /**
     * Reuses the wrapper whose b field is this very action mode, compared by reference, and
     * otherwise adds a new one, so the list grows by one entry per distinct mode.
     */
    public g.e_2 getWrapper(g.a_2 actionMode) {
        ArrayList arrayList = (ArrayList) peerId;
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            g.e_2 wrapper = (g.e_2) arrayList.get(i);
            if (wrapper != null && wrapper.b == actionMode) {
                return wrapper;
            }
        }
        g.e_2 wrapper = new g.e_2((Context) peer, actionMode);
        arrayList.add(wrapper);
        return wrapper;
    }

    public ArrayList copyValues() {
        ArrayList arrayList = new ArrayList();
        Iterator it = ((HashMap) peer).values().iterator();
        while (true) {
            if (!it.hasNext()) {
                return arrayList;
            }
            arrayList.add(it.next());
        }
    }

    public List runningCopy() {
        // The emptiness test runs without the lock and returns the shared empty list. A non-empty
        // list is copied under its own lock, so callers get a snapshot they can iterate.
        if (((ArrayList) this.state).isEmpty()) {
            return Collections.emptyList();
        }

        synchronized (((ArrayList) this.state)) {
            return new ArrayList((ArrayList) this.state);
        }
    }

    public boolean dispatchItemClicked(g.a_2 actionMode, MenuItem menuItem) {
        g.e_2 wrapper = getWrapper(actionMode);
        u_2 itemWrapper = new u_2((Context) this.peer, (u.a_2) menuItem);
        return ((ActionMode.Callback) this.state).onActionItemClicked(wrapper, itemWrapper);
    }

    public boolean dispatchCreateActionMode(g.a_2 actionMode, n_2 supportMenu) {
        g.e_2 wrapper = getWrapper(actionMode);
        k_2 menus = (k_2) room;
        // Menus are cached per support menu in room, so the callback is handed the same Menu
        // object each time a given support menu comes back.
        Menu menu = (Menu) menus.get(supportMenu);
        if (menu == null) {
            menu = new C_2((Context) this.peer, supportMenu);
            menus.put(supportMenu, menu);
        }

        return ((ActionMode.Callback) this.state).onCreateActionMode(wrapper, menu);
    }

    public void promoteAsyncCalls() {
        byte[] bytes = h0.b.a;
        ArrayList arrayList = new ArrayList();
        synchronized (this) {
            Iterator it = ((ArrayDeque) this.peer).iterator();
            Intrinsics.d(it, "readyAsyncCalls.iterator()");
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                AsyncCall asyncCall = (AsyncCall) it.next();
                // Promotion stops once 64 calls are running. Calls whose b is already 5 or more
                // stay queued but do not stop the walk. Example: with 63 running and ready calls A
                // (b=5), B (b=0) and C (b=1), A stays, B is promoted to make 64, and the loop ends
                // before C.
                if (((ArrayDeque) this.peerId).size() >= 64) {
                    break;
                }
                if (asyncCall.b.get() >= 5) {
                } else {
                    it.remove();
                    asyncCall.b.incrementAndGet();
                    arrayList.add(asyncCall);
                    ((ArrayDeque) this.peerId).add(asyncCall);
                }
            }

            synchronized (this) {
                ((ArrayDeque) this.peerId).size();
                ((ArrayDeque) this.room).size();
            }
        }

        int size = arrayList.size();

        for (int i = 0; i < size; i++) {
            AsyncCall call = (AsyncCall) arrayList.get(i);
            ThreadPoolExecutor threadPoolExecutor;
            synchronized (this) {
                // The pool is created on first need with no core threads, no thread limit and a
                // SynchronousQueue. Each call therefore gets an idle thread or a new one, and idle
                // threads end after 60 seconds.
                if ((ThreadPoolExecutor) this.state == null) {
                    TimeUnit timeUnit = TimeUnit.SECONDS;
                    SynchronousQueue synchronousQueue = new SynchronousQueue();
                    String str = h0.b.g + " Dispatcher";
                    Intrinsics.e(str, "name");
                    h0.a_2 threadFactory = new h0.a_2(str, false);
                    this.state = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, timeUnit, synchronousQueue, threadFactory);
                }

                threadPoolExecutor = (ThreadPoolExecutor) this.state;
                Intrinsics.b(threadPoolExecutor);
            }

            call.getClass();
            RealCall realCall = call.c;
            OfferSdpObserver dispatcher = realCall.a.a;
            byte[] bytes2 = h0.b.a;

            try {
                try {
                    threadPoolExecutor.execute(call);
                    // A successful hand-off skips the finished call below, so the call keeps its
                    // running slot.
                    continue;
                } catch (RejectedExecutionException e) {
                    // A rejected call is failed with an InterruptedIOException whose cause is the
                    // rejection. It then falls through to finished, which releases its running
                    // slot and its b count.
                    InterruptedIOException interruptedIOException = new InterruptedIOException("executor rejected");
                    interruptedIOException.initCause(e);
                    realCall.i(interruptedIOException);
                    ((t0.g_2) call.a.a).c(interruptedIOException);
                }

            } catch (Throwable e) {
                dispatcher.finished(call);
                throw e;
            }

            dispatcher.finished(call);
        }
    }

    @Override
    public void onCreateFailure(String error) {
        Intrinsics.e(error, "error");
        ((PeerState) this.state).makingOffer = false;
        Log.w("ChatRoom.Mesh", "创建 offer 失败 peer=" + ((String) this.peerId) + ": " + error);
    }

    @Override
    public void onCreateSuccess(SessionDescription sd) {
        Intrinsics.e(sd, "sd");
        ((PeerState) this.state).makingOffer = false;
        String str = (String) this.peerId;
        ChatRoom chatRoom = (ChatRoom) this.room;

        ((PeerConnection) this.peer).setLocalDescription(new LocalSdpObserver(1, chatRoom, str, sd), sd);
    }

    @Override
    public void onSetFailure(String error) {
        Intrinsics.e(error, "error");
        ((PeerState) this.state).makingOffer = false;
        Log.w("ChatRoom.Mesh", "创建 offer 失败 peer=" + ((String) this.peerId) + ": " + error);
    }

    @Override
    public void onSetSuccess() {
    }

    public OfferSdpObserver(Typeface typeface, E.b metadata) {
        this.room = typeface;
        this.state = metadata;
        this.peerId = new r_2(1024);

        int i;
        int length;
        // Field 6 of the metadata table gives the entry count. A zero offset means the field is
        // absent and the count is 0. Otherwise the int there is a relative offset to the vector,
        // whose first int is its length.
        int fieldOffset = metadata.a(6);
        if (fieldOffset != 0) {
            // 先跳到向量起点，再读向量长度
            int vectorOffset = fieldOffset + metadata.a;
            int vectorStart = ((ByteBuffer) metadata.d).getInt(vectorOffset) + vectorOffset;
            i = ((ByteBuffer) metadata.d).getInt(vectorStart);
        } else {
            i = 0;
        }

        // Two chars per entry, because Character.toChars writes one char for a Basic Multilingual
        // Plane code point and a surrogate pair otherwise. Example: 3 entries give char[6], and
        // entry 1 is written from index 2.
        this.peer = new char[i * 2];
        int fieldOffset2 = metadata.a(6);
        if (fieldOffset2 != 0) {
            int vectorOffset = fieldOffset2 + metadata.a;
            int vectorStart = ((ByteBuffer) metadata.d).getInt(vectorOffset) + vectorOffset;
            length = ((ByteBuffer) metadata.d).getInt(vectorStart);
        } else {
            length = 0;
        }

        for (int i2 = 0; i2 < length; i2++) {
            androidx.emoji2.text.u_2 emoji = new androidx.emoji2.text.u_2(this, i2);
            E.c_2 metadataItem = emoji.c();
            int codepointOffset = metadataItem.a(4);
            int codepoint = codepointOffset != 0 ? ((ByteBuffer) metadataItem.d).getInt(codepointOffset + metadataItem.a) : 0;
            int i3 = i2 * 2;
            Character.toChars(codepoint, (char[]) this.peer, i3);
            // An entry for which emoji.b() is not positive is rejected with
            // IllegalArgumentException. Otherwise the range 0 to b() - 1 is passed to the r_2 held
            // in peerId.
            if (!(emoji.b() > 0)) {
                throw new IllegalArgumentException("invalid metadata codepoint length");
            }

            int length2 = emoji.b() - 1;
            ((r_2) this.peerId).a(emoji, 0, length2);
        }
    }

    public OfferSdpObserver(Context context, ActionMode.Callback callback) {
        this.peer = context;
        this.state = callback;
        this.peerId = new ArrayList();
        this.room = new k_2(0);
    }

    public OfferSdpObserver(PeerState peerState, PeerConnection peerConnection, String str, ChatRoom chatRoom) {
        this.state = peerState;
        this.peer = peerConnection;
        this.peerId = str;
        this.room = chatRoom;
    }
}
