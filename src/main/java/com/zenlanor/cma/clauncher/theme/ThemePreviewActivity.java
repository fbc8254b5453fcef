/*
 * Shows a swipeable preview of the theme's bundled images and drives one bottom button. That
 * button either applies the theme to a compatible installed launcher, installs an already
 * downloaded launcher apk, opens a store page, or asks the server for a launcher download.
 * Download progress comes from the bound DownloadService through a Handler that stores each status
 * in mDownloadState and restyles the launch, resume and delete buttons and the progress bar.
 * Commands go back to the service as startService intents with an "action" extra. ThemeApiService
 * answers requests through local broadcasts: one result caches the supported-launcher list in
 * preferences, the other supplies a url, md5 and size that start a download or an install.
 * Receivers live from onCreate to onDestroy, while the service is bound only between onStart and
 * onStop.
 */
package com.zenlanor.cma.clauncher.theme;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenlanor.cma.clauncher.adapter.PreviewPagerAdapter;
import com.zenlanor.cma.clauncher.bean.SupportLauncherInfo;
import com.zenlanor.cma.clauncher.bean.UseablePackageInfo;
import com.zenlanor.cma.clauncher.common.Const;
import com.zenlanor.cma.clauncher.common.PropParser;
import com.zenlanor.cma.clauncher.common.SharepreferenceUtil;
import com.zenlanor.cma.clauncher.common.Util;
import com.zenlanor.cma.clauncher.component.CustomAlertDialog;
import com.zenlanor.cma.clauncher.component.ScreenNumView;
import com.zenlanor.cma.clauncher.download.DownloadService;
import com.zenlanor.cma.clauncher.download.DownloadStatus;
import com.zenlanor.cma.clauncher.download.DownloadUtil;
import com.zenlanor.mobile.statistics.CyouAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ThemePreviewActivity extends FragmentActivity {
    /**
     * Minimum gap in milliseconds between accepted presses. The resume button and apply() share
     * mLastClickTime, so a press on either one blocks both for a second.
     */
    private static final long BUTTON_PRESS_INTERVAL = 1000l;

    /**
     * Short aliases for the arguments passed to notifyVisibility.
     */
    private static final int VISIBLE = View.VISIBLE;
    private static final int INVISIBLE = View.INVISIBLE;

    /**
     * Statistics event id sent when a supported launcher is added after an install started from
     * this screen.
     */
    private static final String EVENT_LAUNCHER_INSTALLED = "cl_installed";

    private Button mLaunchBtn;
    private Button mResumeBtn;
    private Button mDeleteBtn;
    private ProgressBar mProgressBar;
    private ScreenNumView mScreenNumView;
    private CustomAlertDialog mAlertDialog;

    /**
     * Receiver fields are kept so unregisterBroadcast can remove each one from the registry it was
     * added to.
     */
    private GetSupportLauncherInfoBroadcastReceiver mGetSupportLauncherInfoBR;
    private PackageAddedReceiver mPackageAddBR;
    private VersionCheckBroadcastReceiver mVersionCheckBR;

    /**
     * Asset image names for the preview pages; the same array is also sent as the "preview" extra
     * of every apply broadcast.
     */
    private String[] mPreviewImages;

    /**
     * Set from the return value of bindService and again on connection; onStop reads it to decide
     * whether to unbind.
     */
    private boolean mBound = false;
    /**
     * Set to true just before every installApk call in this class. PackageAddedReceiver only sends
     * the apply broadcast while it is true, and a removed supported launcher clears it.
     */
    private boolean mTrigger = false;
    /**
     * Last download status received as msg.arg1 from the service; apply() and the resume button
     * branch on it.
     */
    private int mDownloadState;
    /**
     * Number of preview pages: one per asset image, plus one download page when no supported
     * launcher is installed.
     */
    private int mPagerNum;
    /**
     * Time of the last accepted press, shared by the resume button and apply().
     */
    private long mLastClickTime;
    /**
     * Page shown first and highlighted in the indicator; initialViewPager always sets it to 0.
     */
    private int mCurrentScreen = 0;

    /**
     * Object id attached as "obj_id" to the statistics calls in onResume, onPause and
     * startGoogleEvent.
     */
    private String mObjectId;

    /**
     * Work flag in apply(): true when the default home launcher was found among the candidate
     * packages.
     */
    private boolean mDefault = false;

    /**
     * On connection, gives the service's binder a Handler, so status messages from DownloadService
     * reach this activity.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Created when the activity is constructed, so it uses the main looper and can touch views
        // directly; arg1 carries the status and arg2 the percent done.
        private final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Stored before the switch so that later button presses see the newest state.
                mDownloadState = msg.arg1;
                int progress = msg.arg2;
                switch (mDownloadState) {
                case DownloadStatus.PENDING:
                    // initial button and progress bar
                    initBottomLayout();
                    break;
                // While downloading, the launch button shows the percent and, through apply(),
                // pauses the task. Resume stays hidden, and delete and the progress bar are shown.
                case DownloadStatus.RUNNING:
                    mLaunchBtn.setText(getString(R.string.bottom_btn_downloading_text) + progress + "%");
                    mLaunchBtn.setTextColor(getResources().getColor(R.color.brown));
                    mLaunchBtn.setBackgroundResource(R.drawable.customize_button_frame);
                    mProgressBar.setProgress(progress);
                    notifyVisibility(VISIBLE, INVISIBLE, VISIBLE, VISIBLE);
                    break;
                // The service reports that the file is ready; onInstallProcess checks the saved
                // download record before installing.
                case DownloadStatus.INSTALL:
                    onInstallProcess();
                    break;
                // A stopped or failed download looks like a running one, except that the resume
                // button is visible, so the user can restart it or delete it.
                case DownloadStatus.STOP:
                case DownloadStatus.EXCEPTION:
                    mLaunchBtn.setText(getString(R.string.bottom_btn_downloading_text) + progress + "%");
                    mLaunchBtn.setTextColor(getResources().getColor(R.color.brown));
                    mLaunchBtn.setBackgroundResource(R.drawable.customize_button_frame);
                    mProgressBar.setProgress(progress);
                    notifyVisibility(VISIBLE, VISIBLE, VISIBLE, VISIBLE);
                    break;
                // Completed and unknown states restore the same apply look as initBottomLayout,
                // with only the launch button visible.
                case DownloadStatus.COMPLETE:
                    mLaunchBtn.setText(getString(R.string.bottom_btn_text_apply));
                    mLaunchBtn.setTextColor(getResources().getColor(R.color.white));
                    mLaunchBtn.setBackgroundColor(getResources().getColor(R.color.blue));
                    notifyVisibility(VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE);
                    break;
                default:
                    mLaunchBtn.setText(getString(R.string.bottom_btn_text_apply));
                    mLaunchBtn.setTextColor(getResources().getColor(R.color.white));
                    mLaunchBtn.setBackgroundColor(getResources().getColor(R.color.blue));
                    notifyVisibility(VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE);
                    break;
                }
            }
        };

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes DownloadService runs in this process and returns its LocalBinder; a
            // binder of any other type would throw ClassCastException here.
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            binder.setHandler(mHandler);
            // The status is requested only after the handler is in place, so the service's reply
            // is not lost.
            mBound = true;

            // initial read the download status once the service is bound
            initDownloadStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; onStop then skips unbindService.
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, because findViews and the pager setup look up
        // views in it.
        setContentView(R.layout.theme_preview_activity);
        CyouAgent.onConfig(this);
        // Receivers are registered before the pager is built and stay registered until onDestroy,
        // so callbacks arriving while the activity is stopped are still handled.
        registerBroadcast();
        initialize();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, DownloadService.class);
        // mBound is true as soon as binding is requested, before onServiceConnected runs, so
        // onStop unbinds even if the connection was never delivered.
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Refreshes the supported-launcher list every time the screen becomes visible again, for
        // example after returning from the package installer.
        getSupportLauncherInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("obj_id", mObjectId);
        CyouAgent.onResume(this, parameters);
    }

    /**
     * Without the super call, the view hierarchy state, such as the pager position, is not saved
     * either; the pager therefore starts again at page 0 after a restart.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // the super call would save the current fragment, so it is skipped
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("obj_id", mObjectId);
        CyouAgent.onPause(this, parameters);
    }

    @Override
    protected void onStop() {
        // Unbinding only while bound, and resetting the flag, keeps a later onStop from calling
        // unbindService twice.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removing the receivers in onDestroy pairs with registering them in onCreate.
        unregisterBroadcast();
        super.onDestroy();
    }

    private void registerBroadcast() {
        registerPkgAddBroadcast();
        registerVersionCheckBroadcast();
        registerGetSupportLauncherInfoBroadcast();
    }

    private void unregisterBroadcast() {
        // The package receiver is removed from the context, and the other two from
        // LocalBroadcastManager, matching where each was registered.
        if (mPackageAddBR != null)
            unregisterReceiver(mPackageAddBR);
        if (mVersionCheckBR != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mVersionCheckBR);
        if (mGetSupportLauncherInfoBR != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mGetSupportLauncherInfoBR);
    }

    private void initialize() {
        // findViews must run first because the listeners, the pager and the indicator all use the
        // view fields. initialViewPager sets mPagerNum before initScreenNumView reads it.
        findViews();
        initListeners();
        initialViewPager();
        initScreenNumView();
        // Read here in onCreate, so the value is set before onResume sends it to the statistics
        // agent.
        mObjectId = Util.getObjectId(this);
    }

    private void findViews() {
        mLaunchBtn = (Button) findViewById(R.id.launch_btn);
        mResumeBtn = (Button) findViewById(R.id.resume_button);
        mDeleteBtn = (Button) findViewById(R.id.delete_button);
        mProgressBar = (ProgressBar) findViewById(R.id.download_progress_bar);
        mScreenNumView = (ScreenNumView) findViewById(R.id.screen_indicator);
    }

    private void initListeners() {
        mResumeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: a press within a second of the last accepted press is dropped.
                if (System.currentTimeMillis() - mLastClickTime < BUTTON_PRESS_INTERVAL)
                    return;
                else
                    mLastClickTime = System.currentTimeMillis();
                // Outside STOP and EXCEPTION the press is ignored, but it has already updated
                // mLastClickTime.
                if (mDownloadState == DownloadStatus.STOP || mDownloadState == DownloadStatus.EXCEPTION) {
                    resumeDownloadTask();
                }
            }
        });

        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion needs confirmation; only the dialog's confirm button cancels the task.
                String title = getString(R.string.tip_cancel_download);
                String msg = getString(R.string.tip_cancel_download_text);
                showCancelDownloadDialog(title, msg);
            }
        });
    }

    private void initialViewPager() {
        // Instantiate a ViewPager and a PagerAdapter
        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        mPreviewImages = Util.getAssetsImageArray(this);
        // Example: three images in the assets with no supported launcher installed give four
        // pages, the last of which is the download page.
        mPagerNum = mPreviewImages.length;
        UseablePackageInfo useablePackageInfo = Util.getInstalledPackageInfo(this);
        boolean needDownload = false;
        // A null or empty list means no supported launcher is installed in any version.
        if (useablePackageInfo.existPackageInfos == null || useablePackageInfo.existPackageInfos.isEmpty()) {
            mPagerNum += 1;
            needDownload = true;
        }
        // Zero pages happens only with no asset images while a supported launcher is installed. No
        // adapter is then set, and the error is only reported.
        if (mPagerNum == 0) {
            MobclickAgent.reportError(getApplicationContext(), "preview page num = 0 " + this.getPackageName() + "  channel is " + getString(R.string.channel));
        } else { 
            mCurrentScreen = 0;
            List<Fragment> fragments = buildFragment(needDownload);
            PreviewPagerAdapter pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager(), fragments); 
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(mCurrentScreen);
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // Keeps the dot indicator in step with the page the user swipes to.
                    mScreenNumView.snapToPage(position);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    private void initScreenNumView() {
        // Called even when mPagerNum is 0, in which case the indicator shows no dots.
        mScreenNumView.initScreen(mPagerNum, mCurrentScreen);
        int dotGapValue = getResources().getDimensionPixelSize(R.dimen.screennum_gap);
        mScreenNumView.setParameters(R.drawable.ic_other_page_indicator, R.drawable.ic_current_page_indicator,
                dotGapValue);
    }

    private List<Fragment> buildFragment(boolean needDownLoad) {
        // Image pages are added in asset order, each with type "image" and a path under the
        // "preview" asset folder. The download page, when needed, is appended last.
        List<Fragment> fragmentList = new ArrayList<Fragment>(mPagerNum);
        for (String previewImage : mPreviewImages) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "image");
            bundle.putString("path", "preview" + File.separator + previewImage);
            fragmentList.add(PreviewFragment.newInstance(bundle));
        }
        if (needDownLoad) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "download");
            fragmentList.add(PreviewFragment.newInstance(bundle));
        }
        return fragmentList;
    }

    private void initBottomLayout() {
        // Idle look: an apply-styled launch button, with resume, delete and the progress bar
        // hidden.
        mLaunchBtn.setText(getString(R.string.bottom_btn_text_apply));
        mLaunchBtn.setTextColor(getResources().getColor(R.color.white));
        mLaunchBtn.setBackgroundColor(getResources().getColor(R.color.blue));
        notifyVisibility(VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE);
    }

    /**
     * First, read data from local cache, to deal with less start the service
     * Second, get data from the network, to initialize data
     */
    public void getSupportLauncherInfo() {
        // from local cache
        SharepreferenceUtil.readNotNullSupportLauncherInfo(this);
        // from network
        getInfoFromNetwork();
    }

    /**
     * Get data from the network, the result comes back through the
     * support launcher info callback broadcast
     */
    public void getInfoFromNetwork() {
        // When offline nothing is requested, and the launcher list cached in preferences stays as
        // it is.
        if (Util.isNetworkAvailable(this)) {
            // required param
            PropParser propParser = new PropParser(this);
            propParser.load("customize_theme.properties");
            String templateIdStr = Util.getTemplateId(this);
            float vCode = Util.getVerCode(this);
            // A negative version code stops the request.
            if (vCode < 0) {
                return;
            }
            // Without a template id, a fixed built-in id is sent instead.
            if (templateIdStr == null) {
                templateIdStr = "540fbb51e4b0fd54fe172581";
            }
            // start service
            Intent service = new Intent(this, ThemeApiService.class);
            // The answer arrives as the support-launcher-info callback broadcast handled by
            // GetSupportLauncherInfoBroadcastReceiver. The float version is sent as a string, so a
            // version code of 12 becomes "12.0".
            service.setAction("cyou.cma.clauncher.theme.get.support.launcher");
            service.putExtra("templateId", templateIdStr);
            service.putExtra("templateVersionCode", vCode + "");
            startService(service);
        }
    }

    public void onClickLastPageLaunch(View view) {
        // Same as onClickLaunch, except that no download dialog is shown before the request.
        apply(false);
    }

    /**
     * Debounced in the same way as the resume button. The action is chosen from the download state
     * first and then from the installed launchers: none installed, a compatible one installed, or
     * only incompatible ones installed.
     */
    private void apply(boolean showDialog) {
        if (System.currentTimeMillis() - mLastClickTime < BUTTON_PRESS_INTERVAL)
            return;
        else
            mLastClickTime = System.currentTimeMillis();
        // A press during a running download pauses it.
        if (mDownloadState == DownloadStatus.RUNNING) {
            pauseDownloadTask();
        } else if (mDownloadState != DownloadStatus.EXCEPTION && mDownloadState != DownloadStatus.STOP) {
            UseablePackageInfo useablePackageInfo = Util.getInstalledPackageInfo(this);
            if (useablePackageInfo.existPackageInfos == null || useablePackageInfo.existPackageInfos.isEmpty()) {
                // A launcher apk already downloaded is installed directly. mTrigger is set first,
                // so the package-added receiver then applies the theme.
                String savedApkFilePath = DownloadUtil.getApkFilePath(this);
                if (!TextUtils.isEmpty(savedApkFilePath)) {
                    mTrigger = true;
                    Util.installApk(this, new File(savedApkFilePath));
                } else {
                    // showDialog is true only when called from onClickLaunch.
                    if (showDialog) {
                        showDownloadDialog(getString(R.string.dialog_download), getString(R.string.dialog_download_text));
                    }
                    String launcherInfo = SharepreferenceUtil.readNotNullSupportLauncherInfo(this);
                    List<SupportLauncherInfo> supportLauncherInfos = Util.getSupportLauncherInfos(launcherInfo);
                    // An empty cached list means the server list was never received, so nothing
                    // can be offered to download.
                    if (supportLauncherInfos.isEmpty()) {
                        MobclickAgent.reportError(getApplicationContext(), "supportLauncherInfo is null! package name is " + this.getPackageName() + "  channel is " + getString(R.string.channel));
                        Toast.makeText(this, getString(R.string.download_exception), Toast.LENGTH_LONG).show();
                    } else {
                        SupportLauncherInfo gpSupportLauncherInfo = null;
                        // Outside the store-only channel, the store page is preferred when the
                        // device has the store app and the locale country is not CN. Otherwise the
                        // apk comes from the server.
                        if (!Const.UMENG_CHANNEL_GOOGLE_PLAY_BY_THEME.equals(getString(R.string.channel))) {
                            boolean isCNChina = false;
                            try {
                                // If the locale or country cannot be read, the exception is
                                // reported and isCNChina stays false, so the store path remains
                                // possible.
                                isCNChina = getResources().getConfiguration().locale.getCountry().equals("CN");
                            } catch (Exception e) {
                                MobclickAgent.reportError(this.getApplicationContext(), "can not get isCNChina " + e.getMessage());
                            }
                            if (Util.hasGP(getApplicationContext()) && !isCNChina) {
                                gpSupportLauncherInfo = getGpSupportInfo(supportLauncherInfos, gpSupportLauncherInfo);
                                if (gpSupportLauncherInfo != null) {
                                    Util.startGooglePlayOrByBrowser(getApplicationContext(), gpSupportLauncherInfo.pkgName);
                                    startGoogleEvent(gpSupportLauncherInfo);
                                    // Returning here skips the server download once a store page
                                    // has been opened.
                                    return;
                                }
                            }
                            // The launcher chosen on an earlier press is preferred; if it is no
                            // longer in the list, the first entry is used instead.
                            String pkgName = SharepreferenceUtil.readDownLoadPackageName(this);
                            SupportLauncherInfo supportLauncherInfo = null;
                            for (SupportLauncherInfo info : supportLauncherInfos) {
                                if (info.pkgName.equals(pkgName)) {
                                    supportLauncherInfo = info;
                                    break;
                                }
                            }
                            if (supportLauncherInfo == null) {
                                supportLauncherInfo = supportLauncherInfos.get(0);
                            }
                            if (supportLauncherInfo != null) {
                                // The choice is saved for the next press, and the version check
                                // sends 0 as the current version because no launcher is installed.
                                SharepreferenceUtil.writeDownLoadPackageName(this.getApplicationContext(), supportLauncherInfo.pkgName);
                                checkApkVersion(0, supportLauncherInfo.apkType, getString(R.string.channel));
                            }
                        } else {
                            // On the store-only channel there is no server download: a list with
                            // no store-listed launcher only shows an error toast.
                            gpSupportLauncherInfo = getGpSupportInfo(supportLauncherInfos, gpSupportLauncherInfo);
                            if (gpSupportLauncherInfo == null) {
                                Toast.makeText(this.getApplicationContext(), getString(R.string.download_exception), Toast.LENGTH_LONG).show();
                            } else {
                                Util.startGooglePlayOrByBrowser(getApplicationContext(), gpSupportLauncherInfo.pkgName);
                                startGoogleEvent(gpSupportLauncherInfo);
                            }
                        }
                    }
                }
            }
            // switch to theme
            else if (useablePackageInfo.useablePackageInfos != null && !useablePackageInfo.useablePackageInfos.isEmpty()) {
                // With several compatible launchers, the current default home launcher wins;
                // otherwise the first one is used. For example, if the default is the second
                // entry, that entry's package receives the theme.
                if (useablePackageInfo.useablePackageInfos.size() > 1) {
                    String defaultPackageName = Util.queryDefaultLauncherPackageName(this.getApplication());
                    // Reset on each press, because the flag is reused by the upgrade branch below.
                    mDefault = false;
                    for (PackageInfo packageInfo : useablePackageInfo.useablePackageInfos) {
                        if (packageInfo.packageName.equals(defaultPackageName)) {
                            installTheme(defaultPackageName);
                            mDefault = true;
                            break;
                        }
                    }
                    if (!mDefault) {
                        installTheme(useablePackageInfo.useablePackageInfos.get(0).packageName);
                        mDefault = false;
                    }
                }
                else {
                    // A single compatible launcher receives the theme directly.
                    installTheme(useablePackageInfo.useablePackageInfos.get(0).packageName);
                }
            }
            // if installed launcher version not match, need upgrade
            else if ((useablePackageInfo.existPackageInfos != null || !useablePackageInfo.existPackageInfos.isEmpty())
                    && (useablePackageInfo.useablePackageInfos == null || useablePackageInfo.useablePackageInfos
                            .isEmpty())) {
                // As in the no-launcher branch, a saved apk is installed first, with mTrigger set
                // so the theme is applied after installation.
                String savedApkFilePath = DownloadUtil.getApkFilePath(this);
                if (!TextUtils.isEmpty(savedApkFilePath)) {
                    mTrigger = true;
                    Util.installApk(this, new File(savedApkFilePath));
                } else {
                    // The upgrade dialog is shown before the request. The launcher to upgrade is
                    // the only installed one, or else the default home launcher, or else the first
                    // in the list; its versionCode goes to the server.
                    showDownloadDialog(getString(R.string.dialog_upgrad), getString(R.string.dialog_upgrad_text));
                    if (useablePackageInfo.existPackageInfos.size() == 1) {
                        updateLauncher(
                                useablePackageInfo.existPackageInfos.get(0).packageName,
                                useablePackageInfo.existPackageInfos.get(0).versionCode);
                    } else {
                        String defaultPackageName = Util.queryDefaultLauncherPackageName(this.getApplication());
                        mDefault = false;
                        for (PackageInfo packageInfo : useablePackageInfo.existPackageInfos) {
                            if (packageInfo.packageName.equals(defaultPackageName)) {
                                updateLauncher(defaultPackageName, packageInfo.versionCode);
                                mDefault = true;
                                break;
                            }
                        }
                        if (!mDefault) {
                            updateLauncher(
                                    useablePackageInfo.existPackageInfos.get(0).packageName,
                                    useablePackageInfo.existPackageInfos.get(0).versionCode);
                            mDefault = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first entry marked inGoogle, or the passed-in value when none is marked; both
     * callers pass null.
     */
    private SupportLauncherInfo getGpSupportInfo(List<SupportLauncherInfo> supportLauncherInfos, SupportLauncherInfo gpSupportLauncherInfo) {
        for (SupportLauncherInfo supportLauncherInfo : supportLauncherInfos) {
            if (supportLauncherInfo.inGoogle) {
                gpSupportLauncherInfo = supportLauncherInfo;
                break;
            }
        }
        return gpSupportLauncherInfo;
    }

    public void onClickLaunch(View view) {
        // The main launch button always shows the download dialog when a download request is about
        // to be made.
        apply(true);
    }

    /**
     * On the store-only channel, opens the store page for the matching entry when it is
     * store-listed, and otherwise toasts that the app is unavailable. Elsewhere, it asks the
     * server for a newer apk of the matching entry's type. An unknown package name does nothing in
     * both cases.
     */
    private void updateLauncher(String pkgName, int versionCode) {
        String launcherInfo = SharepreferenceUtil.readNotNullSupportLauncherInfo(this);
        List<SupportLauncherInfo> supportLauncherInfos = Util.getSupportLauncherInfos(launcherInfo);
        if (Const.UMENG_CHANNEL_GOOGLE_PLAY_BY_THEME.equals(getString(R.string.channel))) {
            for (SupportLauncherInfo supportLauncherInfo : supportLauncherInfos) {
                if (supportLauncherInfo.pkgName.equals(pkgName)) {
                    if (supportLauncherInfo.inGoogle) {
                        Util.startGooglePlayOrByBrowser(getApplicationContext(), supportLauncherInfo.pkgName);
                        startGoogleEvent(supportLauncherInfo);
                        return;
                    } else {
                        Toast.makeText(this.getApplicationContext(), getString(R.string.download_no_app), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            // Saved before the lookup, so a later apply() prefers this launcher even if the check
            // fails.
            SharepreferenceUtil.writeDownLoadPackageName(this, pkgName);
            String appType = null;
            for (SupportLauncherInfo supportLauncherInfo : supportLauncherInfos) {
                if (supportLauncherInfo.pkgName.equals(pkgName)) {
                    appType = supportLauncherInfo.apkType;
                    break;
                }
            }
            if (null != appType) {
                checkApkVersion(versionCode, appType, getString(R.string.channel));
            }
        }
    }

    /**
     * Sends the theme's package name, resource file names and preview list only to the chosen
     * launcher package, then brings that launcher to the front.
     */
    private void installTheme(String pkgName) {
        Intent intent = new Intent();
        intent.putExtra("package", getPackageName());
        intent.putExtra("filename", "320.amr");
        intent.putExtra("property", "customize_theme.properties");
        intent.putExtra("preview", mPreviewImages);
        intent.setPackage(pkgName);
        intent.setAction("cyou.cma.clauncher.theme.apply.active");
        // As a sticky broadcast, the intent stays available to a receiver that the launcher
        // registers after it starts.
        sendStickyBroadcast(intent);
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setPackage(pkgName);
        // The flags start the launcher in its own task, or reset that task if it is already
        // running.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(launchIntent);
    }

    private void showCancelDownloadDialog(String title, String msg) {
        // Each dialog helper creates a new dialog and replaces mAlertDialog, so only the most
        // recent dialog can be dismissed through the field.
        mAlertDialog = CustomAlertDialog.create(this);
        mAlertDialog.setTitle(title);
        mAlertDialog.setMessage(msg);
        mAlertDialog.setOnConfirmClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before cancelling, and the service then reports the reset state
                // through the handler.
                mAlertDialog.dismiss();
                cancelDownloadTask();
            }
        });
        mAlertDialog.setOnCancelClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.show();
    }

    /**
     * Informational only: both buttons just dismiss it, while the version check runs in the
     * background.
     */
    private void showDownloadDialog(String title, String msg) {
        mAlertDialog = CustomAlertDialog.create(this);
        mAlertDialog.setTitle(title);
        mAlertDialog.setMessage(msg);
        mAlertDialog.setOnConfirmClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.setOnCancelClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.show();
    }

    /**
     * Shown when the server has no download for this launcher; confirming opens the project
     * website in a browser.
     */
    private void showWebDownloadDialog(String title, String msg) {
        mAlertDialog = CustomAlertDialog.create(this);
        mAlertDialog.setTitle(title);
        mAlertDialog.setMessageAutoLink(msg);
        mAlertDialog.setOnConfirmClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.c-launcher.com/"));
                startActivity(i);
            }
        });
        mAlertDialog.setOnCancelClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.show();
    }

    /**
     * Records a store download with the apk type and object id. Any exception from the statistics
     * call is reported instead of being thrown, so opening the store is never interrupted.
     */
    private void startGoogleEvent(SupportLauncherInfo supportLauncherInfo) {

        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("download_app_type", supportLauncherInfo.apkType);
            map.put("obj_id", mObjectId);
            CyouAgent.onEvent(this, Const.EVENT_VAL_DOWNLOAD_FROM_GOOGLE, map, true);
        } catch (Exception e) {
            MobclickAgent.reportError(getApplicationContext(), "startGoogleEvent statistics error " + this.getPackageName() + "  channel is " + getString(R.string.channel));
        }
    }

    /**
     * Initialize download status according the local downloading process
     */
    private void initDownloadStatus() {
        // Asks the service to report the task it already has; the answer arrives as a handler
        // message and sets the bottom layout.
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("action", DownloadService.ACTION_DEFAULT_TASK);
        startService(intent);
    }

    /**
     * Start a new download task
     */
    private void startDownloadTask(String fileMd5, int fileSize, String downUrl) {
        // Each command below is a startService intent with an "action" extra; the service replies
        // only through the handler set in onServiceConnected.
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("action", DownloadService.ACTION_NEW_TASK);
        intent.putExtra("md5", fileMd5);
        intent.putExtra("size", fileSize);
        intent.putExtra("url", downUrl);
        startService(intent);
    }

    /**
     * Pause the download task when user clicks the launch button while downloading
     */
    private void pauseDownloadTask() {
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("action", DownloadService.ACTION_PAUSE_TASK);
        startService(intent);
    }

    /**
     * Resume the download task when user clicks restart button
     */
    private void resumeDownloadTask() {
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("action", DownloadService.ACTION_RESUME_TASK);
        startService(intent);
    }

    /**
     * Cancel the download task when user clicks delete button
     */
    private void cancelDownloadTask() {
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("action", DownloadService.ACTION_CANCEL_TASK);
        startService(intent);
    }

    // register package add and remove
    private void registerPkgAddBroadcast() {
        // Package broadcasts carry a "package:" data URI, so the filter must accept that scheme or
        // it would never match.
        mPackageAddBR = new PackageAddedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(mPackageAddBR, filter);
    }

    // register version check get url
    private void registerVersionCheckBroadcast() {
        // Local broadcasts come only from inside this process, in this case from ThemeApiService.
        mVersionCheckBR = new VersionCheckBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cyou.cma.clauncher.theme.version.callback");
        LocalBroadcastManager.getInstance(this).registerReceiver(mVersionCheckBR, filter);
    }

    // register get support launcher info
    private void registerGetSupportLauncherInfoBroadcast() {
        mGetSupportLauncherInfoBR = new GetSupportLauncherInfoBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cyou.cma.clauncher.theme.support.launcher.info.callback");
        LocalBroadcastManager.getInstance(this).registerReceiver(mGetSupportLauncherInfoBR, filter);
    }

    /**
     * Ask the server for the launcher apk version, the result comes back
     * through the version check callback broadcast
     */
    private void checkApkVersion(int version, String type, String channel) {
        // When offline, only a toast is shown and no request is made.
        if (!Util.isNetworkAvailable(this)) {
            String text = getString(R.string.tip_newtwork_unavailable);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        } else {
            Intent service = new Intent(this, ThemeApiService.class);
            // The answer arrives as the version callback broadcast handled by
            // VersionCheckBroadcastReceiver.
            service.setAction("cyou.cma.clauncher.theme.check.version");
            Bundle bundle = new Bundle();
            bundle.putInt("version", version);
            bundle.putString("apkType", type);
            bundle.putString("channel", channel);
            bundle.putInt("sdkVersion", Build.VERSION.SDK_INT);
            service.putExtras(bundle);
            startService(service);
        }
    }

    // install the apk when download finished
    private void onInstallProcess() {
        // Installs only when the saved record says COMPLETE and names a file. A missing path is
        // read as an empty string and skipped.
        SharedPreferences sPref = getSharedPreferences("download_record", MODE_PRIVATE);
        int downloadStatus = sPref.getInt("status", 0);
        String filePath = sPref.getString("dst_file", "");
        if (downloadStatus == DownloadStatus.COMPLETE && !TextUtils.isEmpty(filePath)) {
            mTrigger = true;
            Util.installApk(this, new File(filePath));
        }
    }

    // notify the view visibilities
    private void notifyVisibility(int launchBtnVisibility, int resumeBtnVisibility, int deleteBtnVisibility,
            int progressBarVisibility) {
        // The arguments are, in order, the launch button, the resume button, the delete button and
        // the progress bar.
        mLaunchBtn.setVisibility(launchBtnVisibility);
        mResumeBtn.setVisibility(resumeBtnVisibility);
        mDeleteBtn.setVisibility(deleteBtnVisibility);
        mProgressBar.setVisibility(progressBarVisibility);
    }

    private class VersionCheckBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int httpStatusCode = intent.getIntExtra("http_status_code", 0);
            int serverCode = intent.getIntExtra("server_code", 0);

            // Success needs any 2xx HTTP status together with server code 100; for example, 204 /
            // 100 == 2. Missing extras default to 0, which counts as an HTTP failure.
            if ((httpStatusCode / 100) == 2 && serverCode == 100) {
                String downUrl = intent.getStringExtra("url");
                String fileMd5 = intent.getStringExtra("md5");
                int fileSize = intent.getIntExtra("size", 0);

                if (DownloadUtil.validateParams(downUrl, fileSize, fileMd5)) {
                    // The target file is named after the url and stored under the "Download"
                    // folder. An existing file with the right md5 is installed. A wrong file that
                    // is not in use is deleted and downloaded again. A file still in use is left
                    // alone.
                    String filename = DownloadUtil.getFilenameFromUrl(downUrl);
                    File dstFile = Util.makeStoreFile(context, "Download", filename);
                    if (dstFile != null && dstFile.exists()) {
                        if (DownloadUtil.contains(dstFile, fileMd5)) {
                            mTrigger = true;
                            Util.installApk(getApplicationContext(), dstFile);
                        } else if (!DownloadUtil.inUse(dstFile)) {
                            dstFile.delete();
                            startDownloadTask(fileMd5, fileSize, downUrl);
                        }
                    } else {
                        startDownloadTask(fileMd5, fileSize, downUrl);
                    }
                } else {
                    // A 2xx answer with code 100 but an invalid url, size or md5 is treated as a
                    // server error.
                    Toast.makeText(ThemePreviewActivity.this, R.string.tip_server_response_error, Toast.LENGTH_LONG)
                            .show();
                }
            } else if ((httpStatusCode / 100) != 2) {
                String text = getString(R.string.tip_http_request_abnormal);
                Toast.makeText(ThemePreviewActivity.this, text, Toast.LENGTH_LONG).show();
            } else {
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
                showWebDownloadDialog(getString(R.string.dialog_download), getString(R.string.tip_server_response_error));
                MobclickAgent.reportError(getApplicationContext(), "no launcher apk download url" + ThemePreviewActivity.this.getPackageName() + "  channel is " + getString(R.string.channel) + " and code=" + serverCode);
            }
        }
    }

    /**
     * On success, the raw list string is cached for apply(), updateLauncher and
     * PackageAddedReceiver. Failures are ignored, so the previous cached copy stays in use.
     */
    private class GetSupportLauncherInfoBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            int httpStatusCode = intent.getIntExtra("http_status_code", 0);
            int serverCode = intent.getIntExtra("server_code", 0);

            if ((httpStatusCode / 100) == 2 && serverCode == 100) {
                String supportLauncherInfos = intent.getStringExtra("supportLauncherInfos");

                if (supportLauncherInfos != null) {
                    SharepreferenceUtil.writeSupportLauncherInfo(context, supportLauncherInfos);
                }
            }
        }
    }

    private class PackageAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // data string has the form "package:<package name>"
            String pkgName = intent.getDataString();
            // Prefixing each supported name with "package:" lets the data string be compared
            // directly with the list.
            String launcherInfo = SharepreferenceUtil.readNotNullSupportLauncherInfo(context);
            List<SupportLauncherInfo> supportLauncherInfos = Util.getSupportLauncherInfos(launcherInfo);
            List<String> packageNames = new ArrayList<String>();
            for (SupportLauncherInfo supportLauncherInfo : supportLauncherInfos) {
                packageNames.add("package:" + supportLauncherInfo.pkgName);
            }
            // Only the addition of a supported launcher after an install started here applies the
            // theme, with the same extras as installTheme but without launching the launcher.
            if (action.equals(Intent.ACTION_PACKAGE_ADDED) && packageNames.contains(pkgName) && mTrigger) {
                MobclickAgent.onEvent(ThemePreviewActivity.this, EVENT_LAUNCHER_INSTALLED);
                Intent applyIntent = new Intent();
                applyIntent.putExtra("package", context.getPackageName());
                applyIntent.putExtra("filename", "320.amr");
                applyIntent.putExtra("property", "customize_theme.properties");
                applyIntent.putExtra("preview", mPreviewImages);
                // The prefix is stripped to get the target package, for example
                // "package:com.example.launcher" becomes "com.example.launcher".
                applyIntent.setPackage(pkgName.replaceFirst("package:", ""));
                applyIntent.setAction("cyou.cma.clauncher.theme.apply.active");
                context.sendStickyBroadcast(applyIntent);
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED) && packageNames.contains(pkgName)) {
                // Removing a supported launcher clears the flag, so a later installation not
                // started here does not apply the theme.
                mTrigger = false;
            }
        }
    }
}
