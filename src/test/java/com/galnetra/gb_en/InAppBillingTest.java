/*
 * Tests MTFPInAppBilling against a BillingClient double whose static setStorePays switches the
 * store's answer to a purchase. As the tests show, 0 ends cancelled, 1 ends purchased and 2 ends
 * in an error with a pending purchase. Before each test the client connects and checks three
 * product ids. Billing callbacks are queued on the main looper, so idle() runs them before each
 * assert. Receipts and incomplete payments live in the payment_receipts and incomplete_payment
 * shared preferences, and the store mode is reset after each test because it is static.
 */
package com.galnetra.gb_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
    private BootActivity activity;
    private MTFPInAppBilling billing;

    /**
     * Runs every task queued on the main looper, where the billing callbacks arrive.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void connectAndCheckProducts() {
        activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        billing = new MTFPInAppBilling(activity);
        billing.connect();
        idle();
        assertTrue(billing.isConnecting());
        billing.addCheckProduct("gem_pack_small");
        billing.addCheckProduct("gem_pack_medium");
        // This id has no store entry, so only the first two come back as checked products.
        billing.addCheckProduct("not_in_the_store");
        billing.startCheckProducts();
        idle();
    }

    @After
    public void storeAnswersUnpaidAgain() {
        BillingClient.setStorePays(0);
    }

    private int nonConsumed() {
        billing.queryPurchases();
        idle();
        return billing.getNonConsumedNum();
    }

    private SharedPreferences prefs(String name) {
        return activity.getApplicationContext().getSharedPreferences(name, 0);
    }

    @Test
    public void unpaidPurchaseEndsCancelled() {
        assertEquals(2, billing.getCheckedProductsNum());
        assertEquals("gem_pack_small", billing.getCheckedProductID(0));
        assertEquals("$0.99", billing.getCheckedProductPrice(0));
        // The price value is in millionths of the currency unit: $0.99 is 990000.
        assertEquals(990000L, billing.getCheckedProductPriceValue(0));
        assertEquals("USD", billing.getCheckedProductCurrencyCode(0));
        // Counts what is already owned, so the later checks compare against this baseline rather
        // than a fixed number.
        int owned = nonConsumed();

        // An unknown product fails at once with an error, and nothing stays busy.
        billing.purchaseStart("not_in_the_store", "prep-0");
        assertTrue(billing.isError());
        billing.purchaseStart("gem_pack_small", "prep-1");
        // The purchase stays busy until the looper delivers the store's answer.
        assertTrue(billing.isBusy());
        idle();
        assertTrue(billing.isCancel());
        assertFalse(billing.isPurchased());
        assertFalse(billing.isBusy());
        assertNull(billing.getPurchaseToken());
        assertEquals(owned, nonConsumed());
    }

    @Test
    public void paidPurchaseIsKeptUntilConsumed() {
        BillingClient.setStorePays(1);
        int owned = nonConsumed();
        billing.purchaseStart("gem_pack_medium", "prep-2");
        idle();
        assertTrue(billing.isPurchased());
        assertEquals("gem_pack_medium", billing.getPurchaseProductId());
        assertEquals("prep-2", billing.getPurchasePrepareUuid());
        assertEquals(4990000L, billing.getPurchasePriceValue());
        assertEquals("USD", billing.getPurchaseCurrencyCode());
        String token = billing.getPurchaseToken();
        // The receipt is stored under the purchase signature as its key.
        assertTrue(prefs("payment_receipts").contains(billing.getPurchaseSignature()));

        assertEquals(owned + 1, nonConsumed());
        // The new purchase is the last entry in the non-consumed list.
        int index = billing.getNonConsumedNum() - 1;
        assertEquals(token, billing.getNonConsumedToken(index));
        assertEquals("prep-2", billing.getNonConsumedPrepareUuid(index));
        assertEquals(4990000L, billing.getNonConsumedPriceValue(index));

        billing.consumeAsync(token);
        idle();
        assertFalse(billing.isError());
        // Consuming removes both the receipt and the incomplete_payment entry keyed by the product
        // id.
        assertFalse(prefs("payment_receipts").contains(billing.getNonConsumedSignature(index)));
        assertFalse(prefs("incomplete_payment").contains("gem_pack_medium"));
        assertEquals(owned, nonConsumed());
    }

    @Test
    public void busyCallsAreRefusedAndATokenIsConsumedOnce() {
        // The looper has not run yet, so the connect call made while the product check is still
        // running is refused and sets the error flag.
        billing.startCheckProducts();
        billing.connect();
        assertTrue(billing.isError());
        idle();

        BillingClient.setStorePays(1);
        billing.purchaseStart("gem_pack_small", "prep-3");
        idle();
        String token = billing.getPurchaseToken();
        billing.consumeAsync(token);
        idle();
        // A second consume of the same token starts no work, so the client is not left busy.
        billing.consumeAsync(token);
        assertFalse(billing.isBusy());
    }

    @Test
    public void prepareIdComesFromTheReceiptThenTheIncompletePaymentAndPendingIsFlagged() {
        // In pending mode the purchase ends in an error, and the later query marks the purchase as
        // pending.
        BillingClient.setStorePays(2);
        billing.purchaseStart("gem_pack_small", "prep-4");
        idle();
        assertFalse(billing.isPurchased());
        assertTrue(billing.isError());
        nonConsumed();
        assertTrue(billing.isPending());
        int index = billing.getNonConsumedNum() - 1;
        assertEquals("prep-4", billing.getNonConsumedPrepareUuid(index));

        // Once the receipts are cleared, the prepare id falls back to the incomplete_payment entry
        // keyed by the product id.
        prefs("payment_receipts").edit().clear().commit();
        prefs("incomplete_payment").edit().putString("gem_pack_small", "prep-5").commit();
        assertEquals("prep-5", billing.getNonConsumedPrepareUuid(index));

        // After removeAllReceipts neither source gives an id, so the lookup returns null.
        billing.removeAllReceipts();
        assertNull(billing.getNonConsumedPrepareUuid(index));
    }
}
