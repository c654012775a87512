/*
 * Connects a Unity game to Google Play Billing for one-time in-app products, and has the game
 * server verify each purchase before it is consumed. A single shared instance holds one
 * BillingClient, the paymentState gate and two FIFO queues: pendingPurchases, which await
 * delivery, and pendingProducts, which await a payment flow. A payment runs doPayment, which gets
 * an order id from the server, and then launchBillingFlow. Play answers in onPurchasesUpdated,
 * which hands each purchase to deliverPurchase; a verified purchase goes to consumePurchase, whose
 * callback calls processPendingPurchase to start the next queued task. After initBilling,
 * queryInventory feeds purchases that are still owned into the same path, and the external content
 * link methods report back through Unity messages.
 */
package googlepay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingProgramAvailabilityDetails;
import com.android.billingclient.api.BillingProgramAvailabilityListener;
import com.android.billingclient.api.BillingProgramReportingDetails;
import com.android.billingclient.api.BillingProgramReportingDetailsListener;
import com.android.billingclient.api.BillingProgramReportingDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.LaunchExternalLinkParams;
import com.android.billingclient.api.LaunchExternalLinkResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lorrotor.androidplugin.Localization;
import com.lorrotor.androidplugin.UnityApplication;
import com.lorrotor.androidplugin.UnityChatPlugin;
import com.lorrotor.thirdpart.AdjustManager;
import com.unity3d.player.UnityPlayer;

import net.http.RequestBuilder;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single billing session shared with the Unity side. paymentState drives everything. New work
 * starts only in STATE_IDLE, and any other value makes calls queue up or report busy.
 */
public class GooglePaymentManager implements PurchasesUpdatedListener {
	/**
	 * These are server error_code values that checkServerResponse turns into localized alerts when
	 * it is allowed to show them. Any other nonzero code is shown as the stage name plus the raw
	 * number.
	 */
	public static final int GIAP_ERROR_REQUEST_KEY_BAD_CLIENT = 1;
	public static final int GIAP_ERROR_DELIVER_VERIFY_FAILED = 2;
	public static final int GIAP_ERROR_DELIVER_ERROR = 3;
	public static final int GIAP_ERROR_CAN_NOT_MAKE_ORDER = 4;
	/**
	 * Uses the same delivery-failed text as GIAP_ERROR_DELIVER_ERROR.
	 */
	public static final int ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID = 62;

	/**
	 * Every change goes through setPaymentState, which also relabels or closes the progress
	 * dialog. Only STATE_IDLE lets deliverPurchase, doPayment and processPendingPurchase start new
	 * work.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_INITING = 1;
	public static final int STATE_GETTING_INVENTORY = 3;
	public static final int STATE_CONSUMING_ITEM = 4;
	public static final int STATE_GETTING_PAYMENT_ORDER = 5;
	public static final int STATE_PURCHASING_IAP_ITEM = 6;
	public static final int STATE_DELIVERING_GAME_ITEM = 8;
	public static final int STATE_IDLE = 9;

	/**
	 * These are the values of the "r" parameter that doPayment and deliverPurchase add to their
	 * requests to UnityChatPlugin.HttpHost.
	 */
	public static String orderIdPath = "pay/google/getorderid";
	public static String deliverPath = "pay/google/deliver";
	/**
	 * Shared by the payment and delivery paths: doPayment sets it to the server's order id, and
	 * deliverPurchase overwrites it with the id read from each purchase or from the cache.
	 */
	public static String obfuscatedAccountId = "";
	public static GooglePaymentManager instance = null;
	/**
	 * inited false means setup has not succeeded yet or the service disconnected. inited true with
	 * supported false means the device is treated as unsupported, and doPayment then only shows an
	 * alert. Checks written as (supported || !inited) let work go ahead while setup is still
	 * pending.
	 */
	public Boolean supported = false;
	public Boolean inited = false;
	public ProgressDialog progressDialog;
	public int paymentState = STATE_NONE;
	public Activity activity = null;
	/**
	 * Purchases waiting for the delivery slot. processPendingPurchase takes them from index 0 and
	 * empties this list before it touches pendingProducts.
	 */
	public List<Purchase> pendingPurchases = new ArrayList<Purchase>();
	/**
	 * Product ids whose payment must wait for init. doPayment adds one when it has to start
	 * initBilling, and processPendingPurchase later replays it with doPayment(product, false).
	 */
	public List<String> pendingProducts = new ArrayList<String>();
	/**
	 * Counts delivery attempts per Play order id before each server request; no code here removes
	 * entries. Counts 1 to 6 are allowed, so a seventh call for the same order finds 6 > 5 and
	 * skips it.
	 */
	public HashMap<String, Integer> retryCounts = new HashMap<String, Integer>();
	public String userId = "";
	public String userName = "";
	/**
	 * Set by setUserInfo and reported with every successful delivery, whatever product was bought.
	 */
	public double price = 0f;
	public BillingClient billingClient = null;
	/**
	 * ProductDetails keyed by product id, filled by InventoryQueryListener and by doPayment's own
	 * query, so a repeat payment skips the Play lookup.
	 */
	public HashMap<String, ProductDetails> productDetailsCache = new HashMap<String, ProductDetails>();
	/**
	 * Copied from the last doPayment call that got past the busy check. onPurchasesUpdated passes
	 * !silent as playSound, so a silent payment is delivered without a progress dialog, success
	 * toast or failure dialog.
	 */
	public boolean silent = false;
	/**
	 * Ids whose details and prices should be fetched. setProductIds appends to it,
	 * queryInventoryDetails reads it, and InventoryQueryListener clears it after a successful,
	 * non-empty answer.
	 */
	public ArrayList<String> productIds = new ArrayList<String>();

