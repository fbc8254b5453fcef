/*
 * Groups shared constants: server addresses, SharedPreferences file names and keys, download file
 * names and limits, broadcast action strings and analytics event keys. SharepreferenceUtil reads
 * SUPPORT_LAUNCHER_PREF, SUPPORT_LAUNCHER_INFO, DOWNLOAD_RECORD_PREF, DOWNLOAD_PKG_NAME and
 * PROPERTIES_FILE_NAME from here, so changing one of those values makes data stored under the old
 * value unreachable.
 */
package com.zenlanor.cma.clauncher.common;

/*
 * ClassName:Const
 * Description: 辅助功能性的常量
 * 
 */
public class Const {
	/** APK具体信息服务器地址 */
	public static final String GET_LATEST_APK_SERVER_URL = "http://api.launcher.example/client/apk/getLastestApk.do";

	/** GooglePlay APK地址 */
	public static final String GET_GOOGLEPLAY_APK_SERVER_URL = "https://play.google.com/store/apps/details?id=";

	public static final String TEMPLATE_ID = "540fbb51e4b0fd54fe172581";

	/** APK信息下载包名 */
	public static final String DOWNLOAD_PKG_NAME = "download_pkg_name";
	public static final String DOWNLOAD_IS_UPDATE = "download_is_update";

	/** Notification的ID号 */
	public static final int CLAUNCHER_NOTIFY_ID = 30808;

	/** 最低支持的SDK版本号 */
	public static final int MINIMUM_SDK_VERSION_CODE = 15;
	
	/** Download信息偏好设置 */
	public static final String DOWNLOAD_RECORD_PREF = "download_record";

	/** RecordEntry记录条目数目 */
	public static final int RECORD_ENTRY_NUM = 3;
	/** 每条RecordEntry记录大小 */
	public static final int RECORD_ENTRY_SIZE = 12;

	/** Apk下载状态 */
	public static final String DOWNLOAD_STATUS = "status";

	/** 每个整数占的字节数 */
	public static final int BYTES_PER_INTEGER = 4;

	/** Updated状态变化最小时间间隔，单位ms */
	public static final long MODIFIED_INTERVAL = 2000;
	/** UI更新最小时间间隔，单位ms */
	public static final long UPDATE_UI_INTERVAL = 1000;

	/** MongoDB的objectId长度 */
	public static final int MONGODB_OBJECTID_LENGTH = 24;
	/** 一般APK包名长度 */
	public static final int NORMAL_PACKAGE_NAME_LENGTH = 54;

	/** ONLINE THEME PROPERTIES FILE **/
	public static final String PROPERTIES_FILE_NAME = "customize_theme.properties";
	public static final String CLAUNCHER_WEBSITE = "http://www.launcher.example/";
	/**
	 * The value ends in ".v", so it reads as the leading part of a package name rather than an
	 * ending, despite the constant's name.
	 */
	public static final String PROPERTY_PACKAGE_SUFFIX = "com.zenlanor.cma.clauncher.theme.v";
	
	/** 本地持久配置的文件名 */
	public static final String DOWNLOAD_CFG_FILE = "cfg_file";
	/** 本地持久配置的目标文件绝对路径的key */
	public static final String DOWNLOAD_TMP_FILE = "tmp_file";
	public static final String DOWNLOAD_DST_FILE = "dst_file";
	/** 本地持久配置的文件后缀名 */
	public static final String DOWNLOAD_CFG_FILE_SUFFIX = ".cfg";
	/**
	 * Both suffixes include their leading dot, so they are appended directly to a base file name.
	 */
	public static final String DOWNLOAD_TMP_FILE_SUFFIX = ".tmp";

	/** 支持的Launcher信息服务器地址 */
	public static final String GET_SUPPORT_LAUNCHER_INFO_SERVER_URL = "http://api.launcher.example/client/themetemplate/get.do";

	/**
	 * Name of the SharedPreferences file that SharepreferenceUtil opens in private mode (0) and
	 * stores the support launcher info in, under the key SUPPORT_LAUNCHER_INFO.
	 */
	public static final String SUPPORT_LAUNCHER_PREF = "support_launcher";
	/** SUPPORT_LAUNCHER_INFO */
	public static final String SUPPORT_LAUNCHER_INFO = "info";

	/** 主题预览目录名 */
	public static final String ASSETS_PREVIEW_DIR_NAME = "preview";

	/**
	 * Path prefix for internal storage, given without a trailing slash.
	 */
	public static final String INTERNAL_STORAGE_PREFIX = "/data";

	public static final String AMR_FILE_NAME = "320.amr";

	/** 网络连接超时 */
	public static final int CONNECTION_TIMEOUT = 30000;
	/** 网络连接读取数据超时 */
	public static final int READ_TIMEOUT = 30000;

	/** download默认线程数目 */
	public static final int DOWNLOADS_THREAD_NUM = 1;

	/** Download default storage directory name */
	public static final String DOWNLOAD_STORAGE_DIR = "Download";

	/**
	 * 8192 bytes, that is 8 KiB.
	 */
	public static final int BUFFER_SIZE = 8192;

	/**
	 * These action strings carry a prefix unrelated to this Java package. An intent only matches
	 * when the sender and the receiver use the identical string.
	 */
	public static final String ACTION_SUPPORT_LAUNCHER_INFO_CALLBACK = "cyou.cma.clauncher.theme.support.launcher.info.callback";
	public static final String ACTION_GET_SUPPORT_LAUNCHER = "cyou.cma.clauncher.theme.get.support.launcher";

	/**
	 * Same strings as the platform's Intent.ACTION_PACKAGE_ADDED and Intent.ACTION_PACKAGE_REMOVED
	 * broadcasts, which report an app being installed or uninstalled.
	 */
	public static final String ACTION_PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
	public static final String ACTION_PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";

	public static final String ACTION_APPLY_THEME_REQUEST_ACTIVE = "cyou.cma.clauncher.theme.apply.active";
	public static final String ACTION_CHECK_VERSION = "cyou.cma.clauncher.theme.check.version";
	public static final String ACTION_CHECK_VERSION_CALLBACK = "cyou.cma.clauncher.theme.version.callback";

	/** UMeng渠道参数 */
	public static final String UMENG_CHANNEL_GOOGLE_PLAY_BY_THEME = "50003";

	/** 下载事件参数：应用类型 */
	public static final String EVENT_DOWNLOAD_APP_TYPE = "download_app_type";

	/** 下载事件参数：APK名称 */
	public static final String EVENT_DOWNLOAD_APK_NAME = "download_apk_name";
	public static final String UPLOAD_OBJECT_ID = "obj_id";
	/** 下载事件参数：下载总时长 */
	public static final String EVENT_DOWNLOAD_FULL_TIME = "download_full_time";

	/** 下载事件参数：下载时间 */
	public static final String EVENT_DOWNLOAD_TIME = "download_time";
	public static final String EVENT_DOWNLOAD_AVE_SPEED = "download_ave_speed";

	/**
	 * Two event values, 10000 and 10001. They must stay distinct for the events to be told apart.
	 */
	public static final int EVENT_VAL_DOWNLOAD_FROM_GOOGLE = 10000;
	public static final int EVENT_VAL_DOWNLOAD_SPEED = 10001;
	public static final String THEME_INFO_PREF = "theme_info";
}
