package com.caldalio.umabase.util;

/**
 * Told when a remote file requested through RemoteFilesCache is in the cache. Called on a
 * background thread, with the remote URL that was requested.
 */
public interface RemoteFileDownloadedCallback {
	void onFileDownloadedOK(String remoteURL);
}
