/*
 * Checks a remote promotion notice in the background and shows the result on the thread that built
 * this object. checkPromotion starts a worker thread that downloads the XML named by the
 * promotion_xml_url resource, parses it into mHashMap and turns it into a code, which mHandler
 * turns into a notice dialog or a "no new promotion" toast. Both dialog buttons store the offered
 * version as ignored, so later unforced checks stay quiet for it. The OK button also broadcasts
 * the promotion url to MainActivity.
 */
package net.sellavex.www.sellavex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class PromotionManager {
	private static final String Promotion_Version = "Promotion_Version";
	private static final String Ignore_Promotion_Version = "Ignore_Promotion_Version";
	private static final int NO_NEW_VERSION = 4;
	private static final int HAS_NEW_VERSION = 3;

	/**
	 * Once set by checkPromotion(boolean), this stays in force for later checkPromotion() calls on
	 * the same instance.
	 */
	private boolean mForceCheck = false;
	/**
	 * Written by the worker thread and read later by the dialog; holds the "version", "desc" and
	 * "url" entries.
	 */
	HashMap<String, String> mHashMap;
	private Context mContext;


	/**
	 * Bound to the looper of the thread that constructs this manager, so dialogs and toasts appear
	 * there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HAS_NEW_VERSION:
					showNoticeDialog();
					break;
				case NO_NEW_VERSION:
					Toast.makeText(mContext, R.string.promotion_no_new, Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	public PromotionManager(Context context) {
		this.mContext = context;
	}

	public void checkPromotion() {
		new checkPromotionThread().start();
	}

	public void checkPromotion(boolean forceCheck) {
		this.mForceCheck = forceCheck;
		new checkPromotionThread().start();
	}

	private class checkPromotionThread extends Thread {
		public void run() {
			// Starts at 0, so an exception thrown by isUpdate still ends in the "no new" toast.
			int temp = 0;
			try {
				temp = isUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (temp == 1) {
					mHandler.sendEmptyMessage(HAS_NEW_VERSION);
				} else if (temp == 0) {
					mHandler.sendEmptyMessage(NO_NEW_VERSION);
				}
			}
		}
	}


	public InputStream getInputStreamFromUrl(String urlStr)
			throws MalformedURLException, IOException {
		URL url = new URL(urlStr);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		InputStream inputStream = urlConn.getInputStream();
		return inputStream;
	}

	/**
	 * Returns -1 when the download fails (no message is sent), 2 when the offered version was
	 * ignored, 1 when it is positive and 0 otherwise.
	 */
	private int isUpdate() {
		InputStream inStream = null;
		try {
			inStream = getInputStreamFromUrl(mContext.getResources().getString(
					R.string.promotion_xml_url));
		} catch (Exception e2) {
			e2.printStackTrace();
			return -1;
		}

		ParseXmlService service = new ParseXmlService();
		try {
			// A parse failure leaves mHashMap as it was, which is null on a first check.
			mHashMap = service.parsePromotionXml(inStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		if (null != mHashMap) {
			// A missing or non-numeric version throws here, and the thread then reports "no new".
			int serviceCode = Integer.valueOf(mHashMap.get("version"));

			if (!mForceCheck) {
				String temp = MainActivity.getKeyValueData(Ignore_Promotion_Version, mContext);
				// For example, a stored "5" and a server version 5 return 2; a forced check skips
				// this test.
				if (temp != null && temp.compareTo("" + serviceCode)==0) {
					return  2;
				}
			}

			if (serviceCode > 0) {
				return 1;
			}
		}
		return 0;
	}


	/**
	 * Gives 0 when nothing is stored under Promotion_Version or the stored text does not parse.
	 */
	private int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			String temp = MainActivity.getKeyValueData(Promotion_Version, mContext);
			if(temp!=null) {
				versionCode = Integer.parseInt(temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.promotion_title);
		String msg = mContext.getResources().getString(R.string.promotion_default_desc);
		if (mHashMap != null) {
			// With a map present, its "desc" entry replaces the default text even if that entry is
			// absent.
			msg = mHashMap.get("desc");
		}
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.promotion_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mHashMap != null) {
							int serviceCode = Integer.valueOf(mHashMap.get("version"));
							MainActivity.saveKeyValueData(Ignore_Promotion_Version, ""+serviceCode, mContext);
						}
						dialog.dismiss();
						if (mHashMap != null) {
							Intent intent = new Intent();
							intent.setAction(MainActivity.PROMOTION_URL_MESSAGE);
							intent.putExtra("promotion_url", mHashMap.get("url"));
							mContext.sendBroadcast(intent);
							Log.d("TAG","sendBroadcast to PROMOTION_URL_MESSAGE");
						}
					}
				});
		builder.setNegativeButton(R.string.promotion_ignore,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mHashMap != null) {
							int serviceCode = Integer.valueOf(mHashMap.get("version"));
							MainActivity.saveKeyValueData(Ignore_Promotion_Version, ""+serviceCode, mContext);
						}
						dialog.dismiss();
					}
				});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}
}
