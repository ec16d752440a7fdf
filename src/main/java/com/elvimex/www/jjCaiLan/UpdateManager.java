/*
 * Checks a server's version file against the installed versionCode on a background thread and,
 * when the server's is newer, offers to download and install the new APK. Worker threads never
 * touch the UI: they post numbered messages to handler, which runs on the thread that created the
 * manager and shows the toasts, the update dialog and the download progress. The order of calls
 * matters. checkUpdate fills mNewName and mApkUrl from the version file. ShowUpdateDialog reads
 * mNewName, and DownloadApk reads mApkUrl and creates mProgressDialog and mApkFile. Only after
 * that may messages 4 to 6 and InstallApk run.
 */
package com.elvimex.www.jjCaiLan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 检查软件更新：服务器上的版本比已安装的新时提示更新，下载新版APK并安装 */
public class UpdateManager {
	/** 版本文件，含新版的versionCode、versionName和APK地址url */
	private static final String VERSION_URL = "http://www.shop.example/app/version.xml";

	private Context mContext;
	/** 手动检查时才提示“已是最新版本”和“检查失败” */
	private boolean mBShowResult;
	/**
	 * Written by ReadVersionFile on the worker thread and read by ShowUpdateDialog; it stays null
	 * if the file has no versionName tag.
	 */
	private String mNewName;
	/**
	 * Written by ReadVersionFile and read only by the download thread that DownloadApk starts.
	 */
	private String mApkUrl;
	private File mApkFile;
	/**
	 * Created by DownloadApk. Messages 4, 5 and 6 dereference it, so they can only follow a
	 * started download.
	 */
	private ProgressDialog mProgressDialog;

	/** 1 有新版本，2 已是最新，3 检查失败，4 下载进度（arg1为百分比），5 下载完成，6 下载失败 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ShowUpdateDialog();
				break;
			case 2:
				Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(mContext, "检查更新失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				mProgressDialog.setProgress(msg.arg1);
				break;
			case 5:
				mProgressDialog.dismiss();
				InstallApk();
				break;
			case 6:
				mProgressDialog.dismiss();
				Toast.makeText(mContext, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		mContext = context;
	}

	/** 在后台线程检查，bShowResult为false时只在有新版本时提示 */
	public void checkUpdate(boolean bShowResult) {
		mBShowResult = bShowResult;
		new Thread() {
			public void run() {
				int iMsg;
				try {
					// getPackageInfo's NameNotFoundException is caught below like any other
					// failure and reported as 3.
					int iCurCode = mContext.getPackageManager().getPackageInfo(
							mContext.getPackageName(), 0).versionCode;
					// Only a strictly larger code offers an update: with versionCode 1 installed,
					// a file saying 1 gives 2 and one saying 2 gives 1.
					iMsg = ReadVersionFile() > iCurCode ? 1 : 2;
				} catch (Exception e) {
					iMsg = 3;
				}
				// An automatic check (bShowResult false) stays silent unless a new version exists,
				// so messages 2 and 3 are dropped.
				if (iMsg == 1 || mBShowResult)
					handler.sendEmptyMessage(iMsg);
			}
		}.start();
	}

	/** 读取版本文件，返回其中的versionCode */
	private int ReadVersionFile() throws Exception {
		// getInputStream makes the request. If it throws, there is no stream yet to close, which
		// is why it sits outside the try.
		InputStream in = Open(VERSION_URL).getInputStream();
		String code = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e != XmlPullParser.START_TAG)
					continue;
				// Tags are matched by name at any depth, so a later tag of the same name
				// overwrites an earlier one; other tags are skipped.
				if (parser.getName().equals("versionCode"))
					code = parser.nextText().trim();
				else if (parser.getName().equals("versionName"))
					mNewName = parser.nextText().trim();
				else if (parser.getName().equals("url"))
					mApkUrl = parser.nextText().trim();
			}
		} finally {
			in.close();
		}
		// A file without versionCode leaves code null, and parseInt then throws
		// NumberFormatException, as it does for non-numeric text; checkUpdate reports either as
		// failure 3.
		return Integer.parseInt(code);
	}

	private HttpURLConnection Open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// A timeout raises an IOException, which fails the check (3) or the download (6).
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return conn;
	}

	private void ShowUpdateDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle("软件更新")
				.setMessage("发现新版本 " + mNewName + "，是否立即更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						DownloadApk();
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}

	/** 在后台线程把APK下载到应用自己的目录，同时显示进度 */
	private void DownloadApk() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle("正在下载新版本");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable, so the dialog stays until message 5 or 6 dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// The name is fixed and FileOutputStream truncates, so each download overwrites the
		// previous file.
		mApkFile = new File(mContext.getExternalFilesDir(null), "jjCaiLan.apk");
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = Open(mApkUrl);
					// This is -1 when the server sends no length.
					int iLength = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(mApkFile);
					try {
						byte[] buf = new byte[4096];
						long lCount = 0;
						for (int n; (n = in.read(buf)) > 0;) {
							out.write(buf, 0, n);
							lCount += n;
							// The percentage is computed in long so that lCount * 100 cannot
							// overflow an int; 2048 of 4096 bytes gives 50. With no length, no
							// progress is posted and the bar stays at 0 until done.
							if (iLength > 0)
								handler.obtainMessage(4, (int) (lCount * 100 / iLength), 0).sendToTarget();
						}
					} finally {
						out.close();
						in.close();
					}
					// Sent only after both streams are closed, so the file is complete when
					// InstallApk hands it on.
					handler.sendEmptyMessage(5);
				} catch (IOException e) {
					handler.sendEmptyMessage(6);
				}
			}
		}.start();
	}

	private void InstallApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
		// This flag is required for startActivity when mContext is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
