package com.lorrotor.bill;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lorrotor.androidplugin.UnityApplication;
import com.lorrotor.androidplugin.UnityChatPlugin;
import com.lorrotor.androidplugin.Utility;
import com.lorrotor.androidplugin.network.Http;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * doInit registers this instance as the BillingClient listener, so results of every launched
 * billing flow arrive in onPurchasesUpdated.
 */
public class PaymentManagerGooglePlay implements PurchasesUpdatedListener {
    static final String TAG = "GPBV3";

    /**
     * checkServerResponse compares these codes with the server's error_code to pick the message
     * shown to the player; a code not listed gets a generic message that includes the number.
     */
    public static final int GIAP_ERROR_REQUEST_KEY_BAD_CLIENT = 1;
    public static final int GIAP_ERROR_DELIVER_VERIFY_FAILED = 2;
    public static final int GIAP_ERROR_DELIVER_ERROR = 3;
    public static final int GIAP_ERROR_CAN_NOT_MAKE_ORDER = 4;

    public static final int ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID = 62;

    public static final int RC_REQUEST = 11211;

    /**
     * These are distinct plain numbers, not bit flags. Only STATE_IDLE lets new work start.
     * STATE_NONE means there is no billing client (before setup, after a failed setup or after
     * dispose), and doPayment and reInit read it as a cue to set up again.
     */
    public static final int STATE_NONE                    = 0x000000;  //default
    public static final int STATE_INITING                 = 0x000001;  // init google api
    public static final int STATE_GETTING_INVENTORY       = 0x000003;  // query all un-consumed porchase from google
    public static final int STATE_CONSUMING_ITEM          = 0x000004;  // consume game item
    public static final int STATE_GETTING_PAYMENT_ORDER   = 0x000005;  // request order id from game server
    public static final int STATE_PURCHASING_IAP_ITEM     = 0x000006;  // purchase IAP item
    public static final int STATE_CHECKING_PAYMENT_RESULT = 0x000007;  // waiting deliver result
    public static final int STATE_DELIVERING_GAME_ITEM    = 0x000008;  // deliver game item
    public static final int STATE_IDLE                    = 0x000009;  // IAP is in idle state.


    static final String SERVER_ERROR_CODE_NAME = "error_code";

    /**
     * Created on the first getSingleton call and shared by every caller, so the state, queues and
     * caches below are global to the process.
     */
    protected static PaymentManagerGooglePlay _instance     = null;
    /**
     * Billing counts as known to be unavailable only when _isInited is true and _isSupport is
     * false. Before setup finishes, both are false, and the support checks let calls through.
     */
    protected Boolean _isInited = false;
    protected Boolean _isSupport = false;
    protected int _state = STATE_NONE;
    protected Activity _parentActvity = null;
    protected String _publicKey;
    /**
     * Purchases that arrived while another step was running; processPendingPurchaseOrPayment
     * serves this list before the payment list.
     */
    protected List<Purchase> _pendingPurchaseList = new ArrayList<Purchase>();
    /**
     * Raw request bodies from doPayment that were held back while setup ran; each one is replayed
     * later as a fresh doPayment call.
     */
    protected List<String> _pendingPaymentDataList = new ArrayList<String>();
    /**
     * Delivery attempts per Google order id. A count of 6 blocks further attempts: calls one to
     * six deliver and store counts 1 to 6, and the seventh call is refused. Nothing in this class
     * removes entries, so counts last for the life of the instance.
     */
    protected HashMap<String, Integer> _purchaseRetryInfo = new HashMap<String, Integer>();

    protected ProgressDialog _progressDlg;

    /**
     * Set only by setPayItemInfo and read only for the UnityApplication.paid report after a
     * successful delivery.
     */
    private String mItemId = "";
    private String mItemName = "";
    private double mItemPrice = 0.0f;

    BillingClient mBillingClient = null;

    /**
     * SkuDetails by SKU id, filled by queryInventory and by doPayment's fallback query, so that a
     * later payment for a known SKU can launch the flow without another query.
     */
    HashMap<String, SkuDetails> mSkuDetailListCache = new HashMap<String, SkuDetails>();

    /**
     * Whether the latest doPayment came from the pending queue; onPurchasesUpdated inverts it to
     * decide whether purchases from that flow show progress and dialogs.
     */
    boolean mIsFromPending = false;

