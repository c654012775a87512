// Stand-in for the Facebook SDK's ShareDialog: starts the stand-in share screen and reads its result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;

public class ShareDialog {
    public static final int SHARE_REQUEST_CODE = 64207;
    public static final String ACTION_SHARE = "com.facebook.stub.SHARE";

    /**
     * Only AUTOMATIC exists in this stub; the Facebook SDK's Mode also has NATIVE, WEB and FEED.
     */
    public enum Mode {
        AUTOMATIC
    }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** A link can always be shared; a video only through the Facebook app, when it is installed. */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        if (contentType == ShareVideoContent.class) {
            try {
                FacebookSdk.getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return contentType == ShareLinkContent.class;
    }

    public static void show(Activity activity, ShareContent content) {
        new ShareDialog(activity).show(content, Mode.AUTOMATIC);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(SHARE_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra("post_id")));
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            callback.onCancel();
                        } else {
                            callback.onError(new FacebookException("share failed, result code " + resultCode));
                        }
                        return true;
                    }
                });
    }

    /**
     * The mode argument is ignored in this stub, unlike the Facebook SDK, where it selects how the
     * dialog is shown; here the ACTION_SHARE screen is always started for a result.
     */
    public void show(ShareContent content, Mode mode) {
        Intent intent = new Intent(ACTION_SHARE);
        if (content instanceof ShareLinkContent) {
            ShareLinkContent link = (ShareLinkContent) content;
            if (link.getContentUrl() != null) {
                intent.putExtra("link", link.getContentUrl().toString());
            }
        } else if (content instanceof ShareVideoContent) {
            ShareVideoContent videoContent = (ShareVideoContent) content;
            ShareVideo video = videoContent.getVideo();
            if (video != null && video.getLocalUrl() != null) {
                intent.putExtra("video", video.getLocalUrl().toString());
            }
            if (videoContent.getShareHashtag() != null) {
                intent.putExtra("hashtag", videoContent.getShareHashtag().getHashtag());
            }
        }
        activity.startActivityForResult(intent, SHARE_REQUEST_CODE);
    }
}
