/*
 * Static helpers for a theme app that works alongside home-screen launchers. They check
 * connectivity, derive an object id from the package name, choose where downloads are stored, read
 * preview assets and display metrics, and install APKs or open Google Play. Theme details are kept
 * in the "theme_info" preferences by updateProperties; getThemeDetail returns them only after that
 * has run, and otherwise falls back to customize_theme.properties. getInstalledPackageInfo joins
 * getAllLaunchers with the cached launcher-support JSON parsed by getSupportLauncherInfos.
 */
package com.zenlanor.cma.clauncher.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zenlanor.cma.clauncher.bean.SupportLauncherInfo;
import com.zenlanor.cma.clauncher.bean.UseablePackageInfo;
import com.zenlanor.cma.clauncher.download.DownloadUtil;
import com.zenlanor.cma.clauncher.theme.ThemeModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Util {
	public static boolean isNetworkAvailable(Context context) {

		// Returns false when the service is missing or there is no active network, so callers
		// never get null.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
			if (netWorkInfo != null) {
				return netWorkInfo.isConnected();
			}
		}

		return false;
	}

	public static String getObjectId(Context context) {
		String objectId = "";

		String name = context.getPackageName();
		// A package name shorter than 58 characters cannot carry the id, so the "package" entry of
		// the bundled properties file is used instead.
		if (name.length() < 58) {
			PropParser parser = new PropParser(context);
			parser.load("customize_theme.properties");
			name = parser.get("package");
		}

		// The prefix is 34 characters long, so a 58-character name has 24 characters after it; the
		// id is the last Const.MONGODB_OBJECTID_LENGTH of them. Any other name gives an empty
		// string.
		if (name.length() == 58 && name.startsWith("com.zenlanor.cma.clauncher.theme.v")) {
			int len = name.length();
			objectId = name.substring(len - Const.MONGODB_OBJECTID_LENGTH, len);
		}

		return objectId;
	}

	public static File makeStoreFile(Context ctx, String dir, String filename) {
		File file2write = null;

		// used by phone with sd card.
		File tmpFile = getExternalStorageDir(ctx, dir);
		if (tmpFile != null) {
			file2write = new File(tmpFile, filename);

			return file2write;
		}

		// used by phone without external storage card.
		tmpFile = ctx.getDir(dir, Context.MODE_PRIVATE);
		if (!tmpFile.isDirectory()) {
			if (!tmpFile.mkdirs()) {
				file2write = new File(ctx.getFilesDir(), filename);
			} else {
				file2write = new File(tmpFile, filename);
			}
		} else {
			file2write = new File(tmpFile, filename);
		}

		return file2write;
	}

	/**
	 * Returns the dir folder on the external volume with the most free space, or null.
	 */
	private static File getExternalStorageDir(Context ctx, String dir) {
		File res = null;

		ArrayList<String> allStorages = StorageUtil.getAllExternalStorages(ctx);
		// Pick a storage that has best size, where its free space may much
		// bigger than others.
		TreeMap<Long, String> avai2volume = new TreeMap<Long, String>();
		for (String tmpStorage : allStorages) {
			long avai = StorageUtil.getAvailableSpace(tmpStorage);

			// do not save it if free space is small than 10MB.
			if (avai > 10 * 1024 * 1024)
				avai2volume.put(avai, tmpStorage);
		}

		// Descending order tries the roomiest volume first and stops at the first usable folder.
		NavigableSet<Long> keys = avai2volume.descendingKeySet();
		String tmpPath = null;
		File tmpFile = null;

		for (Long key : keys) {
			tmpPath = avai2volume.get(key) + File.separator + dir;
			tmpFile = new File(tmpPath);
			// mkdir creates only the last level, so the volume root must already exist.
			if ((tmpFile.exists() && tmpFile.isDirectory())
					|| (!tmpFile.exists() && tmpFile.mkdir())) {
				res = tmpFile;
				break;
			}
		}

		return res;
	}

	public static String[] getAssetsImageArray(Context context) {
		String[] prevImgArr = null;
		try {
			// Names of the files in the "preview" asset folder; null if listing fails.
			prevImgArr = context.getAssets().list("preview");
		} catch (IOException e) {

		}

		return prevImgArr;
	}

	public static Bitmap getBitmapFromAssets(Context cxt, String filePath) {
		Bitmap imageBmp = null;

		// Returns null for a null context, an empty path, a missing asset, or data BitmapFactory
		// cannot decode.
		if (cxt != null && !TextUtils.isEmpty(filePath)) {
			AssetManager am = cxt.getAssets();
			InputStream in = null;

			try {
				in = am.open(filePath);
				imageBmp = BitmapFactory.decodeStream(in);
				in.close();

			} catch (IOException e) {

			}
		}

		return imageBmp;
	}

	/**
	 * Get screen width
	 */
	public static int getScreenWidth(Context ctx) {
		// A null context gives 0 instead of throwing.
		if (ctx == null) {
			return 0;
		}

		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

		return dm.widthPixels;
	}

	/**
	 * Get screen height
	 */
	public static int getScreenHeight(Context ctx) {
		if (ctx == null) {
			return 0;
		}

		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

		return dm.heightPixels;
	}
	
	public static float getScreenDensity(Context ctx) {
		if (ctx == null) {
			return 0;
		}

		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

		return dm.density;
	}

	/**
	 * Strips braces and double quotes, then keeps the part after the first colon. Example:
	 * {"en":"Sports"} becomes en:Sports, then Sports; "a:b:c" gives "b".
	 */
	public static String formatCategory(String category) {
		String result = category.replaceAll("\\{|\"|\\}", "");
		if (result.contains(":")) {
			result = result.split(":")[1];
		}

		return result;
	}

	public static void updateProperties(final Context context,
			ThemeModel theme) {
		// The "valid" flag set below tells getThemeDetail to read these values instead of the
		// properties file.
		SharedPreferences sPref = context.getSharedPreferences(
				"theme_info", Context.MODE_PRIVATE);
		Editor edit = sPref.edit();

		edit.putString("title", theme.getTitle());
		edit.putString("author", theme.getAuthor());
		edit.putString("category", theme.getCategory());
		edit.putString("date", theme.getDate());
		edit.putString("description", theme.getDescription());
		edit.putInt("downloads", theme.getDownloads());
		edit.putBoolean("valid", true);

		// apply() writes asynchronously and does not report failure.
		edit.apply();
	}

	public static Bundle getThemeDetail(final Context context) {
		Bundle infoBundle = new Bundle();
		// Every bundle carries type "text", whichever source fills the rest.
		infoBundle.putString("type", "text");

		SharedPreferences sPref = context.getSharedPreferences(
				"theme_info", Context.MODE_PRIVATE);

		// The defaults apply only to keys missing from a saved record.
		if (sPref.getBoolean("valid", false)) {
			infoBundle.putString("title", sPref.getString(
					"title", "Unknown"));
			infoBundle.putString("author", sPref.getString(
					"author", "Anonymous"));
			infoBundle.putString("category", sPref.getString(
					"category", ""));
			infoBundle
					.putString("date", sPref.getString("date", ""));
			infoBundle
					.putInt("downloads", sPref.getInt("downloads", 0));
			infoBundle.putString("description", sPref.getString(
					"description", ""));
		} else {
			// Load from local file.
			PropParser parser = new PropParser(context);
			parser.load("customize_theme.properties");
			infoBundle.putString("title",
					parser.get("title"));
			infoBundle.putString("author",
					parser.get("author"));
			infoBundle.putString("category",
					formatCategory(parser.get("category")));
			infoBundle.putString("date", parser.get("date"));
			// The properties file has no download count, so it is always 0 here.
			infoBundle.putInt("downloads", 0);
			infoBundle.putString("description",
					parser.get("description"));
		}

		return infoBundle;
	}

	@SuppressLint("WorldReadableFiles")
	public static void installApk(Context ctx, File file) {
		// Stops silently if the file is missing or could not be made readable.
		if (!validateFile(ctx, file)) {
			return;
		}

		Intent installIntent = new Intent();
		installIntent.setAction(Intent.ACTION_VIEW);
		// Needed because ctx may not be an Activity.
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		String type = "application/vnd.android.package-archive";
		installIntent.setDataAndType(Uri.fromFile(file), type);
		
		ctx.startActivity(installIntent);
	}

	private static boolean validateFile(Context ctx, File file) {
		boolean res = true;
		if (file == null || !file.exists()) {
			return false;
		}

		String name = file.getPath();
		// Files under /data are app-private, so they are made world-readable (644) for the
		// installer. Others count as valid if they exist.
		if (name.startsWith("/data")) {
			int retryTime = 2;

			// retryTime goes 2, 1, 0, -1, so chmod runs at most three times and stops at the first
			// success.
			do {
				res = DownloadUtil.chmod("644", name);
				--retryTime;
			} while (!res && retryTime >= 0);
		}

		return res;
	}

	/*
	 * Whether mounted external storage is available.
	 */
	private static boolean isExternalStorageAvailable() {
		// True only for MEDIA_MOUNTED; read-only mounts do not count.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	public static void startGooglePlayOrByBrowser(Context ctx, String pkgName) {
		// If Play Store's activity resolves, it is targeted explicitly; otherwise the same URL
		// goes to whatever handles it, such as a browser.
		if (hasGP(ctx)) {
			Intent gpIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ pkgName));
			gpIntent.setClassName("com.android.vending",
					"com.android.vending.AssetBrowserActivity");
			gpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(gpIntent);
		} else {
			Intent it = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ pkgName));
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(it);
		}

	}

	/**
	 * get info of all bootable launcher that should be showed to user
	 */
	public static List<SupportLauncherInfo> getSupportLauncherInfos(
			String launcherInfoStr) {
		List<SupportLauncherInfo> supportLauncherInfos = new ArrayList<SupportLauncherInfo>();
		try {
			// Expects {"data":{"code":100,"data":{"themeSupportAppInfos":[...]}}}. Any other code
			// gives an empty list. A parse error or missing object ends parsing and keeps the
			// entries read so far, so the result is never null.
			JSONObject resultJSon = new JSONObject(launcherInfoStr);
			JSONObject data = resultJSon.optJSONObject("data");
			if (data.optInt("code") == 100) {
				JSONObject resultData = data.optJSONObject("data");

				JSONArray supportLauncherInfoJSonArray = resultData
						.optJSONArray("themeSupportAppInfos");
				for (int i = 0; i < supportLauncherInfoJSonArray.length(); i++) {
					SupportLauncherInfo supportLauncherInfo = new SupportLauncherInfo();
					supportLauncherInfo.apkType = supportLauncherInfoJSonArray
							.optJSONObject(i).optString("apkType");
					supportLauncherInfo.inGoogle = supportLauncherInfoJSonArray
							.optJSONObject(i).optBoolean("inGoogle");
					supportLauncherInfo.pkgName = supportLauncherInfoJSonArray
							.optJSONObject(i).optString("packageName");
					// minVersionCode is the lowest launcher version that getInstalledPackageInfo
					// accepts as usable.
					supportLauncherInfo.versionCode = supportLauncherInfoJSonArray
							.optJSONObject(i).optLong("minVersionCode");

					supportLauncherInfos.add(supportLauncherInfo);
				}
			}

		} catch (Exception e) {
		}
		return supportLauncherInfos;
	}

	/**
	 * get current app versionCode
	 */
	public static Float getVerCode(Context context) {
		// -1 signals that the app's own package was not found.
		Float verCode = -1f;
		try {
			verCode = (float) context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
		}
		return verCode;
	}

	/**
	 * get current app versionName
	 */
	public static String getVerName(Context context) {
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
		}
		return verName;
	}

	/**
	 * get pkgnames of all launchers
	 */
	public static List<String> getAllLaunchers(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// Every activity handling MAIN/HOME; a package with several such activities appears more
		// than once.
		List<ResolveInfo> rl = pm.queryIntentActivities(intent, 0);
		List<String> launcherList = new ArrayList<String>(rl.size());
		for (ResolveInfo ri : rl) {
			String pkgName = ri.activityInfo.packageName;
			launcherList.add(pkgName);
		}
		return launcherList;
	}

	/**
	 * use this method before using google play make sure gp exists
	 */
	public static boolean hasGP(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		// The URL has no id; it only tests that Play Store's browser activity can be resolved.
		Intent browserIntent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id="));
		browserIntent.setClassName("com.android.vending",
				"com.android.vending.AssetBrowserActivity");
		List<ResolveInfo> rl = pm.queryIntentActivities(browserIntent, 0);
		boolean re = false;
		for (ResolveInfo resolveInfo : rl) {
			// The package check confirms that the match is really Play Store.
			if (resolveInfo.activityInfo.packageName.equals("com.android.vending")) {
				re = true;
				break;
			}
		}
		return re;
	}

	/**
	 * get installed usable packageInfos of all bootable launchers.
	 */
	public static UseablePackageInfo getInstalledPackageInfo(Context context) {
		// existPackageInfos holds supported launchers that are installed; useablePackageInfos
		// keeps only those at or above their minimum version.
		List<PackageInfo> existPackageInfos = new ArrayList<PackageInfo>();
		List<PackageInfo> useablePackageInfos = new ArrayList<PackageInfo>();
		try {
			//当前手机上已经安装过的启动器pkgname
			List<String> launcherPkgNames = Util.getAllLaunchers(context);
			//把应用设置所需的包名信息 从存储信息获取
			String launcherInfoStr = SharepreferenceUtil.readNotNullSupportLauncherInfo(context);
			// 得到所有能够启动的launcher的结果
			List<SupportLauncherInfo> supportLauncherInfos = Util
					.getSupportLauncherInfos(launcherInfoStr);

			for (SupportLauncherInfo supportLauncherInfo : supportLauncherInfos) {
				// Only supported launchers that also resolve as a HOME activity are looked up.
				if(launcherPkgNames.contains(supportLauncherInfo.pkgName)) {
					PackageInfo packageInfo = null;
					PackageManager packageManager = context.getPackageManager();
					if (packageManager != null) {
						// Any exception from this lookup ends the whole scan, and the lists
						// collected so far are returned.
						packageInfo = packageManager.getPackageInfo(supportLauncherInfo.pkgName, 0);
					}
					if(packageInfo != null) {
						existPackageInfos.add(packageInfo);
						// Example: an installed versionCode 120 with minVersionCode 100 is both
						// existing and usable; with 130 it is only existing.
						if(packageInfo.versionCode >= supportLauncherInfo.versionCode) {
							useablePackageInfos.add(packageInfo);
						}
					}
				}
			}
		} catch (Exception e) {
		}
		UseablePackageInfo useablePackageInfo = new UseablePackageInfo();
		useablePackageInfo.existPackageInfos = existPackageInfos;
		useablePackageInfo.useablePackageInfos = useablePackageInfos;
		
		return useablePackageInfo;
	}
	
	public static String getTemplateId(Context context){
		// Reads the same cached JSON as getInstalledPackageInfo.
		String launcherInfoStr = SharepreferenceUtil.readNotNullSupportLauncherInfo(context);
		String templateId = null;
		try {
			JSONObject resultJSon = new JSONObject(launcherInfoStr);
			JSONObject data = resultJSon.optJSONObject("data");
			// Gives null on a parse error or a code other than 100; gives an empty string if code
			// is 100 but "templateId" is absent.
			if (data.optInt("code") == 100) {
				JSONObject resultData = data.optJSONObject("data");
				templateId = resultData.optString("templateId");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateId;
	}
	
	public static String queryDefaultLauncherPackageName(Context context) {
	        String defaultLauncher = null;
	        if (context != null) {
	            PackageManager localPackageManager = context.getPackageManager();
	            Intent localIntent = new Intent("android.intent.action.MAIN");
	            localIntent.addCategory("android.intent.category.HOME");
	            // MATCH_DEFAULT_ONLY limits the result to the activity resolved for the default
	            // HOME intent; null is returned if nothing resolves or the context is null.
	            ResolveInfo localResolveInfo = localPackageManager
	                    .resolveActivity(localIntent, PackageManager.MATCH_DEFAULT_ONLY);
	            if (localResolveInfo != null && localResolveInfo.activityInfo != null
	                    && localResolveInfo.activityInfo.packageName != null) {
	                defaultLauncher = localResolveInfo.activityInfo.packageName;
	            }
	        }
	        return defaultLauncher;
	    }
}
