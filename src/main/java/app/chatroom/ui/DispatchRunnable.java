/*
 * Runs one of several small deferred actions, chosen by kind, against an untyped target, so one
 * Runnable class can be posted for unrelated jobs. Each kind casts target to its own type, so the
 * caller must pair kind and target correctly or run fails with a ClassCastException. The kinds
 * invoke a callback, refresh menus and views, load an emoji font and hand the result to a
 * callback, step a lifecycle registry through pause and stop, or recreate an activity with
 * per-API-level workarounds.
 */
package app.chatroom.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;

import androidx.lifecycle.k_2;
import androidx.lifecycle.s_2;
import androidx.lifecycle.x_2;

import app.mesh.OfferSdpObserver;
import base.OptionsMenuHost;
import base.Refresher;
import com.raldelor.android.MainActivity;
import compat.MappedFiles;
import fontprovider.FontRequestHelper;
import fonts.FontEntry;
import kotlin.jvm.functions.Function0;
import recreate.RecreateCallbacks;
import recreate.Recreator;
import runtime.Intrinsics;
import R.BackgroundTask;
import support.Target;
import trace.TraceSupport;
import typeface.TypefaceFactory;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run: values 0 through 6 have their own branches and any other value
     * takes the default.
     */
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                int flags = MainActivity.DEFAULT_FLAGS;
                ((Function0) this.target).invoke();
                return;
            }
            case 1:
                ((OptionsMenuHost) this.target).invalidateOptionsMenu();
                return;
            case 2: {
                androidx.activity.h_2 reporter = (androidx.activity.h_2) this.target;
                Runnable runnable = reporter.b;
                // The pending runnable in reporter.b runs at most once, because it is cleared
                // right after running; a second dispatch finds null and does nothing.
                if (runnable != null) {
                    runnable.run();
                    reporter.b = null;
                    return;
                }
                return;
            }
            case 3:
                Refresher.refresh((Refresher) this.target);
                return;
            case 4: {
                androidx.emoji2.text.p_2 loader = (androidx.emoji2.text.p_2) this.target;
                synchronized (loader.d) {
                    // Without a callback in loader.h there is nothing to report to, so the font
                    // fetch is skipped entirely. The check is made under the lock on loader.d.
                    if (loader.h == null) {
                        return;
                    }
                }
                try {
                    FontEntry fontEntry = loader.b();
                    int resultCode = fontEntry.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.d) {
                        }
                    }
                    // Any result code other than 0 aborts here; the throw is caught below and
                    // routed to the failure callback.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    OfferSdpObserver metadataRepo;
                    try {
                        int traceFlags = TraceSupport.flags;
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        FontRequestHelper helper = loader.c;
                        Context context = loader.a;
                        helper.getClass();
                        o0.d_2 typefaceImpl = TypefaceFactory.impl;
                        o0.d_2.g("TypefaceCompat.createFromFontInfo");
                        Typeface typeface;
                        // Each Trace.endSection sits in a finally, so the sections opened here are
                        // closed even when typeface creation or metadata parsing throws.
                        try {
                            typeface = TypefaceFactory.impl.p(context, new FontEntry[]{fontEntry}, 0);
                        } finally {
                            Trace.endSection();
                        }
                        // The font file is memory-mapped from the entry's uri; a null buffer or a
                        // null typeface both count as failure.
                        MappedByteBuffer buffer = MappedFiles.mmap(loader.a, fontEntry.uri);
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new OfferSdpObserver(typeface, o0.d_2.I(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // loader.h is read again under the lock because it may have been cleared while
                    // the font loaded outside the lock; a cleared callback simply gets no result.
                    synchronized (loader.d) {
                        o0.d_2 callback = loader.h;
                        if (callback != null) {
                            callback.F(metadataRepo);
                        }
                    }
                    // loader.a() is called on both the success path and the failure path, after
                    // the callback has run.
                    loader.a();
                    return;
                } catch (Throwable failure) {
                    synchronized (loader.d) {
                        o0.d_2 callback = loader.h;
                        if (callback != null) {
                            callback.E(failure);
                        }
                    }
                    loader.a();
                    return;
                }
            }
            case 5: {
                x_2 owner = (x_2) this.target;
                Intrinsics.e(owner, "this$0");
                int resumedCount = owner.b;
                s_2 registry = owner.f;
                // When owner.b is zero, owner.c is set and ON_PAUSE is sent to the registry.
                // ON_STOP follows only if owner.a is zero and owner.c is set, and then owner.d is
                // set. For example, b=0 with a=0 sends both events in order, while b=0 with a=1
                // sends only ON_PAUSE.
                if (resumedCount == 0) {
                    owner.c = true;
                    registry.d(k_2.ON_PAUSE);
                }
                if (owner.a == 0 && owner.c) {
                    registry.d(k_2.ON_STOP);
                    owner.d = true;
                    return;
                }
                return;
            }
            case 6: {
                Activity activity = (Activity) this.target;
                // A finishing activity is not recreated.
                if (!activity.isFinishing()) {
                    int sdk = Build.VERSION.SDK_INT;
                    // From API 28 on, plain recreate() is used with no reflection.
                    if (sdk >= 28) {
                        Class threadClass = Recreator.threadClass;
                        activity.recreate();
                        return;
                    }
                    Class threadClass = Recreator.threadClass;
                    // On API 26 and 27 the activity is relaunched through the reflected
                    // relaunchMethod on the activity thread. Other levels below 28 call recreate()
                    // while the lifecycle callbacks are registered.
                    boolean needsRelaunch = sdk == 26 || sdk == 27;
                    Method relaunchMethod = Recreator.relaunchMethod;
                    // Try to recreate through the activity thread; fall back to a plain recreate()
                    if ((!needsRelaunch || relaunchMethod != null) && (Recreator.legacyStopMethod != null || Recreator.stopMethod != null)) {
                        try {
                            // Without a token or an activity thread the reflective path is
                            // abandoned and the plain recreate() below runs.
                            Object token = Recreator.tokenField.get(activity);
                            if (token != null) {
                                Object activityThread = Recreator.mainThreadField.get(activity);
                                if (activityThread != null) {
                                    Application application = activity.getApplication();
                                    RecreateCallbacks callbacks = new RecreateCallbacks(activity);
                                    // The callbacks are registered before the relaunch, and a
                                    // BackgroundTask carrying them and the token is posted to the
                                    // main handler first.
                                    application.registerActivityLifecycleCallbacks(callbacks);
                                    Handler handler = Recreator.mainHandler;
                                    handler.post(new BackgroundTask(callbacks, 1, token));
                                    try {
                                        if (needsRelaunch) {
                                            Boolean no = Boolean.FALSE;
                                            relaunchMethod.invoke(activityThread, token, null, null, 0, no, null, null, no, no);
                                        } else {
                                            activity.recreate();
                                        }
                                    } finally {
                                        // This is posted in a finally, so the second
                                        // BackgroundTask, carrying the application and the
                                        // callbacks, is queued even if the relaunch throws.
                                        handler.post(new BackgroundTask(application, 2, callbacks));
                                    }
                                    return;
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    // Reached when the reflective path is unavailable or when anything in it
                    // threw, since those throwables are swallowed above.
                    activity.recreate();
                    return;
                }
                return;
            }
            default:
                ((Target) this.target).getClass();
                return;
        }
    }
}
