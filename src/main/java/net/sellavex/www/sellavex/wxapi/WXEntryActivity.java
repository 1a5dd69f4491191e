/*
 * Receives the callback intent from the WeChat SDK and hands it to the API object, which calls
 * back onResp. The response's errCode is sent to MainActivity through a WX_SHARE_MESSAGE
 * broadcast, and the activity then closes.
 */
package net.sellavex.www.sellavex.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.sellavex.www.sellavex.MainActivity;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG ="Weixin.Util";
    private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		// Passing this makes the SDK dispatch the intent to onReq or onResp.
		api.handleIntent(this.getIntent(), this);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "resp.errCode:" + resp.errCode + ",resp.errStr:" + resp.errStr);

		Intent intent= new Intent();
		intent.setAction(MainActivity.WX_SHARE_MESSAGE);
		// The app reads the result from the "wxcode" extra.
		intent.putExtra("wxcode", resp.errCode);
		sendBroadcast(intent);
		Log.d("TAG","sendBroadcast to WX_SHARE_MESSAGE");

		// Closes right after the result is forwarded.
		finish();
	}
}
