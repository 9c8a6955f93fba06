package com.caldalio.umabase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.caldalio.umabase.services.ControllerService;

import java.io.File;

/**
 * Process-wide cache of remote files (icons) downloaded to the app's cache directory. The
 * URL to local path map is kept in the "remotefiles" preferences, so it survives restarts.
 * Downloads run as FileDownloadTask through ControllerService.scheduleFileDownload, which reports
 * back through imageDownloaded.
 */
public class RemoteFilesCache {

	private static final String PREFS = "remotefiles";

	private static RemoteFilesCache instance;

	private final SharedPreferences prefs;

	private RemoteFilesCache(Context appContext) {
		this.prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized RemoteFilesCache getInstance(Context ctx) {
		if (instance == null) {
			instance = new RemoteFilesCache(ctx.getApplicationContext());
		}
		return instance;
	}

	/**
	 * True when the URL was downloaded and its local file still exists.
	 */
	public boolean isImageAvailable(String url) {
		return _getLocalFile(url) != null;
	}

	/**
	 * The cached file decoded without scaling, or null on a miss.
	 */
	public Bitmap getCachedBitmap(String url, Context ctx) {
		File f = _getLocalFile(url);
		return f != null ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
	}

	/**
	 * The cached file decoded as an image made for srcDensity dpi, scaled to the screen density,
	 * or null on a miss.
	 */
	public Bitmap getCachedBitmap(String url, int srcDensity, Context ctx) {
		File f = _getLocalFile(url);
		if (f == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = true;
		opts.inDensity = srcDensity;
		opts.inTargetDensity = ctx.getResources().getDisplayMetrics().densityDpi;
		return BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
	}

	/**
	 * Same as getCachedBitmap for an image made for xxhdpi (480 dpi).
	 */
	public Bitmap getCachedBitmapXXHD(String url, Context ctx) {
		return getCachedBitmap(url, DisplayMetrics.DENSITY_XXHIGH, ctx);
	}

	/**
	 * Schedules the download of url (at most one task per URL); cb is told, on a background
	 * thread, once the file is in the cache.
	 */
	public void downloadFile(String url, RemoteFileDownloadedCallback cb, Context ctx) {
		ControllerService.scheduleFileDownload(url, cb, ctx);
	}

	/**
	 * Records the downloaded file for remoteURL, replacing (and deleting) any earlier file.
	 */
	public void imageDownloaded(String remoteURL, String localAbsolutePath) {
		String previous = prefs.getString(remoteURL, null);
		prefs.edit().putString(remoteURL, localAbsolutePath).commit();
		if (previous != null && !previous.equals(localAbsolutePath)) {
			new File(previous).delete();
		}
	}

	private File _getLocalFile(String url) {
		String path = prefs.getString(url, null);
		if (path == null) {
			return null;
		}
		File f = new File(path);
		return f.exists() ? f : null;
	}
}
