/*
 * Static holder for app-wide state and helpers shared across screens: the storage root, the server
 * URL chosen from resources, the login flags, SharedPreferences converted to and from Bundles,
 * photo paths, image sample sizes, and broadcasts that wake the upload worker or report progress
 * to the task list.
 */
package com.dradatra.global;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dradatra.SelfMobileCheck.Main;
import com.dradatra.SelfMobileCheck.R;
import com.dradatra.service.WorkerThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 全局变量与公共方法
 */
public class G {
	public static String STORAGEPATH = Environment.getExternalStorageDirectory().getPath() + "/SelfMobileCheck/";
	static {
		// Runs once when G is first loaded, so the storage root exists before any photo path is
		// built under it.
		new File(STORAGEPATH).mkdirs();
	}
	public static String RequestAddress = "";
	/**
	 * Empty until setRequestAddress runs; anything that appends to it, such as the upload URL,
	 * depends on that call coming first.
	 */
	public static String REQUESTURL = "";
	public static boolean ISLOGIN = false;
	public static String PUSHID = "";

	private static final String USERPREFERENCES = "UserInfo";
	private static final String SYSTEMSETTINGPREFERENCES = "SystemSetting";

	//根据debug设置选择服务器地址
	public static void setRequestAddress(Context ctx) {
		boolean debug = ctx.getResources().getBoolean(R.bool.debug);
		REQUESTURL = ctx.getString(debug ? R.string.app_Debug_RequestURL : R.string.app_RequestURL);
		// The encoded authority is the host plus any port, e.g. a URL with host h and port 8080
		// gives h:8080.
		RequestAddress = Uri.parse(REQUESTURL).getEncodedAuthority();
	}

	public static String getPhoneCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	//没有保存用户时返回null
	public static Bundle LoadUserPreferences(Context ctx) {
		Bundle b = loadPreferences(ctx, USERPREFERENCES);
		// The saved set counts as a user only when it has a UserName key; an empty or partial set
		// returns null.
		return b.containsKey("UserName") ? b : null;
	}

	public static void CreateUserPreferences(Context ctx, Bundle b) {
		savePreferences(ctx, USERPREFERENCES, b);
	}

	public static Bundle LoadSystemSettingPreferences(Context ctx) {
		return loadPreferences(ctx, SYSTEMSETTINGPREFERENCES);
	}

	public static void CreateSystemSettingPreferences(Context ctx, Bundle b) {
		savePreferences(ctx, SYSTEMSETTINGPREFERENCES, b);
	}

	private static Bundle loadPreferences(Context ctx, String name) {
		Bundle b = new Bundle();
		for (Map.Entry<String, ?> e : ctx.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().entrySet()) {
			// Booleans keep their type and every other stored value becomes a string, e.g. an int
			// 3 is read back as "3".
			if (e.getValue() instanceof Boolean)
				b.putBoolean(e.getKey(), (Boolean) e.getValue());
			else
				b.putString(e.getKey(), String.valueOf(e.getValue()));
		}
		return b;
	}

	private static void savePreferences(Context ctx, String name, Bundle b) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		for (String key : b.keySet()) {
			Object value = b.get(key);
			// Booleans stay typed; any other value is stored through toString, and a null value
			// goes to putString(null), which removes the key.
			if (value instanceof Boolean)
				editor.putBoolean(key, (Boolean) value);
			else
				editor.putString(key, value == null ? null : value.toString());
		}
		// commit writes synchronously before returning.
		editor.commit();
	}

	//新系统不再允许读取IMEI，此时使用ANDROID_ID
	public static String getDeviceId(Context ctx) {
		try {
			return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
	}

	//删除文件或整个目录
	public static void deleteFile(File file) {
		// listFiles returns null for a plain file, so the recursion stops there; children go first
		// because a directory is deleted only when it is empty.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteFile(f);
			}
		}
		file.delete();
	}

	//图片缩放比例，取2的幂
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int size = 1;
		// Doubles the size while the sampled pixel count still exceeds maxNumOfPixels or the
		// shorter side halved again stays at least minSideLength; -1 turns either limit off.
		// Example: 4000x3000 with a 1,000,000 limit tries 12,000,000, then 3,000,000, then
		// 750,000, and returns 4.
		while ((maxNumOfPixels != -1 && (long) options.outWidth * options.outHeight / ((long) size * size) > maxNumOfPixels)
				|| (minSideLength != -1 && Math.min(options.outWidth, options.outHeight) / (size * 2) >= minSideLength)) {
			size *= 2;
		}
		return size;
	}

	public static boolean IsNullOrEmpty(String s) {
		return s == null || s.equals("");
	}

	//按子项高度设置ListView的高度
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
			item.measure(0, 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows, hence the count minus one.
		params.height = height + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	//照片目录：存储目录/报案号/任务流程类型/步骤
	public static String getCurrentFolderPath(String caseno, int step, String taskflowtype) {
		String path = STORAGEPATH + caseno + "/" + taskflowtype + "/" + step;
		new File(path).mkdirs();
		return path;
	}

	public static String getCurrentFilePath(String caseno, int step, String taskflowtype) {
		// The folder is created first by getCurrentFolderPath, and the file is named by the
		// current time in milliseconds.
		return getCurrentFolderPath(caseno, step, taskflowtype) + "/" + System.currentTimeMillis() + ".jpg";
	}

	//唤醒上传线程
	public static void notifyUpdateHandler(Context ctx) {
		// The broadcast action is WorkerThread.WORKERTHREADACTION, so only a receiver registered
		// for it is woken.
		ctx.sendBroadcast(new Intent(WorkerThread.WORKERTHREADACTION));
	}

	//通知任务列表上传进度
	public static void notifyUpdateRequest(Context ctx, String id) {
		Intent intent = new Intent(Main.PROGRESSRECEIVER);
		// The ID extra tells Main's receiver which queued task the update concerns.
		intent.putExtra("ID", id);
		ctx.sendBroadcast(intent);
	}

	public static void showToast(Context ctx, String msg, boolean isLong) {
		Toast.makeText(ctx, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static String getVersionID(Context ctx) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(R.raw.version)));
			// Only the first line of the raw version resource is read, then trimmed.
			String version = reader.readLine().trim();
			reader.close();
			return version;
		} catch (IOException e) {
			return "";
		}
	}
}
