package R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertController$RecycleListView;

import g0.B_2;
import g0.x_2;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One class with several roles picked by constructor. owner may be a SignalClient, an e.c_2 or a
 * list, and each method casts owner to its own type, so calling the wrong method throws
 * ClassCastException.
 */
public final class SocketListener {
    public int generation;
    public final Object owner;

    /**
     * generation is socketGeneration at connect() time; each callback compares it with the current
     * value and drops events from a replaced socket.
     */
    public SocketListener(int generation, SignalClient client) {
        this.generation = generation;
        this.owner = client;
    }

    public e.g_2 createDialog() {
        e.g_2 dialog = new e.g_2(((e.c_2) this.owner).a, this.generation);
        e.c_2 params = (e.c_2) this.owner;
        View view = params.e;
        e.f controller = dialog.f_2;
        // A custom view replaces the title and icon; those are applied only when params.e is null.
        if (view != null) {
            controller.n = view;
        } else {
            CharSequence charSequence = params.d;
            if (charSequence != null) {
                controller.d_3 = charSequence;
                TextView textView = controller.l;
                if (textView != null) {
                    textView.setText(charSequence);
                }
            }
            Drawable drawable = params.c;
            if (drawable != null) {
                controller.j = drawable;
                ImageView imageView = controller.k;
                if (imageView != null) {
                    // 0 is View.VISIBLE.
                    imageView.setVisibility(0);
                    controller.k.setImageDrawable(drawable);
                }
            }
        }
        if (params.g != null) {
            int layoutRes = controller.r;
            AlertController$RecycleListView listView = (AlertController$RecycleListView) params.b.inflate(layoutRes, null);
            int itemLayout = params.i ? controller.s : controller.t;
            Object adapter = params.g;
            if (adapter == null) {
                adapter = new e.e_2(params.a, itemLayout, android.R.id.text1, null);
            }
            controller.o = (ListAdapter) adapter;
            controller.p = params.j;
            if (params.h != null) {
                listView.setOnItemClickListener(new e.b(params, controller));
            }
            if (params.i) {
                // 1 is ListView.CHOICE_MODE_SINGLE, used when params.i asks for single-choice
                // rows.
                listView.setChoiceMode(1);
            }
            controller.e = listView;
        }
        // Cancel and dismiss listeners are always reset to null here; only params.f is carried
        // over.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        h.o_2 keyListener = params.f;
        if (keyListener != null) {
            dialog.setOnKeyListener(keyListener);
        }
        return dialog;
    }

    public boolean hasNext() {
        // generation serves as a cursor index into the list.
        return this.generation < ((ArrayList) this.owner).size();
    }

    public void onClosed(String str, t0.g_2 webSocket) {
        if (this.generation != ((SignalClient) this.owner).socketGeneration) {
            return;
        }
        SignalClient signalClient = (SignalClient) this.owner;
        signalClient.mainHandler.post(new SignalTask(4, signalClient));
    }

    public void onFailure(t0.g_2 webSocket, Exception exc) {
        if (this.generation != ((SignalClient) this.owner).socketGeneration) {
            Log.d("ChatRoom.Signal", "忽略过期 socket 的 onFailure（第 " + this.generation + " 代，当前第 " + ((SignalClient) this.owner).socketGeneration + " 代）：" + exc.getMessage());
            return;
        }
        SignalClient signalClient = (SignalClient) this.owner;
        signalClient.mainHandler.post(new J.ClientEventTask(signalClient, 3, exc));
    }

    public void onOpen(B_2 webSocket, x_2 response) {
        if (this.generation != ((SignalClient) this.owner).socketGeneration) {
            Log.d("ChatRoom.Signal", "忽略过期 socket 的 onOpen（第 " + this.generation + " 代，当前第 " + ((SignalClient) this.owner).socketGeneration + " 代）");
            return;
        }
        SignalClient signalClient = (SignalClient) this.owner;
        // Resetting the count means the next scheduleReconnect() waits 300 ms again.
        signalClient.failureCount = 0;
        signalClient.reconnecting = false;
        signalClient.connectionState = 2;
        signalClient.connected = true;
        SignalClient signalClient2 = (SignalClient) this.owner;
        // connected is already true, so the timeout would do nothing, but removing it drops the
        // pending post early.
        ConnectTimeoutTask connectTimeoutTask = signalClient2.connectTimeoutTask;
        if (connectTimeoutTask != null) {
            signalClient2.mainHandler.removeCallbacks(connectTimeoutTask);
        }
        signalClient2.connectTimeoutTask = null;
        SignalClient signalClient3 = (SignalClient) this.owner;
        signalClient3.mainHandler.post(new SignalTask(3, signalClient3));
    }

    public SocketListener(ArrayList list, int kind) {
        switch (kind) {
            case 3:
                this.generation = 0;
                this.owner = list;
                return;
            default:
                this.owner = list;
                return;
        }
    }

    /**
     * generation keeps the value e.g_2.j gives for the context; createDialog() passes it to the
     * e.g_2 constructor.
     */
    public SocketListener(Context context) {
        int j = e.g_2.j(context, 0);
        this.owner = new e.c_2(new ContextThemeWrapper(context, e.g_2.j(context, j)));
        this.generation = j;
    }

    /**
     * A one-element list with the cursor at 1, so hasNext() is false at once: 1 < 1.
     */
    public SocketListener() {
        this.generation = 1;
        this.owner = Collections.singletonList(null);
    }
}
