/*
 * Checks a remote XML file for a version code newer than the installed one and offers to download
 * it. checkUpdate starts a background thread that fetches and parses the file into mHashMap,
 * compares its "version" with the package's versionCode, and posts the result to mHandler. The
 * handler runs on the thread that built this manager. There it either shows the offer dialog,
 * which reads "name" and "url" from the same map, or shows a no-new-version toast, but only for a
 * forced check. Choosing the dialog's positive button hands the URL to the system download
 * manager.
 */
package net.sellavex.www.sellavex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class UpdateManager {
	private static final int NO_NEW_VERSION = 2;
	private static final int HAS_NEW_VERSION = 1;

	/**
	 * Only a forced, user-started check reports that there is no new version; the automatic check
	 * stays silent.
	 */
	private boolean mForceCheck = false;
	HashMap<String, String> mHashMap;
	private Context mContext;

	/** Bound to the thread that constructs this manager, so the dialog and toast run there. */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HAS_NEW_VERSION:
					showNoticeDialog();
					break;
				case NO_NEW_VERSION:
					if (mForceCheck) {
						Toast.makeText(mContext, R.string.update_no_new, Toast.LENGTH_LONG).show();
					}
					break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public void checkUpdate() {
		checkUpdate(false);
	}

	public void checkUpdate(boolean forceCheck) {
		this.mForceCheck = forceCheck;
		new checkUpdateThread().start();
	}

	private class checkUpdateThread extends Thread {
		public void run() {
			// A failed fetch or parse shows nothing.
			try {
				mHandler.sendEmptyMessage(isUpdate() ? HAS_NEW_VERSION : NO_NEW_VERSION);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean isUpdate() throws Exception {
		URL url = new URL(mContext.getResources().getString(R.string.update_xml_url));
		InputStream inStream = ((HttpURLConnection) url.openConnection()).getInputStream();
		try {
			mHashMap = new ParseXmlService().parsePromotionXml(inStream);
		} finally {
			inStream.close();
		}
		// A missing version element gives null here, and a non-numeric one fails to parse; either
		// way this throws before any message is sent. For example, a served 2 against an installed
		// 1 gives true, and equal codes give false.
		int serviceCode = Integer.valueOf(mHashMap.get("version"));
		return serviceCode > getVersionCode();
	}

	private int getVersionCode() throws Exception {
		return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
	}

	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.update_title);
		builder.setMessage(mContext.getString(R.string.update_info, mHashMap.get("name")));
		builder.setPositiveButton(R.string.update_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						downloadApk(mHashMap.get("url"));
					}
				});
		builder.setNegativeButton(R.string.update_later, null);
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	private void downloadApk(String apkUrl) {
		try {
			DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			request.setVisibleInDownloadsUi(true);
			request.setDescription(apkUrl);
			// The file takes the URL's last path segment as its name in the public Downloads
			// folder, so a URL ending in sellavex-1.1.apk is saved under that name.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Uri.parse(apkUrl).getLastPathSegment());
			downloadManager.enqueue(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
