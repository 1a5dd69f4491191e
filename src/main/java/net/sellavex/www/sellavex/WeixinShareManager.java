/*
 * Wraps the WeChat SDK's API object to send a web page, with a title, description and thumbnail,
 * to a chat or to moments. getInstance lazily builds one shared instance, which registers the app
 * id with the SDK once. ShareContentWebpage carries what one share needs, and shareByWeixin turns
 * it into a send request.
 */
package net.sellavex.www.sellavex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/** Shares web pages to WeChat through the WeChat SDK; one instance per app. */
public class WeixinShareManager {
	// The same app id as wxapi.WXEntryActivity, which receives WeChat's answers.
	private static final String APP_ID = "YOUR_WX_APP_ID";
	private static final int THUMB_SIZE = 150;
	private static WeixinShareManager instance;

	private Context mContext;
	private IWXAPI mApi;

	private WeixinShareManager(Context context) {
		// The application context is kept rather than the caller's, because the static instance
		// lives as long as the process.
		mContext = context.getApplicationContext();
		mApi = WXAPIFactory.createWXAPI(mContext, APP_ID, false);
		mApi.registerApp(APP_ID);
	}

	public static synchronized WeixinShareManager getInstance(Context context) {
		if (instance == null) {
			instance = new WeixinShareManager(context);
		}
		return instance;
	}

	public boolean wxInstalled() {
		return mApi.isWXAppInstalled();
	}

	public class ShareContentWebpage {
		private String title;
		private String content;
		private String url;
		private int pictureResource;

		public ShareContentWebpage(String title, String content, String url, int pictureResource) {
			this.title = title;
			this.content = content;
			this.url = url;
			this.pictureResource = pictureResource;
		}
	}

	/** shareType 0 sends to a WeChat friend, 1 to WeChat moments. */
	public void shareByWeixin(ShareContentWebpage share, int shareType) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = share.url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = share.title;
		msg.description = share.content;
		Bitmap picture = BitmapFactory.decodeResource(mContext.getResources(), share.pictureResource);
		// The picture is scaled to a 150 by 150 square whatever its aspect ratio, then stored as
		// lossless PNG bytes for the thumbnail.
		Bitmap thumb = Bitmap.createScaledBitmap(picture, THUMB_SIZE, THUMB_SIZE, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
		msg.thumbData = out.toByteArray();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds is appended, so requests made at different times carry
		// different transaction tags.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		// Any shareType other than 1 goes to a chat, so 0 and unexpected values behave alike.
		req.scene = shareType == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		mApi.sendReq(req);
	}
}
