/*
 * Static entry point that sends statistics messages to a CyouHandler running on a background
 * HandlerThread. onConfig creates the thread and handler, and revive recreates them whenever the
 * handler or its looper is missing. Every public call first stores the application context in
 * sContext, which revive and doUserUpload read. Lifecycle calls send message 0 with device fields
 * plus caller extras, and only when ReportTimeManager allows it and the "valid" flag is off.
 * onEvent merges device fields into the caller's map and sends message 3 for realtime events or 4
 * for the rest, with the event id in arg1.
 */
package com.zenlanor.mobile.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.zenlanor.mobile.common.DeviceInfo;
import com.zenlanor.mobile.common.DeviceUtil;
import com.zenlanor.mobile.common.ReportTimeManager;

import java.util.HashMap;
import java.util.Map;

public class CyouAgent {

    /**
     * Shared by every static method; it stays null until onConfig or revive creates it.
     */
    private static CyouHandler sHandler;
    /**
     * Replaced with the application context on each entry call, so revive always builds the
     * handler with the latest one.
     */
    private static Context sContext;

    private static HandlerThread sHandlerThread;

    /**
     * 
     * @param context
     * @return 返回当前设备的设备识别id
     */
    public static String getDeviceUuid(Context context) {
        return DeviceUtil.getUuid(context);
    }

    
    /**
     * 请在Application中调用此方法，或者在所有业务逻辑开始前调用它。
     *@param context
     */
    public static void onConfig(Context context) {
        // Storing the application context keeps this static field from holding an Activity alive.
        sContext = context.getApplicationContext();
        sHandlerThread = new HandlerThread("CyouAgent",
                Process.THREAD_PRIORITY_BACKGROUND);
        sHandlerThread.start();
        sHandler = CyouHandler.getInstance(sContext, sHandlerThread.getLooper());
    }

    /**
     * Passes the current sHandler to the crash handler, so onConfig or an earlier call must have
     * run first; otherwise null is passed.
     */
    protected static void onCrash(Context context) {
        CyouCrashHandler crashInstance = CyouCrashHandler.getInstance();
        crashInstance.init(context.getApplicationContext(), sHandler);
        crashInstance.reportCrash();
    }

    /**
     * Same as the two-argument form with an empty extras map.
     */
    public static void onResume(Activity activity) {
        onResume(activity, new HashMap<String, String>());
    }

    public static void onResume(Activity activity, HashMap<String, String> extra) {
        sContext = activity.getApplicationContext();
        revive();
        // Uploads only when ReportTimeManager says a report is due; doUserUpload then also skips
        // when the "valid" flag is set.
        if (ReportTimeManager.needAddUsrReport(sContext)) {
            doUserUpload(extra);
        }

    }

    public static void onPause(Activity activity) {
        onPause(activity, new HashMap<String, String>());
    }

    public static void onPause(Activity activity, HashMap<String, String> extra) {
        sContext = activity.getApplicationContext();
        revive();
        if (ReportTimeManager.needAddUsrReport(sContext)) {
            doUserUpload(extra);
        }

    }

    /**
     * Sends the event as non-realtime, which becomes message 4.
     */
    public static void onEvent(Context context, int event, HashMap<String, String> content) {
        sContext = context.getApplicationContext();
        onEvent(context, event, content, false);
    }
    
    public static void onEvent(Context context, int event,
            HashMap<String, String> content, boolean realtime) {
        // A null map is replaced so that device fields can still be merged in.
        if (content == null) {
            content = new HashMap<String, String>();
        }
        sContext = context.getApplicationContext();
        revive();
        Message msg;
        DeviceInfo device = new DeviceInfo(sContext);
        // The "valid" flag, false by default, chooses between building and parsing fresh device
        // info and recovering stored values.
        SharedPreferences usr_record = sContext.getSharedPreferences(
                "usr_record", Activity.MODE_PRIVATE);
        boolean valid = usr_record.getBoolean("valid", false);
        if (!valid) {
            device.build();
            HashMap<String, String> map = device.parse();
            if (map != null && !map.isEmpty()) {
                // Device values replace caller keys with the same name; content {"a":"1"} merged
                // with {"a":"x"} becomes {"a":"x"}.
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    content.put(entry.getKey(), entry.getValue());
                }

            }
        } else {
            HashMap<String, String> map = device.recover();
            if (map != null && !map.isEmpty()) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    content.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // Message codes: 3 for realtime, 4 otherwise; arg1 is the event id, arg2 is 0 and obj is
        // the merged map.
        if (realtime) {
            msg = sHandler.obtainMessage(3, event, 0,
                    content);
            sHandler.sendMessage(msg);
        } else {
            msg = sHandler.obtainMessage(4, event, 0,
                    content);
            sHandler.sendMessage(msg);
        }
    }
    
    /**
     * Rebuilds the thread and handler the same way as onConfig, so callers set sContext before
     * calling it.
     */
    private static void revive(){
        //会不会发生线程不安全的现象？
        if (sHandler == null ||  sHandler.getLooper() == null) {
            sHandlerThread = new HandlerThread("CyouAgent",
                    Process.THREAD_PRIORITY_BACKGROUND);
            sHandlerThread.start();
            sHandler = CyouHandler.getInstance(sContext, sHandlerThread.getLooper());
        }
    }
    

    /**
     * Does nothing once the "valid" flag is set; otherwise sends message 0 with freshly parsed
     * device fields.
     */
    private static void doUserUpload(HashMap<String, String> extra) {
        Message msg;
        DeviceInfo device = new DeviceInfo(sContext);
        SharedPreferences usr_record = sContext.getSharedPreferences(
                "usr_record", Activity.MODE_PRIVATE);
        boolean valid = usr_record.getBoolean("valid", false);
        if (!valid) {
            device.build();
            HashMap<String, String> map = device.parse();
            if (extra != null && !extra.isEmpty()) {
                for (Map.Entry<String, String> entry : extra.entrySet()) {
                    // Here the caller's extras replace device keys with the same name, the reverse
                    // of the merge order in onEvent.
                    map.put(entry.getKey(), entry.getValue());
                }
            }
            msg = sHandler.obtainMessage(0, map);
            sHandler.sendMessage(msg);
        }
    }

}
