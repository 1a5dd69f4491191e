/*
 * Tests the start-up update and promotion checks against files served from the site root. Each
 * test writes or copies update.xml or promotion.xml before launch, waits for the app to fetch it,
 * and checks the resulting dialog, toast, download request or stored key. A file that was never
 * written is simply absent from the server, which exercises the failure path.
 */
package net.sellavex.www.sellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

public class UpdateAndPromotionTest extends AppTestBase {
	static final String NO_NEW_UPDATE = "已经是最新版本了。";
	static final String NO_NEW_PROMOTION = "暂时没有新活动，敬请期待。";

	private void serve(String name, String xml) throws Exception {
		Files.writeString(siteRoot.resolve(name), xml);
	}

	private void serveStub(String name) throws Exception {
		// Stub files are read from the stubs folder, relative to the directory the tests run in.
		Files.copy(Paths.get("stubs", name), siteRoot.resolve(name));
	}

	private long fetched(String name) {
		return site.requests().stream().filter(u -> u.endsWith("/" + name)).count();
	}

	/** Waits for the n-th fetch of a file, then lets its answer reach the screen. */
	private void awaitAnswer(String name, int n) throws Exception {
		waitUntil(() -> fetched(name) >= n);
		// A counted fetch does not mean its answer has been handled. The 300 ms pause lets the
		// background thread parse the answer and post its result before the main looper is
		// drained.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newerVersionIsOfferedAndItsApkDownloaded() throws Exception {
		serveStub("update.xml");
		launch();
		waitUntil(() -> dialog() != null);
		assertEquals("软件更新", shadowOf(dialog()).getTitle().toString());
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("1.1"));
		press(DialogInterface.BUTTON_POSITIVE);
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals("http://m.fortune-app.example/download/sellavex-1.1.apk",
				shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
	}

	@Test
	public void sameVersionToastsOnlyWhenForced() throws Exception {
		// Version 1 equals the installed version code, so the start check shows nothing, and only
		// the forced check from menu item 8 toasts.
		serve("update.xml", "<update><version>1</version><name>1.0</name><url>http://m.fortune-app.example/a.apk</url></update>");
		launch();
		awaitAnswer("update.xml", 1);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(dialog());
		shadowOf(activity).clickMenuItem(8);
		waitUntil(() -> NO_NEW_UPDATE.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(dialog());
	}

	@Test
	public void missingOrBrokenUpdateXmlShowsNothing() throws Exception {
		launch();
		shadowOf(activity).clickMenuItem(8);
		// The count is 2 because the start check already fetched once, and each forced check adds
		// one more. An absent file, cut-off XML and XML without a version all end silently.
		awaitAnswer("update.xml", 2);
		serve("update.xml", "<update><version>2</vers");
		shadowOf(activity).clickMenuItem(8);
		awaitAnswer("update.xml", 3);
		serve("update.xml", "<update><name>2.0</name></update>");
		shadowOf(activity).clickMenuItem(8);
		awaitAnswer("update.xml", 4);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void promotionIsOfferedAndItsOkLeadsTheWebViewToItsUrl() throws Exception {
		serveStub("promotion.xml");
		launch();
		waitUntil(() -> dialog() != null);
		assertEquals("最新活动", shadowOf(dialog()).getTitle().toString());
		assertEquals("分享到微信，即可领取起名优惠券一张！", shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://m.fortune-app.example/youhuiquan.aspx", web().getLastLoadedUrl());
		// Accepting loads the promotion's URL and stores its version under
		// Ignore_Promotion_Version.
		assertEquals("1", MainActivity.getKeyValueData("Ignore_Promotion_Version", activity));

		installPackage("com.example.other");
		Intent sent = new Intent(MainActivity.PROMOTION_URL_MESSAGE).putExtra("promotion_url", "http://www.example.org/");
		// A promotion URL broadcast sent from another package's context leaves the web view where
		// it was.
		activity.createPackageContext("com.example.other", 0).sendBroadcast(sent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://m.fortune-app.example/youhuiquan.aspx", web().getLastLoadedUrl());
	}

	@Test
	public void answeredPromotionIsOfferedAgainOnlyWhenForced() throws Exception {
		serveStub("promotion.xml");
		launch();
		waitUntil(() -> dialog() != null);
		press(DialogInterface.BUTTON_NEGATIVE);
		// Resetting clears the earlier dialog, so null below means the second start offered
		// nothing.
		ShadowAlertDialog.reset();
		launch();
		awaitAnswer("promotion.xml", 2);
		assertNull(dialog());
		assertNull(ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.imageViewMenu).performClick();
		// Menu entry 5 is the forced promotion check, which offers the promotion again after it
		// was declined.
		shadowOf(dialog()).clickOnItem(5);
		waitUntil(() -> dialog() != null && "最新活动".equals(shadowOf(dialog()).getTitle().toString()));
	}

	@Test
	public void promotionVersionZeroSaysThereIsNoneNew() throws Exception {
		// Version 0 means nothing is on offer, so the start check toasts that there is nothing new
		// and shows no dialog.
		serve("promotion.xml", "<promotion><version>0</version><desc></desc><url></url></promotion>");
		launch();
		waitUntil(() -> NO_NEW_PROMOTION.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(dialog());
	}
}