	public GooglePaymentManager() {
	}

	/**
	 * Creates the shared instance on the first call; every later call returns that same object.
	 */
	public static GooglePaymentManager getInstance() {
		if (instance == null) {
			instance = new GooglePaymentManager();
		}

		return instance;
	}

	/**
	 * Asks Play whether external content links are offered and answers Unity with "1", or with
	 * "0|" followed by the reason. It runs automatically after each successful setup. Without a
	 * client or with inited unset, it answers "0|BillingClient not initialized" at once.
	 */
	public void checkExternalLinkAvailable() {
		Log.d("GPBV3", "[LaunchExternalLink] checkExternalLinkAvailable called");
		Log.d("GPBV3", "[LaunchExternalLink] mBillingClient: " + (this.billingClient != null ? "not null" : "null"));
		Log.d("GPBV3", "[LaunchExternalLink] _isInited: " + this.inited);
		Log.d("GPBV3", "[LaunchExternalLink] _isSupport: " + this.supported);
		if (this.billingClient != null && this.inited) {
			Log.d("GPBV3", "[LaunchExternalLink] Calling isBillingProgramAvailableAsync with EXTERNAL_CONTENT_LINK");
			this.billingClient.isBillingProgramAvailableAsync(
					BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK,
					new BillingProgramAvailabilityListener() {
						@Override
						public void onBillingProgramAvailabilityResponse(BillingResult result, BillingProgramAvailabilityDetails details) {
							Log.d("GPBV3", "[LaunchExternalLink] onBillingProgramAvailabilityResponse received");
							Log.d("GPBV3", "[LaunchExternalLink] ResponseCode: " + result.getResponseCode());
							Log.d("GPBV3", "[LaunchExternalLink] DebugMessage: " + result.getDebugMessage());
							if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
								Log.d("GPBV3", "[LaunchExternalLink] External content links are available!");
								UnityPlayer.UnitySendMessage("(singleton) ChatPluginAndroid", "OnCheckExternalLinkAvailable", "1");
							} else {
								String message = "Code: " + result.getResponseCode() + ", Message: " + result.getDebugMessage();
								Log.e("GPBV3", "[LaunchExternalLink] External content links NOT available. " + message);
								UnityPlayer.UnitySendMessage("(singleton) ChatPluginAndroid", "OnCheckExternalLinkAvailable", "0|" + message);
							}
						}
					});
		} else {
			Log.e("GPBV3", "[LaunchExternalLink] checkExternalLinkAvailable: BillingClient is not initialized. mBillingClient=" + (this.billingClient != null) + ", _isInited=" + this.inited);
			UnityPlayer.UnitySendMessage("(singleton) ChatPluginAndroid", "OnCheckExternalLinkAvailable", "0|BillingClient not initialized");
		}
	}

	/**
	 * Drops the client so later calls see it as null. STATE_NONE is what lets doPayment start a
	 * fresh init.
	 */
	public void disconnectBilling() {
		// endConnection runs before the field is nulled. The async callbacks below check
		// billingClient for null and drop their results once this has run. inited is left
		// unchanged.
		if (this.billingClient != null) {
			this.billingClient.endConnection();
			this.billingClient = null;
		}
		this.setPaymentState(STATE_NONE);
	}

	/**
	 * Unlike disconnectBilling, this also clears inited, so the next setActivity or initBilling
	 * call builds a new client. The second setPaymentState repeats what disconnectBilling already
	 * did.
	 */
	public void resetBilling() {

		this.disconnectBilling();
		this.setPaymentState(STATE_NONE);
		this.inited = false;
	}

	public int getPaymentState() {
		return this.paymentState;
	}

	/**
	 * Posted to the UI thread because dialogs are touched there. Any exception from dismiss is
	 * ignored and the field is cleared either way, so the next showProgress can open a fresh
	 * dialog.
	 */
	public void dismissProgress() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
					} catch (Throwable ignore) {
					}
					progressDialog = null;
				}
			}
		});
	}

	/**
	 * Does nothing without an activity or while a dialog is already open. The dialog is built on
	 * this.activity, although the runnable is posted through UnityPlayer.currentActivity.
	 */
	public void showProgress() {
		if (this.progressDialog == null && this.activity != null) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// When two calls off the UI thread both posted this, the second run finds the
					// first one's dialog.
					if (progressDialog != null) {
						return;
					}
					progressDialog = new ProgressDialog(activity);
					progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							// Clears the field however the dialog closes, including when the user
							// closes it, so showProgress can open another one.
							progressDialog = null;
						}
					});
					try {
						progressDialog.show();
					} catch (Throwable ignore) {
					}
				}
			});
		}
	}

	/**
	 * Receives purchase updates, including the outcome of launchBillingFlow, because initBilling
	 * registers this object as the client's listener. The state goes to STATE_IDLE first so
	 * deliverPurchase takes the slot instead of queueing. A null result, a null purchase list and
	 * a user cancel all tell Unity "cancelled" with "0".
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		this.setPaymentState(STATE_IDLE);
		if (billingResult == null) {
			UnityChatPlugin.notifyPaySuccess("cancelled", "0");
			Log.d("GPBV3", "Pay Purchase finished: billingResult  is null");
		} else if (purchases == null) {
			UnityChatPlugin.notifyPaySuccess("cancelled", "0");
			Log.d("GPBV3", "[doPayment] Purchase finished, billingResult : " + billingResult.toString() + " | purchase :  is null");
			Log.d("GPBV3", "billingResult.getResponseCode : " + billingResult.getResponseCode());
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			Log.e("GPBV3", "onPurchases ok");
			for (Purchase purchase : purchases) {
				for (String productId : purchase.getProducts()) {
					Log.e("GPBV3", "processPurchase for " + productId);
				}
				// The first purchase moves the state to STATE_DELIVERING_GAME_ITEM. The rest of this
				// list go to pendingPurchases and are delivered one by one as each consume finishes.
				deliverPurchase(purchase, !silent);
			}
		} else if (billingResult.getResponseCode() ==
				BillingClient.BillingResponseCode.USER_CANCELED) {
			UnityChatPlugin.notifyPaySuccess("cancelled", "0");
			Log.e("GPBV3", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
		} else if (billingResult.getResponseCode() ==
				BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			// An earlier purchase of this product is still unconsumed, so the inventory query is
			// run again, which feeds owned purchases back into delivery. For a non-silent payment
			// the query also shows progress.
			Log.e("GPBV3", "onPurchasesUpdated() - ITEM_ALREADY_OWNED queryInventory");
			this.queryInventory(!silent);
		} else {
			// Any other code only shows Play's debug message; Unity gets no notification.
			Log.e("GPBV3", "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
			this.showBillingError(billingResult);
		}

	}

	/**
	 * Always logs the message. The dialog appears only when an activity is set; it is built on the
	 * UI thread, and any failure to show it is ignored.
	 */
	public final void showAlert(final String message) {
		Log.e("GPBV3", message);
		if (this.activity == null) {
			return;
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
					builder.setMessage(message);
					builder.setNeutralButton("OK", null);
					Log.d("GPBV3", "Showing alert dialog: " + message);
					builder.create().show();
				} catch (Exception ignore) {
				}

			}
		});
	}

	/**
	 * Only relabels a dialog that is already open; it never opens one.
	 */
	public void setProgressMessage(final String message) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.setMessage(message);
				}

			}
		});
	}

	/**
	 * STATE_INITING, STATE_DELIVERING_GAME_ITEM, STATE_GETTING_PAYMENT_ORDER, STATE_CONSUMING_ITEM
	 * and STATE_GETTING_INVENTORY only relabel an open progress dialog. Every other value,
	 * STATE_PURCHASING_IAP_ITEM and STATE_IDLE included, closes it.
	 */
	public void setPaymentState(int state) {
		// The field is written before any dialog work is posted, so checks made right after this
		// call already see the new state.
		this.paymentState = state;
		if (state == STATE_INITING) {
			this.setProgressMessage(this.translate("payment_state_initing"));
		} else if (state == STATE_DELIVERING_GAME_ITEM) {
			this.setProgressMessage(this.translate("payment_state_delivering"));
		} else if (state == STATE_GETTING_PAYMENT_ORDER) {
			this.setProgressMessage(this.translate("payment_state_ordering"));
		} else if (state == STATE_CONSUMING_ITEM) {
			this.setProgressMessage(this.translate("payment_state_consuming"));
		} else if (state == STATE_GETTING_INVENTORY) {
			this.setProgressMessage(this.translate("payment_state_query_inventory"));
		} else {
			this.dismissProgress();
		}
	}

	/**
	 * Without an activity the key comes back wrapped, e.g. translate("payment_busy") gives
	 * "String(payment_busy)".
	 */
	public final String translate(String key, Object... params) {
		return this.activity != null ? Localization.getString(this.activity, key, params) : "String(" + key + ")";
	}

	/**
	 * Returns 0 when error_code is 0 and every required field is present, -1 when error_code is
	 * absent, -2 for a nonzero error_code and -3 for a missing required field. Alerts are shown
	 * only when showExplanation is false. Example: {"error_code":0,"orderId":"A"} with orderId and
	 * item required returns -3 and, with showExplanation false, alerts that item is missing.
	 */
	public int checkServerResponse(JSONObject response, String stage, String[] requiredFields, boolean showExplanation) {
		if (!response.has("error_code")) {
			if (!showExplanation) {
				showAlert(stage + ":" + translate("payment_server_reponse_malformat"));
			}
			return -1;
		}
		// optInt gives 0 for a value that is not numeric, so such a value counts as success.
		int error_code = response.optInt("error_code");
		if (error_code == 0) {
			for (int i = 0; i < requiredFields.length; i++) {
				if (!response.has(requiredFields[i])) {
					if (!showExplanation) {
						showAlert(stage + ":" + translate("payment_server_reponse_missing_field", requiredFields[i]));
					}
					return -3;
				}
			}
			return 0;
		} else if (showExplanation) {
			return -2;
		} else {
			switch (error_code) {
				case GIAP_ERROR_REQUEST_KEY_BAD_CLIENT:
					showAlert(translate("payment_bad_client"));
					break;
				case GIAP_ERROR_DELIVER_VERIFY_FAILED:
					showAlert(translate("payment_deliver_verification_failed"));
					break;
				case GIAP_ERROR_DELIVER_ERROR:
					showAlert(translate("payment_deliver_failed"));
					break;
				case GIAP_ERROR_CAN_NOT_MAKE_ORDER:
					showAlert(translate("payment_order_failed"));
					break;
				case ERROR_PAY_VERIFY_RECEIPT_TRANSACTION_ID:
					showAlert(translate("payment_deliver_failed"));
					break;
				default:
					showAlert(stage + ":" + translate("payment_server_reponse_error_code", error_code));
			}
			return -2;
		}
	}

	/**
	 * Sends one purchase to the game server for verification and consumes it once the server has
	 * delivered it. Only one delivery runs at a time; others wait in pendingPurchases.
	 */
	public void deliverPurchase(final Purchase purchase, final boolean playSound) {
		// Runs when a client exists and setup either succeeded or has not finished yet. In any
		// other case the not-supported alert at the end is shown.
		if (this.billingClient != null && (this.supported || !this.inited)) {
			// Another task holds the slot, so the purchase waits until a finishing task calls
			// processPendingPurchase.
			if (this.getPaymentState() != STATE_IDLE) {
				this.pendingPurchases.add(purchase);
			} else if (this.retryCounts.containsKey(purchase.getOrderId()) && this.retryCounts.get(purchase.getOrderId()) > 5) {
				Log.i("GPBV3", " purchase is retry too much times " + purchase.toString());
				// The alert is shown only when both queues are empty and playSound is set.
				if (this.pendingPurchases.isEmpty() && this.pendingProducts.isEmpty() && playSound) {
					this.showAlert(translate("payment_retry_too_much"));
				}

				// This purchase takes no slot, so the queue moves on through the UI thread.
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						processPendingPurchase(playSound);
					}
				});
			} else {
				// Counts attempts, not failures: the first call stores 1, and each later call adds
				// 1 before the request is sent.
				if (this.retryCounts.containsKey(purchase.getOrderId())) {
					this.retryCounts.put(purchase.getOrderId(), this.retryCounts.get(purchase.getOrderId()) + 1);
				} else {
					this.retryCounts.put(purchase.getOrderId(), 1);
				}

				// Holds the slot until onPostExecute. Meanwhile other deliveries queue and
				// doPayment reports busy.
				this.setPaymentState(STATE_DELIVERING_GAME_ITEM);
				final JSONObject params = new JSONObject();

				try {
					// Play's original purchase JSON and its signature, passed as given for the
					// server to verify.
					params.put("purchaseData", purchase.getOriginalJson());
					params.put("signature", purchase.getSignature());
					// Each purchase carries the game order id it was bought under (a promo code
					// purchase carries none), so no earlier order's id is sent with it. The id is
					// cached under the Play order id, and the cache is read when the purchase
					// carries none.
					obfuscatedAccountId = purchase.getAccountIdentifiers() == null ? "" : purchase.getAccountIdentifiers().getObfuscatedAccountId();
					if (obfuscatedAccountId != null && obfuscatedAccountId.length() > 0) {
						params.put("obfuscatedAccountId", obfuscatedAccountId);
						this.putCache(purchase.getOrderId(), obfuscatedAccountId);
					} else {
						obfuscatedAccountId = this.getCache(purchase.getOrderId());
						if (obfuscatedAccountId != null && obfuscatedAccountId.length() > 0) {
							params.put("obfuscatedAccountId", obfuscatedAccountId);
						}
					}

					// These optional fields are added only when the plugin holds a value for them.
					if (UnityChatPlugin.isSOHA) {
						params.put("sohaToken", UnityChatPlugin.GetSohaAccessToken());
					}


					if (!AdjustManager.adjustAdid.isEmpty()) {
						params.put("adjustADID", AdjustManager.adjustAdid);
					}
					if (UnityChatPlugin.uin != null){
						params.put("uin", UnityChatPlugin.uin);
					}
					Log.d("GPBV3", "accountid: " + (purchase.getAccountIdentifiers() == null ? null : purchase.getAccountIdentifiers().getObfuscatedAccountId()));
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("GPBV3", "generating deliver params failed:" + e.getMessage());
				}
				// the params carry an access token, so only the order id is logged
				Log.d("GPBV3", "Process Purchase :" + purchase.getOrderId());

				// With playSound false the delivery stays invisible: no dialog here, and no toast
				// or failure dialog later.
				if (playSound) {
					this.showProgress();
				}
				new AsyncTask<Void, Void, JSONObject>() {
					@Override
					protected JSONObject doInBackground(Void... voids) {
						try {
							// The body is the params JSON in UTF-8. Any exception, whether from
							// the network or from parsing, becomes a null result.
							String response = new RequestBuilder(UnityChatPlugin.HttpHost).addParam("r", deliverPath).setBody(params.toString().getBytes(Charset.forName("utf-8"))).send();
							return new JSONObject(response);
						} catch (Exception e) {
							Log.e("GPBV3", "delivering faild " + e.getMessage());
							return null;
						}
					}

					protected void onPostExecute(JSONObject result) {
						// Goes back to idle before choosing the next step, because consumePurchase
						// and processPendingPurchase both need the slot free.
						setPaymentState(STATE_IDLE);
						// A null client means disconnectBilling ran during the request, and the
						// purchase stays unconsumed.
						if (billingClient != null) {
							// A failed request is only logged, and the purchase stays unconsumed.
							if (result == null) {
								Log.d("GPBV3", "purcahse json is null");
							} else {
								// Passing true keeps checkServerResponse silent, so the dialog
								// below is the only message. A reply without error_code returns -1
								// and shows "error code 0", since optInt defaults to 0.
								if (checkServerResponse(result, "Deliver", new String[]{}, true) != 0) {
									if (playSound) {
										int error_code = result.optInt("error_code");
										showDeliverFailedDialog(purchase, "error code " + error_code);
									}
									// A refused purchase is not consumed, so it stays owned and
									// comes back; the queue moves on as after a consumption.
									processPendingPurchase(false);
								} else {
									// Consumed only once delivered. Consumption then starts the
									// next queued task.
									consumePurchase(purchase, playSound);
									Log.d("GPBV3", "Verify and deliver success : " + purchase + ", result: " + result);
									// The server's remark goes to Unity once for each product in
									// the purchase; the consume has started by then but may not
									// have finished.
									String remark = result.optString("remark");
									for (String productId: purchase.getProducts()) {
										UnityChatPlugin.notifyPaySuccess(productId, remark);
									}
									// Reports the price last given to setUserInfo, not a price
									// read from the purchase.
									UnityApplication.eventTracker.trackPurchase(userId, userName, 1, price);
									// Removes the order id that putCache stored under this Play
									// order id.
									removeCachedOrderId(purchase.getOrderId());
									if (playSound) {
										Toast.makeText(activity.getApplicationContext(), translate("paymet_done_ok"), Toast.LENGTH_LONG)
												.show();
									}
								}
							}
						}
					}
				}.execute();
			}
		} else {
			this.showAlert(translate("payment_not_support"));
		}

	}

	/**
	 * Called from onPostExecute, so it runs on the main thread. OK retries through
	 * deliverPurchase, and that retry counts toward the six-attempt limit. Cancel only closes the
	 * dialog and leaves the purchase unconsumed.
	 */
	public void showDeliverFailedDialog(final Purchase purchase, final String info) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.activity);
		builder.setMessage(translate("payment_deliver_failed") + " : " + info);
		builder.setPositiveButton(translate("app_ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deliverPurchase(purchase, true);
			}
		});
		builder.setNegativeButton(translate("app_cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * STATE_INITING means an init is already under way, so it is not started twice.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
		// Passing silent as false means initBilling opens no progress dialog and shows no setup
		// error.
		if (!this.inited && this.getPaymentState() != STATE_INITING) {
			this.initBilling(false);
		}

	}

	/**
	 * Always reports the result as handled; purchase results reach onPurchasesUpdated through the
	 * client listener instead.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("GPBV3", "onActivityResult handled by IABUtil.");
		return true;
	}

	/**
	 * Uses Play's debug message as the alert text; the response code is not shown.
	 */
	public void showBillingError(BillingResult result) {
		String message = result.getDebugMessage();
		this.showAlert(message);
	}

	/**
	 * Runs once a delivery succeeded. The silent argument is not read here.
	 */
	public void consumePurchase(final Purchase purchase, final boolean silent) {
		// Without a client the state stays as the caller left it, and no queued task starts.
		if (this.billingClient == null) {
			Log.e("GPBV3", "consumePurchase: mBillingClient is null, abort.");
			return;
		}
		// The slot stays taken until the consume callback runs.
		this.setPaymentState(STATE_CONSUMING_ITEM);

		ConsumeParams params = ConsumeParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken())
				.build();

		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult result, String token) {
				// Frees the slot whatever the outcome. A failed consume leaves the purchase owned,
				// and the queue still moves on.
				setPaymentState(STATE_IDLE);
				Log.d("GPBV3", "Consumption finished. Purchase: " + purchase + ", result: " + result);

				// After disconnectBilling the queue is not advanced.
				if (billingClient == null) {
					return;
				}

				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					Log.d("GPBV3", " consumption OK " + result.toString());
				} else {
					Log.d("GPBV3", "Error while consuming: " + result);
				}
				Log.i("GPBV3", "try to process next task");
				processPendingPurchase(false);
				Log.d("GPBV3", "End consumption flow.");
			}
		};
		this.billingClient.consumeAsync(params, listener);
	}

	/**
	 * Skipped when inited is true and supported is false, as after an attempt that threw. silent
	 * true, as doPayment passes it, opens a progress dialog and shows an alert if setup fails;
	 * setActivity passes false.
	 */
	public void initBilling(final Boolean silent) {
		if (!this.inited || this.supported){

			JSONObject packageInfo = new JSONObject();

			try {
				// The activity must be set before this call, because the package name is read from
				// it.
				packageInfo.put("packageName", this.activity.getApplicationContext().getPackageName());
			} catch (JSONException ignore) {
			}

			// Only relabels an open dialog; setActivity's path opens none.
			this.setPaymentState(STATE_INITING);

			try {
				// Lets one-time products complete later as pending purchases.
				// EXTERNAL_CONTENT_LINK is enabled here for checkExternalLinkAvailable and
				// launchExternalLink.
				PendingPurchasesParams pendingParams = PendingPurchasesParams.newBuilder()
						.enableOneTimeProducts()
						.build();
				this.billingClient = BillingClient.newBuilder(this.activity)
						.setListener(this)
						.enablePendingPurchases(pendingParams)
						.enableBillingProgram(BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK)
						.build();
				if (silent) {
					this.showProgress();
				}

				BillingClientStateListener listener = new BillingClientStateListener() {
					@Override
					public void onBillingServiceDisconnected() {
						// Only clears inited; the client object and paymentState stay. A later
						// setActivity call then builds a new client through initBilling.
						inited = false;
					}

					@Override
					public void onBillingSetupFinished(BillingResult billingResult) {
						Log.d("GPBV3", "Setup finished. " + "Response code: " + billingResult.getResponseCode());
						// Goes idle first so that processPendingPurchase and queryInventory below
						// can run.
						setPaymentState(STATE_IDLE);
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							// The billing client is ready. You can query purchases here.
							inited = true;
							// A null client here means disconnectBilling ran while setup was
							// pending.
							if (billingClient != null) {
								supported = true;
								Log.d("GPBV3", "Setup successful. ");
								// Queued work goes first, such as a product that doPayment parked
								// while init ran. Only when nothing was started is the inventory
								// queried for purchases still owned.
								if (!processPendingPurchase(silent)) {
									queryInventory(silent);
								}
								// The country code and link availability are refreshed after every
								// successful setup.
								fetchBillingConfig();
								Log.d("GPBV3", "[LaunchExternalLink] BillingClient initialized, auto checking ExternalLinkAvailable");
								checkExternalLinkAvailable();
							}
						} else {
							Log.e("GPBV3", "Setup failed. Response code: " + billingResult.getResponseCode());
							// Leaves STATE_NONE with no client, so the next non-silent doPayment
							// triggers a fresh init.
							disconnectBilling();
							// Only an init started by doPayment shows an alert; the product it
							// queued stays in pendingProducts.
							if (silent) {
								showBillingError(billingResult);
							}
						}

					}
				};

				this.billingClient.startConnection(listener);

			} catch (Throwable e) {
				// Marks the device as unsupported: later initBilling calls do nothing and
				// doPayment shows an alert, until resetBilling clears inited. Only the dialog is
				// closed here; paymentState keeps the value STATE_INITING.
				this.inited = true;
				this.supported = false;
				e.printStackTrace();
				this.dismissProgress();
			}

		}
	}

	/**
	 * Returns true only when it started a delivery or a payment. Queued purchases always go before
	 * queued products, and each is taken from the front of its list.
	 */
	public boolean processPendingPurchase(Boolean silent) {
		if (!this.supported && this.inited) {
			Log.d("GPBV3", "processPendingPurchase Your phone is not support Google Billing.");
			return false;
		} else if (this.getPaymentState() != STATE_IDLE) {
			Log.d("GPBV3", "processPendingPurchase is not inited ");
			return false;
		} else {
			if (!this.pendingPurchases.isEmpty()) {
				Log.d("GPBV3", "process next pending purchase");
				Purchase purchase = this.pendingPurchases.get(0);
				this.pendingPurchases.remove(0);
				this.deliverPurchase(purchase, silent);
				return true;
			} else if (!this.pendingProducts.isEmpty()) {
				String product = this.pendingProducts.get(0);
				this.pendingProducts.remove(0);
				// Replayed as non-silent, so the progress dialog and delivery feedback are shown.
				this.doPayment(product, false);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Runs a query with no progress dialog only when setup succeeded, a client exists and no other
	 * task is running; otherwise it does nothing.
	 */
	public void queryInventoryIfReady() {
		if (this.inited && this.supported && this.billingClient != null && this.getPaymentState() == STATE_IDLE) {
			this.queryInventory(false);
		}
	}

	/**
	 * Asks Play for the details of every id in productIds as INAPP products, and
	 * InventoryQueryListener continues the chain. queryInventory calls this only when the list is
	 * non-empty.
	 */
	public void queryInventoryDetails(boolean silent) {
		if (this.billingClient == null) {
			Log.e("GPBV3", "queryInventoryCB1: mBillingClient is null, abort.");
			// Frees the slot so that other work is not blocked.
			this.setPaymentState(STATE_IDLE);
			return;
		}
		try {
			List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
			for (String id : this.productIds) {
				productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.INAPP).build());
			}
			QueryProductDetailsParams queryProductDetailsParams =
					QueryProductDetailsParams.newBuilder()
							.setProductList(productList)
							.build();
			ProductDetailsResponseListener listener = new InventoryQueryListener(this, silent);
			this.billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);

		} catch (IllegalStateException e) {
			this.showAlert(this.translate("payment_busy"));
		}

	}

	/**
	 * Drops earlier queued purchases and feeds in the fresh list. With the slot free, the first
	 * purchase takes it and the rest wait in pendingPurchases. When nothing is owned, nothing
	 * further starts.
	 */
	public void onInitialPurchasesLoaded(boolean silent, List<Purchase> purchases) {
		Log.d("GPBV3", "Initial inventory query finished;  Not comsumed Pachase Size: " + (purchases == null ? 0 : purchases.size()));
		this.pendingPurchases.clear();
		if (purchases != null && !purchases.isEmpty()) {
			for (Purchase purchase : purchases) {
				this.deliverPurchase(purchase, silent);
			}
		} else {
			Log.i("GPBV3", "try to process next task after init");
		}
	}


	/**
	 * Moves on to the details query, which delivers the owned purchases after it. When no ids are
	 * set, it goes back to idle and delivers the purchases returned here.
	 */
	public void queryInventory(final boolean silent) {
		Log.d("GPBV3", "Querying inventory.");
		// Here silent true opens the progress dialog.
		if (silent) {
			this.showProgress();
		}
		this.setPaymentState(STATE_GETTING_INVENTORY);
		try {
			if(this.billingClient != null) {
				QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
						.setProductType(BillingClient.ProductType.INAPP)
						.build();
				PurchasesResponseListener listener = new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
						// On this branch the response code and list are not read; the details
						// listener queries purchases again.
						if(productIds.size() > 0) {
							queryInventoryDetails(silent);
						} else {
							setPaymentState(STATE_IDLE);
							onInitialPurchasesLoaded(silent, list);
						}
					}
				};
				this.billingClient.queryPurchasesAsync(params, listener);
			}

		} catch (IllegalStateException e) {
			this.showAlert(this.translate("payment_busy"));
		}

	}

	/**
	 * STATE_PURCHASING_IAP_ITEM marks an open purchase flow. onPurchasesUpdated moves it back to
	 * STATE_IDLE.
	 */
	public void launchBillingFlow(ProductDetails productDetails, String obfuscatedAccountId) {
		this.setPaymentState(STATE_PURCHASING_IAP_ITEM);

		List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
		productDetailsParams.add(BillingFlowParams.ProductDetailsParams.newBuilder()
				.setProductDetails(productDetails)
				.build());

		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(productDetailsParams)
				.setObfuscatedAccountId(obfuscatedAccountId)
				.build();

		this.setPaymentState(STATE_PURCHASING_IAP_ITEM);
		if (billingClient == null) {
			return;
		}
		this.billingClient.launchBillingFlow(this.activity, billingFlowParams);
	}

	/**
	 * value is parsed as a number, e.g. "4.99" gives 4.99; anything that cannot be parsed, null
	 * included, gives 0.
	 */
	public void setUserInfo(String userId, String name, String value) {
		this.userId = userId;
		this.userName = name;

		try {
			this.price = Double.parseDouble(value);
		} catch (Exception e) {
			Log.e("GPBV3", "parse double value error for > " + value);
			this.price = 0;
		}
	}

	/**
	 * Checks run in order: an unsupported device gets an alert. A non-silent call with no client
	 * in STATE_NONE, as after a failed or reset init, parks the product and starts an init with a
	 * progress dialog. Any busy state gets an alert. Otherwise the server is asked for an order.
	 */
	public void doPayment(final String productId, final Boolean silent) {
		Log.i("GPBV3", "GooglePaymentManager.java.doPayment() with string " + productId);
		if (!this.supported && this.inited) {
			this.showAlert(this.translate("payment_not_support"));
		} else if (!silent && this.billingClient == null && this.getPaymentState() == STATE_NONE) {
			this.pendingProducts.add(productId);
			Log.i("GPBV3", "DO PAY INIT BEFORE PAYMENT, LAST INIT IS FAILED");
			this.showProgress();
			this.initBilling(true);
		} else if (this.getPaymentState() != STATE_IDLE) {
			this.showAlert(this.translate("payment_busy"));
		} else {
			if (!silent) {
				this.showProgress();
			}

			this.silent = silent;
			// The slot is taken while the server prepares the order.
			this.setPaymentState(STATE_GETTING_PAYMENT_ORDER);
			new AsyncTask<Void, Void, JSONObject>() {
				@Override
				protected JSONObject doInBackground(Void... params) {
					try {
						// The request body is only the product id in UTF-8, and a failure of any
						// kind yields null.
						String resp = new RequestBuilder(UnityChatPlugin.HttpHost).addParam("r", orderIdPath).setBody(productId.getBytes("utf-8")).send();
						return new JSONObject(resp);
					} catch (Exception e) {
						Log.e("GPBV3", "get order id failed " + e.getMessage());
						return null;
					}
				}

				protected void onPostExecute(JSONObject result) {
					if (result == null) {
						setPaymentState(STATE_IDLE);
						showAlert(translate("payment_order_null_json"));
					} else if (checkServerResponse(result, translate("payment_step_order"), new String[]{"orderId", "item"}, false) != 0) {
						setPaymentState(STATE_IDLE);
					} else {
						// item from the server names the product to buy, and it may differ from
						// the id that was requested.
						final String itemId = result.optString("item");
						final String orderId = result.optString("orderId");

						// The current order's id. launchBillingFlow puts it in the purchase, which
						// carries it to deliverPurchase.
						obfuscatedAccountId = orderId;
						// A cache hit launches the flow at once; a miss first queries Play for
						// that single id.
						ProductDetails cacheProduct = productDetailsCache.get(itemId);
						Log.d("GPBV3", "launchBillingFlow for "+itemId);
						if (cacheProduct != null) {
							launchBillingFlow(cacheProduct, orderId);
						} else {
							List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
							productList.add(
									QueryProductDetailsParams.Product.newBuilder()
											.setProductId(itemId)
											.setProductType(BillingClient.ProductType.INAPP)
											.build());

							QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
									.setProductList(productList)
									.build();
							Log.d("GPBV3", "cache missing , queryProductDetailsAsync for "+itemId);
							// Relabels the dialog for the lookup.
							setPaymentState(STATE_GETTING_INVENTORY);

							if (billingClient == null) {
								return;
							}
							billingClient.queryProductDetailsAsync(params,
									new ProductDetailsResponseListener() {
										public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsQueryResult) {
											List<ProductDetails> productDetailsList = productDetailsQueryResult.getProductDetailsList();
											// The slot is freed before launchBillingFlow takes it
											// again.
											setPaymentState(STATE_IDLE);
											if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
												Log.e("GPBV3", "query:" + billingResult.getDebugMessage());
												showBillingError(billingResult);

											} else if (productDetailsList != null && productDetailsList.size() > 0 && productDetailsList.get(0).getProductId().equals(itemId)) {
												ProductDetails productDetails = productDetailsList.get(0);
												productDetailsCache.put(itemId, productDetails);
												launchBillingFlow(productDetails, orderId);
											} else {
												Log.e("GPBV3", "Query Production from Google end up with  Emtpy response");
												// This alert text is fixed English, not a translated
												// string.
												showAlert("Query Production from Google end up with  Emtpy response");
											}
										}
									});
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Entries live in the private "GooglePaymentCache" preferences, keyed by Play order id. commit
	 * writes synchronously, and any error is ignored.
	 */
	public void removeCachedOrderId(String key) {
		try {
			SharedPreferences preferences = UnityPlayer.currentActivity.getSharedPreferences("GooglePaymentCache", Context.MODE_PRIVATE);
			preferences.edit().remove(key).commit();
		} catch (Throwable ignore) {
		}

	}

	/**
	 * Ids are appended, duplicates included. The query starts at once only when the manager is
	 * idle and not marked unsupported; otherwise the ids wait for the next queryInventory, such as
	 * the one run after a setup with nothing queued.
	 */
	public void setProductIds(ArrayList<String> productIds) {
		this.productIds.addAll(productIds);
		Log.d("GPBV3", "_isSupport="+ this.supported+" _isInited="+ this.inited);
		if ((this.supported || !this.inited) && this.getPaymentState() == STATE_IDLE) {
			this.queryInventory(false);
		}
	}

	/**
	 * Written by deliverPurchase under the Play order id and removed once that order is delivered;
	 * errors are ignored.
	 */
	public void putCache(String key, String value) {
		try {
			SharedPreferences preferences = UnityPlayer.currentActivity.getSharedPreferences("GooglePaymentCache", Context.MODE_PRIVATE);
			preferences.edit().putString(key, value).commit();
		} catch (Throwable ignore) {
		}

	}

	/**
	 * Returns "" when the key is missing or the store cannot be read.
	 */
	public String getCache(String key) {
		try {
			SharedPreferences preferences = UnityPlayer.currentActivity.getSharedPreferences("GooglePaymentCache", Context.MODE_PRIVATE);
			return preferences.getString(key, "");
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * Publishes Play's country code to UnityChatPlugin.googleStoreCountryCode: the code itself,
	 * "NULL" when it is empty, or "ERROR" when the call fails or no config comes back. Without a
	 * client the field is left untouched.
	 */
	public final void fetchBillingConfig() {
		GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();

		if (billingClient == null) {
			return;
		}

		billingClient.getBillingConfigAsync(params, new BillingConfigResponseListener() {
			@Override
			public void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
						&& billingConfig != null) {
					String code = billingConfig.getCountryCode();
					UnityChatPlugin.googleStoreCountryCode = code;
					if (UnityChatPlugin.googleStoreCountryCode.isEmpty()) {
						UnityChatPlugin.googleStoreCountryCode = "NULL";
					}
					Log.d("GPBV3", "onBillingConfigResponse: Code:" + code);
				} else {
					UnityChatPlugin.googleStoreCountryCode = "ERROR";
					Log.d("GPBV3", "onBillingConfigResponse: Code Error");
				}
			}
		});
	}

	/**
	 * Works in two async steps: Play first creates reporting details that carry an external
	 * transaction token, and then the link opens in an external browser or app. Failures are only
	 * logged, and Unity gets no reply.
	 */
	public void launchExternalLink(final String url, final int linkType) {
		Log.d("GPBV3", "[LaunchExternalLink] launchExternalLink called");
		Log.d("GPBV3", "[LaunchExternalLink] url: " + url);
		Log.d("GPBV3", "[LaunchExternalLink] linkType: " + linkType);
		if (this.billingClient != null && this.inited) {
			Log.d("GPBV3", "[LaunchExternalLink] Creating BillingProgramReportingDetailsParams");
			BillingProgramReportingDetailsParams reportingParams =
					BillingProgramReportingDetailsParams.newBuilder()
							.setBillingProgram(BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK)
							.build();
			Log.d("GPBV3", "[LaunchExternalLink] Calling createBillingProgramReportingDetailsAsync");
			this.billingClient.createBillingProgramReportingDetailsAsync(
					reportingParams,
					new BillingProgramReportingDetailsListener() {
						@Override
						public void onCreateBillingProgramReportingDetailsResponse(BillingResult result, BillingProgramReportingDetails details) {
							Log.d("GPBV3", "[LaunchExternalLink] onCreateBillingProgramReportingDetailsResponse received");
							Log.d("GPBV3", "[LaunchExternalLink] ResponseCode: " + result.getResponseCode());
							if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
								String externalTransactionToken = details.getExternalTransactionToken();
								Log.d("GPBV3", "[LaunchExternalLink] externalTransactionToken: " + (externalTransactionToken != null ? externalTransactionToken : "null"));

								String finalUrl = url;
								// The token is appended unencoded as a query parameter, e.g. "p"
								// becomes "p?externalTransactionToken=T" and "p?a=1" becomes
								// "p?a=1&externalTransactionToken=T". A null or empty token leaves
								// the URL as given.
								if (externalTransactionToken != null && !externalTransactionToken.isEmpty()) {
									if (finalUrl.contains("?")) {
										finalUrl = finalUrl + "&externalTransactionToken=" + externalTransactionToken;
									} else {
										finalUrl = finalUrl + "?externalTransactionToken=" + externalTransactionToken;
									}
								}
								Log.d("GPBV3", "[LaunchExternalLink] finalUrl: " + finalUrl);
								Log.d("GPBV3", "[LaunchExternalLink] googleLinkType: " + linkType);

								LaunchExternalLinkParams launchExternalLinkParams =
										LaunchExternalLinkParams.newBuilder()
												.setBillingProgram(BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK)
												.setLinkUri(Uri.parse(finalUrl))
												.setLinkType(linkType)
												.setLaunchMode(LaunchExternalLinkParams.LaunchMode.LAUNCH_IN_EXTERNAL_BROWSER_OR_APP)
												.build();

								Log.d("GPBV3", "[LaunchExternalLink] Calling mBillingClient.launchExternalLink");
								// billingClient may have been set to null by endConnection() before this async callback returns
								BillingClient client = GooglePaymentManager.this.billingClient;
								if (client == null) {
									Log.e("GPBV3", "[LaunchExternalLink] mBillingClient became null before launchExternalLink, abort.");
									return;
								}
								client.launchExternalLink(
										GooglePaymentManager.this.activity,
										launchExternalLinkParams,
										new LaunchExternalLinkResponseListener() {
											@Override
											public void onLaunchExternalLinkResponse(BillingResult launchResult) {
												Log.d("GPBV3", "[LaunchExternalLink] onLaunchExternalLinkResponse received");
												if (launchResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
													Log.d("GPBV3", "[LaunchExternalLink] launchExternalLink success!");
												} else {
													Log.e("GPBV3", "[LaunchExternalLink] launchExternalLink failed: " + launchResult.getResponseCode() + ", Message: " + launchResult.getDebugMessage());
												}
											}
										});
							} else {
								Log.e("GPBV3", "[LaunchExternalLink] createBillingProgramReportingDetailsAsync failed: " + result.getResponseCode() + ", Message: " + result.getDebugMessage());
							}
						}
					});
		} else {
			Log.e("GPBV3", "[LaunchExternalLink] launchExternalLink: BillingClient is not initialized. mBillingClient=" + (this.billingClient != null) + ", _isInited=" + this.inited);
		}
	}

	/**
	 * Only writes a log line.
	 */
	public void triggerInAppOffer() {
		Log.e("GPBV3", "TriggerGPGInAppOffer()11");
	}
}
