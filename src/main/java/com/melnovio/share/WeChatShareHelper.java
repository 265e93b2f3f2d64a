/*
 * Wraps the Tencent OpenSDK IWXAPI. The constructor creates the API object and registers it with
 * an app id, and handleWeChatIntent passes incoming intents to it, which dispatches them to the
 * caller's handler.
 */
package com.melnovio.share;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatShareHelper {

	private IWXAPI api;
	private Context context;

	public WeChatShareHelper(Context context) {
		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
		api.registerApp("YOUR_WECHAT_APP_ID");
		this.context = context;
	}

	public void handleWeChatIntent(Intent intent, IWXAPIEventHandler handler) {
		api.handleIntent(intent, handler);
	}
}
