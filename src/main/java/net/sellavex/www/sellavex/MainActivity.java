/*
 * Shows the site inside a WebView, with five bottom buttons, a custom title bar and a menu around
 * it. Links that match OpenInnerDomains stay in the WebView and all other links go to outside
 * apps. When the device is offline or a load fails, showErrorPage swaps the remote page for a
 * bundled asset page chosen by its URL. A single BroadcastReceiver handles connectivity changes,
 * promotion URLs and share results, and the SharedPreferences file "Data" holds the share flag,
 * the device id and the shortcut flag. onCreate wires everything up and registers the receiver,
 * which onDestroy unregisters.
 */
package net.sellavex.www.sellavex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity that owns the WebView, its clients and the navigation controls; all UI callbacks here
 * run on the main thread, except the Thread subclasses started from setWallpaper and onCreate.
 */
public class MainActivity extends Activity {

	public static String curTryToLoadUrl="http://m.fortune-app.example/";
	// The page now in the WebView; JavaScriptHelper serves only the site's own pages.
	public static volatile String curPageUrl=null;
	public static String WX_SHARE_MESSAGE="WX_SHARE_MESSAGE";
	public static String PROMOTION_URL_MESSAGE="PROMOTION_URL_MESSAGE";
	public static String WX_SHARE_SUCCESS="WX_SHARE_SUCCESS";
	public static String UNIQUEID_KEY="UNIQUEID_KEY";
	public static String SHORTCUT_ADDED_KEY="SHORTCUT_ADDED_KEY";
	private WebView webView;  
	private Handler handler = new Handler();
	private String homeUrl="http://m.fortune-app.example/";
	private String jiemengUrl="http://m.fortune-app.example/jiemeng.aspx";
	private String cemingUrl="http://m.fortune-app.example/ceming.aspx";
	private String qimingUrl="http://m.fortune-app.example/qiming.aspx";
	private String introUrl="http://m.fortune-app.example/about.aspx";
	private String loginUrl="http://m.fortune-app.example/denglu.aspx";
	private String registerUrl="http://m.fortune-app.example/zhuce.aspx";
	private String baziUrl="http://m.fortune-app.example/bazi.aspx";
	private String gongsiUrl="http://m.fortune-app.example/gongsi.aspx";
	private String gongsicmUrl="http://m.fortune-app.example/gongsiceing.aspx";
	private String expertUrl="http://m.fortune-app.example/zhuanjia.aspx";
	private String expertGSUrl="http://m.fortune-app.example/gongsi.aspx";
	private String youhuiquanUrl="http://m.fortune-app.example/youhuiquan.aspx";
	private String zidianUrl="http://m.fortune-app.example/zidian.aspx";
	private String suanmingUrl="http://m.fortune-app.example/suanming.aspx";
	private String xingzuoUrl="http://m.fortune-app.example/xingzuo.aspx";
	private String appUrl="http://m.fortune-app.example/app.aspx";
	private String wnlUrl="http://m.fortune-app.example/wannianli2.aspx";
	private String localWanNianLi="file:///android_asset/html/wannianli2.html";
	private String haomaUrl="http://m.fortune-app.example/haoma.aspx";
	private String wenkuUrl="http://m.fortune-app.example/wk/";
	private String guanyinUrl="http://m.fortune-app.example/guanyin.aspx";
	private String qianmingUrl="http://m.fortune-app.example/qianming.aspx";
	private String chongzhiUrl="http://m.fortune-app.example/chongzhi.aspx";
	private String aboutUrl="file:///android_asset/html/about.html";
	private String localHomeUrl="file:///android_asset/html/home.html";
	private String localErrorUrl="file:///android_asset/html/error.html";
	private String localQimingUrl="file:///android_asset/html/qiming.html";
	private String localCemingUrl="file:///android_asset/html/ceming.html";
	private String localBaziUrl="file:///android_asset/html/bazi.html";
	private String localGongSi="file:///android_asset/html/gongsiqiming.html";
	private String localGongSiCM="file:///android_asset/html/gongsiceming.html";
	private String localExpert="file:///android_asset/html/zhuanjia.html";
	private String localZidian="file:///android_asset/html/zidian.html";
	private String localSM="file:///android_asset/html/suanming.html";
	private String localXingzuo="file:///android_asset/html/xingzuo.html";
	private String localApp="file:///android_asset/html/app.html";
	private String localJiemeng="file:///android_asset/html/jiemeng.html";
	private String localHaoma="file:///android_asset/html/haoma.html";
	private String localWenku="file:///android_asset/html/wenku.html";
	private String localGuanyin="file:///android_asset/html/guanyin.html";
	private String localQianming="file:///android_asset/html/qianming.html";
	private String localChongzhi="file:///android_asset/html/chongzhi.html";
	/**
	 * Stays true until the first connectivity broadcast has been handled, so that broadcast never
	 * raises the "connected" toast.
	 */
	private boolean isFirstLoad = true;
	/**
	 * Compiled in onCreate and read by shouldOverrideUrlLoading to decide which URLs load inside
	 * the WebView.
	 */
	private Pattern OpenInnerDomains = null;
	/**
	 * Both toast timestamps start at epoch 0, so the first toast of each kind always passes its
	 * interval check.
	 */
	private Date lastNetErrorShowTime = new Date(0);
	private Date lastNetOkShowTime = new Date(0);
	/**
	 * Dispatches on the intent action, which is connectivity change, promotion URL or share
	 * result. It is registered in onCreate for exactly these three actions.
	 */
	private BroadcastReceiver systemReceiver =new BroadcastReceiver() {  
		public void onReceive(Context context, Intent intent) {  
			Log.e("MainActivity", "接收系统动态注册广播消息");
			// Pushes the new state into the page by calling CheckNet, if the page defines it, with
			// 1 when online and 0 when offline.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				boolean netOK=isConnected(context);	
				if(webView!=null){
					webView.loadUrl("javascript:if(CheckNet){CheckNet("+(netOK?1:0)+");}");					
				}
				String appName=context.getResources().getString(R.string.app_name_short);
				if (netOK == true){
					((TextView)findViewById(R.id.titlebarTxt)).setText(appName);
				}else{
					((TextView)findViewById(R.id.titlebarTxt)).setText(appName + "(未连接)");
				}									
				
				// Toasts appear only while this app is in front, and each kind is throttled:
				// 900000 ms is 15 minutes between "connected" toasts and 1800000 ms is 30 minutes
				// between "not connected" toasts.
				if(isRunningForeground(MainActivity.this)){
					// A connectivity broadcast that arrives 10 minutes after the last "connected"
					// toast gives a 600000 ms gap, which is below 900000, so no toast is shown and
					// lastNetOkShowTime keeps its old value.
					if (netOK == true && isFirstLoad==false){
						Date now=new Date();
						if(now.getTime() - lastNetOkShowTime.getTime() >= 900000){
							Toast.makeText(MainActivity.this,R.string.net_connected, Toast.LENGTH_LONG).show();
							lastNetOkShowTime=now;
						}
					}else if (netOK == false){
						Date now=new Date();
						if(now.getTime()- lastNetErrorShowTime.getTime() >= 1800000){
							Toast.makeText(MainActivity.this, R.string.net_not_connected,Toast.LENGTH_LONG).show();
							lastNetErrorShowTime=now;
						}
					}
				}
				// Cleared after every connectivity broadcast, whether or not a toast was shown.
				isFirstLoad=false;
			}else if(intent.getAction().equals(PROMOTION_URL_MESSAGE)){
				Log.e("MainActivity",PROMOTION_URL_MESSAGE);
				// The extras must carry a "promotion_url" string, and that URL is loaded directly
				// without the OpenInnerDomains check.
				Bundle param=intent.getExtras();
				if(param!=null){	
					Log.e("MA promtion url", param.getString("promotion_url"));
					webView.loadUrl(param.getString("promotion_url"));
				}				
			}else if(intent.getAction().equals(WX_SHARE_MESSAGE)){
				Log.e("MainActivity",WX_SHARE_MESSAGE);
				Bundle param=intent.getExtras();
				if(param!=null){	
					Log.e("MainActivity wxcode", param.getInt("wxcode")+"");
					// wxcode is compared against the BaseResp.ErrCode constants; any other code is
					// ignored without a message.
					switch(param.getInt("wxcode")){
						case BaseResp.ErrCode.ERR_OK:
							Toast.makeText(MainActivity.this, R.string.weixin_share_ok, Toast.LENGTH_LONG).show();
							// On success the flag is persisted and also set as a cookie for
							// youhuiquanUrl, so both the router and the usage report can see that
							// a share happened.
							saveKeyValueData(MainActivity.WX_SHARE_SUCCESS,"1",MainActivity.this);
							MainActivity.synCookies(MainActivity.this, youhuiquanUrl, WX_SHARE_SUCCESS + "=1");
							break;
						case BaseResp.ErrCode.ERR_USER_CANCEL:
							Toast.makeText(MainActivity.this, R.string.weixin_share_cancel, Toast.LENGTH_LONG).show();
							break;
						case BaseResp.ErrCode.ERR_AUTH_DENIED:
							Toast.makeText(MainActivity.this, R.string.weixin_share_reject, Toast.LENGTH_LONG).show();
							break;
						default:
							break;
					}				
				}	
			}
		}
	};	
	boolean mIsErrorPage=false;
	View mErrorView=null;
	RelativeLayout webParentView=null;
	/**
	 * Starts at creation time rather than epoch 0, so showErrorPage shows no toast during the
	 * first five seconds after onCreate.
	 */
	Date lastShowNetErrorTime=new Date();
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and setFeatureInt
		// can only apply the titlebar layout after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.activity_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		
		OpenInnerDomains=Pattern.compile("^(javascript:|file:///android_asset/html/|https?://([a-z0-9-]+\\.)*(fortune-app\\.example|alipay\\.com|tenpay\\.com|yeepay\\.com|qq\\.com|renren\\.com|192\\.168\\.1\\.109)(:[0-9]+)?([/?#]|$))" , Pattern.CASE_INSENSITIVE);  

		webView =(WebView) findViewById(R.id.webView1);
		// The welcome image covers the WebView until onPageFinished or onReceivedError calls
		// hideWelcomeView.
		showWelcomeView();		
		Button btHome=(Button)findViewById(R.id.btHome);
		Button btJiemeng=(Button)findViewById(R.id.btJiemeng);
		Button btCeming=(Button)findViewById(R.id.btCeming);
		Button btQiming =(Button)findViewById(R.id.btQiming);
		Button btExpert =(Button)findViewById(R.id.btExpert);
	
		Drawable drawable;
		// Each button's top icon is drawn at its intrinsic size divided by 1.6; for example, a
		// 96-pixel icon gets 60-pixel bounds after the Double is truncated to int.
		final double drawableScale=1.6;
		int sysVersion=Build.VERSION.SDK_INT;
		// The two-argument getDrawable with a null theme is used only on Lollipop and later, where
		// that overload exists.
		if(sysVersion>=Build.VERSION_CODES.LOLLIPOP){
			drawable = getResources().getDrawable(R.mipmap.tjyhome,null);
		}else{
			drawable = getResources().getDrawable(R.mipmap.tjyhome);
		}		
		drawable.setBounds(0, 0, new Double(drawable.getIntrinsicWidth()/drawableScale).intValue(), new Double(drawable.getIntrinsicHeight()/drawableScale).intValue());
		btHome.setCompoundDrawables(null,drawable,null,null);
		if(sysVersion>=Build.VERSION_CODES.LOLLIPOP){
			drawable = getResources().getDrawable(R.mipmap.tjyradius,null);
		}else{
			drawable = getResources().getDrawable(R.mipmap.tjyradius);
		}
		drawable.setBounds(0, 0, new Double(drawable.getIntrinsicWidth()/drawableScale).intValue(), new Double(drawable.getIntrinsicHeight()/drawableScale).intValue());
		btQiming.setCompoundDrawables(null,drawable,null,null);
		if(sysVersion>=Build.VERSION_CODES.LOLLIPOP){
			drawable = getResources().getDrawable(R.mipmap.tjyjiemeng,null);
		}else{
			drawable = getResources().getDrawable(R.mipmap.tjyjiemeng);
		}
		drawable.setBounds(0, 0, new Double(drawable.getIntrinsicWidth()/drawableScale).intValue(), new Double(drawable.getIntrinsicHeight()/drawableScale).intValue());
		btJiemeng.setCompoundDrawables(null,drawable,null,null);
		if(sysVersion>=Build.VERSION_CODES.LOLLIPOP){
			drawable = getResources().getDrawable(R.mipmap.tjyceming,null);
		}else{
			drawable = getResources().getDrawable(R.mipmap.tjyceming);
		}
		drawable.setBounds(0, 0, new Double(drawable.getIntrinsicWidth()/drawableScale).intValue(), new Double(drawable.getIntrinsicHeight()/drawableScale).intValue());
		btCeming.setCompoundDrawables(null,drawable,null,null);
		if(sysVersion>=Build.VERSION_CODES.LOLLIPOP){
			drawable = getResources().getDrawable(R.mipmap.tjyzhuanjia,null);
		}else{
			drawable = getResources().getDrawable(R.mipmap.tjyzhuanjia);
		}
		drawable.setBounds(0, 0, new Double(drawable.getIntrinsicWidth()/drawableScale).intValue(), new Double(drawable.getIntrinsicHeight()/drawableScale).intValue());
		btExpert.setCompoundDrawables(null,drawable,null,null);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		String ua=webSettings.getUserAgentString();
		// Appends " SellaVex/" and the versionName from getVersion to the default user agent, so
		// the server can tell requests from this app.
		ua += (" SellaVex/" + getVersion() );
		webSettings.setUserAgentString(ua );
		Log.i("UA",ua );	
		final ProgressBar progressBar=(ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setMax(100);
		progressBar.setProgress(0);	
		// JavaScriptHelper is exposed to page scripts as window.control and receives the
		// main-thread handler and the WebView.
		webView.addJavascriptInterface(new JavaScriptHelper(handler, webView),
				"control");			
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {		
					return super.shouldInterceptRequest(view, url);	
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {	
				// Returning true tells the WebView that this method handled the URL, either by
				// loading it here or by starting another app.
				boolean handled=true;
				Matcher m = OpenInnerDomains.matcher(url); 				
				if (m.find()){
					// Only an exact, case-insensitive match of youhuiquanUrl gets the extra
					// WX_SHARE_SUCCESS header and cookie, and only after a successful share has
					// stored "1".
					if(url.compareToIgnoreCase(youhuiquanUrl)==0){
						Map<String, String> buf=new HashMap<String, String>();
						String temp=getKeyValueData(WX_SHARE_SUCCESS,MainActivity.this);
						if (temp!=null && temp.compareToIgnoreCase("1")==0){
							MainActivity.synCookies(webView.getContext(), url, WX_SHARE_SUCCESS + "=1");
							buf.put(WX_SHARE_SUCCESS, "1");
						}
						view.loadUrl(url,buf);	
					}else{
						view.loadUrl(url);	
					}
					// The bottom button highlight is updated at navigation time; onPageStarted
					// updates it again with the final URL.
					SetMainButtonsStatus(url);


				}else{
					// URLs outside the allowed domains go to whichever app handles ACTION_VIEW for
					// them, such as a browser or a dialer.
					try{  
						Intent it = new Intent(Intent.ACTION_VIEW);  
						it.setData(Uri.parse(url));  
						startActivity(it);
					}catch(Exception exc){
						// When no app can open the URL, returning false lets the WebView try to
						// load it itself.
						handled=false;
					}
				}  
				return handled;  				
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {				
				// curPageUrl keeps the URL exactly as given, while the checks below use a
				// lower-cased copy.
				curPageUrl=url;
				String s=url.toLowerCase();
				if(s!=null && !s.startsWith("file:///") && s.indexOf("fortune-app.example")!=-1){
					curTryToLoadUrl=s;
				}
				
				boolean netOK=MainActivity.isConnected(MainActivity.this);
				// A remote page on the site that starts loading while offline is replaced at once
				// by a bundled fallback, and the progress bar is not shown.
				if(netOK==false && s.indexOf("fortune-app.example")!=-1 && s.toLowerCase().startsWith("file:///")==false){
					showErrorPage(s);					  				 
				}else{
					progressBar.setVisibility(View.VISIBLE);
					SetMainButtonsStatus(s);
					
					super.onPageStarted(view, s, favicon);				
				}
				
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// Every finished load, including bundled fallback pages, hides the progress bar
				// and the welcome image and refreshes the title suffix.
				progressBar.setVisibility(View.INVISIBLE);
				hideWelcomeView();
				SetTitleWithNetStatus();				
				super.onPageFinished(view, url);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {				
				// Loading is stopped and the body cleared before the fallback page is loaded, so
				// the WebView's built-in error text is not left on screen.
				try{
					view.stopLoading();
				}catch(Exception exc){
					exc.printStackTrace();
				}
				view.loadUrl("javascript:document.body.innerHTML=\"\"" );
				hideWelcomeView();
				showErrorPage(failingUrl);
							
			}
			
		});

		webView.setOnKeyListener(new View.OnKeyListener() {  
			@Override  
			public boolean onKey(View v, int keyCode, KeyEvent event) {  
				// Only the key-down event is consumed, and only while there is history to go back
				// to; otherwise the key passes on to onKeyDown.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
						webView.goBack();
						return true;
					}  
				}
				return false;  
			}  

		});  

		webView.setWebChromeClient(new WebChromeClient(){
			@Override				
			public void onProgressChanged(WebView view, int newProgress) {
				final int progressScale=100;
				// Activity.setProgress expects a value from 0 to 10000, so the WebView's 0–100
				// value is scaled by 100; for example, 42 becomes 4200.
				MainActivity.this.setProgress(newProgress*progressScale);
				progressBar.setProgress(newProgress);
			}
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				new AlertDialog.Builder(view.getContext())  
				.setTitle("提示")  
				.setMessage(message)  
				.setPositiveButton("知道了", null)  
				.show();  

				// Returns at once to the page's alert() call without waiting for the dialog, which
				// then stays open on its own.
				result.cancel();  

				return true;
			}			

		});
		
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				final WebView.HitTestResult htr = webView.getHitTestResult();
				// Only images get the action list; item 0 saves the image, item 1 opens it in the
				// WebView and item 2 sets it as wallpaper, each using the image URL from getExtra.
				if (htr.getType() == WebView.HitTestResult.IMAGE_TYPE) {
					new AlertDialog.Builder(MainActivity.this)
					.setTitle("请选择您想要的操作")
							.setItems(R.array.image_long_click_event, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									downloadImage(htr.getExtra());
								} else if (which == 1) {
									webView.loadUrl(htr.getExtra());
								} else if (which == 2) {
									setWallpaper(htr.getExtra());
								}
							}
						}).show();
				}

				// Returning false lets the WebView's default long-press handling run as well.
				return false;
			}
		});
		

		ImageView wx=(ImageView)findViewById(R.id.imageViewWeixin);
		ImageView wxFriend=(ImageView)findViewById(R.id.imageViewWeixinFriend);
		ImageView menuIV=(ImageView)findViewById(R.id.imageViewMenu);

		wx.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// shareToWeixin takes 0 for this icon and 1 for the friend icon; type 1 also
				// selects the longer title.
				shareToWeixin(0);				
			}			
		});

		wxFriend.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				shareToWeixin(1);				
			}			
		});
		menuIV.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this); 	        	  	        	
				builder.setItems(MainActivity.this.getResources().getStringArray(R.array.ItemArray),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.out.println(which);
						// Item positions follow the order of R.array.ItemArray: expert page,
						// fortune page, the two share types, update check, promotion check and the
						// app page.
						if (which == 0) {
							webView.loadUrl(expertUrl);
						}else if(which==1){
							webView.loadUrl(suanmingUrl);
						}  
						else if (which == 2) {
							shareToWeixin(0);
						} else if (which == 3) {
							shareToWeixin(1);
						} else if(which==4){
							UpdateManager manager=new UpdateManager(MainActivity.this);
							manager.checkUpdate(true);
						}else if(which==5){
							PromotionManager promotion=new PromotionManager(MainActivity.this);
							promotion.checkPromotion(true);
						}else if(which==6){
							webView.loadUrl(appUrl);
						}
						dialog.dismiss(); 
					}
				});  	        
				builder.show();  

			}		

		});


		btHome.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Button b=(Button)v;
				// The pressed button is highlighted before loading starts; SetMainButtonsStatus
				// later confirms the highlight from the URL.
				SetButtonColors(b,true);
				webView.loadUrl(homeUrl);
			}
		});

		btQiming.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Button b=(Button)v;
				SetButtonColors(b,true);
				webView.loadUrl(qimingUrl);
			}
		});

		btJiemeng.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Button b=(Button)v;
				SetButtonColors(b,true);
				webView.loadUrl(jiemengUrl);
			}
		});

		btCeming.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Button b=(Button)v;
				SetButtonColors(b,true);
				webView.loadUrl(cemingUrl);
			}
		});

		btExpert.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Button b=(Button)v;
				SetButtonColors(b,true);
				webView.loadUrl(expertUrl);
			}
		});

		ImageView titlebarIV= (ImageView) findViewById(R.id.titlebarIcon);
		Bitmap  bitmap = getImageFromAssetsFile(webView.getContext(),"images/titlebarlogo.png");
		titlebarIV.setScaleType(ScaleType.FIT_CENTER);
		titlebarIV.setImageBitmap(bitmap);

		// The bitmap comes from the bundled images folder and is null if that file is missing.
		if(titlebarIV !=null){
			titlebarIV.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					webView.loadUrl(homeUrl);
				}
			});
		}		
		ImageView titlebarOverflow= (ImageView) findViewById(R.id.titlebarOverflow);
		if(titlebarOverflow !=null){
			titlebarOverflow.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
				}
			});			
		}
		// First load of the home page; if the device is offline, onPageStarted turns this into the
		// bundled home page.
		webView.loadUrl(homeUrl);

		IntentFilter filter = new IntentFilter(); 
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WX_SHARE_MESSAGE);
		filter.addAction(PROMOTION_URL_MESSAGE);
		// Only this app (and the system) may send these: the permission is signature-level.
		registerReceiver(systemReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		// Update, promotion and usage-report work all start on every onCreate, and the usage
		// report runs on its own thread.
		UpdateManager manager = new UpdateManager(this);
		manager.checkUpdate();
		new reportAppUsingThread().start();
		PromotionManager promotion=new PromotionManager(this);
		promotion.checkPromotion();	
		// getShortcutToDesktopIntent returns null once SHORTCUT_ADDED_KEY is "1", so the launcher
		// shortcut is set up only once per install. Any older shortcut with the same name is
		// removed first, and the flag is saved after the install broadcast.
		Intent shortcutIntent = getShortcutToDesktopIntent(this);
		if(shortcutIntent!=null){
			deleteShortCut(this);
			sendBroadcast(shortcutIntent);
			saveKeyValueData(SHORTCUT_ADDED_KEY,"1",this);
		}
		
	}
	@Override
	protected void onPause() {
		System.out.println("FirstAcvity --->onPause");
		super.onPause();
	}
	@Override
	protected void onRestart() {
		System.out.println("FirstAcvity --->onRestart");
		super.onRestart();
	}
	@Override
	protected void onResume() {
		System.out.println("FirstAcvity --->onResume");
		SetTitleWithNetStatus();
		super.onResume();
	}
	@Override
	protected void onStart() {
		System.out.println("FirstAcvity --->onStart");
		super.onStart();
	}
	@Override
	protected void onStop() {
		System.out.println("FirstAcvity --->onStop");
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate; the receiver refers to this activity's views,
		// so it must not outlive it.
		unregisterReceiver(systemReceiver);
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled=false;
		// Back with no WebView history, or any other key, falls through to the default Activity
		// handling, which finishes the activity on Back.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			if(webView.canGoBack())
			{
				webView.goBack();
				handled=true;
			}
		}
		if(handled==false){
			handled=super.onKeyDown(keyCode,event);
		}
		return handled;
	}	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		

		// Item ids 1–10 here must match the cases in onOptionsItemSelected; ids 5 and 7 both open
		// expertUrl.
		menu.add(0, 1, 0, "首页").setIcon(R.mipmap.tjyhome);
		menu.add(0, 2, 1, "智能起名").setIcon(R.mipmap.tjyradius);
		menu.add(0, 3, 2, "姓名测试").setIcon(R.mipmap.tjyceming);
		menu.add(0, 4, 3, "周公解梦").setIcon(R.mipmap.tjyjiemeng);
		menu.add(0, 5, 4, "专家起名").setIcon(R.mipmap.tjyzhuanjia);
		menu.add(0, 6, 5, "八字查询");
		menu.add(0, 7, 6, "专家起名");                
		menu.add(0, 8, 7, "检查更新");
		menu.add(0, 9, 8, "最新活动");
		menu.add(0, 10, 9, "版  本  号");

		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {

		// Show icons in the overflow menu via the hidden MenuBuilder method
		if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
			// The check goes by simple class name, so any other Menu implementation is left
			// unchanged; reflection failures are only logged.
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod(
							"setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always returns false after handling, so the event is still offered to any other
		// handlers.
		switch (item.getItemId())  {
		case 1:
			webView.loadUrl(homeUrl);
			break;
		case 2:
			webView.loadUrl(qimingUrl);
			break;
		case 3:
			webView.loadUrl(cemingUrl);
			break;
		case 4:
			webView.loadUrl(jiemengUrl);
			break;
		case 5:
			webView.loadUrl(expertUrl);
			break;
		case 6:
			webView.loadUrl(baziUrl);
			break;
		case 7:
			webView.loadUrl(expertUrl);
			break;
		case 8:
			UpdateManager manager=new UpdateManager(this);
			manager.checkUpdate(true);
			break;
		case 9:
			PromotionManager promotion=new PromotionManager(this);
			promotion.checkPromotion(true);
			break;
		case 10:
			new AlertDialog.Builder(this)
			.setTitle("当前版本号")
			.setMessage("太极鱼起名算命客户端版本号：" + getVersion() + "，@太极鱼www.fortune-app.example版权所有。")
			.setPositiveButton("OK", null).show();			
			break;
		}		
		return false;
	}

	/**
	 * Picks a bundled page for the URL that failed, falls back to error.html when no matching
	 * asset exists, and loads it. Every exception is caught and logged, so a null URL just leaves
	 * the page unchanged.
	 */
	protected void showErrorPage(String curUrl){
		try{
			String s=curUrl.toLowerCase();
			String goLocalUrl=this.localErrorUrl;
			if(webView !=null ){
				Date now=new Date();
				// The toast is limited to one every 5000 ms, however many loads fail in that time.
				if(now.getTime() - lastShowNetErrorTime.getTime() > 5000){
					Toast.makeText(webView.getContext(), "网络错误，请检查网络是否连接。", Toast.LENGTH_LONG).show();
					lastShowNetErrorTime=now;
				}
				
				// Clears the current body first, so a half-loaded remote page does not show while
				// the asset loads.
				webView.loadUrl("javascript:document.body.innerHTML=''" + ";" );
				// Most pages need an exact match, but jiemeng, haoma, guanyin, qianming and
				// chongzhi are matched by prefix. For example, "…/jiemeng.aspx?id=3" maps to
				// jiemeng.html, while "…/qiming.aspx?a=1" maps to nothing and ends on error.html.
				if(s.compareToIgnoreCase(homeUrl)==0){
					goLocalUrl=localHomeUrl;
				}else if(s.compareToIgnoreCase(qimingUrl)==0){
					goLocalUrl=localQimingUrl;
				}else if(s.compareToIgnoreCase(cemingUrl)==0){
					goLocalUrl=localCemingUrl;
				}else if(s.compareToIgnoreCase(baziUrl)==0){
					goLocalUrl=localBaziUrl;
				}else if(s.compareToIgnoreCase(gongsiUrl)==0){
					goLocalUrl=localGongSi;
				}else if(s.compareToIgnoreCase(gongsicmUrl)==0){
					goLocalUrl=localGongSiCM;
				}else if(s.compareToIgnoreCase(expertUrl)==0){
					goLocalUrl=localExpert;
				}
				else if(s.compareToIgnoreCase(zidianUrl)==0){
					goLocalUrl=localZidian;
				}
				else if(s.compareToIgnoreCase(suanmingUrl)==0){
					goLocalUrl=localSM;
				}
				else if(s.compareToIgnoreCase(introUrl)==0){
					goLocalUrl=aboutUrl;
				}
				else if(s.compareToIgnoreCase(xingzuoUrl)==0){
					goLocalUrl=localXingzuo;
				}
				else if(s.compareToIgnoreCase(appUrl)==0){
					goLocalUrl=localApp;
				}else if(s.compareToIgnoreCase(wnlUrl)==0){
					goLocalUrl=localWanNianLi;
				}else if(s.startsWith(jiemengUrl)){
					goLocalUrl=localJiemeng;
				}else if(s.startsWith(haomaUrl)){
					goLocalUrl=localHaoma;
				}else if(s.compareToIgnoreCase(wenkuUrl)==0){
					goLocalUrl=localWenku;
				}else if(s.startsWith(guanyinUrl)){
					goLocalUrl=localGuanyin;
				}else if(s.startsWith(qianmingUrl)){
					goLocalUrl=localQianming;
				}else if(s.startsWith(chongzhiUrl)){
					goLocalUrl=localChongzhi;
				} else{
					goLocalUrl=this.localErrorUrl;	    				
				}
				// A mapped file that is not actually bundled also falls back to error.html.
				if(bAssetsFileExists(goLocalUrl)==false){
					goLocalUrl=this.localErrorUrl;
				}
				webView.loadUrl(goLocalUrl);
			}
			mIsErrorPage=true;

		}catch(Exception exc1){
			Log.d("exc",exc1.getMessage());
		}
	}
	protected boolean bAssetsFileExists(String pt){
		AssetManager mAssetManager = getAssets();
		try {
			String[] names= mAssetManager.list("html");                		
			for(int i=0;i<names.length;i++){
				Log.d("FILES", names[i]);
				if( ("file:///android_asset/html/" + names[i]).equals(pt.trim())==true ){
					System.out.println(pt+"文件存在！！！！");
					return true;
				}
			}
		}
		catch(IOException e){
			e.printStackTrace();
		}
		System.out.println("不存在！");
		return false;
	}
	protected void hideErrorPage(){

	}

	/**
	 * Makes showWelcomeView run once per activity instance; hideWelcomeView only hides the image
	 * and does not reset this flag.
	 */
	private boolean welcomeShown=false;
	protected void showWelcomeView(){		
		if(welcomeShown==false){
			ImageView imageViewWelcome= (ImageView) findViewById(R.id.imageWelcome);
			Bitmap  bitmap = getImageFromAssetsFile(webView.getContext(),"images/welcome.png");
			imageViewWelcome.setScaleType(ScaleType.FIT_CENTER);
			imageViewWelcome.setImageBitmap(bitmap);
			imageViewWelcome.setVisibility(View.VISIBLE);
			welcomeShown=true;
		}		
	}
	/**
	 * Safe to call again and again; it only sets the image to INVISIBLE.
	 */
	protected void hideWelcomeView(){
		ImageView imageViewWelcome= (ImageView) findViewById(R.id.imageWelcome);
		imageViewWelcome.setVisibility(View.INVISIBLE);
	}

	/**
	 * Picks the button to highlight from the URL; a URL that matches no button clears every
	 * highlight.
	 */
	protected void SetMainButtonsStatus(String url){
		String tempUrl=url.toLowerCase();
		Button btHome=(Button)findViewById(R.id.btHome);
		Button btJiemeng=(Button)findViewById(R.id.btJiemeng);
		Button btCeming=(Button)findViewById(R.id.btCeming);
		Button btQiming =(Button)findViewById(R.id.btQiming);
		Button btExpert =(Button)findViewById(R.id.btExpert);	    	

		// ".aspx" URLs get a trailing slash before matching; "…/jiemeng.aspx" becomes
		// "…/jiemeng.aspx/", which still starts with jiemengUrl, and homeUrl already ends with
		// "/".
		if(tempUrl.endsWith("/")==false && tempUrl.endsWith(".aspx")){
			tempUrl +="/";
		}
		if(tempUrl.compareToIgnoreCase(homeUrl)==0 || tempUrl.compareToIgnoreCase(localHomeUrl)==0){	    	
			this.SetButtonColors(btHome,true);
		}else if(tempUrl.startsWith(jiemengUrl) || tempUrl.startsWith(localJiemeng)){	    	

			this.SetButtonColors(btJiemeng,true);
		}else if(tempUrl.startsWith(cemingUrl) || tempUrl.compareToIgnoreCase(localCemingUrl)==0){

			this.SetButtonColors(btCeming,true);
		}else if(tempUrl.startsWith(qimingUrl)||tempUrl.compareToIgnoreCase(localQimingUrl)==0){ 	

			this.SetButtonColors(btQiming,true);
		}else if(tempUrl.startsWith(expertUrl) || tempUrl.startsWith(expertGSUrl)  || tempUrl.startsWith(localExpert) || tempUrl.startsWith(localGongSi)){	    

			this.SetButtonColors(btExpert,true);
		}
		else{
			this.SetButtonColors(null,true);	    	
		}	    	
	}
	/**
	 * Highlights curBt with red text and the bottom-border drawable, and gives every other button
	 * black text on a transparent background; passing null resets all five.
	 */
	protected void SetButtonColors(Button curBt,Boolean hideErrorView){
		Button btHome=(Button)findViewById(R.id.btHome);
		Button btJiemeng=(Button)findViewById(R.id.btJiemeng);
		Button btCeming=(Button)findViewById(R.id.btCeming);
		Button btQiming =(Button)findViewById(R.id.btQiming);
		Button btExpert =(Button)findViewById(R.id.btExpert);
		btHome.setTextColor(btHome==curBt?Color.parseColor("#fd0136"):Color.parseColor("#000000"));
		btJiemeng.setTextColor(btJiemeng==curBt?Color.parseColor("#fd0136"):Color.parseColor("#000000"));
		btCeming.setTextColor(btCeming==curBt?Color.parseColor("#fd0136"):Color.parseColor("#000000"));
		btQiming.setTextColor(btQiming==curBt?Color.parseColor("#fd0136"):Color.parseColor("#000000"));
		btExpert.setTextColor(btExpert==curBt?Color.parseColor("#fd0136"):Color.parseColor("#000000"));
		// The current button is compared by reference, and findViewById returns the same instance,
		// so a button found elsewhere still compares equal.
		if(btHome==curBt){
			btHome.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bottom_border));
		}else{
			btHome.setBackgroundColor(btHome==curBt?Color.parseColor("#bbffffff"):Color.parseColor("#00ffffff"));
		}
		if(btJiemeng==curBt){
			btJiemeng.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bottom_border));
		}else{
			btJiemeng.setBackgroundColor(btJiemeng==curBt?Color.parseColor("#bbffffff"):Color.parseColor("#00ffffff"));	    			
		}
		if(btCeming==curBt){
			btCeming.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bottom_border));
		}else{
			btCeming.setBackgroundColor(btCeming==curBt?Color.parseColor("#bbffffff"):Color.parseColor("#00ffffff"));	    			
		}	    		
		if(btQiming==curBt){
			btQiming.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bottom_border));
		}else{
			btQiming.setBackgroundColor(btQiming==curBt?Color.parseColor("#bbffffff"):Color.parseColor("#00ffffff"));	    			
		}	    		
		if(btExpert==curBt){
			btExpert.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bottom_border));
		}else{
			btExpert.setBackgroundColor(btExpert==curBt?Color.parseColor("#bbffffff"):Color.parseColor("#00ffffff"));	    			
		}
		if(hideErrorView==true){
			this.hideErrorPage();	    		
		}

	}

	/**
	 * Converts with the display density and adds 0.5 to round; at density 2.0, 10.3 dip gives 20.6
	 * + 0.5 = 21.1, which truncates to 21 px.
	 */
	public static int dip2px(Context context, float dipValue){  
		float scale = context.getResources().getDisplayMetrics().density;  
		return (int) (dipValue * scale + 0.5f);  
	} 

	/**
	 * The reverse of dip2px; at density 2.0, 21 px gives 10.5 + 0.5 = 11 dip.
	 */
	public static int px2dip(Context context, float pxValue){  
		float scale = context.getResources().getDisplayMetrics().density;  
		return (int) (pxValue / scale + 0.5f);  
	} 

	/**
	 * Decodes a bitmap from a file path; returns null when the file can't be opened, and also when
	 * BitmapFactory can't decode it.
	 */
	public static Bitmap getLocalBitmap(String url)
	{
		Bitmap bitmap;
		try{
			FileInputStream fis = new FileInputStream(url);
			bitmap  = BitmapFactory.decodeStream(fis);
			fis.close();
			return bitmap;
		}
		catch(IOException e)			{
			e.printStackTrace();
			return null;
		}

	}
	/**
	 * Fetches and decodes an image over HTTP on the calling thread; an IOException is logged and
	 * null is returned.
	 */
	public static Bitmap getHttpBitmap(String url){       	
		URL myFileUrl = null;  
		Bitmap bitmap = null;  
		try {   
			Log.d("log", url); 
			myFileUrl = new URL(url);  
		} catch (MalformedURLException e) {   
			e.printStackTrace();  
		}  
		try {   
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();   
			conn.setConnectTimeout(0);   
			conn.setDoInput(true);   
			conn.connect();   
			InputStream is = conn.getInputStream();   
			bitmap = BitmapFactory.decodeStream(is);   
			is.close();  
		} catch (IOException e) {   
			e.printStackTrace();  
		}
		return bitmap;  
	}

	/**
	 * Decodes a bundled asset by its relative path, such as "images/welcome.png"; a missing asset
	 * gives null.
	 */
	public static Bitmap getImageFromAssetsFile( Context context,String fileName)   
	{   
		Bitmap image = null;   
		AssetManager am = context.getResources().getAssets();   
		try   
		{   
			InputStream is = am.open(fileName);   
			image = BitmapFactory.decodeStream(is);   
			is.close();   
		}   
		catch (IOException e)   
		{   
			e.printStackTrace();   
		}   

		return image;   

	}
	
	/**
	 * Returns true as soon as any network reported by ConnectivityManager is in the CONNECTED
	 * state, and false when there are none or the service is missing.
	 */
	public static boolean isConnected(Context context) {
		boolean netOk=false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager!=null){
			NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
			if(allNetworkInfo!=null){
				for (int i = 0; i < allNetworkInfo.length; i++) {
					if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}			
		}
		return netOk;
	}

	/**
	 * Opens a fixed share screen through an explicit component with a fixed subject and text;
	 * startActivity throws if that component is not installed.
	 */
	private void shareToFriend(Bitmap file){


		Intent intent=new Intent();
		ComponentName componentName = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
		intent.setComponent(componentName);
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");

		intent.putExtra(Intent.EXTRA_SUBJECT, "太极鱼起名算命网");
		intent.putExtra(Intent.EXTRA_TEXT, "太极鱼起名算命网（www.fortune-app.example），专业团队打造最优秀的起名、算命门户。");
		startActivity(intent);


	}
	/**
	 * Like shareToFriend, but it attaches the given file as an image stream through a file URI.
	 */
	private void shareToTimeLine(File file){


		Intent intent=new Intent();
		ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
		intent.setComponent(componentName);  
		intent.setAction(Intent.ACTION_SEND); 
		intent.setType("image/*"); 
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));  
		intent.putExtra(Intent.EXTRA_SUBJECT, "太极鱼起名算命网");
		intent.putExtra(Intent.EXTRA_TEXT, "太极鱼起名算命网（www.fortune-app.example），专业团队打造最优秀的起名、算命门户。");
		startActivity(intent);
	}

	// Builds an MD5 device id from build fields, the Android id and the Bluetooth address
	public String getUniqueID(){
		String uniqueID="";
		try {
		// Each Build field adds a single digit, its length modulo 10; a 13-character MODEL, for
		// example, adds "3".
		final int exceptionReplaceLength = 10;
		String m_szImei = "imei";
		String m_szDevIDShort = "35" + (Build.BOARD.length() % exceptionReplaceLength)
				+ (Build.BRAND.length() % exceptionReplaceLength)
				+ (Build.CPU_ABI.length() % exceptionReplaceLength)
				+ (Build.DEVICE.length() % exceptionReplaceLength)
				+ (Build.DISPLAY.length() % exceptionReplaceLength)
				+ (Build.HOST.length() % exceptionReplaceLength)
				+ (Build.ID.length() % exceptionReplaceLength)
				+ (Build.MANUFACTURER.length() % exceptionReplaceLength)
				+ (Build.MODEL.length() % exceptionReplaceLength)
				+ (Build.PRODUCT.length() % exceptionReplaceLength)
				+ (Build.TAGS.length() % exceptionReplaceLength)
				+ (Build.TYPE.length() % exceptionReplaceLength)
				+ (Build.USER.length() % exceptionReplaceLength);
		String m_szAndroidID =
				Settings.Secure.getString(getContentResolver(),
						Settings.Secure.ANDROID_ID);
		String m_szWLANMAC = "wifimac";

		// getDefaultAdapter returns null on devices without Bluetooth; the NullPointerException
		// that follows is caught by the outer catch.
		String m_szBTMAC = BluetoothAdapter.getDefaultAdapter().getAddress();

		String m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID + m_szWLANMAC + m_szBTMAC;
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// The byte count passed is the string's character length, which equals the byte length
		// only while every character encodes to a single byte.
		m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
		byte p_md5Data[] = m.digest();
		String m_szUniqueID = new String();
		// Each digest byte is masked to 0–255 and printed as two hex digits, so 0x0A becomes "0a";
		// the 16 bytes give 32 characters before upper-casing.
		for (int i = 0; i < p_md5Data.length; i++) {
			int b = (0xFF & p_md5Data[i]);
			if (b <= 0xF)
				m_szUniqueID += "0";
			m_szUniqueID += Integer.toHexString(b);
		}
		m_szUniqueID = m_szUniqueID.toUpperCase(Locale.CHINESE);
		uniqueID=m_szUniqueID;

		} catch (Exception exc) {
			exc.printStackTrace();
			// Any exception in the block gives "NO-UNIQUE-ID" followed by a random number from 0
			// to 9999999 instead of a hash.
			Random r=new Random();
			uniqueID="NO-UNIQUE-ID" + r.nextInt(10000000);
		}
		return uniqueID;
	}
	/**
	 * Adds the "not connected" suffix to the short app name while offline; the connectivity
	 * receiver applies the same rule.
	 */
	protected void SetTitleWithNetStatus(){
		TextView tv=(TextView)findViewById(R.id.titlebarTxt);
		if (tv != null   ){
			boolean netOK=isConnected(this);	
			String appName=getResources().getString(R.string.app_name_short);
			if (netOK == true){
				tv.setText(appName);
			}else{
				tv.setText(appName+ "(未连接)" );
			}
		}
	}
	/**
	 * Writes one string into the private "Data" preferences with commit, which is synchronous;
	 * returns false when the write fails or throws.
	 */
	protected static boolean saveKeyValueData(String key,String value,Context context){
		boolean saved=false;
		try{
			SharedPreferences sp = context.getSharedPreferences("Data", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(key, value);	
			saved=editor.commit();
		}catch(Exception exc){
			exc.printStackTrace();
		}    		
		return saved;
	}
	/**
	 * Gives "" for a missing key and null only when reading throws, so callers check for both.
	 */
	protected static String getKeyValueData(String key,Context context){
		String value=null;		
		try{
			SharedPreferences sp = context.getSharedPreferences("Data", MODE_PRIVATE);
			value = sp.getString(key, "");
		}catch(Exception exc){
			exc.printStackTrace();
		}
		return value;
	}
	protected void shareToWeixin(int shareType){
		WeixinShareManager wsm=WeixinShareManager.getInstance(MainActivity.this);
		// A missing app only causes a notice; the share below is still attempted.
		if(!wsm.wxInstalled()){
			new AlertDialog.Builder(MainActivity.this)
			.setTitle("未安装微信")
			.setMessage("您的设备没有安装微信，可能没法分享到微信哦！请安装微信后再试吧。")
			.setPositiveButton("知道了", null).show();
		} 
		String tempTitle="太极鱼起名算命网";
		// Type 1 swaps the short title for the full slogan, while the description text, link and
		// icon stay the same for both types.
		if(shareType==1){
			tempTitle="太极鱼起名算命网（www.fortune-app.example），专业团队打造最优秀的起名、算命门户。";

		}
		WeixinShareManager.ShareContentWebpage share = wsm.new ShareContentWebpage(tempTitle, "太极鱼起名算命网（www.fortune-app.example），专业团队打造最优秀的起名、算命门户。"
				+"太极鱼，本为太极图案中相互环抱的阴阳鱼，主阴阳相互相生，相辅相融。"
				+"易有太极，是生两仪，两仪生四象，四象生八卦，八卦定吉凶，吉凶生大业。我们"
				+"的愿景是打造一站式起名、算命服务网站，让您轻松享受优质命理服务。目前开发"
				+"的姓名测试打分，智能起名/改名，八字喜用神查询，万年历，八字算命，八字排盘"
				+"，六爻算命，周公解梦，情侣配对，星座、生肖分析，抽签卜卦，号码吉凶等功能和"
				+"服务，赢得了用户的口碑和赞誉。","http://m.fortune-app.example/",R.mipmap.tjyradius);
		// shareType is passed through unchanged; the same value decides the title above.
		wsm.shareByWeixin(share, shareType);
	}  
	/**
	 * Returns the manifest versionName, or "1.0" if the package lookup fails.
	 */
	public String getVersion() {
		try {
			PackageManager packageManager = this.getPackageManager(); 
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			return packageInfo.versionName;
		}
		catch(Exception e){
			e.printStackTrace();
			return "1.0";
		}
	}
	/**
	 * Reads the whole stream as text in the platform default charset, ends every line with "\n"
	 * (the last one too), and always closes the stream.
	 */
	public String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}	
	/**
	 * True only when the top activity of the most recent task belongs to this package; any
	 * failure, including an empty task list, gives false.
	 */
	private boolean isRunningForeground (Context context)
	{
		try{
		    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		    String currentPackageName = cn.getPackageName();
		    
			if (currentPackageName != null && currentPackageName.equals(this.getPackageName())) {
				   Log.i("isRunningForeground", "true");
		          return true;
		    }
		}catch(Exception exc){
			exc.printStackTrace();
		}
		return false;        
	}
	/**
	 * Adds a domain attribute taken from the URL's host and a fixed far-future expiry, then syncs
	 * the cookie store.
	 */
	public static void synCookies(Context context, String url, String cookies) {
		try{
			CookieSyncManager.createInstance(context);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			Uri u = Uri.parse(url);
			// "WX_SHARE_SUCCESS=1" becomes "WX_SHARE_SUCCESS=1;domain=<host>;expires=…;", and a
			// value that already ends in ";" gets no second semicolon.
			cookies += ( cookies.endsWith(";")==true ? "":";" ) +
					"domain=" + u.getHost() + ";expires=Thu, 30 Dec 2100 16:00:00 GMT;";   
			cookieManager.setCookie(url, cookies);
			CookieSyncManager.getInstance().sync();		
		}catch(Exception exc){
			exc.printStackTrace();
		}
	}
	/**
	 * Builds the launcher broadcast that adds a home-screen shortcut to context's own class;
	 * returns null when the shortcut flag is already "1" or building the intent throws.
	 */
	public static Intent getShortcutToDesktopIntent(Context context){
		Intent intent=null;
		try{
			String added=getKeyValueData(MainActivity.SHORTCUT_ADDED_KEY,context);
			if(added!=null && added.equalsIgnoreCase("1") ){
				return null;
			}
			Intent shortcutIntent = new Intent();
			shortcutIntent.setClass(context, context.getClass());
			shortcutIntent.setAction(Intent.ACTION_MAIN);
			shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			// The "duplicate" extra set to false asks the launcher not to add a second shortcut
			// with the same name.
			intent.putExtra("duplicate", false);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,context.getString(R.string.app_name));
			Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(context,R.mipmap.ic_launcher);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		}catch(Exception exc){
			exc.printStackTrace();
			intent=null;
		}
		return intent;
	}
	/**
	 * Broadcasts a removal that matches by app name and launch intent, so it has to use the same
	 * values as the install intent.
	 */
	public static void deleteShortCut(Context context) {
		try {
			Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,context.getString(R.string.app_name));
			Intent shortcutIntent = new Intent();
			shortcutIntent.setClass(context, context.getClass());
			shortcutIntent.setAction(Intent.ACTION_MAIN);
			shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			context.sendBroadcast(shortcut);	       
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	/**
	 * Queues the image URL with DownloadManager into the public DCIM folder, showing a
	 * notification when it completes; any failure shows a toast about write permission.
	 */
	protected void downloadImage(String extra){
		try{
			DownloadManager downloadManager=(DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request=new DownloadManager.Request(Uri.parse(extra));
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			request.setVisibleInDownloadsUi(true);
			request.setDescription(extra);
			String filename="";
			// The file name is the text after the last "/"; "…/pic/x.aspx" becomes "x.png", and a
			// URL that ends in "/" gets the default name.
			if(extra.indexOf("/")!=-1){
				filename=extra.substring(extra.lastIndexOf("/")+1);
			}
			if(filename==null || "".equals(filename)){
				filename="taijiyunet.png";
			}
			filename=filename.replace(".aspx", ".png");
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM, filename);
			downloadManager.enqueue(request);
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(this, "保存图片失败，可能是由于本APP没有写入权限引起的。请到设置里面查看本APP权限配置。", Toast.LENGTH_LONG).show();
		}
	}
	protected void setWallpaper(final String extra){
		// The image is fetched off the main thread, where Android refuses network access.
		new Thread(){
			@Override
			public void run() {
				try{
					Bitmap bitmap=loadImageFromUrl(extra);
					// Calls the inherited Context overload that takes a Bitmap, not this String
					// method.
					setWallpaper(bitmap);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Blocks on the network, so callers must be on a background thread; an IOException comes back
	 * wrapped in a RuntimeException.
	 */
	public static Bitmap loadImageFromUrl(String url){
		try{
			InputStream inputStream=(InputStream)new URL(url).getContent();
			BitmapFactory.Options bpo=new BitmapFactory.Options();
			// A sample size of 2 halves both dimensions, so a 2000×1000 image decodes to 1000×500,
			// a quarter of the pixels.
			bpo.inSampleSize=2;
			Bitmap b=BitmapFactory.decodeStream(inputStream, null, bpo);
			inputStream.close();
			return b;
		}catch(IOException e){
			throw new RuntimeException(e);
		}
	}
	/**
	 * Sends one usage-report GET to the URL from R.string.report_app_using_url; the response is
	 * read only so it can be logged.
	 */
	private class reportAppUsingThread extends Thread{
		@Override
		public void run() {			
			InputStream is=null;
			try{
				String tempUrl=getResources().getString(R.string.report_app_using_url);
				String tempUID=getKeyValueData(UNIQUEID_KEY,MainActivity.this);
				// The device id is computed once and stored under UNIQUEID_KEY, so later launches
				// report the same id even if getUniqueID would now give something else.
				if( tempUID==null || tempUID.isEmpty() ){
					tempUID=getUniqueID();
					saveKeyValueData(UNIQUEID_KEY, tempUID, MainActivity.this);
				}
				// Adds uid, curversion, platform and app to the query string, and then hasshared=1
				// or 0 from the stored share flag.
				tempUrl= tempUrl + "?uid=" + tempUID + "&curversion=" + getVersion() + "&platform=android&app=SellaVex";
				String wx=getKeyValueData(WX_SHARE_SUCCESS,MainActivity.this);
				if(wx!=null && wx.compareToIgnoreCase("1")==0){
					tempUrl = tempUrl + "&hasshared=" + "1";
				}else{
					tempUrl = tempUrl + "&hasshared=" + "0";
				}
				URL url = new URL(tempUrl);
				HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
				is = urlConn.getInputStream();
				// Reading the whole body makes the request complete before the thread ends; this
				// also closes the stream, and the finally block closes it again.
				String txt=convertStreamToString(is);

				Log.d("Report Using",txt);

			}catch(Exception exc){
				exc.printStackTrace();
			}finally{
				if(is!=null){
					try{
						is.close();
					}catch(Exception exc){
						exc.printStackTrace();
					}
				}
			}			
		}
	}




}
