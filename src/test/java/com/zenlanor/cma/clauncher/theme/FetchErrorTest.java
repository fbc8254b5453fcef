/*
 * Each test runs the real activity through Host against a local HttpServer that this class starts
 * on a free port and sets as the JVM's HTTP proxy. Every request, whatever its host, therefore
 * reaches the handlers that answer registers by path. Tests break the network, answer the download
 * lookup with a bad status or incomplete JSON, offer no supported launcher, or serve a download
 * that fails its check. Each then waits for the toast, dialog or file state the app is expected to
 * show.
 */
package com.zenlanor.cma.clauncher.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app against a server that answers wrongly: each test sets what the server says to a path. */
@RunWith(RobolectricTestRunner.class)
public class FetchErrorTest {
    /**
     * The support list that fetch serves and then waits to see stored; it holds a single launcher
     * entry with a minimum version code.
     */
    private static final String SUPPORT_LIST = "{\"data\":{\"code\":100,\"data\":{\"templateId\":\"540fbb51e4b0fd54fe172581\","
            + "\"themeSupportAppInfos\":[{\"apkType\":\"clauncher\",\"inGoogle\":false,\"packageName\":\"com.zenlanor.cma.clauncher\",\"minVersionCode\":30}]}}}";

    private HttpServer mServer;
    private Host mHost;

    /**
     * HttpServer matches contexts by path prefix and accepts each path only once per server, so a
     * test answers any path at most once.
     */
    private void answer(String path, int status, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        mServer.createContext(path, exchange -> {
            // A length of 0, as for an empty body, makes HttpServer send a chunked reply with no
            // data.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        mHost = new Host();
        // Port 0 lets the system pick a free port; a backlog of 0 selects the default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.start();
        // Overrides the proxy port that new Host() has just set, so requests reach this server
        // rather than Host's; reversing the two steps would send them to Host's server.
        System.setProperty("http.proxyPort", Integer.toString(mServer.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        // stop(0) closes at once, freeing the way for the next test's own server.
        mServer.stop(0);
    }

    /** Starts the app, lets it take the support list from the server, presses the launch button. */
    private void fetch(String supportList) throws Exception {
        answer("/client/themetemplate/get.do", 200, supportList);
        mHost.start();
        // Waits until the app has stored exactly this body under the info key, so the list is
        // known to be fetched before the button is pressed.
        mHost.waitFor(() -> supportList.equals(mHost.app.getSharedPreferences("support_launcher", 0).getString("info", null)));
        // press sleeps until at least 1.1 s after the previous press.
        mHost.press(R.id.launch_btn);
    }

    private void awaitToast(int tip) throws Exception {
        String expected = mHost.activity.getString(tip);
        // Polls until the latest toast shows the resource string; waitFor gives up after 30 s.
        mHost.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tellsWhenTheNetworkIsDown() throws Exception {
        mHost.start();
        ConnectivityManager cm = (ConnectivityManager) mHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Leaves no active network before the button is pressed.
        shadowOf(cm).setActiveNetworkInfo(null);
        mHost.press(R.id.launch_btn);
        // Asserted without waiting, because press idles the main looper and the toast is already
        // up.
        assertEquals(mHost.activity.getString(R.string.tip_newtwork_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tellsWhenTheServerFails() throws Exception {
        // The support list succeeds, but the download lookup fails with 500.
        answer("/client/apk/getLastestApk.do", 500, "");
        fetch(SUPPORT_LIST);
        awaitToast(R.string.tip_http_request_abnormal);
    }

    @Test
    public void tellsWhenTheAnswerLacksTheDownload() throws Exception {
        // Code 100 with md5 and size, but no url field.
        answer("/client/apk/getLastestApk.do", 200, "{\"data\":{\"code\":100,\"md5\":\"c823bee51bad608c8e351454fa00f284\",\"size\":10}}");
        fetch(SUPPORT_LIST);
        awaitToast(R.string.tip_server_response_error);
    }

    @Test
    public void tellsWhenTheAnswerLacksItsData() throws Exception {
        // Code without the data object; the app reports this one in a dialog, not a toast.
        answer("/client/apk/getLastestApk.do", 200, "{\"code\":100}");
        fetch(SUPPORT_LIST);
        String expected = mHost.activity.getString(R.string.tip_server_response_error);
        mHost.waitFor(() -> expected.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_message)).getText().toString()));
    }

    @Test
    public void tellsWhenNoLauncherIsSupported() throws Exception {
        // An empty themeSupportAppInfos array.
        fetch("{\"data\":{\"code\":100,\"data\":{\"templateId\":\"540fbb51e4b0fd54fe172581\",\"themeSupportAppInfos\":[]}}}");
        awaitToast(R.string.download_exception);
    }

    @Test
    public void cancelsADownloadWhoseMd5DoesNotMatch() throws Exception {
        answer("/client/apk/getLastestApk.do", 200, "{\"data\":{\"code\":100,\"md5\":\"00000000000000000000000000000000\","
                + "\"size\":1024,\"url\":\"http://api.themes.example/apk/clauncher.apk\"}}");
        // 1024 chars, each one byte in UTF-8, match the declared size of 1024; the /apk/ context
        // covers the url's path by prefix, and 206 marks partial content.
        answer("/apk/", 206, new String(new char[1024]));
        fetch(SUPPORT_LIST);
        File dir = mHost.app.getDir("Download", 0);
        // Waits for the finished file to appear and its .cfg to be gone.
        mHost.waitFor(() -> new File(dir, "clauncher.apk").exists() && !new File(dir, "clauncher.cfg").exists());
        // One more idle lets the main thread handle whatever followed the download.
        shadowOf(Looper.getMainLooper()).idle();
        // Expects the temp file removed, the download record emptied, the button back to its apply
        // text, and no activity launched.
        assertFalse(new File(dir, "clauncher.tmp").exists());
        assertTrue(mHost.app.getSharedPreferences("download_record", 0).getAll().isEmpty());
        assertEquals(mHost.activity.getString(R.string.bottom_btn_text_apply), mHost.text(R.id.launch_btn));
        assertNull(shadowOf(mHost.app).getNextStartedActivity());
    }
}