    /**
     * SKUs whose prices getSkuDetail asked for. queryInventory queries them and clears the list
     * only after a successful, non-empty answer, so after a failed or empty answer they are asked
     * for again on the next query.
     */
    private ArrayList<String>  moreSkus = new ArrayList<>();

    private PaymentManagerGooglePlay() {
    }

    public static PaymentManagerGooglePlay getSingleton() {
        if (_instance == null) {
            _instance = new PaymentManagerGooglePlay();
        }
        return _instance;
    }

    public int getState() {
        return _state;
    }

    /**
     * Each busy state maps to a progress message, and every other value (IDLE, NONE,
     * PURCHASING_IAP_ITEM, CHECKING_PAYMENT_RESULT) dismisses the dialog. Setting STATE_IDLE
     * therefore also closes any progress shown.
     */
    public void setState(int state) {
        _state = state;
        if (_state == STATE_INITING) {
            setProgressMessage(getString("payment_state_initing"));
        } else if (state == STATE_DELIVERING_GAME_ITEM) {
            setProgressMessage(getString("payment_state_delivering"));
        } else if (state == STATE_GETTING_PAYMENT_ORDER) {
            setProgressMessage(getString("payment_state_ordering"));
        } else if (state == STATE_CONSUMING_ITEM) {
            setProgressMessage(getString("payment_state_consuming"));
        } else if (state == STATE_GETTING_INVENTORY) {
            setProgressMessage(getString("payment_state_query_inventory"));
        } else {
            removeProgressDlg();
        }
    }

    public boolean isSupport() {
        return _isSupport;
    }

    /**
     * Values of the "r" query parameter that select the server action; each request is posted to
     * UnityChatPlugin.HttpHost.
     */
    private static String URL_GETKEY = "pay/google/getkey";
    private static String URL_REQUEST = "pay/google/getorderid";
    private static String URL_DELIVER = "pay/google/deliver";

