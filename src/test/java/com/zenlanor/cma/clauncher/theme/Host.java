package com.zenlanor.cma.clauncher.theme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.zenlanor.cma.clauncher.download.DownloadService;
import com.zenlanor.mobile.statistics.CyouAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, which Robolectric leaves to the test: the stand-in server (stubs/ThemeServer.java)
 * in a process of its own, DownloadService's binder for the activity's bindService, and running the
 * service intents that the app starts.
 */
final class Host {
    /**
     * One server process for the whole JVM, shared by every test and destroyed by the shutdown
     * hook.
     */
    private static Process sServer;
    static String sPort;

    final Application app = RuntimeEnvironment.getApplication();
    final DownloadService download = Robolectric.buildService(DownloadService.class).create().get();
    ActivityController<ThemePreviewActivity> controller;
    ThemePreviewActivity activity;
    private long mLastPress;

    /** Starts the stand-in server once and points the JVM's proxy at it. */
    static synchronized void startServer() throws Exception {
        if (sServer == null) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            sServer = new ProcessBuilder(java, "stubs/ThemeServer.java", "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(sServer::destroy));
            // The first output line must be "listening on <port>". Any other text gives a wrong
            // port, and no line at all gives a NullPointerException.
            String line = new BufferedReader(new InputStreamReader(sServer.getInputStream())).readLine();
            sPort = line.substring("listening on ".length());
        }
        // Set on every Host, since a test may have pointed the port somewhere else.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", sPort);
    }

    /** The reports the statistics stand-in has taken so far. */
    static JSONArray reports() throws Exception {
        try (Scanner in = new Scanner(new URL("http://stat.launcher.example/statistics/upload.do").openStream(), "UTF-8")) {
            // The \A delimiter reads the whole stream as one token.
            return new JSONArray(in.useDelimiter("\\A").next());
        }
    }

    /** What the statistics stand-in took from this device: user reports under "user", events under their eid. */
    List<JSONObject> taken(String kind) throws Exception {
        String uuid = CyouAgent.getDeviceUuid(app);
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray reports = reports();
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.getJSONObject(i);
            JSONObject user = report.optJSONObject("user");
            // Only this device's uuid counts, because the shared server keeps reports from every
            // test.
            if ("user".equals(kind) && user != null && uuid.equals(user.getString("uuid"))) {
                found.add(user);
            }
            JSONArray events = report.getJSONArray("events");
            for (int j = 0; j < events.length(); j++) {
                JSONObject data = events.getJSONObject(j).getJSONObject("data");
                // optString turns the numeric eid into text, so kind is the id as a string, e.g.
                // "10002".
                if (kind.equals(events.getJSONObject(j).optString("eid")) && uuid.equals(data.getString("uuid"))) {
                    found.add(data);
                }
            }
        }
        return found;
    }

    Host() throws Exception {
        startServer();
        // a new process: the support library keeps LocalBroadcastManager for the process
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The activity's bindService receives the binder of the single DownloadService above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), download.onBind(null));
    }

    ThemePreviewActivity start() {
        controller = Robolectric.buildActivity(ThemePreviewActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the intents that the app has started on DownloadService and on a new ThemeApiService each. */
    void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // DownloadService intents all go to one instance. Each ThemeApiService intent gets a
            // fresh instance.
            if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
                download.onStartCommand(intent, 0, 0);
            } else {
                Robolectric.buildService(ThemeApiService.class, intent).create().startCommand(0, 0);
            }
        }
    }

    /** Lets the app and its services work until the condition holds, 30 s at most. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            // The second idle delivers what the services posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Fails the test once 30 s have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Clicks a view as a person would: the app takes one press a second. */
    void press(int id) throws Exception {
        // 1100 ms leaves a margin over the one-second limit. The first press has mLastPress 0 and
        // never waits.
        long wait = mLastPress + 1100 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        activity.findViewById(id).performClick();
        mLastPress = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Installs a launcher: a package of that versionCode with a HOME activity. */
    void installLauncher(String pkg, int versionCode, int priority) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName home = new ComponentName(pkg, pkg + ".Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The priority ranks this launcher among other HOME activities when they are resolved.
        filter.setPriority(priority);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        } catch (Exception e) {
            // The checked exception is wrapped so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
