/*
 * UnityApplication calls isSupport on each candidate once, keeps only those that answer true,
 * calls applicationAttachBaseContext on them at once and applicationInit from its onCreate;
 * MainActivity calls the activity methods after each superclass lifecycle step.
 */
package com.lorrotor.thirdpart;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * A third-party SDK that the application creates and hands every application and activity hook
 * to.
 */
public interface IThirdPart
{
    public void relogin();

    public void OngetUserSummary();

    public void getItemPrice(ArrayList<String> ItemNames);

    public void purchaseItem(String profitPrice,String PriceAmount,String PriceName,String ItemId,String uuid,String orderId);

    public void init(Activity activity);

    public void activityCreate(Activity activity);

    public void activityResume(Activity activity);

    public void activityRestart(Activity activity);

    public void activityNewIntent(Activity activity, Intent intent);

    public void activityStart(Activity activity);

    public void activityPause(Activity activity);

    public void activityStop(Activity activity);

    public void activityDestroy(Activity activity);

    /**
     * Reached only after GooglePaymentManager has handled the same result.
     */
    public void activityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public void applicationInit(Application application);

    /**
     * Called during attachBaseContext, so before applicationInit and before any activity exists.
     */
    public void applicationAttachBaseContext(Application application, Context context);

    public String[] PermissionsList(Context context);

    public void OnReportData(int level, String Localname);

    public boolean OnMoveTaskToBack();

    /**
     * Asked before any other method; a part answering false is dropped and gets no further calls
     * from the application or the main activity.
     */
    public boolean isSupport();

    public void autoBind();

    public void login();
}
