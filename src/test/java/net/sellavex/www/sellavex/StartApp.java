/*
 * Runs the app once under native graphics so its screen can be seen. It launches the app the way
 * the launcher would and gives the background threads about two seconds to answer. It then prints
 * the title, the last page, and the title and message of each alert dialog still showing. Finally
 * it renders the window into an image file.
 */
package net.sellavex.www.sellavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, not a test (surefire's default run leaves this name out): does the host's part, starts
 * the app from its launcher intent, prints what the screen shows and saves it to target/start.png.
 * With the site stand-in running (see README.md):
 *   mvn -B test -Dtest=StartApp -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = AppTestBase.launchApp();
		// 200 rounds of a 10 ms sleep, each draining the main looper, come to about two seconds;
		// answers arriving later are not printed.
		for (int i = 0; i < 200; i++) { // lets the update, promotion and report threads answer
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("title: " + ((TextView) activity.findViewById(R.id.titlebarTxt)).getText());
		System.out.println("page: " + shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
				System.out.println("dialog: " + shown.getTitle() + ": " + shown.getMessage());
			}
		}
		View window = activity.getWindow().getDecorView();
		// The decor view is measured and laid out at a fixed 480 by 800 before drawing, because
		// drawing needs a measured view. The bitmap has the same size, so nothing is clipped or
		// left empty.
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/start.png");
	}
}
