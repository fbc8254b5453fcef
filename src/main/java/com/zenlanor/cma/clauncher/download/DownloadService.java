/*
 * Downloads one file over HTTP as mThreadNum byte ranges into a preallocated temp file, and keeps
 * each range's completed length in a config file so a paused or failed download can resume where
 * it stopped. Commands arrive through the "action" extra in onStartCommand. Starting or resuming
 * queues one DownloadRunnable per range on a single-thread executor, so ranges run one after
 * another. Every runnable reports to onComplete; once the whole batch has reported, a running
 * download is renamed to its final name and checked with DownloadUtil.contains against the md5
 * extra, while a paused or failed one is saved to preferences. Progress goes to the bound Handler
 * and a notification.
 */
package com.zenlanor.cma.clauncher.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.zenlanor.cma.clauncher.common.Const;
import com.zenlanor.cma.clauncher.common.Util;
import com.zenlanor.cma.clauncher.theme.R;
import com.zenlanor.cma.clauncher.theme.ThemePreviewActivity;
import com.zenlanor.mobile.statistics.CyouAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service {

    /**
     * Values of the "action" extra; a missing extra means ACTION_DEFAULT_TASK, which only re-sends
     * the current state and progress.
     */
    public static final int ACTION_DEFAULT_TASK = 0;
    public static final int ACTION_NEW_TASK = 1;
    public static final int ACTION_RESUME_TASK = 2;
    public static final int ACTION_PAUSE_TASK = 3;
    public static final int ACTION_CANCEL_TASK = 4;

    public static final String EVENT_DOWNLOAD_START = "download_start";
    public static final String EVENT_DOWNLOAD_PAUSE = "download_pause";
    public static final String EVENT_DOWNLOAD_COMPLETE = "download_complete";
    public static final String EVENT_SPACE_INSUFFICIENT = "space_insufficient";

    private final IBinder mBinder = new LocalBinder();
    private SharedPreferences mPref;
    private int mTaskId;
    /**
     * Static, so the Handler set through LocalBinder is shared across instances; it is cleared on
     * unbind and checked for null before every send.
     */
    private static Handler sHandler;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private File mTmpFile;
    private File mCfgFile;
    private File mDstFile;
    private String mDownloadUrl;
    private String mFileMd5;
    /**
     * Expected size in bytes from the "size" extra; 0 turns progress off and leaves every range
     * except the last empty.
     */
    private int mFileSize;
    private int mThreadNum;
    private ExecutorService mPoolExecutor;
    /**
     * Volatile because runnables poll it in their read loop on the executor thread while commands
     * change it on the main thread.
     */
    private volatile int mState;
    /**
     * Runnables of the current batch that have reached onComplete; reset when a batch is queued
     * and when it fills up.
     */
    private volatile int mCompleteNum;
    /**
     * Shared by all runnables, so saves and UI updates are throttled to one per UPDATE_UI_INTERVAL
     * across the whole download.
     */
    private volatile long mUpdateTime;
    
    /**
     * mBeginTime marks when the task began, mStartTime when the current running span began (0
     * while paused), and mTime sums finished running spans.
     */
    private long mBeginTime = 0;
    private long mStartTime = 0;
    private long mTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Used both as the notification id and as Message.what on every handler message.
        mTaskId = Const.CLAUNCHER_NOTIFY_ID;
        mThreadNum = Const.DOWNLOADS_THREAD_NUM;
        mPoolExecutor = Executors.newSingleThreadExecutor();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mPref = getSharedPreferences("download_record", MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Drops the Handler so no messages reach an unbound client; downloads keep running.
        sHandler = null;
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            int action = intent.getIntExtra("action", ACTION_DEFAULT_TASK);
            switch (action) {
            case ACTION_DEFAULT_TASK:
                onUpdateUI();
                break;
            case ACTION_NEW_TASK:
                mDownloadUrl = intent.getStringExtra("url");
                mFileSize = intent.getIntExtra("size", 0);
                mFileMd5 = intent.getStringExtra("md5");
                // Both timers start together, so the full time and the running time begin at the
                // same moment.
                mBeginTime = System.currentTimeMillis();
                mStartTime = System.currentTimeMillis();
                startDownload();
                break;
            case ACTION_RESUME_TASK:
                mStartTime = System.currentTimeMillis();
                resumeDownload();
                break;
            case ACTION_PAUSE_TASK:
                pauseDownload();
                if(0 != mStartTime){
                	// Adds the span that just ended to the running time; the check skips a pause
                	// that arrives while no span is open, such as a second pause in a row.
                	mTime += (System.currentTimeMillis() - mStartTime);
                }
                mStartTime = 0;
                break;
            case ACTION_CANCEL_TASK:
            	mBeginTime = 0;
            	mStartTime = 0;
            	mTime = 0;
                cancelDownload();
                break;
            }
        }
        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (null != mPoolExecutor) {
            // shutdown() refuses new tasks but still runs those already queued.
            mPoolExecutor.shutdown();
        }
        super.onDestroy();
    }

    private int getDownloadProgress() {
        int progress = 0;
        if (mFileSize != 0) {
            int comSize = 0;
            List<Integer> compLenList = getCompLenList();
            for (Integer size : compLenList) {
                comSize += size;
            }
            // Widens to long before multiplying so comSize * 100 cannot overflow int; 512 of 2048
            // bytes gives 51200 / 2048 = 25.
            progress = (int) ((long) comSize * 100 / mFileSize);
        }
        return progress;
    }

    private synchronized void setDownloadState(int state) {
        mState = state;
    }

    private void startDownload() {
        createFiles();
        // Files already present for the same URL are kept, so the task resumes from the recorded
        // lengths; only missing files are preallocated.
        if (null == mTmpFile || !mTmpFile.exists() ||
            null == mCfgFile || !mCfgFile.exists()) {
            initFiles();
        }
        MobclickAgent.onEvent(this,EVENT_DOWNLOAD_START);//下载开始
        resumeDownload();
    }

    private void resumeDownload() {
        // Network and space checks come before the RUNNING guard, so a failed resume only shows a
        // toast and leaves the state unchanged.
        if (!Util.isNetworkAvailable(this)) {
            String text = getString(R.string.tip_newtwork_unavailable);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }
        String parentDir = mDstFile.getParent();
        if (!DownloadUtil.checkDiskSpace(parentDir, mFileSize)) {
            Toast.makeText(this, R.string.tip_space_insufficient, Toast.LENGTH_LONG).show();
            MobclickAgent.onEvent(this, EVENT_SPACE_INSUFFICIENT);// 下载时空间不足
            
            return;
        }
        // Blocks a second batch while one is running, which would otherwise double the count in
        // onComplete.
        if (mState == DownloadStatus.RUNNING) {
            return;
        }
        // Reset before queuing so onComplete counts exactly this batch's mThreadNum runnables.
        mCompleteNum = 0;
        setDownloadState(DownloadStatus.RUNNING);
        onUpdateUI();
        List<DownloadRunnable> downloadRunnableList = initRunnables();
        for (DownloadRunnable downloadRunnable : downloadRunnableList) {
            mPoolExecutor.execute(downloadRunnable);
        }
    }

    private void pauseDownload() {
        setDownloadState(DownloadStatus.STOP);
    }

    private void cancelDownload() {
        // CANCEL makes any running range leave its read loop; when the batch then reaches
        // onComplete, CANCEL matches neither branch there, so nothing is saved.
        setDownloadState(DownloadStatus.CANCEL);
        removePrefs();
        // With CANCEL the Handler gets progress 0 and updateNotification's default case removes
        // the foreground notification.
        onUpdateUI();
        if (null != mTmpFile && mTmpFile.exists()) {
            mTmpFile.delete();
        }
        if (null != mCfgFile && mCfgFile.exists()) {
            mCfgFile.delete();
        }
    }

    private void createFiles() {
    	// All three names come from the URL, so the same URL maps to the same files across tasks.
    	String tmpFilename = DownloadUtil.getTempFileName(mDownloadUrl);
        mTmpFile = Util.makeStoreFile(this, "Download", tmpFilename);
        String cfgFilename = DownloadUtil.getCfgFileName(mDownloadUrl);
        mCfgFile = Util.makeStoreFile(this, "Download", cfgFilename);
        String dstFilename = DownloadUtil.getFilenameFromUrl(mDownloadUrl);
        mDstFile = Util.makeStoreFile(this, "Download", dstFilename);
    }

    private boolean initFiles() {
        RandomAccessFile rTmpFile = null;
        RandomAccessFile rCfgFile = null;
        boolean ret = false;
        try {
            mTmpFile.createNewFile();
            rTmpFile = new RandomAccessFile(mTmpFile, "rwd");
            // Preallocated to the full size so each range can write at its own offset.
            rTmpFile.setLength(mFileSize);
            mCfgFile.createNewFile();
            rCfgFile = new RandomAccessFile(mCfgFile, "rwd");
            // One record per range, zeroed so getCompLenList reads 0 completed bytes for each;
            // "rwd" writes content synchronously to storage.
            rCfgFile.setLength(mThreadNum * Const.RECORD_ENTRY_SIZE);
            for (int i = 0; i < mThreadNum; i++) {
                for (int j = 0; j < Const.RECORD_ENTRY_NUM; j++) {
                    rCfgFile.writeInt(0);
                }
            }
            ret = true;
        } catch (IOException e) {
        } finally {
            try {
                if (null != rTmpFile) {
                    rTmpFile.close();
                }
                if (null != rCfgFile) {
                    rCfgFile.close();
                }
            } catch (IOException e) {
            }
        }
        // false on any IOException; startDownload ignores the result and goes on to
        // resumeDownload.
        return ret;
    }

    private List<DownloadRunnable> initRunnables() {
        List<DownloadRunnable> list = new ArrayList<DownloadRunnable>(mThreadNum);
        List<Integer> compLenList = getCompLenList();
        // Splits the file evenly and gives the last range end 0, an open range that also takes the
        // remainder: 1000 bytes and 3 ranges give 0-332, 333-665 and 666 to the end.
        int range = mFileSize / mThreadNum;
        for (int i = 0; i < mThreadNum; i++) {
            int start = i * range;
            int end = (i + 1 < mThreadNum) ? ((i + 1) * range - 1) : 0;
            int compLen = compLenList.get(i).intValue();
            DownloadRunnable downloadRunnable = new DownloadRunnable(i, start, end, compLen);
            list.add(i, downloadRunnable);
        }
        return list;
    }

    /**
     * Reads each range's completed length at calRecordPos; if the config file is missing or
     * unreadable, every range counts as 0.
     */
    private List<Integer> getCompLenList() {
        List<Integer> compLenList = new ArrayList<Integer>(mThreadNum);
        boolean flag = false;
        if (null != mCfgFile && mCfgFile.exists()) {
            try {
                RandomAccessFile randomAccessFile = new RandomAccessFile(mCfgFile, "r");
                for (int i = 0; i < mThreadNum; i++) {
                    randomAccessFile.seek(calRecordPos(i));
                    compLenList.add(i, randomAccessFile.readInt());
                }
                randomAccessFile.close();
                flag = true;
            } catch (IOException e) {
            }
        }
        if (!flag) {
            for (int i = 0; i < mThreadNum; i++) {
                compLenList.add(i, Integer.valueOf(0));
            }
        }
        return compLenList;
    }

    /**
     * Synchronized because runnables call it from the executor thread while commands call it from
     * the main thread.
     */
    private synchronized void onUpdateUI() {
        int progress = 0;
        // Only states with a partial temp file compute progress; every other state reports 0.
        if (mState == DownloadStatus.RUNNING
                || mState == DownloadStatus.STOP
                || mState == DownloadStatus.EXCEPTION) {
            progress = getDownloadProgress();
        }
        sendUpdateUIMessage(progress);
        updateNotification(progress);
    }

    private synchronized void onComplete() {
        // Called from every runnable's finally block, whether it finished, stopped or failed; only
        // the call that fills the batch acts.
        mCompleteNum++;
        if (mCompleteNum >= mThreadNum) {
            mCompleteNum = 0;
            if (mState == DownloadStatus.RUNNING) {
                // The old destination goes first so renameTo can move the finished temp file into
                // place.
                if (null != mDstFile && mDstFile.exists()) {
                    mDstFile.delete();
                }
                boolean mark = mTmpFile.renameTo(mDstFile);
                // A failed rename or content check cancels the task, which deletes the temp and
                // config files and clears preferences.
                if (mark && DownloadUtil.contains(mDstFile, mFileMd5)) {
                    setDownloadState(DownloadStatus.COMPLETE);
                    recordToPrefs();
                    onUpdateUI();
                    if (null != sHandler) {
                        // After COMPLETE goes out through onUpdateUI, the Handler also gets
                        // INSTALL as arg1 with progress 0.
                        sHandler.sendMessage(sHandler.obtainMessage(mTaskId, DownloadStatus.INSTALL, 0));
                    }
                    MobclickAgent.onEvent(this,EVENT_DOWNLOAD_COMPLETE);// 下载完成
                    long time = System.currentTimeMillis();
                    // Closes the last running span: mTime is then running time only, while time -
                    // mBeginTime also includes pauses.
                    mTime += (time - mStartTime);
                    try{
                    	if(null != mDownloadUrl && 0 != mTime){
                    		String name = mDownloadUrl.substring(mDownloadUrl.lastIndexOf("/")+1, mDownloadUrl.length());
                    		HashMap<String, String> map = new HashMap<String, String>();
                    		map.put("download_apk_name", name);
                    		map.put("download_time", ""+mTime);
                    		map.put("download_full_time", ""+(time-mBeginTime));
                    		// Average KB/s over running time: 2,097,152 bytes in 4000 ms gives
                    		// 2048 / 4 = 512.0, rounded half-up to three decimals.
                    		double speed = mFileSize / 1024.0 / (mTime / 1000.0);
                    		BigDecimal decimal = new BigDecimal(speed);
                    		speed = decimal.setScale(3,BigDecimal.ROUND_HALF_UP).doubleValue();
                    		map.put("download_ave_speed", ""+speed);
                    		CyouAgent.onEvent(this, Const.EVENT_VAL_DOWNLOAD_SPEED, map, true);
                    	}
                    } catch(Exception e){
                    	e.printStackTrace();
                    }
                    // The config file only serves resuming, so it is removed once the file is
                    // complete.
                    if (null != mCfgFile && mCfgFile.exists()) {
                        mCfgFile.delete();
                    }
                } else {
                    cancelDownload();
                }
                // Timers reset for the next task whether the file passed or the task was
                // cancelled.
                mBeginTime = 0;
            	mStartTime = 0;
            	mTime = 0;
            } else if (mState == DownloadStatus.STOP
                    || mState == DownloadStatus.EXCEPTION) {
                MobclickAgent.onEvent(this,EVENT_DOWNLOAD_PAUSE);// 下载暂停
                recordToPrefs();
                onUpdateUI();
            }
        }
    }

    private int calRecordPos(int id) {
        // Offset of range id's completed-length int in the config file: records are
        // RECORD_ENTRY_SIZE bytes each and the value sits 8 bytes into its record.
        return id * Const.RECORD_ENTRY_SIZE + 8;
    }

    private void sendUpdateUIMessage(int progress) {
        if (null != sHandler) {
            // Message fields: what is mTaskId, arg1 the DownloadStatus state, arg2 the percentage.
            sHandler.sendMessage(sHandler.obtainMessage(mTaskId, mState, progress));
        }
    }

    private void updateNotification(int progress) {
        switch (mState) {
        case DownloadStatus.RUNNING:
            // Determinate progress out of 100; startForeground keeps the service in the foreground
            // while running.
            mBuilder.setProgress(100, progress, false).setContentTitle("CLauncher Download")
            .setContentText("Download in progress " + progress + "%");
            startForeground(mTaskId, mBuilder.build());
            break;
        case DownloadStatus.STOP:
        case DownloadStatus.EXCEPTION:
            // The builder is reused, so the last progress bar and text remain and only the title
            // changes; stopForeground is not called here.
            mBuilder.setContentTitle("Download paused");
            mNotificationManager.notify(mTaskId, mBuilder.build());
            break;
        case DownloadStatus.PENDING:
            // PENDING only prepares the builder with icon, texts and a tap intent that brings
            // ThemePreviewActivity to the top; nothing is posted in this case.
            Intent nIntent = new Intent(this, ThemePreviewActivity.class);
            nIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, nIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setSmallIcon(R.drawable.ic_launcher_home)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_pending_content)).setAutoCancel(true)
            .setContentIntent(pIntent);
            break;
        default:
            // CANCEL and COMPLETE leave the foreground and remove its notification.
            stopForeground(true);
            break;
        }
    }

    private void recordToPrefs() {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt("status", mState);
        editor.putString("tmp_file", mTmpFile.getPath());
        editor.putString("cfg_file", mCfgFile.getPath());
        editor.putString("dst_file", mDstFile.getPath());
        // commit() writes synchronously before returning.
        editor.commit();
    }

    private void removePrefs() {
        SharedPreferences.Editor editor = mPref.edit();
        // Clears every key in download_record, not only those recordToPrefs writes.
        editor.clear();
        editor.commit();
    }

    /**
     * Downloads one byte range into its slot of the temp file; compLen counts the bytes of that
     * range done so far.
     */
    private class DownloadRunnable implements Runnable {
        private final int index;
        private final int start;
        private final int end;
        private int compLen;

        public DownloadRunnable(int index, int start, int end, int compLen) {
            this.index = index;
            this.start = start;
            this.end = end;
            this.compLen = compLen;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            RandomAccessFile randomAccessFile = null;
            RandomAccessFile randomAccessTmp = null;
            InputStream ins = null;
            try {
                URL url = new URL(mDownloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(Const.CONNECTION_TIMEOUT);
                connection.setReadTimeout(Const.READ_TIMEOUT);
                connection.setRequestMethod("GET");
                String suffix = "";
                // End 0 marks the last range and leaves the header open-ended, e.g. "bytes=666-"
                // instead of "bytes=333-665".
                if (end > 0) {
                    suffix = Integer.toString(end);
                }
                // Resumes at start + compLen: with compLen 100 in the range starting at 333, this
                // asks for bytes 433-665.
                String range = "bytes=" + (start + compLen) + "-" + suffix;
                connection.setRequestProperty("Range", range);
                ins = connection.getInputStream();
                randomAccessFile = new RandomAccessFile(mCfgFile, "rwd");
                randomAccessTmp = new RandomAccessFile(mTmpFile, "rwd");
                // Writing starts at the same offset the request starts at, keeping file position
                // and server range in step.
                randomAccessTmp.seek(start + compLen);
                int pos = calRecordPos(index);
                byte[] buffer = new byte[Const.BUFFER_SIZE];
                int len;
                // mState is checked before each read, so pause, cancel or an error in another
                // range stops this one; the loop also ends when the stream runs out.
                while (mState == DownloadStatus.RUNNING && (len = ins.read(buffer)) != -1) {
                    randomAccessTmp.write(buffer, 0, len);
                    compLen += len;
                    // Saves are throttled, so bytes after the last save are fetched again on
                    // resume and overwrite the same positions.
                    if (System.currentTimeMillis() - mUpdateTime > Const.UPDATE_UI_INTERVAL) {
                        randomAccessFile.seek(pos);
                        randomAccessFile.writeInt(compLen);
                        onUpdateUI();
                        mUpdateTime = System.currentTimeMillis();
                    }
                }
            } catch (IOException e) {
                // Any I/O error marks the whole download EXCEPTION, which also ends the loops of
                // ranges still queued.
                setDownloadState(DownloadStatus.EXCEPTION);
            } finally {
                // Runs on success, stop and error alike, so the count in onComplete reaches
                // mThreadNum once every queued range has run.
                onComplete();
                try {
                    if (null != ins) {
                        ins.close();
                    }
                    if (null != randomAccessTmp) {
                        randomAccessTmp.close();
                    }
                    if (null != randomAccessFile) {
                        randomAccessFile.close();
                    }
                    if (null != connection) {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returned from onBind; a client passes its Handler here to receive state and progress
     * messages.
     */
    public class LocalBinder extends Binder {

        /**
         * Set the Handler
         */
        public void setHandler(Handler handler) {
            // Stored statically, replacing any Handler from an earlier binding.
            sHandler = handler;
        }

    }
}
