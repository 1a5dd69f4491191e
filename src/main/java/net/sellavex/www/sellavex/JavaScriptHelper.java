package net.sellavex.www.sellavex;

import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.regex.Pattern;

public class JavaScriptHelper {

    // Only the site's own pages and the app's local pages may use the bridge; the partner sites
    // that also open in the app get nothing from it.
    private static final Pattern OWN_PAGES = Pattern.compile(
            "^(file:///android_asset/html/|https?://([a-z0-9-]+\\.)*fortune-app\\.example(:[0-9]+)?([/?#]|$))",
            Pattern.CASE_INSENSITIVE);

    private Handler handler = null;
    private WebView webView = null;

    public JavaScriptHelper(Handler hd, WebView web) {
        handler = hd;
        webView = web;
    }

    @JavascriptInterface
    public void reloadUrl() {
        reloadUrl(true);
    }


    @JavascriptInterface
    public void reloadUrl(final boolean silence) {

        if (handler != null && webView != null && calledByOwnPage()) {
            // JavaScript interface calls arrive off the UI thread, so the WebView load is posted
            // through the handler instead of run here.
            handler.post(new Runnable() {
                public void run() {
                    String url = MainActivity.curTryToLoadUrl;
                    if (MainActivity.isConnected(webView.getContext())) {
                        if (webView != null && url != null && !url.isEmpty()) {
                            webView.loadUrl(url);
                        }
                    } else {
                        // The no-argument overload always passes true, so it never toasts when the
                        // network is down.
                        if (!silence) {
                            makeToast("网络好像没有连接哦，无法打开。");
                        }
                    }
                }
            });
        }
    }


    @JavascriptInterface
    public void makeToast(String text) {
        // Null or empty text, or a call from another site's page, shows nothing.
        if (text != null && !text.isEmpty() && calledByOwnPage()) {
            Toast.makeText(webView.getContext(), text, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean calledByOwnPage() {
        String url = MainActivity.curPageUrl;
        return url != null && OWN_PAGES.matcher(url).find();
    }

}
