/*
 * Connects the Facebook SDK to the host's lifecycle through IThirdPart, reporting login and share
 * outcomes to Unity through UnityChatPlugin. applicationInit starts the SDK and app-event
 * tracking. activityCreate then builds an event logger and one CallbackManager that both the login
 * and share-dialog callbacks are registered on. activityResult must forward results to that
 * manager, or neither callback ever fires. login starts a read-permission login, whose success
 * becomes an asynchronous Graph "me" request before Unity is notified, and shareToFacebook shows a
 * link or local-video share dialog. Three public methods log commerce app events that carry the
 * same fixed content ID list.
 */
package com.lorrotor.thirdpart;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.lorrotor.androidplugin.UnityChatPlugin;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookManager implements IThirdPart
{
    /**
     * Log tag used by the share path.
     */
    private static final String TAG = FacebookManager.class.getName();

    /**
     * Created in activityCreate and fed by activityResult; it is the only route by which the login
     * and share callbacks below receive results.
     */
    private CallbackManager facebookCallbackManager;
    /**
     * Used only for video shares; link shares go through the static ShareDialog.show instead of
     * this instance.
     */
    private ShareDialog shareDialog;
    /**
     * Set by applicationInit; shareToFacebook uses it for the video path, toasts and activity
     * launches, so applicationInit must run before any share.
     */
    private Application localApplication = null;
    /**
     * Stays null until activityCreate runs, and the three event methods do nothing while it is
     * null.
     */
    private AppEventsLogger logger = null;
    /**
     * Fixed IDs sent unchanged as the content ID of every app event logged here.
     */
    private String[] contentIds = {"4wb7zcbekp",
            "r9u5v2zn01",
            "xdlbzkzad4",
            "qq26t408ck",
            "n2dlmw54o3",
            "epb93vrn5i",
            "79m1cfchsw",
            "qlj6olsjjd",
            "9qzrkudhhb",
            "q4utt2khx6",
            "zbaqwboavl",
            "uuw92ol6sr",
            "w6ntjqgd10",
            "5bg1vasfmc",
            "tdt25chc5j",
            "yufzy3vzqg",
            "ogpdi3gyem",
            "8lm7aboa57",
            "neiptdjxs2",
            "cfka140ndk",
            "9kborkjxsy",
            "xlgybwqrjb",
            "arin2m693g",
            "vaok0trubx",
            "jub9dmovj7",
            "5qc344c4e8",
            "1wbevsdb5x",
            "jbd3oy0rs0",
            "15ckzyjqmp",
            "kacw2lkazp",
            "0dapzf5pnc",
            "9xkudf92an",
            "7bf4fjtsix",
            "pfmmfs2dm5",
            "8m7zq9qis0",
            "rvjoolxv9z",
            "oqm0i4gs06",
            "giwy92zq21",
            "6wt8rf4sgn",
            "i7jed7f0k9",
            "vzi5bvm3yr",
            "ylj5w3uzyi",
            "lpgmz36h6c",
            "dlhms4c5o9",
            "0i11o0z0q3",
            "ya7f5lhdnp",
            "4xiuyzb0fd",
            "x0dngbbbos",
            "3mfjlbkmtr",
            "dsca3n8af9",};

    /**
     * Builds a fresh JSONArray on each call, keeping array order; its toString form is JSON text,
     * e.g. ids "a" and "b" give ["a","b"].
     */
    private  JSONArray getContentIdsJson() {
        JSONArray jsonarr = new JSONArray();
        for(int i = 0; i < contentIds.length; i++){
            jsonarr.put(contentIds[i]);
        }
        return jsonarr;
    }

    /**
     * Logs an added-to-cart event with currency USD, content type "product" and the content ID
     * list as one JSON string.
     */
    public void OutPutLogToFaceBookAddToChart() {
        if (logger!=null) {
            Bundle bundle = new Bundle();
            bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            JSONArray jsonarr = this.getContentIdsJson();
            // The whole list is stored as a single string parameter, not as separate values.
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, jsonarr.toString());
            logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, bundle);
        }
    }

    /**
     * Same parameters as the add-to-cart event, under the purchased event name.
     */
    public void OutPutLogToFaceBookPurchase() {
        if (logger!=null) {
            Bundle bundle = new Bundle();
            bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            JSONArray jsonarr = this.getContentIdsJson();
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, jsonarr.toString());
            logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, bundle);
        }
    }

    /**
     * Same parameters again, under the viewed-content event name.
     */
    public void OutPutLogToFaceBookViewContent() {
        if (logger!=null) {
            Bundle bundle = new Bundle();
            bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            JSONArray jsonarr = this.getContentIdsJson();
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, jsonarr.toString());
            logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, bundle);
        }
    }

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

    /**
     * The logger is created only once and kept across calls, but the callback manager and share
     * dialog are replaced on every call. Any exception during setup is swallowed, so fields can be
     * left null or left from an earlier call.
     */
    @Override
    public void activityCreate(Activity activity)
    {
       try {
           if (logger == null) {
               logger = AppEventsLogger.newLogger(activity);
           }
           // The manager built here must be the one activityResult later forwards to, or the
           // callbacks registered below never run.
           facebookCallbackManager = CallbackManager.Factory.create();
           LoginManager.getInstance().registerCallback(facebookCallbackManager,
                   new FacebookCallback<LoginResult>() {
                       @Override
                       public void onSuccess(LoginResult loginResult) {
                           // Success only starts an asynchronous "me" request; Unity is notified
                           // later from onCompleted, not from here.
                           Log.d("Facebook", "onSuccess: " + loginResult.toString());
                           GraphRequest request = GraphRequest.newMeRequest(
                                   loginResult.getAccessToken(),
                                   new GraphRequest.GraphJSONObjectCallback() {
                                       @Override
                                       public void onCompleted(JSONObject me, GraphResponse response) {
                                           Log.v("LoginActivity", String.valueOf(response));
                                           // uid stays empty when there is no current token, and
                                           // every notification below passes it through unchanged.
                                           String uid = "";
                                           AccessToken accessToken = AccessToken.getCurrentAccessToken();
                                           if (accessToken != null && accessToken.getUserId() != null) {
                                               uid = accessToken.getUserId();
                                           }
                                           // Profile fields are read only when a body came back
                                           // and the response is either absent or carries no
                                           // error.
                                           if (me != null && (response == null || (response.getError() == null))) {
                                               try {
                                               String email = me.optString("email", "");
                                               // Missing fields fall back, e.g. a profile without
                                               // email gives (uid, name, "") and one without name
                                               // gives (uid, uid, "").
                                               String name = me.optString("name", uid);
                                               UnityChatPlugin.notifyFacebookLogin(uid, name, email);
                                               } catch (Exception ex) {
                                                   Log.d("JSonExceptioin", ex.toString());

                                                   UnityChatPlugin.notifyFacebookLogin(uid, uid, "");
                                               }
                                           } else {
                                               // Failed request path: uid, which may be empty, is
                                               // sent as both id and name.
                                               Log.d("Facebook", "me request failed: " + (response != null ? response.getError() : "null response"));
                                               UnityChatPlugin.notifyFacebookLogin(uid, uid, "");
                                           }
                                       }
                                   });
                           Bundle parameters = new Bundle();
                           // Asks for exactly the three fields read in onCompleted.
                           parameters.putString("fields", "id,name,email");
                           request.setParameters(parameters);
                           // Returns immediately; onCompleted runs once the request finishes.
                           request.executeAsync();
                       }

                       @Override
                       public void onCancel() {
                           Log.d("Facebook", "onCancel");
                           UnityChatPlugin.notifyFacebookLogin("", "", "");
                       }

                       @Override
                       public void onError(FacebookException e) {
                           Log.d("Facebook", "onError: " + e.toString());
                           UnityChatPlugin.notifyFacebookLogin("", "", "");
                       }
                   });

           // Bound to UnityPlayer.currentActivity rather than the activity argument.
           shareDialog = new ShareDialog(UnityPlayer.currentActivity);
           shareDialog.registerCallback(facebookCallbackManager,
                   new FacebookCallback<Sharer.Result>() {
                       @Override
                       public void onSuccess(Sharer.Result result) {
                           // Share outcomes reach Unity as "succeed", "cancelled" or "failed";
                           // shareToFacebook adds "no_video".
                           UnityChatPlugin.ReportShareResult("facebook", "succeed");
                       }

                       @Override
                       public void onCancel() {
                           UnityChatPlugin.ReportShareResult("facebook", "cancelled");
                       }

                       @Override
                       public void onError(FacebookException error) {
                           UnityChatPlugin.ReportShareResult("facebook", "failed");
                       }
                   });
       }catch (Exception ex)
       {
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
        // Every result is passed on unfiltered, and the manager decides which belong to Facebook;
        // it assumes activityCreate has already set facebookCallbackManager.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void applicationInit(Application application)
    {
        // The SDK is initialized before activateApp, which relies on it.
        FacebookSdk.sdkInitialize(application);
        localApplication = application;
        AppEventsLogger.activateApp(application);
    }

    @Override
    public void applicationAttachBaseContext(Application application, Context context)
    {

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

    /**
     * Probes for the SDK class at runtime, so builds without the Facebook library report false
     * instead of failing.
     */
    @Override
    public boolean isSupport()
    {
        try {
            Class.forName("com.facebook.FacebookSdk");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void autoBind()
    {

    }

    /**
     * Logs out first so each call starts a new login rather than reusing a session, and ignores
     * any logout failure. The result arrives through activityResult and the callback from
     * activityCreate.
     */
    @Override
    public void login() {
        try {
            LoginManager.getInstance().logOut();
        }catch (Exception ex)
        {
        }
        LoginManager.getInstance().logInWithReadPermissions(UnityPlayer.currentActivity, Arrays.asList("public_profile", "email"));
    }

    /**
     * shareType 0 treats shareText as a link URL. Any other value shares a video, where videoPath
     * is a file name under the app's external DCIM/Camera directory and imageUrl and shareText
     * form the hashtag text.
     */
    public void shareToFacebook(String shareText, String imageUrl, int shareType, String videoPath) {
        if(shareType == 0) {
            // If the link dialog cannot be shown, nothing is displayed and no result is reported.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                Log.d(TAG,"shareToFacebook: ture");
                ShareLinkContent content = new ShareLinkContent.Builder().
                        setContentUrl(Uri.parse(shareText))
                        .build();
                ShareDialog.show(UnityPlayer.currentActivity, content);
            }
        }
        else
        {
            if (ShareDialog.canShow(ShareVideoContent.class))
            {
                // E.g. videoPath "clip.mp4" resolves to clip.mp4 inside the app's external files
                // DCIM/Camera directory.
                Log.d(TAG,localApplication.getExternalFilesDir("/DCIM/Camera").getAbsolutePath() + "/" + videoPath);
                File file = new File(localApplication.getExternalFilesDir("/DCIM/Camera").getAbsolutePath() + "/" + videoPath);
                if(file.exists()) {
                    Uri videoFileUri = Uri.fromFile(file);
                    Log.d(TAG,"存在视频文件");
                    ShareVideo shareVideo = new ShareVideo.Builder()
                            .setLocalUrl(videoFileUri)
                            .build();
                    ShareVideoContent shareVideoContent = new ShareVideoContent.Builder()
                            .setVideo(shareVideo)
                            .setShareHashtag(new ShareHashtag.Builder().setHashtag(imageUrl + "\n#" + shareText ).build())
                            .build();
                    // AUTOMATIC lets the SDK pick the dialog mode; the outcome goes to the share
                    // callback registered in activityCreate.
                    shareDialog.show(shareVideoContent, ShareDialog.Mode.AUTOMATIC);
                }else
                {
                    Log.d(TAG,"不存在视频文件无法分享");
                    // A missing file still yields a result, so Unity is not left waiting.
                    UnityChatPlugin.ReportShareResult("facebook", "no_video");
                }
            }
            else
            {
                // Reached when the video dialog cannot be shown: a toast appears, then the
                // installed Facebook app is launched if possible.
                String appName = "com.facebook.katana";
                Toast.makeText(localApplication, "FaceBook App needs to be installed or updated", Toast.LENGTH_LONG).show();
                try {

                    Uri uri;
                    // Throws NameNotFoundException when the package is absent, which leads to the
                    // browser branch below.
                    PackageInfo packageInfo = localApplication.getPackageManager().getPackageInfo(appName, 0);
                    int v = packageInfo.versionCode;
                    if (v >= 3002850)
                    { //newer versions of fb app
                        uri = Uri.parse("fb://facewebmodal/f?href=" + "https://www.facebook.com/");
                    }
                    else
                    { //older versions of fb app
                        uri = Uri.parse("fb://page/");
                    }
                    PackageManager pManager = localApplication.getPackageManager();
                    // The launch intent can be null, in which case nothing is started after the
                    // toast.
                    Intent i = pManager.getLaunchIntentForPackage(appName );
                    if (i != null)
                    {
                        localApplication.startActivity(i);
                    }
                }catch (PackageManager.NameNotFoundException e)
                {
                    try {
                        // Reached only when the Facebook package is not installed; the site opens
                        // in a browser instead. If no activity can handle that either, a second
                        // toast is shown.
                        // Started from the application, so it needs a task of its own.
                        localApplication.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }catch(Exception ex)
                    {
                        Toast.makeText(localApplication, "Facebook is disabled", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
