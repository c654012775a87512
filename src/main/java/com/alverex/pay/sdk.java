/*
 * Glue code that a host activity drives, and Init must run first because loginWeiXin, loginQQ and
 * Pay all use the stored activity. Pay keeps the item in static fields and starts sdkActivity for
 * a result, with the order details in a Bundle. The host passes results back through
 * activityResult so that a pending QQ login can finish.
 */
package com.alverex.pay;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

/**
 * 全局的sdk函数
 * 
 */
public class sdk {
	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

	public static String ServerURL;
	/**
	 * These fields are static, so the values from the latest Pay call are shared by every
	 * instance.
	 */
	public static String currentName = "";
	public static String currentId = "";
	public static int currentPrice = 0;

	private Activity active;
	private Tencent mTencent = null;


	public void Init(Activity activeAc) {
		Log.e("changyou", "sdk Init");
		active = activeAc;
	}

    public void applicationInit(Application application){}

	public void SetURL(String URL) {
		ServerURL = URL;
	}

	public void loginWeiXin() {
		Log.e("changyou", "sdk loginWeiXin start");
		try {
			if (active == null) {
				Log.e("changyou", "sdk loginWeiXin active is null");
			} else {
				Log.e("changyou", "sdk loginWeiXin active: " + active.getClass().getName());
				// A fresh WeiXinPayment is built on each call, so no login state is kept here
				// between calls.
				WeiXinPayment weixinPayment = new WeiXinPayment();
				weixinPayment.Init(active);
				weixinPayment.loginWeiXin();
				Log.e("changyou", "sdk loginWeiXin completed");
			}
		} catch (Exception e) {
			Log.e("changyou", "sdk loginWeiXin exception", e);
			e.printStackTrace();
		}
	}

	public void loginQQ(String params,IUiListener listener) {
		// The Tencent instance is built once and then reused; when a session is still valid, login
		// is skipped and the listener is never called.
		if(mTencent == null)
		{
			mTencent = Tencent.createInstance(QQ_APP_ID, this.active);
		}

		if (!mTencent.isSessionValid())
		{
			mTencent.login(this.active, params, listener);
		}
	}

	public void logAction(String action){
		if (action.equals("REGISTER")){

		}
		else{
		}
	}

	public void logAction(String action,JSONObject dataJson){
		if (action.equals("REGISTER")){

		}
		else{

		}
	}

	public void Pay(String outOrderID,String itemId, String productName, String itemPriceStr, String extra) {
		currentName = productName;
		currentId = itemId;

		// The price is truncated, so "6.99" gives 6; a non-numeric string throws
		// NumberFormatException after the name and id have already been set.
		currentPrice = (int)Float.parseFloat(itemPriceStr);

		// 启动Activity
		Intent intent = new Intent(this.active, sdkActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("outOrderID", outOrderID);
		bundle.putString("itemId", itemId);
		bundle.putString("productName", productName);
		bundle.putString("itemPrice", itemPriceStr);
        bundle.putString("extra", extra);
		intent.putExtras(bundle);
		// 可用requestCode来标识，这个页面在其他页面中被启动时，针对不同的请求都可以调用不同的方法
		int requestCode = 100;
		active.startActivityForResult(intent, requestCode);
	}

    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
    }

	public void activityResume(Activity inActivity){
	}

	public void activityPause(Activity inActivity){

	}

	public void activityResult(Activity inActivity,int requestCode,int resultCode,Intent data,IUiListener loginListener){
		// The requestCode is not checked, so every result is passed to the Tencent SDK together
		// with the listener.
		Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
	}
}
