/*
 * Wires the GeTui push SDK into the IThirdPart lifecycle, where only activityCreate and isSupport
 * do any work. On each activity creation push is initialized, but only if a boolean "AGREE" flag
 * in the private preferences file "file" is true. A debug logger is registered whose callback
 * drops every message. isSupport probes for the SDK class so the host can skip this part when the
 * library is absent.
 */
package com.lorrotor.thirdpart;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.igexin.sdk.IUserLoggerInterface;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;

public class GetTuiPushManager implements IThirdPart
{
    @Override
    public void relogin() {

    }

    @Override
    public void OngetUserSummary() {

    }

    @Override
    public void getItemPrice(ArrayList<String> ItemNames) {

    }

    @Override
    public void purchaseItem(String profitPrice,String PriceAmount,String PriceName,String ItemId,String uuid,String orderId) {

    }

    @Override
    public void init(Activity activity) {

    }

    @Override
    public void activityCreate(Activity activity)
    {
        // A missing "AGREE" key reads as false, so push stays off until the flag is true.
        SharedPreferences userAGREE = activity.getSharedPreferences("file", Context.MODE_PRIVATE);
        boolean bNeedOpen = userAGREE.getBoolean("AGREE", false);
        if (bNeedOpen)
        {
            // Initialized with the application context rather than the activity itself.
            PushManager.getInstance().initialize(activity.getApplicationContext());
            // The logger's callback body is empty, so every SDK log line is discarded.
            PushManager.getInstance().setDebugLogger(activity, new IUserLoggerInterface() {
                @Override
                public void log(String s) {

                }
            });
        }
    }

    @Override
    public void activityResume(Activity activity)
    {

    }

    @Override
    public void activityRestart(Activity activity)
    {

    }

    @Override
    public void activityNewIntent(Activity activity, Intent intent)
    {

    }

    @Override
    public void activityStart(Activity activity)
    {

    }

    @Override
    public void activityPause(Activity activity)
    {

    }

    @Override
    public void activityStop(Activity activity)
    {

    }

    @Override
    public void activityDestroy(Activity activity)
    {

    }

    @Override
    public void activityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public void applicationInit(Application application)
    {

    }

    @Override
    public void applicationAttachBaseContext(Application application, Context context)
    {

    }

    @Override
    public boolean isSupport()
    {
        // Returns true only if the GeTui PushManager class can be loaded at runtime.
        try {
            Class.forName("com.igexin.sdk.PushManager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void autoBind()
    {

    }

    @Override
    public void login() {
    }

    @Override
    public String[] PermissionsList(Context context)
    {
        return null;
    }

    @Override
    public void OnReportData(int level, String Localname)
    {
    }

    @Override
    public boolean OnMoveTaskToBack()
    {
        return false;
    }

}
