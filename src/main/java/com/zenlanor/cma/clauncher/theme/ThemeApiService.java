/*
 * Background service that turns an incoming intent into one HTTP GET against the theme API and
 * reports the outcome through a local broadcast. The intent action selects either a latest-version
 * check or a lookup of launchers supported by a theme template. Every handled request broadcasts
 * http_status_code and server_code. These stay 0 when there was no response, the status was not
 * 2xx or the body was not the expected JSON.
 */
package com.zenlanor.cma.clauncher.theme;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlanor.cma.clauncher.net.CHttpClient;
import com.zenlanor.cma.clauncher.net.Request;
import com.zenlanor.cma.clauncher.net.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取主题模板下的启动器信息的接口服务
 *
 */
public class ThemeApiService extends IntentService {

    public ThemeApiService(String name) {
        super(name);
    }

    /**
     * Android instantiates services through a public no-argument constructor, so this constructor
     * must stay.
     */
    public ThemeApiService() {
        super("ThemeApiService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // run() is called directly rather than on a new thread. The blocking request therefore
        // runs on the IntentService worker thread, and intents are handled one at a time.
        new ThemeApiRunnable(intent).run();
    }

    private void getSupportLauncher(String templateId, String templateVersionCode) {
        String httpUrl = "http://api.themes.example/client/themetemplate/get.do";
        Request httpRequest = new Request(Request.Method.GET, httpUrl);
        httpRequest.param("templateId", templateId);
        httpRequest.param("versionCode", templateVersionCode);

        CHttpClient httpClient = new CHttpClient();
        Response httpResponse = httpClient.get(httpRequest);

        Intent intent = new Intent();
        intent.setAction("cyou.cma.clauncher.theme.support.launcher.info.callback");

        int httpStatus = 0, code = 0;
        if (httpResponse != null) {
            httpStatus = httpResponse.status;
            // Integer division accepts 200 to 299: 204 / 100 is 2, while 304 gives 3 and skips
            // parsing.
            if (httpStatus / 100 == 2) {
                try {
                    String result = new String(httpResponse.body, "UTF-8");
                    JSONObject jsonAll = new JSONObject(result);
                    JSONObject jsonInfos = jsonAll.getJSONObject("data");
                    // If the body has no "data" object, getJSONObject throws before code or the
                    // raw body are set, so the broadcast carries only the HTTP status.
                    code = jsonInfos.optInt("code");
                    intent.putExtra("supportLauncherInfos", result);
                } catch (UnsupportedEncodingException e) {
                } catch (JSONException e) {
                }
            }
        }

        intent.putExtra("http_status_code", httpStatus);
        intent.putExtra("server_code", code);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void checkVersion(Bundle params) {
        String httpUrl = "http://api.themes.example/client/apk/getLastestApk.do";

        Request httpRequest = new Request(Request.Method.GET, httpUrl);
        // Every extra of the starting intent is forwarded as a query parameter, so callers choose
        // the parameter names.
        for (String key : params.keySet()) {
            httpRequest.param(key, params.get(key));
        }

        CHttpClient httpClient = new CHttpClient();
        Response httpResponse = httpClient.get(httpRequest);

        Intent intent = new Intent();
        intent.setAction("cyou.cma.clauncher.theme.version.callback");

        int httpStatus = 0, code = 0;
        if (httpResponse != null) {
            httpStatus = httpResponse.status;
            if (httpStatus / 100 == 2) {
                try {
                    String result = new String(httpResponse.body, "UTF-8");
                    JSONObject jsonAll = new JSONObject(result);
                    JSONObject jsonInfos = jsonAll.getJSONObject("data");
                    code = jsonInfos.optInt("code");
                    // md5, size and url are added only for server code 100 and are absent for any
                    // other code, so receivers rely on server_code to know whether to read them.
                    if (code == 100) {
                        intent.putExtra("md5", jsonInfos.optString("md5"));
                        intent.putExtra("size", jsonInfos.optInt("size"));
                        intent.putExtra("url", jsonInfos.optString("url"));
                    }
                } catch (UnsupportedEncodingException e) {
                } catch (JSONException e) {
                }
            }
        }

        intent.putExtra("http_status_code", httpStatus);
        intent.putExtra("server_code", code);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class ThemeApiRunnable implements Runnable{

        private Intent mIntent;

        public ThemeApiRunnable(Intent intent) {
            mIntent = intent;
        }

        @Override
        public void run() {
            String action = mIntent.getAction();
            // An unknown or missing action does nothing and sends no broadcast.
            if (action != null) {
                if (action.equals("cyou.cma.clauncher.theme.check.version")) {
                    Bundle bundle = mIntent.getExtras();
                    checkVersion(bundle);
                } else if (action.equals("cyou.cma.clauncher.theme.get.support.launcher")) {
                    String templateId = mIntent.getStringExtra("templateId");
                    String templateVersionCode = mIntent.getStringExtra("templateVersionCode");
                    getSupportLauncher(templateId, templateVersionCode);
                }
            }
        }
    }
}
