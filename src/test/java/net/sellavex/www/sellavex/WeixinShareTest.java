/*
 * Tests sharing to WeChat and handling its answers without the real client. Installing a package
 * under WeChat's package name makes the SDK treat WeChat as installed. The request the SDK starts
 * is read back from the started-activity intent. Answers are built through the SDK's own message
 * channel and delivered to WXEntryActivity. Native graphics are used because the thumbnail is
 * decoded, scaled and compressed to PNG.
 */
package net.sellavex.www.sellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import net.sellavex.www.sellavex.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeixinShareTest extends AppTestBase {
	static final String YOUHUIQUAN = "http://m.fortune-app.example/youhuiquan.aspx";

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The request that reached WeChat's package, as WeChat reads it. */
	private static SendMessageToWX.Req sentToWeixin() {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
		// The request is rebuilt from the intent's extras, the same bundle WeChat would read, so
		// the checks see what actually left the app.
		return new SendMessageToWX.Req(intent.getExtras());
	}

	@Test
	public void sharesTheSitePageToAFriendOrToMoments() throws Exception {
		installPackage("com.tencent.mm");
		launch();
		activity.findViewById(R.id.imageViewWeixin).performClick();
		SendMessageToWX.Req friend = sentToWeixin();
		assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
		assertEquals("太极鱼起名算命网", friend.message.title);
		assertTrue(friend.message.description.startsWith("太极鱼起名算命网（www.fortune-app.example）"));
		assertEquals("http://m.fortune-app.example/", ((WXWebpageObject) friend.message.mediaObject).webpageUrl);
		assertTrue(friend.message.thumbData.length > 0);

		activity.findViewById(R.id.imageViewMenu).performClick();
		// Menu entry 3 shares to moments, whose title starts with the text that a chat share puts
		// at the start of its description.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		SendMessageToWX.Req moments = sentToWeixin();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
		assertTrue(moments.message.title.startsWith("太极鱼起名算命网（www.fortune-app.example），"));
	}

	@Test
	public void withoutWeixinTheAppSaysSo() throws Exception {
		launch();
		activity.findViewById(R.id.imageViewWeixinFriend).performClick();
		// Without the WeChat package installed, the app shows a dialog instead of sending
		// anything.
		assertEquals("未安装微信", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** WeChat's answer as WeChat sends it: through the SDK's own channel to WXEntryActivity. */
	private WXEntryActivity answer(int errCode) {
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.errCode = errCode;
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app().getPackageName();
		args.bundle = new Bundle();
		resp.toBundle(args.bundle);
		MMessageActV2.send(app(), args);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		return entry;
	}

	@Test
	public void weixinsAnswerIsToastedAndASuccessOpensTheCoupon() throws Exception {
		launch();
		// Error codes -2 (cancelled) and -4 (denied) only toast. Code 0 (success) toasts and also
		// stores the success flag as "1". WXEntryActivity finishes after handling an answer.
		assertTrue(answer(-2).isFinishing());
		assertEquals("分享已取消。", ShadowToast.getTextOfLatestToast());
		answer(-4);
		assertEquals("分享被拒绝了。", ShadowToast.getTextOfLatestToast());
		answer(0);
		assertEquals("分享成功，谢谢您的分享！", ShadowToast.getTextOfLatestToast());
		assertEquals("1", MainActivity.getKeyValueData(MainActivity.WX_SHARE_SUCCESS, app()));

		// After a success, loading the coupon page sends the success flag as an extra header and
		// also sets it as a cookie for that URL.
		web().getWebViewClient().shouldOverrideUrlLoading(webView, YOUHUIQUAN);
		assertEquals(YOUHUIQUAN, web().getLastLoadedUrl());
		assertEquals("1", web().getLastAdditionalHttpHeaders().get(MainActivity.WX_SHARE_SUCCESS));
		assertTrue(CookieManager.getInstance().getCookie(YOUHUIQUAN).contains("WX_SHARE_SUCCESS=1"));
	}
}
