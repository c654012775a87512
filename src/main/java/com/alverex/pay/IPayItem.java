/*
 * Common payment-channel contract: Init takes the Activity, Pay starts an order, and the On
 * methods report outcomes.
 */
package com.alverex.pay;

import android.app.Activity;

public interface IPayItem {
    public void Init(Activity active);

    public void Pay(String out_order, String targetid, String itemname, String itemprice, String extra);

    public void OnSuccessful();

    public void OnFail();

    public void OnCancel();
}
