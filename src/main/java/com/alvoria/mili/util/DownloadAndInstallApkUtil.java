/*
 * Downloads an APK synchronously on the calling thread into a file, which the package installer
 * can then open through an ACTION_VIEW intent. setDownloadParams must set the URL before
 * downLoadFile runs. The optional listener receives progress percentages, errors and the finished
 * file. The file path is the directory and name concatenated, by default the app files directory
 * plus "/Mili.apk".
 */
package com.alvoria.mili.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 用于在线下载并安装一个应用
 */
public class DownloadAndInstallApkUtil {
	private String url;
	private String downloadApkPath;
	private String apkName;
	private Context context;
	private DownloadListener listener;

	public DownloadAndInstallApkUtil(Context context) {
		this.context = context;
		// A do-nothing listener lets every callback run without null checks when setListener is
		// never called.
		this.listener = new DownloadListener() {
			@Override
			public void onProcess(int process) {
			}

			@Override
			public void onError(String msg, int errorCode) {
			}

			@Override
			public void onComplete(File apkFilePath) {
			}
		};
		// The app's own folder, which no other app can write to, so the downloaded APK can't be
		// swapped before it is installed.
		downloadApkPath = context.getFilesDir().getPath();
		File file = new File(downloadApkPath);
		if (!file.exists()) {
			file.mkdir();
		}
		// The leading slash is needed because the name is appended to the directory with no
		// separator.
		apkName = "/Mili.apk";
	}

	private void openFile(File file) {
		Intent intent = new Intent();
		// NEW_TASK lets this start from a non-activity context; installApk sets no such flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(file), type);
		context.startActivity(intent);
	}

	/**
	 * 下载文件
	 */
	public void downLoadFile() {
		if (url == null) {
			listener.onError("请先设置下载地址", 0);
			return;
		}
		File apkFilePath = new File(downloadApkPath + apkName);
		URL urlL;
		try {
			urlL = new URL(url);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			listener.onError("非法的访问的地址", -1);
			return;
		}
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		int len = 0;
		float percentage = 0;

		try {
			conn = (HttpURLConnection) urlL.openConnection();
			conn.connect();
			// Statuses of 400 and up report the status itself as the error code and write no file.
			// The other error paths report 0 for a missing URL and -1 for a bad URL or an I/O
			// failure.
			if (conn.getResponseCode() >= 400) {
				listener.onError("http连接错误", conn.getResponseCode());
			} else {
				inputStream = conn.getInputStream();
				outputStream = new FileOutputStream(apkFilePath);
				byte[] buffer = new byte[256];
				int fileTotalLength = conn.getContentLength();
				int downloaded = 0;
				while (percentage <= 100 && null != inputStream) {
					len = inputStream.read(buffer);
					// The end-of-stream read of -1 is added before the check, but the loop breaks
					// right after, so it never reaches a progress report.
					downloaded += len;
					if (len <= 0) {
						// The installer only needs to read it.
						apkFilePath.setReadable(true, false);
						listener.onComplete(apkFilePath);
						break;
					}
					if (fileTotalLength > 0) {
						// The long cast keeps the product from overflowing, for example 30,000,000
						// bytes times 100. With 1,280 of 5,120 bytes read, the result is 25. An
						// unknown length of -1 gives no progress calls.
						listener.onProcess((int) ((long) downloaded * 100 / fileTotalLength));
					}
					outputStream.write(buffer, 0, len);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			listener.onError("网络超时", -1);
			return;
		} finally {
			// Runs on every exit, including the return from the catch. On success it runs after
			// onComplete has already been called.
			if (conn != null) {
				conn.disconnect();
			}
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 安装一个.apk文件
	 * 
	 * @param apkFilePath
	 */
	public void installApk(File apkFilePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFilePath),
				"application/vnd.android.package-archive");
		context.startActivity(intent);

	}

	/**
	 * 设置下载参数
	 * 
	 * @param url
	 *            ：下载地址，必须设置
	 * 
	 * @param downloadApkPath
	 *            ：存放下载文件的目录
	 * @param apkName
	 *            ：命名，包括命名的扩展名
	 */
	public void setDownloadParams(String url, String downloadApkPath,
			String apkName) {
		this.url = url;
		// A null path or name keeps the current value, but the URL is always replaced, so a null
		// URL makes the next download report error 0.
		if (downloadApkPath != null) {
			this.downloadApkPath = downloadApkPath;
		}
		if (apkName != null) {
			this.apkName = apkName;
		}
	}

	public void setDownloadParams(String url) {
		setDownloadParams(url, null, null);
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * 下载过程监听器，默认什么都不做
	 * 
	 */
	public interface DownloadListener {
		public void onProcess(int process);

		public void onError(String msg, int errorCode);

		public void onComplete(File apkFilePath);
	}

}
