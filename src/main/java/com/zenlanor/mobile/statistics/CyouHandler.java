/*
 * Work runs on the looper the handler was built with, keeping network and database calls off the
 * caller's thread. Every upload, of either kind, also carries all events waiting in the table and
 * deletes them only after a 2xx answer. A successful user report stores its fields and the time,
 * which ReportTimeManager reads to space reports a day apart.
 */
package com.zenlanor.mobile.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlanor.mobile.common.ReportTimeManager;
import com.zenlanor.mobile.dao.CyouDao;
import com.zenlanor.mobile.dao.EventModel;
import com.zenlanor.mobile.net.NetworkClient;
import com.zenlanor.mobile.net.NetworkClientFactory;
import com.zenlanor.mobile.net.ResponseModel;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在CyouAgent的线程上处理统计消息：0 用户信息上报，3 实时事件上报（未能上报时存入事件表），4 事件存入事件表，随下一次上报发送
 */
public class CyouHandler extends Handler {
    private static final String UPLOAD_URL = "http://stat.launcher.example/statistics/upload.do";

    private static CyouHandler sInstance;

    private final Context mContext;
    private final CyouDao mDao;

    private CyouHandler(Context context, Looper looper) {
        super(looper);
        mContext = context;
        mDao = new CyouDao(context);
    }

    public static synchronized CyouHandler getInstance(Context context, Looper looper) {
        // A different looper replaces the instance, so messages go to the thread last asked for;
        // the same looper keeps the first context.
        if (sInstance == null || sInstance.getLooper() != looper) {
            sInstance = new CyouHandler(context, looper);
        }
        return sInstance;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        // Every message kind expects obj to be a string map, which JSONObject turns into the
        // report's fields.
        Map<String, String> content = (Map<String, String>) msg.obj;
        try {
            switch (msg.what) {
            case 0:
                JSONObject report = new JSONObject();
                report.put("user", new JSONObject(content));
                // An empty events array is passed; upload fills it with the stored events.
                if (upload(report, new JSONArray())) {
                    saveUsrRecord(content);
                }
                break;
            case 3:
                // If sending fails, the event goes into the table and is retried with a later
                // upload.
                if (!upload(new JSONObject(), new JSONArray().put(toEvent(msg.arg1, new JSONObject(content))))) {
                    mDao.insert(new EventModel(msg.arg1, new JSONObject(content).toString()));
                }
                break;
            case 4:
                mDao.insert(new EventModel(msg.arg1, new JSONObject(content).toString()));
                break;
            }
        } catch (JSONException e) {
        }
    }

    private JSONObject toEvent(int eventId, JSONObject data) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("eid", eventId);
        event.put("data", data);
        return event;
    }

    /**
     * 上报数据，事件表中保存的事件一同上报，服务器接收后从表中删除
     */
    private boolean upload(JSONObject report, JSONArray events) throws JSONException {
        // The ids of the stored events are collected now so that exactly these can be deleted once
        // the server accepts them.
        List<EventModel> kept = mDao.queryAll();
        Integer[] keptIds = new Integer[kept.size()];
        for (int i = 0; i < keptIds.length; i++) {
            EventModel event = kept.get(i);
            keptIds[i] = event.getId();
            events.put(toEvent(event.getId(), new JSONObject(event.getData())));
        }
        report.put("events", events);

        boolean accepted = false;
        NetworkClient client = NetworkClientFactory.createNetworkClient();
        try {
            ResponseModel response = client.sendPostRequest(UPLOAD_URL, report.toString().getBytes("UTF-8"));
            // Any 2xx counts as accepted: 200 / 100 and 204 / 100 both give 2, while 302 or 500 do
            // not.
            accepted = response.status / 100 == 2;
        } catch (IOException e) {
        } finally {
            client.close();
        }
        // A failed upload leaves the stored events in place for the next attempt.
        if (accepted && keptIds.length > 0) {
            mDao.delete(keptIds);
        }
        return accepted;
    }

    private void saveUsrRecord(Map<String, String> content) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(
                ReportTimeManager.PREF_USR_RECORD, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : content.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.putBoolean("valid", true);
        // needAddUsrReport measures its one-day interval from the time written here.
        editor.putLong(ReportTimeManager.KEY_REPORT_TIME, System.currentTimeMillis());
        editor.commit();
    }
}
