/*
 * Drives MainActivity end to end. Each test launches the app against the local site server, then
 * acts as the user, the web view or the system would: clicks, menu choices, client callbacks and
 * connectivity broadcasts. It then checks the screen, the web view's last loaded URL, dialogs,
 * toasts and the requests the server saw. The helpers read views from the current activity, so
 * they work only after launch.
 */
package net.sellavex.www.sellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

public class MainActivityTest extends AppTestBase {
	static final String HOME = "http://m.fortune-app.example/";
	static final String ERROR_PAGE = "file:///android_asset/html/error.html";
	/**
	 * Order matters: the i-th id pairs with the i-th label and the i-th URL in the arrays used
	 * below.
	 */
	static final int[] BUTTONS = {R.id.btHome, R.id.btQiming, R.id.btJiemeng, R.id.btCeming, R.id.btExpert};

	private Button button(int id) {
		return activity.findViewById(id);
	}

	private TextView title() {
		return activity.findViewById(R.id.titlebarTxt);
	}

	private WebViewClient client() {
		return web().getWebViewClient();
	}

	private static ShadowAlertDialog latestDialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Changes only what the shadowed connectivity service reports. Tests send the connectivity
	 * broadcast themselves where the app must react at once.
	 */
	static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setDefaultNetworkActive(online);
	}

	@Test
	public void startShowsTheMainScreenAndStartsItsChecks() throws Exception {
		launch();
		assertEquals("太极鱼起名", title().getText().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.titlebarIcon)).getDrawable());
		String[] words = {"首页", "智能起名", "周公解梦", "姓名测试", "专家起名"};
		for (int i = 0; i < BUTTONS.length; i++) {
			assertEquals(words[i], button(BUTTONS[i]).getText().toString());
			assertNotNull(button(BUTTONS[i]).getCompoundDrawables()[1]);
		}
		for (int id : new int[] {R.id.imageViewWeixin, R.id.imageViewWeixinFriend, R.id.imageViewMenu}) {
			assertNotNull(((ImageView) activity.findViewById(id)).getDrawable());
		}
		assertNotNull(activity.findViewById(R.id.progressBar1));
		assertEquals(HOME, web().getLastLoadedUrl());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(w -> w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
		// Start fires three background fetches: the update check, the promotion check and the
		// usage report. Their order is not fixed, so the paths are sorted before comparing.
		waitUntil(() -> site.requests().size() == 3);
		List<String> paths = site.requests().stream().map(u -> Uri.parse(u).getPath()).sorted().collect(Collectors.toList());
		assertEquals(List.of("/promotion.xml", "/reportappusing.aspx", "/update.xml"), paths);

		View welcome = activity.findViewById(R.id.imageWelcome);
		assertEquals(View.VISIBLE, welcome.getVisibility());
		assertNotNull(((ImageView) welcome).getDrawable());
		client().onPageFinished(webView, HOME);
		assertEquals(View.INVISIBLE, welcome.getVisibility());
	}

	@Test
	public void startOfflineMarksTheTitle() throws Exception {
		setOnline(false);
		launch();
		assertEquals("太极鱼起名(未连接)", title().getText().toString());
	}

	@Test
	public void bottomButtonsLoadTheirPagesAndShowThemselvesSelected() throws Exception {
		launch();
		String[] urls = {HOME, HOME + "qiming.aspx", HOME + "jiemeng.aspx", HOME + "ceming.aspx", HOME + "zhuanjia.aspx"};
		for (int i = 0; i < BUTTONS.length; i++) {
			button(BUTTONS[i]).performClick();
			assertEquals(urls[i], web().getLastLoadedUrl());
			assertSelected(BUTTONS[i]);
		}
		// Selection follows the loaded page. A URL under a button's page selects that button even
		// with a query string, and a page that belongs to no button clears them all (0 matches no
		// button id).
		client().onPageStarted(webView, HOME + "jiemeng.aspx?id=3", null);
		assertSelected(R.id.btJiemeng);
		client().onPageStarted(webView, HOME + "xingzuo.aspx", null);
		assertSelected(0);
		activity.findViewById(R.id.titlebarIcon).performClick();
		assertEquals(HOME, web().getLastLoadedUrl());
	}

	/**
	 * Selected means red text and the bottom-border drawable; unselected means black text on a
	 * fully transparent colour background.
	 */
	private void assertSelected(int selectedId) {
		for (int id : BUTTONS) {
			Button b = button(id);
			if (id == selectedId) {
				assertEquals(Color.parseColor("#fd0136"), b.getCurrentTextColor());
				assertEquals(R.drawable.button_bottom_border, shadowOf(b.getBackground()).getCreatedFromResId());
			} else {
				assertEquals(Color.BLACK, b.getCurrentTextColor());
				assertEquals(0, ((ColorDrawable) b.getBackground()).getAlpha());
			}
		}
	}

	@Test
	public void menuImageListsTheSevenEntriesInTheOrderItsBranchesRead() throws Exception {
		launch();
		activity.findViewById(R.id.imageViewMenu).performClick();
		CharSequence[] items = latestDialog().getItems();
		assertEquals(7, items.length);
		assertEquals("专家起名", items[0].toString());
		// Items are chosen by position, so entries 0, 1 and 6 pin both the order of the labels and
		// the page each one opens.
		latestDialog().clickOnItem(0);
		assertEquals(HOME + "zhuanjia.aspx", web().getLastLoadedUrl());
		activity.findViewById(R.id.imageViewMenu).performClick();
		assertEquals("八字算命", latestDialog().getItems()[1].toString());
		latestDialog().clickOnItem(1);
		assertEquals(HOME + "suanming.aspx", web().getLastLoadedUrl());
		activity.findViewById(R.id.imageViewMenu).performClick();
		assertEquals("手机客户端", latestDialog().getItems()[6].toString());
		latestDialog().clickOnItem(6);
		assertEquals(HOME + "app.aspx", web().getLastLoadedUrl());
	}

	@Test
	public void optionsMenuHasTenItemsThatLoadPagesAndShowTheVersion() throws Exception {
		launch();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(10, menu.size());
		// clickMenuItem takes a menu item id, not a position: id 6 opens the bazi page, and id 10
		// opens the dialog that shows the version name.
		shadowOf(activity).clickMenuItem(6);
		assertEquals(HOME + "bazi.aspx", web().getLastLoadedUrl());
		shadowOf(activity).clickMenuItem(10);
		assertTrue(latestDialog().getMessage().toString().contains("版本号：1.0，"));
	}

	@Test
	public void linksStayInsideForTheSiteAndItsPartnersAndOpenOutsideOtherwise() throws Exception {
		launch();
		// Pages of the site, one listed outside host and the bundled error page all load inside
		// the web view, and the client returns true after loading the URL itself.
		for (String url : new String[] {"https://mapi.alipay.com/pay?id=1", HOME + "bazi.aspx", ERROR_PAGE}) {
			assertTrue(client().shouldOverrideUrlLoading(webView, url));
			assertEquals(url, web().getLastLoadedUrl());
		}
		client().shouldOverrideUrlLoading(webView, HOME + "youhuiquan.aspx");
		// Before any share has succeeded, the coupon page is loaded with no extra headers;
		// WeixinShareTest checks the case after a success.
		assertTrue(web().getLastAdditionalHttpHeaders().isEmpty());

		// Any other host is handed to the system as an ACTION_VIEW intent. The client still
		// returns true, so the web view does not load that URL itself.
		assertTrue(client().shouldOverrideUrlLoading(webView, "http://www.example.org/page"));
		Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://www.example.org/page", outside.getDataString());
	}

	@Test
	public void offlinePageStartOrLoadErrorShowsTheErrorPageWhichRetriesThroughTheBridge() throws Exception {
		launch();
		setOnline(false);
		Thread.sleep(5100); // the error toast waits five seconds after the start
		client().onPageStarted(webView, HOME + "ceming.aspx", null);
		assertEquals(ERROR_PAGE, web().getLastLoadedUrl());
		assertEquals("网络错误，请检查网络是否连接。", ShadowToast.getTextOfLatestToast());

		// The error page's retry goes through the JavaScript interface registered as control;
		// calling it directly acts as the page's script would.
		JavaScriptHelper control = (JavaScriptHelper) web().getJavascriptInterface("control");
		// While offline the retry only toasts; once online, the retry reloads the page whose start
		// failed.
		control.reloadUrl(false);
		waitUntil(() -> "网络好像没有连接哦，无法打开。".equals(ShadowToast.getTextOfLatestToast()));
		setOnline(true);
		control.reloadUrl();
		waitUntil(() -> (HOME + "ceming.aspx").equals(web().getLastLoadedUrl()));

		// A load error also switches to the error page; -2 is the web view's host lookup failure
		// code.
		client().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", HOME + "zidian.aspx");
		assertEquals(ERROR_PAGE, web().getLastLoadedUrl());

		int toasts = ShadowToast.shownToastCount();
		// makeToast ignores an empty message. It also stays silent while a page of the listed
		// outside host is loading, so the latest toast still shows the earlier text.
		control.makeToast("");
		assertEquals(toasts, ShadowToast.shownToastCount());
		control.makeToast("已复制");
		assertEquals("已复制", ShadowToast.getTextOfLatestToast());
		client().onPageStarted(webView, "https://mapi.alipay.com/pay?id=1", null);
		control.makeToast("支付页的提示");
		assertEquals("已复制", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void networkChangeUpdatesTheTitleAndTellsThePage() throws Exception {
		launch();
		setOnline(false);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(activity.getMainLooper()).idle();
		assertEquals("太极鱼起名(未连接)", title().getText().toString());
		// The page is told of the change by loading a javascript: URL that calls CheckNet with 0
		// for offline and 1 for online. The call is guarded, so a page without CheckNet does
		// nothing.
		assertEquals("javascript:if(CheckNet){CheckNet(0);}", web().getLastLoadedUrl());
		setOnline(true);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(activity.getMainLooper()).idle();
		assertEquals("太极鱼起名", title().getText().toString());
		assertEquals("javascript:if(CheckNet){CheckNet(1);}", web().getLastLoadedUrl());
	}

	@Test
	public void backKeyGoesBackInTheWebView() throws Exception {
		launch();
		// Two history entries give the web view a page to go back to, so the back key goes back
		// one page instead of finishing the activity.
		web().pushEntryToHistory(HOME);
		web().pushEntryToHistory(HOME + "qiming.aspx");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, web().getGoBackInvocations());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void imageLongPressSavesOpensOrSetsTheWallpaper() throws Exception {
		String image = HOME + "img/qrcode.aspx";
		Files.createDirectories(siteRoot.resolve("img"));
		// The server returns the bundled welcome picture under an image path, so saving, opening
		// and setting the wallpaper all work on a real PNG.
		Files.copy(Paths.get("src/main/assets/images/welcome.png"), siteRoot.resolve("img/qrcode.aspx"));
		launch();
		web().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));

		// The long-press list offers three actions by position. 0 saves through the download
		// manager into DCIM with the extension changed, so qrcode.aspx becomes qrcode.png. 1 opens
		// the image in the web view. 2 sets it as wallpaper from a background thread, hence the
		// wait.
		shadowOf(webView).getOnLongClickListener().onLongClick(webView);
		assertEquals(3, latestDialog().getItems().length);
		latestDialog().clickOnItem(0);
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = shadowOf(dm).getRequest(0);
		assertEquals(image, shadowOf(request).getUri().toString());
		assertTrue(shadowOf(request).getDestination().toString().endsWith("/DCIM/qrcode.png"));

		shadowOf(webView).getOnLongClickListener().onLongClick(webView);
		latestDialog().clickOnItem(1);
		assertEquals(image, web().getLastLoadedUrl());

		shadowOf(webView).getOnLongClickListener().onLongClick(webView);
		latestDialog().clickOnItem(2);
		WallpaperManager wm = WallpaperManager.getInstance(activity);
		waitUntil(() -> shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		// The wallpaper is stored at half the image's width, so 180 pixels become 90.
		assertEquals(180 / 2, shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
	}

	@Test
	public void usageReportCarriesAUidMadeOnceAndTheShareState() throws Exception {
		launch();
		// The first launch reports once. The share-success broadcast with wxcode 0 is then stored,
		// so the second launch's report carries hasshared 1, while the uid made on first use stays
		// the same.
		waitUntil(() -> reports().size() == 1);
		Intent shared = new Intent(MainActivity.WX_SHARE_MESSAGE).putExtra("wxcode", 0);
		activity.sendBroadcast(shared);
		shadowOf(activity.getMainLooper()).idle();
		launch();
		waitUntil(() -> reports().size() == 2);
		Uri first = Uri.parse(reports().get(0));
		Uri second = Uri.parse(reports().get(1));
		assertEquals("1.0", first.getQueryParameter("curversion"));
		assertEquals("android", first.getQueryParameter("platform"));
		assertEquals("SellaVex", first.getQueryParameter("app"));
		assertEquals("0", first.getQueryParameter("hasshared"));
		assertEquals("1", second.getQueryParameter("hasshared"));
		assertFalse(first.getQueryParameter("uid").isEmpty());
		assertEquals(first.getQueryParameter("uid"), second.getQueryParameter("uid"));
	}

	private List<String> reports() {
		return site.requests().stream().filter(u -> u.contains("/reportappusing.aspx?")).collect(Collectors.toList());
	}

	@Test
	public void desktopShortcutIsAddedOnTheFirstStartOnly() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		launch();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The first start sends the launcher's uninstall-shortcut broadcast before the install one
		// and records the shortcut key as "1". A later start finds that key and sends neither.
		List<String> shortcuts = sent.stream().map(Intent::getAction).filter(a -> a.endsWith("_SHORTCUT")).collect(Collectors.toList());
		assertEquals(List.of("com.android.launcher.action.UNINSTALL_SHORTCUT", "com.android.launcher.action.INSTALL_SHORTCUT"), shortcuts);
		assertEquals("1", MainActivity.getKeyValueData(MainActivity.SHORTCUT_ADDED_KEY, app));
		shadowOf(app).clearBroadcastIntents();
		launch();
		assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> i.getAction().endsWith("_SHORTCUT")));
	}

	@Test
	public void pageAlertShowsTheNativeDialogAndProgressMovesTheBar() throws Exception {
		launch();
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult r) {
			}
		});
		// Returning true tells the web view the alert was handled; the app shows it as its own
		// dialog.
		assertTrue(web().getWebChromeClient().onJsAlert(webView, HOME, "起名成功", result));
		assertEquals("提示", latestDialog().getTitle().toString());
		assertEquals("起名成功", latestDialog().getMessage().toString());
		web().getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress());
	}
}
