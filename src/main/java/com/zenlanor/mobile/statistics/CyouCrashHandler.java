/*
 * One shared instance; init must run before a crash or reportCrash, since both reach preferences
 * through the stored context. It installs itself as the JVM-wide default handler, remembering the
 * previous one, and keeps the latest trace in private preferences. The next reportCrash sends it
 * through the given Handler as event 10002 with message code 3.
 */
package com.zenlanor.mobile.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * 未捕获异常的处理：保存崩溃的堆栈，交给原来的处理者；下次reportCrash时作为事件上报
 */
public class CyouCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final int EVENT_CRASH = 10002;
    private static final String PREF_CRASH = "crash_record";
    private static final String KEY_TRACE = "trace";

    private static CyouCrashHandler sInstance;

    private Context mContext;
    private Handler mHandler;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static synchronized CyouCrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CyouCrashHandler();
        }
        return sInstance;
    }

    public void init(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping when already installed stops a repeated init from recording this handler as its
        // own predecessor, which would make uncaughtException call itself endlessly.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        // commit rather than apply, because the process is about to end and the write must finish
        // first; a newer crash overwrites an older unsent trace.
        getPrefs().edit().putString(KEY_TRACE, trace.toString()).commit();
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    public void reportCrash() {
        SharedPreferences prefs = getPrefs();
        String trace = prefs.getString(KEY_TRACE, null);
        if (trace != null && mHandler != null) {
            HashMap<String, String> content = new HashMap<String, String>();
            content.put("crash", trace);
            // Code 3, with arg1 as the event id and obj as a string map, is the shape CyouHandler
            // reads for an immediate upload.
            mHandler.sendMessage(mHandler.obtainMessage(3, EVENT_CRASH, 0, content));
            // The trace is removed as soon as it is queued; CyouHandler stores it as an event if
            // that upload fails.
            prefs.edit().remove(KEY_TRACE).commit();
        }
    }

    private SharedPreferences getPrefs() {
        return mContext.getSharedPreferences(PREF_CRASH, Context.MODE_PRIVATE);
    }
}