    /**
     * Always logs. A dialog is shown only when an Activity has been given, and it is posted to the
     * UI thread because callers run in billing and task callbacks. Any exception from building or
     * showing the dialog is swallowed.
     */
    private void complain(final String message) {
        Log.e(TAG, message);
        if (_parentActvity == null)
            return;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder bld = new AlertDialog.Builder(_parentActvity);
                    bld.setMessage(message);
                    bld.setNeutralButton("OK", null);
                    Log.d(TAG, "Showing alert dialog: " + message);
                    bld.create().show();
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * The outer check avoids posting when a dialog already exists. The dismiss listener clears the
     * field, so a dialog closed by the user or by removeProgressDlg lets the next call create a
     * new one.
     */
    protected void showProcessDlg() {
        if (_progressDlg == null && _parentActvity != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When two calls off the UI thread both posted this, the second run finds the
                    // first one's dialog.
                    if (_progressDlg != null) {
                        return;
                    }
                    _progressDlg = new ProgressDialog(_parentActvity);
                    _progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            _progressDlg = null;
                        }
                    });
                    try {
                        _progressDlg.show();
                    }
                    catch (Throwable e) {
                    }
                }
            });
        }
    }

    /**
     * Always posts, even when no dialog exists; it clears the field itself as well as through the
     * dismiss listener, and dismiss errors are ignored.
     */
    protected void removeProgressDlg() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_progressDlg != null) {
                    try {
                        _progressDlg.dismiss();
                    }
                    catch (Throwable e) {
                    }
                    _progressDlg = null;
                }
            }
        });
    }

    /**
     * Only retitles a dialog that exists when the runnable runs; text sent while there is none is
     * dropped, not kept for a later dialog.
     */
    protected void setProgressMessage(final String text) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_progressDlg != null) {
                    _progressDlg.setMessage(text);
                }
            }
        });
    }


    /**
     * Looks up a localized string with optional format arguments; with no Activity it returns a
     * placeholder of the form String(key) so log and dialog text still names the key.
     */
    private String getString(String key, Object... formotArgs) {
        if (_parentActvity != null)
            return Utility.getString(_parentActvity, key, formotArgs);
        else
            return "String(" + key + ")";
    }

    /**
     * Returns 0 when error_code is 0 and every needed field is present, -1 when error_code is
     * absent, -2 for a nonzero code and -3 for a missing field. For example,
     * {"error_code":0,"orderId":"x"} checked for orderId and item gives -3 naming item. noComplain
     * suppresses only the dialogs, not the return codes.
     */
    public int checkServerResponse(JSONObject jo, String myTag, String[] needFields, boolean noComplain) {
        if (!jo.has(SERVER_ERROR_CODE_NAME)) {
            if (!noComplain)
                complain(myTag + ":" + getString("payment_server_reponse_malformat"));
            return -1;
        } else {
            // optInt yields 0 for a value that cannot be read as a number, so such a value is
            // treated as success.
            int errCode = jo.optInt(SERVER_ERROR_CODE_NAME);
            if (errCode != 0) {
                if (!noComplain)
                    switch (errCode) {
                        case GIAP_ERROR_REQUEST_KEY_BAD_CLIENT:
                            complain(getString("payment_bad_client"));
                            break;
                        case GIAP_ERROR_DELIVER_ERROR:
                            complain(getString("payment_deliver_failed"));
                            break;
                        case GIAP_ERROR_DELIVER_VERIFY_FAILED:
                            complain(getString("payment_deliver_verification_failed"));
                            break;
                        case GIAP_ERROR_CAN_NOT_MAKE_ORDER:
                            complain(getString("payment_order_failed"));
                            break;
                        case ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID:
                            complain(getString("payment_deliver_failed"));
                            break;
                        default:
                            complain(myTag + ":" + getString("payment_server_reponse_error_code", errCode));
                            break;
                    }
                return -2;
            } else {
                // verify all fields are exists
                for (int i = 0; i < needFields.length; i++) {
                    if (!jo.has(needFields[i])) {
                        // error , field missing
                        if (!noComplain)
                            complain(myTag + ":" + getString("payment_server_reponse_missing_field", needFields[i]));
                        return -3;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Starts at most one queued item, taking the oldest first and removing it before running it,
     * and returns true when it started one. doInit uses that result to skip the inventory query
     * when a queued item is run instead.
     */
    public boolean processPendingPurchaseOrPayment(Boolean isShowProgress) {
        //是否支持内购
        if (!_isSupport && _isInited) {
            Log.d(TAG, "processPendingPurchase Your phone is not support Google Billing.");
            return false;
        }

        //是否初始化
        if (getState() != STATE_IDLE) {
            Log.d(TAG, "processPendingPurchase is not inited ");
            return false;
        }

        if (!_pendingPurchaseList.isEmpty()) {
            Log.d(TAG, "process next pending purchase");
            Purchase purchased = _pendingPurchaseList.get(0);
            _pendingPurchaseList.remove(0);
            processPurchase(purchased, isShowProgress);
            return true;
        } else if (!_pendingPaymentDataList.isEmpty()) {
            String param = _pendingPaymentDataList.get(0);
            _pendingPaymentDataList.remove(0);
            doPayment(param, false);
            return true;
        }
        return false;

    }


    /**
     * Must run on the UI thread; its callers are onPostExecute callbacks. OK retries delivery of
     * the same purchase with progress shown, and each retry counts toward the retry limit.
     */
    protected void showPurchaseErrorDlg(final Purchase purchase) {
        AlertDialog.Builder bld = new AlertDialog.Builder(_parentActvity);
        bld.setMessage(getString("payment_deliver_failed"));
        bld.setPositiveButton(getString("app_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                processPurchase(purchase, true);
            }
        });
        bld.setNegativeButton(getString("app_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();
            }
        });
        bld.create().show();
    }


    /**
     * Stores the Activity on every call but starts setup only when setup has not succeeded and is
     * not already running.
     */
    public void init(Activity v) {
        _parentActvity = v;

        // only do init if not already inited
        if (!_isInited && getState() != STATE_INITING) {
            doInit(false);
        }
    }

    /**
     * Callbacks that are already in flight see the null client and return early. STATE_NONE also
     * closes the progress dialog and marks the manager as ready for a new setup.
     */
    protected void cleanBillingHelper() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }

        setState(STATE_NONE);
    }

    /**
     * Always reports the result as handled. With BillingClient, billing flow results arrive
     * through onPurchasesUpdated, not through this method.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult handled by IABUtil.");
        return true;
    }

    protected void complainIAbResult(BillingResult r) {
        complain(r.getDebugMessage());
    }


    /**
     * Called only after the server has delivered the item.
     */
    protected void consumePurchase(final Purchase purchase, final boolean isShowProgress) {
        setState(STATE_CONSUMING_ITEM);

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // Whether consumption succeeded or not, the state goes back to idle and the next queued
        // item is started. A failed consumption leaves the purchase owned, so a later inventory
        // query finds it and delivers it again.
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                setState(STATE_IDLE);

                Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + billingResult);

                if (mBillingClient == null) {
                    return;
                }

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, " consumption OK " + billingResult.toString());
                } else {
                    Log.d(TAG, "Error while consuming: " + billingResult);
                }

                // try pending purchase or payment.
                Log.i(TAG, "try to process next task");
                processPendingPurchaseOrPayment(false);

                Log.d(TAG, "End consumption flow.");
            }
        };


        mBillingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Posts one purchase to the server for delivery. It returns at once when billing is
     * unavailable, queues the purchase when busy, and gives up after the retry limit. On success
     * it consumes the purchase, notifies Unity, reports the sale and clears the cached game order
     * id.
     */
    protected void processPurchase(final Purchase purchase, final boolean isShowProgress) {
        // Check the phone is support billing
        if (mBillingClient == null || (!_isSupport && _isInited)) {
            complain(getString("payment_not_support"));
            return;
        }

        // Check the Thread is idle or not now.
        if (getState() != STATE_IDLE) {
            _pendingPurchaseList.add(purchase);
            return;
        }

        // When the limit is hit, the player is told only if nothing else is queued and progress is
        // being shown. The queue then moves on through a post to the UI thread.
        if (_purchaseRetryInfo.containsKey(purchase.getOrderId()) &&  _purchaseRetryInfo.get(purchase.getOrderId()) > 5) {
            Log.i(TAG, " purchase is retry too much times " + purchase);
            if (_pendingPurchaseList.isEmpty() && _pendingPaymentDataList.isEmpty() && isShowProgress)
                complain(getString("payment_retry_too_much"));
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    processPendingPurchaseOrPayment(isShowProgress);
                }
            });
            return;
        }

        // The count is raised before the request is sent, so failed requests count too. The
        // delivering state that follows blocks other work until the task reports back.
        if (_purchaseRetryInfo.containsKey(purchase.getOrderId())) {
            _purchaseRetryInfo.put(purchase.getOrderId(), _purchaseRetryInfo.get(purchase.getOrderId()) + 1);
        } else {
            _purchaseRetryInfo.put(purchase.getOrderId(), 1);
        }

        // Change the status to delivering
        setState(STATE_DELIVERING_GAME_ITEM);

        // construct parameters.
        final JSONObject jo = new JSONObject();
        // If building the body fails, the request still goes out with whatever fields were already
        // set.
        try {
            jo.put("purchaseData", purchase.getOriginalJson());
            jo.put("signature", purchase.getSignature());
            // currentOrderId is the game order id that this purchase carries (a promo code purchase
            // carries none), not the last order request's. While it is set, it is sent along and
            // stored under the Google order id. When it is empty, the stored value is read back
            // instead.
            currentOrderId = purchase.getAccountIdentifiers() == null ? "" : purchase.getAccountIdentifiers().getObfuscatedAccountId();
            // A null account id is treated like an empty one.
            if (currentOrderId != null && currentOrderId.length() > 0) {
                jo.put("obfuscatedAccountId", currentOrderId);
                CacheGameOrderId(purchase.getOrderId(), currentOrderId);
            } else {
                currentOrderId = GetGameOrderIdFromCache(purchase.getOrderId());
                if (currentOrderId != null && currentOrderId.length() > 0) {
                    jo.put("obfuscatedAccountId", currentOrderId);
                }
            }
            Log.d(TAG, "accountid: " + (purchase.getAccountIdentifiers() == null ? null : purchase.getAccountIdentifiers().getObfuscatedAccountId()));
        } catch (JSONException e1) {
            e1.printStackTrace();
            Log.e(TAG, "generating deliver params failed:" + e1.getMessage());
        }

        // print log and show process dlg.
        Log.d(TAG, "Process Purchase :" + jo.toString());

        // Only the dialog depends on isShowProgress; the request is made either way.
        if (isShowProgress)
            showProcessDlg();

        // create task and request server
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                // Runs off the UI thread. A network error or a reply that is not JSON ends up as
                // null.
                try {
                    String result = new Http.HttpBuilder(UnityChatPlugin.HttpHost)
                            .queryString("r", URL_DELIVER)
                            .body(jo.toString().getBytes(Charset.forName("utf-8")))
                            .post();

                    return new JSONObject(result);
                } catch (Exception e) {
                    Log.e(TAG, "delivering faild " + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject jo) {
                // Set first so that consumption or the next queued item, which both need the idle
                // state, can start from here.
                setState(STATE_IDLE);

                // The manager was disposed or set up again failed while the request ran; the
                // result is ignored.
                if (mBillingClient == null) {
                    return;
                }

                // With no usable reply, the retry dialog is shown even without progress, and the
                // queue is not advanced in this branch.
                if (jo == null) {
                    Log.d(TAG, "purcahse json is null");
                    showPurchaseErrorDlg(purchase);
                } else {
                    // no extra field
                    if (checkServerResponse(jo, "Deliver", new String[]{}, true) != 0) {
                        // With no progress shown, the refusal is silent: checkServerResponse ran
                        // with noComplain, so no dialog came from it either.
                        if (isShowProgress)
                            showPurchaseErrorDlg(purchase);
                        // A refused purchase is not consumed, so it stays owned and comes back;
                        // the queue moves on as after a consumption.
                        processPendingPurchaseOrPayment(false);
                    } else {
                        // Consumption is requested only once the server has delivered.
                        consumePurchase(purchase, isShowProgress);
                        // consumeAsync returns at once; the steps below run while the consumption
                        // is still pending.
                        Log.d(TAG, "Verify and deliver success : " + purchase + ", result: " + jo);
                        String remark = jo.optString("remark");

                        // The server's remark, or an empty string when it has none, is passed to
                        // Unity with the purchased SKU.
                        UnityChatPlugin.notifyPaySuccess(purchase.getSku(), remark);

                        // report the payment
                        UnityApplication.application.paid(mItemId, mItemName, 1, mItemPrice);
                        // The game order id is no longer needed once delivery succeeded.
                        RemoveGameOrderIdFromCache(purchase.getOrderId());
                        if (isShowProgress)
                            Toast.makeText(_parentActvity.getApplicationContext(), getString("paymet_done_ok"), Toast.LENGTH_LONG).show();

                    }
                }
            }
        }.execute();
    }

    /**
     * Unlike init, it starts setup only when there is no client and the state is NONE, which is
     * the case after dispose or a failed setup.
     */
    public void reInit(Activity v) {
        _parentActvity = v;

        // only do init if not already inited
        if (!_isInited && mBillingClient == null && getState() == STATE_NONE) {
            doInit(false);
        }
    }

    /**
     * Returns at once when billing is known to be unavailable. Otherwise it builds a new client
     * and connects; the outcome arrives later in the listener.
     */
    protected void doInit(final Boolean isShowProgress) {
        if (_isInited && !_isSupport) {
            return;
        }

        JSONObject jo = new JSONObject();
        try {
            jo.put("packageName", _parentActvity.getApplicationContext().getPackageName());
        } catch (JSONException e) {
        }


        // Also keeps init from starting a second setup while this one runs.
        setState(STATE_INITING);

        try {
            mBillingClient = BillingClient.newBuilder(_parentActvity)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();

            if (isShowProgress)
                showProcessDlg();

            // Connects asynchronously, and onBillingSetupFinished reports the outcome.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                    // Idle first, so the queue check below, which needs STATE_IDLE, can run.
                    setState(STATE_IDLE);

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        _isInited = true;

                        // A dispose during setup leaves no client; support is then left unset and
                        // nothing else starts.
                        if (mBillingClient == null) {
                            return;
                        }

                        // Queued purchases or payments run before the inventory query; the query
                        // runs only when nothing was queued.
                        _isSupport = true;
                        Log.d(TAG, "Setup successful. ");

                        // Try to process the pending purchase
                        if (!processPendingPurchaseOrPayment(isShowProgress)) {
                            queryInventory(isShowProgress);
                        }
                    } else {
                        Log.e(TAG, "Setup failed. Response code: " + billingResult.getResponseCode());
                        // Back to NONE with _isInited still false, so the next doPayment or reInit
                        // tries setup again instead of reporting no support.
                        cleanBillingHelper();

                        if (isShowProgress)
                            complainIAbResult(billingResult);
                    }

                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only marks setup as not done. The client and state stay as they were, so
                    // reInit, which needs a null client, does not reconnect.
                    _isInited = false;
                }
            });

        } catch (Throwable e) {

            // A failure while building or connecting marks billing as unavailable, so later
            // payments get the not-supported message. The state stays INITING, so init does not
            // start setup again.
            _isInited = true;
            _isSupport = false;
            e.printStackTrace();
            removeProgressDlg();
        }
    }

    /**
     * Queries prices for the SKUs in moreSkus and then all unconsumed in-app purchases, feeding
     * each purchase to processPurchase. It sets GETTING_INVENTORY until the callback returns it to
     * idle.
     */
    protected void queryInventory(final boolean isShowProgress) {

        Log.d(TAG, "Querying inventory.");
        if (isShowProgress)
            showProcessDlg();

        setState(STATE_GETTING_INVENTORY);

        try {

            // Returning here leaves the state at GETTING_INVENTORY.
            if (mBillingClient == null)
                return;

            List<Purchase> purchases = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();

            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(moreSkus)
                    .setType(BillingClient.SkuType.INAPP).build();
            // The client throws IllegalStateException when it cannot take the request; the catch
            // below reports this as busy.
            mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> items) {
                    // Idle first, so processPurchase below can start the first delivery.
                    setState(STATE_IDLE);

                    if (mBillingClient == null)
                        return;

                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        complainIAbResult(billingResult);
                    } else {
                        if (items != null && items.size() > 0) {
                            Log.d(TAG, "Query inventory was successful.");
                            for(SkuDetails sku : items){
                                // The fresh entry replaces any earlier details for the SKU, so the
                                // prices reported below are current.
                                if(mSkuDetailListCache.containsKey(sku.getSku()))
                                {
                                    mSkuDetailListCache.remove(sku.getSku());
                                }
                                mSkuDetailListCache.put(sku.getSku(), sku);
                            }

                            // Only SKUs that were asked for and answered are reported. For
                            // example, with moreSkus holding a and b and only a answered, Unity
                            // gets a's price, and b is dropped when the list is cleared.
                            HashMap<String, String> prices = new HashMap<>();
                            for(int i = 0;i<moreSkus.size();i++){
                                String skuId = moreSkus.get(i);
                                SkuDetails skuDetail = mSkuDetailListCache.get(skuId);
                                if(skuDetail != null){
                                    String price = skuDetail.getPrice();
                                    Log.d("tttt",skuId+"="+price);
                                    prices.put(skuId, price);
                                }
                            }
                            if (!prices.isEmpty())
                                UnityChatPlugin.onGetSkuDetailPrice(prices);

                            moreSkus.clear();
                        }else{
                            Log.e(TAG, "Production List is empty");
                        }
                    }

                    // get un-consumed list, whatever the SKU query answered
                    List<Purchase> purchaseList = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                    // queryPurchases returns every unconsumed purchase, including ones already
                    // queued, so the list is rebuilt to avoid duplicates.
                    _pendingPurchaseList.clear();
                    if (purchaseList != null && !purchaseList.isEmpty()) {
                        Log.d(TAG, "Initial inventory query finished;  Not comsumed Pachase Size: " + purchaseList.size());
                        Iterator<Purchase> iter = purchaseList.iterator();
                        while (iter.hasNext()) {
                            Purchase purchase = iter.next();
                            // The first call moves the state to delivering, so each later purchase
                            // in this loop is queued rather than run.
                            processPurchase(purchase, isShowProgress);
                        }
                    } else {
                        Log.i(TAG, "try to process next task after init");
                    }

                }
            });
        } catch (IllegalStateException e) {
            // Also skips the purchase scan in this call.
            complain(getString("payment_busy"));
        }

    }

    public void lauchBillingFlowMe(SkuDetails skuDetail, String googleOrderId){
        setState(STATE_PURCHASING_IAP_ITEM);

        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetail)
                .setObfuscatedAccountId(googleOrderId)
                .build();


        setState(STATE_PURCHASING_IAP_ITEM);

        mBillingClient.launchBillingFlow(_parentActvity,purchaseParams);

    }

    /**
     * A price that cannot be parsed is reported as 0. For example, "4.99" gives 4.99 and "$4.99"
     * gives 0.0.
     */
    public void setPayItemInfo(String itemId, String itemName, String itemPrice) {
        mItemId = itemId;
        mItemName = itemName;
        try {
            mItemPrice = Double.parseDouble(itemPrice);
        } catch (Exception e) {
            Log.e(TAG, "parse double value error for > " + itemPrice);
            mItemPrice = 0.0f;
        }
    }

    /**
     * Shared by all instances. doPayment sets it to the server's order id, and processPurchase
     * overwrites it with the id carried by each purchase.
     */
    private static String currentOrderId = "";

    /**
     * Posts data, the raw request body, to the server for an order id and SKU. It then launches
     * the billing flow with cached or freshly queried SKU details; the purchase itself comes back
     * through onPurchasesUpdated.
     */
    public void doPayment(final String data, final Boolean isFromPending) {
        Log.i(TAG, "GooglePaymentManager.java.doPayment() with string " + data);
        // Check the phone is support billing
        if (!_isSupport && _isInited) {
            complain(getString("payment_not_support"));
            return;
        }

        // With no client and state NONE, the request is queued and setup starts with progress
        // shown. doInit's success path then replays the queued request through
        // processPendingPurchaseOrPayment.
        if (!isFromPending && mBillingClient == null && getState() == STATE_NONE) {
            // Try to do init.
            _pendingPaymentDataList.add(data);
            Log.i(TAG, "DO PAY INIT BEFORE PAYMENT, LAST INIT IS FAILED");
            showProcessDlg();
            doInit(true);
            return;
        }

        // Check the Thread is idle or not now.
        if (getState() != STATE_IDLE) {
            // A request that arrives while another step runs is dropped, not queued.
            complain(getString("payment_busy"));
            return;
        }

        if (!isFromPending)
            showProcessDlg();

        // Recorded before the request so onPurchasesUpdated can read it when the flow finishes.
        mIsFromPending = isFromPending;
        setState(STATE_GETTING_PAYMENT_ORDER);

        // Create a Task to get orderid from server
        new AsyncTask<Void, Void, JSONObject>() {
            // Runs off the UI thread; any failure, including a reply that is not JSON, gives null.
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    String result = new Http.HttpBuilder(UnityChatPlugin.HttpHost)
                            .queryString("r", URL_REQUEST)
                            .body(data.getBytes("utf-8"))
                            .post();

                    return new JSONObject(result);
                } catch (Exception e) {
                    Log.e(TAG, "get order id failed " + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject jo) {

                // Each failure path sets the state back to idle so later payments are not blocked.
                if (jo == null) {
                    setState(STATE_IDLE);
                    complain(getString("payment_order_null_json"));
                    return;
                } else {
                    // Needs both orderId and item. On failure, checkServerResponse has already
                    // shown the reason, because noComplain is false here.
                    if (checkServerResponse(jo, getString("payment_step_order"), new String[]{"orderId", "item"}, false) != 0) {
                        setState(STATE_IDLE);
                        return;
                    }

                    jo.toString();
                    // get its order id and item needed to buy
                    final String skuId = jo.optString("item");
                    final String googleOrderId = jo.optString("orderId");
                    currentOrderId = googleOrderId;

                    // A cache hit launches the flow at once; a miss queries only this SKU first.
                    SkuDetails skuDetail = mSkuDetailListCache.get(skuId);
                    Log.d(TAG, "launchBillingFlow for " + skuId);
                    if (skuDetail != null) {
                        lauchBillingFlowMe(skuDetail, googleOrderId);

                    }
                    else {

                        // Fallback when the SKU has not been cached by an earlier query.
                        List<String> skuList = new ArrayList<>();
                        skuList.add(skuId);
                        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                                .setSkusList(skuList)
                                .setType(BillingClient.SkuType.INAPP).build();

                        Log.d(TAG, "cache missing , querySkuDetailsAsync for " + skuId);
                        // Keeps other work out while the single-SKU query runs.
                        setState(STATE_GETTING_INVENTORY);
                        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult qResult, List<SkuDetails> items) {
                                setState(STATE_IDLE);

                                if (qResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Log.e(TAG, "query:" + qResult.getDebugMessage());
                                    complainIAbResult(qResult);
                                } else if (items != null && items.size() > 0&& items.get(0).getSku().equals(skuId)) {
                                    // The first result must be the requested SKU before it is
                                    // cached and used; any other answer ends with an error dialog
                                    // and no billing flow.
                                    SkuDetails skuDetail = items.get(0);
                                    mSkuDetailListCache.put(skuId, skuDetail);
                                    lauchBillingFlowMe(skuDetail, googleOrderId);
                                }else{
                                    Log.e(TAG, "Query Production from Google end up with  Emtpy response");
                                    complain("Query Production from Google end up with  Emtpy response");
                                }
                            }
                        });
                    }
                }
            }
        }.execute();
    }


    /**
     * cleanBillingHelper already sets the state to NONE. Clearing _isInited as well lets init or
     * reInit start a fresh setup.
     */
    public void dispose() {

        cleanBillingHelper();
        setState(STATE_NONE);
        _isInited = false;
    }

    /**
     * Asks for the prices of the given SKUs; the answer reaches Unity through
     * UnityChatPlugin.onGetSkuDetailPrice once queryInventory completes.
     */
    public void getSkuDetail(ArrayList<String> sku) {

        // SKUs are added before the checks, so when the call returns early they wait for the next
        // queryInventory, for example the one that follows setup.
        moreSkus.addAll(sku);

        // Check the phone is support billing
        Log.d(TAG, "_isSupport=" + _isSupport + " _isInited=" + _isInited);
        // The query runs only when billing is not ruled out and the state is idle.
        if (!_isSupport && _isInited) {
            return;
        }

        // Check the Thread is idle or not now.
        if (getState() != STATE_IDLE) {
            return;
        }

        queryInventory(false);
    }

    /**
     * Receives every billing flow result for the client set up in doInit.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchase) {
        // Idle first, so the first purchase below starts its delivery at once; any further ones in
        // the same list are queued.
        setState(STATE_IDLE);

        if (result == null) {
            Log.d(TAG, "Pay Purchase finished: billingResult  is null");
        } else if (purchase == null) {
            Log.d(TAG, "[doPayment] Purchase finished, billingResult : " + result.toString() + " | purchase :  is null");
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "onPurchases ok");
            for(Purchase pur : purchase) {
                Log.e(TAG, "processPurchase for " + pur.getSku());
                // Progress and dialogs are shown only when the payment was not replayed from the
                // pending queue.
                processPurchase(pur,!mIsFromPending);
            }
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.e(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.e(TAG, "onPurchasesUpdated() - ITEM_ALREADY_OWNED queryInventory");
            // An owned but unconsumed purchase blocks buying again; the inventory query finds it
            // and delivers it.
            queryInventory(!mIsFromPending);
        } else {
            Log.e(TAG, "onPurchasesUpdated() got unknown resultCode: " + result.getResponseCode());
            complainIAbResult(result);
        }
    }

    //call it when create order success
    public void CacheGameOrderId(String googleOrderId, String gameOrderId) {
        // Maps the Google order id to the game order id in a private preferences file, so a
        // purchase that comes back without an account id can still send the game order id. Writes
        // are synchronous, and any failure is ignored.
        try {
            // commit writes synchronously, and any failure is ignored.
            UnityPlayer.currentActivity.getSharedPreferences(GOOGLE_PAYMENT_CACHE, Context.MODE_PRIVATE)
                    .edit()
                    .putString(googleOrderId, gameOrderId)
                    .commit();

        } catch (Throwable e) {
        }
    }

    //remove the cache order id when pay success
    public void RemoveGameOrderIdFromCache(String googleOrderId) {
        // Called after a successful delivery; failures are ignored.
        try {
            UnityPlayer.currentActivity.getSharedPreferences(GOOGLE_PAYMENT_CACHE, Context.MODE_PRIVATE)
                    .edit()
                    .remove(googleOrderId)
                    .commit();

        } catch (Throwable e) {
        }
    }

    //get cached order id when delivery
    public String GetGameOrderIdFromCache(String googleOrderId) {
        // Returns an empty string when there is no entry or the read fails, and processPurchase
        // treats that as having no game order id.
        try {
            return UnityPlayer.currentActivity.getSharedPreferences(GOOGLE_PAYMENT_CACHE, Context.MODE_PRIVATE)
                    .getString(googleOrderId, "");

        } catch (Throwable e) {
        }

        return "";
    }

    /**
     * Name of the private SharedPreferences file used by the three cache methods above.
     */
    private static final String GOOGLE_PAYMENT_CACHE = "GooglePaymentCache";
}
