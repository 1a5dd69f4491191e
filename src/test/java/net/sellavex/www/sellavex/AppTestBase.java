/*
 * Base for the app tests. Before each test it starts a local site server on a fresh temporary
 * directory and routes the app's plain HTTP through it as a proxy, so every URL the app fetches
 * reaches that server and is recorded. After the test it stops the server. Subclasses call launch
 * to start the app and keep its activity and web view, then use waitUntil to let background
 * threads and the main looper settle.
 */
package net.sellavex.www.sellavex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stubs.SiteStub;

/** Starts the site stand-in for each test and the app as its launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Path siteRoot;
	protected SiteStub site;
	protected MainActivity activity;
	protected WebView webView;

	@Before
	public void startSite() throws Exception {
		siteRoot = Files.createTempDirectory("site");
		site = new SiteStub(0, siteRoot);
		// The proxy properties send the app's plain HTTP connections to the local server whatever
		// host the URL names, using the port the server reports.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(site.port()));
		// The share manager keeps one instance per app; each test has an app of its own.
		ReflectionHelpers.setStaticField(WeixinShareManager.class, "instance", null);
	}

	@After
	public void stopSite() {
		site.stop();
	}

	/** What the launcher does: asks for the app's launch intent and starts that activity. */
	static MainActivity launchApp() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launched = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives the activity through creation, start and resume as the system would before
		// the test touches its views.
		return (MainActivity) Robolectric.buildActivity(launched, intent).setup().get();
	}

	protected void launch() throws ClassNotFoundException {
		activity = launchApp();
		webView = activity.findViewById(R.id.webView1);
	}

	/** Installs an empty package of that name beside the app, as another app on the device. */
	static void installPackage(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	protected ShadowWebView web() {
		return shadowOf(webView);
	}

	/** Lets the app's threads and main looper run until the condition holds. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds with a 10 ms sleep give roughly five seconds before failing. Each round
		// drains the main looper first, so messages posted by background threads are handled
		// before the condition is checked.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
