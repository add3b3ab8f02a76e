/*
 * Tracks and performs APK downloads for ad apps, keyed by package name. getStatus checks in a
 * fixed order: installed first, then a queued or running download in the shared set, then a
 * finished file under the app's files directory. addTask runs downloads one at a time on a single
 * worker thread and opens the system installer on the result. Both read GDTADManager's application
 * context, so initWith must have run first.
 */
package com.qq.e.comm.plugin.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.GDTLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {

	/**
	 * Status codes returned by getStatus and compared by AppUtils' is* helpers.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_INSTALLED = 1;
	public static final int STATUS_DOWNLOADING = 2;
	public static final int STATUS_DOWNLOADED = 3;

	private static final DownloadManager INSTANCE = new DownloadManager();
	/**
	 * Package names with a download queued or running; it is synchronized because addTask adds on
	 * the caller's thread and the worker removes.
	 */
	private static final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static DownloadManager getInstance() {
		return INSTANCE;
	}

	public int getStatus(String packageName) {
		Context context = GDTADManager.getInstance().getAppContext();
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return STATUS_INSTALLED;
		} catch (PackageManager.NameNotFoundException e) {
			// not installed
		}
		if (downloading.contains(packageName)) {
			return STATUS_DOWNLOADING;
		}
		// Only the renamed final file counts here, because an in-progress download writes to a
		// separate .tmp file.
		return apkFile(context, packageName).exists() ? STATUS_DOWNLOADED : STATUS_NONE;
	}

	/**
	 * Downloads into a temporary file that is renamed once complete, then hands it to the system
	 * installer; an already downloaded file goes to the installer at once.
	 */
	public static void addTask(final DownloadTask task) {
		final Context context = GDTADManager.getInstance().getAppContext();
		final File file = apkFile(context, task.getPackageName());
		if (file.exists()) {
			install(context, file);
			return;
		}
		// Added before the job is queued, so getStatus reports STATUS_DOWNLOADING even while the
		// job waits behind another download.
		downloading.add(task.getPackageName());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				File tmp = new File(file.getPath() + ".tmp");
				try {
					InputStream in = new URL(task.getDownloadUrl()).openStream();
					OutputStream out = new FileOutputStream(tmp);
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
					out.close();
					in.close();
					// Renaming only after the copy completes keeps a partial file from ever
					// sitting at the final path; if the rename fails, nothing is installed.
					if (tmp.renameTo(file)) {
						install(context, file);
					}
				} catch (IOException e) {
					GDTLogger.e("download failed: " + task.getDownloadUrl() + " " + e);
				} finally {
					// Runs on success and on failure alike, so a failed download stops being
					// reported as downloading.
					downloading.remove(task.getPackageName());
				}
			}
		});
	}

	private static File apkFile(Context context, String packageName) {
		// For example com.example.game maps to com.example.game.apk directly under getFilesDir().
		return new File(context.getFilesDir(), packageName + ".apk");
	}

	private static void install(Context context, File file) {
		context.startActivity(new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
