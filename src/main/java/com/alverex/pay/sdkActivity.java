/*
 * Screen for choosing a payment channel for the order that sdk.Pay put into the launching Intent.
 * onCreate reads the five extras and wires each button to its payment object with those values. It
 * removes the second option when no package named com.tencent.mm is installed. The payment objects
 * are created at the end of onCreate, and the click handlers read those fields only when tapped,
 * after onCreate has returned.
 */
package com.alverex.pay;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.changyou.gamesdk.lib.R;

import java.util.List;

/**
 * 支付方式选择界面,支持支付宝和微信支付
 * @see AlipayPayment
 * @see WeiXinPayment
 */
public class sdkActivity extends Activity {
	AlipayPayment alipay;
    WeiXinPayment weixinPay;
	public boolean isWeixinAvilible() {
		final PackageManager packageManager = getApplicationContext().getPackageManager();// 获取packagemanager
		// Every installed package is scanned in turn; a null list, or one without the package,
		// yields false.
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				if (pn.equals("com.tencent.mm")) {
					return true;
				}
			}
		}

		return false;
	}
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.paytype);
		// These keys must match the ones written by sdk.Pay; a missing key gives null for that
		// value.
		Bundle info =this.getIntent().getExtras();
		final String outOrderID = info.getString("outOrderID");
		final String itemId = info.getString("itemId");
		final String productName = info.getString("productName");
		final String itemPrice = info.getString("itemPrice");
		final String extra = info.getString("extra");
		Log.e("changyou", outOrderID + " " + itemId + " " + productName + " " + itemPrice +" "+extra);

		//按钮,支付宝支付
		TextView alipayButton = (TextView) findViewById(R.id.alipay);
		alipayButton.setClickable(true);
		alipayButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Log.e("changyou", "支付宝");
				alipay.Pay(outOrderID,itemId,productName,itemPrice,extra);
			}
		});

		TextView weiPayButton = (TextView) findViewById(R.id.wechatpay);
		weiPayButton.setClickable(true);
		weiPayButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Log.e("changyou", "微信支付");
				weixinPay.Pay(outOrderID,itemId,productName,itemPrice,extra);
			}
		});

		// This removes both the button and the view with id weixinline, leaving only the Alipay
		// option in payLayout.
		if(!isWeixinAvilible()){
			LinearLayout payLayout = (LinearLayout)findViewById(R.id.payLayout);
			payLayout.removeView(weiPayButton);
			payLayout.removeView(findViewById(R.id.weixinline));
		}

		// Together with onTouchEvent, a tap outside or on unfocused space closes the screen
		// without paying.
		this.setFinishOnTouchOutside(true);

		alipay = new AlipayPayment();
		alipay.Init(this);
		weixinPay = new WeiXinPayment();
		weixinPay.Init(this);
	}

	/**
	 * 触摸屏幕且无焦点控件时主动关闭activity
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		View view = getCurrentFocus();
		// No focused view means the touch hit no input control, so the screen closes; every touch
		// is reported as handled.
		if(view == null){
			finish();
		}
		return true;
	}
}
