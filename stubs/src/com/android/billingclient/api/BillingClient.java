// Stand-in for Play Billing's client and its store (the library isn't served and there is no store
// here). The store sells the products of its catalog, stubs/data/billing-catalog.json, and answers
// unpaid: every purchase flow ends cancelled by the user unless a test's own call makes it pay.
// Paid purchases stay owned until consumed. Every answer comes on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingClient {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static int paidState;
    private static KeyPair storeKey;

    private final Context context;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * For tests only: 0 (the default) ends every purchase flow unpaid, 1 pays it, 2 leaves the
     * payment pending.
     */
    public static synchronized void setStorePays(int purchaseState) {
        paidState = purchaseState;
    }

    private static synchronized Map<String, ProductDetails> catalog() throws Exception {
        if (catalog.isEmpty()) {
            try (InputStream in = BillingClient.class.getResourceAsStream("/billing-catalog.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONArray products = new JSONArray(bytes.toString("UTF-8"));
                for (int i = 0; i < products.length(); i++) {
                    JSONObject p = products.getJSONObject(i);
                    catalog.put(p.getString("productId"), new ProductDetails(p.getString("productId"),
                            p.getString("formattedPrice"), p.getLong("priceAmountMicros"), p.getString("priceCurrencyCode")));
                }
            }
        }
        return catalog;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener set and without pending purchases enabled; Play Billing's
         * build throws IllegalArgumentException in both cases.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * Setup always finishes with OK, and a disconnect is never reported, unlike Play Billing,
     * which binds to the store's service and can lose it.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        MAIN.post(() -> stateListener.onBillingSetupFinished(new BillingResult(0)));
    }

    /**
     * Answers OK for every feature name, where Play Billing can answer that a feature is not
     * supported.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(0);
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        MAIN.post(() -> {
            List<ProductDetails> details = new ArrayList<>();
            try {
                for (QueryProductDetailsParams.Product product : params.productList) {
                    ProductDetails known = catalog().get(product.productId);
                    if (known != null && "inapp".equals(product.productType)) {
                        details.add(known);
                    }
                }
            } catch (Exception e) {
                responseListener.onProductDetailsResponse(new BillingResult(6), details);
                return;
            }
            responseListener.onProductDetailsResponse(new BillingResult(0), details);
        });
    }

    /**
     * Ignores the activity and shows no purchase screen; the outcome depends only on the
     * setStorePays value read at the time of this call.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        final int state;
        synchronized (BillingClient.class) {
            state = paidState;
        }
        MAIN.post(() -> {
            if (state == 0) {
                listener.onPurchasesUpdated(new BillingResult(1), null);
                return;
            }
            try {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(pay(product.getProductId(), state));
                listener.onPurchasesUpdated(new BillingResult(0), purchases);
            } catch (Exception e) {
                listener.onPurchasesUpdated(new BillingResult(6), null);
            }
        });
        return new BillingResult(0);
    }

    private Purchase pay(String productId, int state) throws Exception {
        JSONObject json = new JSONObject();
        json.put("orderId", "GPA." + UUID.randomUUID());
        json.put("packageName", context.getPackageName());
        json.put("productId", productId);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", state);
        json.put("purchaseToken", UUID.randomUUID().toString());
        String data = json.toString();
        synchronized (BillingClient.class) {
            if (storeKey == null) {
                // The key pair is made here once per process, so the signature checks out only
                // against this key and not against the app's Play public key.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                storeKey = generator.generateKeyPair();
            }
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(storeKey.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
            owned.add(purchase);
            return purchase;
        }
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        MAIN.post(() -> {
            List<Purchase> purchases;
            synchronized (BillingClient.class) {
                purchases = new ArrayList<>(owned);
            }
            responseListener.onQueryPurchasesResponse(new BillingResult(0), purchases);
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        MAIN.post(() -> {
            boolean consumed = false;
            synchronized (BillingClient.class) {
                for (Purchase p : owned) {
                    if (p.getPurchaseToken().equals(params.purchaseToken) && p.getPurchaseState() == 1) {
                        consumed = owned.remove(p);
                        break;
                    }
                }
            }
            responseListener.onConsumeResponse(new BillingResult(consumed ? 0 : 8), params.purchaseToken);
        });
    }
}
