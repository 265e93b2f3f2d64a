/*
 * Receives WeChat SDK callbacks by passing the launching intent, and any later intent delivered to
 * the running instance, to WeChatShareHelper with this activity as the event handler. onReq only
 * logs. onResp turns the error code into a toast and finishes the activity.
 */
package com.melnovio.airselfie2.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.melnovio.airselfie2.R;
import com.melnovio.share.WeChatShareHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private WeChatShareHelper shareHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		shareHelper = new WeChatShareHelper(this);
		shareHelper.handleWeChatIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent makes getIntent return the newest intent instead of the launching one.
		setIntent(intent);
		shareHelper.handleWeChatIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.i("WXEntryActivity", req.toString());
	}

	@Override
	public void onResp(BaseResp resp) {
		int result = 0;
		// Success and user cancel get their own messages; auth denial and every other code share
		// the error message. finish then closes the activity after this single response.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.share_ok;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.share_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
		default:
			result = R.string.share_error;
			break;
		}

		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		finish();
	}
}
