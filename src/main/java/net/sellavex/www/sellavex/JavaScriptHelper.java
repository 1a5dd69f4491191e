package net.sellavex.www.sellavex;

import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class JavaScriptHelper {

    private Handler handler = null;
    private WebView webView = null;

    public JavaScriptHelper(Handler hd, WebView web) {
        handler = hd;
        webView = web;
    }

    @android.webkit.JavascriptInterface
    public void reloadUrl() {
        reloadUrl(true);
    }


    @android.webkit.JavascriptInterface
    public void reloadUrl(final boolean silence) {

        if (handler != null && webView != null) {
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


    @android.webkit.JavascriptInterface
    public void makeToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && !text.isEmpty()) {
            Toast.makeText(webView.getContext(), text, Toast.LENGTH_LONG).show();
        }
    }

}
