package googlepay;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

/**
 * Hands the owned purchases found after a details query to the manager for delivery.
 */
public class PurchasesListener implements PurchasesResponseListener
{
    public final InventoryQueryListener listener;

    public PurchasesListener(InventoryQueryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        this.listener.manager.onInitialPurchasesLoaded(this.listener.silent, list);
    }
}
