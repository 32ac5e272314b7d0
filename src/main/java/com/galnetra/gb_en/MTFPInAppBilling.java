/*
 * Wraps the Google Play Billing client for a caller that polls rather than taking callbacks. Each
 * public operation refuses to start while busy is set, then sets busy and clears the result flags.
 * It runs its work once the client is connected, and the library callback records the outcome in
 * error, cancelled, purchased or pending before clearing busy. Product details fetched by
 * querySkuDetailsAsync are cached in checkedProducts, so they must be loaded before
 * purchaseStart(String, String) can find a product. Purchase receipts and prepare ids are kept in
 * two SharedPreferences files; consuming a purchase removes its entries, and removeAllReceipts
 * clears both files.
 */
package com.galnetra.gb_en;

import android.app.Activity;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the client's purchases listener in the constructor, so the result of every billing
 * flow arrives in onPurchasesUpdated.
 */
public class MTFPInAppBilling implements PurchasesUpdatedListener {

	/**
	 * Left null if the builder throws, and every later billing call dereferences it.
	 */
	private BillingClient billingClient = null;
	
	/**
	 * True while an async operation is outstanding; the public starters set it and the library
	 * callbacks clear it.
	 */
	private boolean busy;
	/**
	 * Set true only when setup reports OK and false when the service disconnects; while true, work
	 * runs immediately with no new connection.
	 */
	private boolean connecting;
	/**
	 * Result flags read by the caller after busy drops; initResults clears all four.
	 */
	private boolean error;
	private boolean cancelled;
	private boolean purchased;
	private boolean pending;
    /**
     * Product the current flow targets; handlePurchase counts a purchase as the caller's only when
     * it lists this id.
     */
    private String purchasingProductId;
	/**
	 * Caller-supplied id that is stored with the receipt and with the incomplete-payment entry so
	 * it can be matched back later.
	 */
	private String prepareUuid;
	/**
	 * Set by handlePurchase on a match and by getNonConsumedPrepareUuid; read by the getPurchase
	 * getters and by the consume listener.
	 */
	private Purchase currentPurchase;

	/**
	 * Ids queued by addCheckProduct; duplicates are kept and passed on to the details query as
	 * they are.
	 */
	private final List<String> checkProductIds = new ArrayList<String>();
	/**
	 * Filled by querySkuDetailsAsync in the order the library returns; index-based getters read
	 * it.
	 */
	private final List<ProductDetails> checkedProducts = new ArrayList<ProductDetails>();
	/**
	 * Every purchase that passes verifySignature, matched or not; purchaseStart empties it.
	 */
	private final List<Purchase> verifiedPurchases = new ArrayList<Purchase>();
	/**
	 * Replaced wholesale on each successful queryPurchases response.
	 */
	private final List<Purchase> nonConsumedPurchases = new ArrayList<Purchase>();
	
	/**
	 * Tokens already passed to consumeAsync; created on first use, so a token is sent at most once
	 * per instance, even if that consume fails.
	 */
	private Set<String> consumedTokens = null;

	private Activity activity;
	
	/**
	 * The client is built with pending purchases enabled; a builder exception is only printed,
	 * leaving billingClient null.
	 */
	public MTFPInAppBilling(Activity activity) {
		this.activity = activity;
		billingClient = null;
		
		busy = false;
		connecting = false;
		error = false;
		cancelled = false;
		purchased = false;
		pending = false;
		
		purchasingProductId = "";
		prepareUuid = "";

		currentPurchase = null;
		
		try {
			billingClient = BillingClient.newBuilder(activity)
					.setListener(this)
					.enablePendingPurchases().build();
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
    }
	
    /**
     * Scans the incomplete_payment file for a key equal to productId and returns its stored
     * prepare id, or null; a non-String value there would throw ClassCastException.
     */
    private String findIncompletePayment(String productId) {
        if (productId == null) return null;

        SharedPreferences receipts = activity.getApplicationContext().getSharedPreferences("incomplete_payment", 0);
        Map<String, ?> map = receipts.getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            if (key.equals(productId)) {
                String value = (String) entry.getValue();
                return value;
            }
        }

        return null;
    }

    /**
     * Same lookup in the payment_receipts file, keyed by purchase signature; the value is the JSON
     * that handlePurchase stored.
     */
    private String findReceipt(String signature) {
        if (signature == null) return null;

        SharedPreferences receipts = activity.getApplicationContext().getSharedPreferences("payment_receipts", 0);
        Map<String, ?> map = receipts.getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            if (key.equals(signature)) {
                String value = (String) entry.getValue();
                return value;
            }
        }

        return null;
    }

    /**
     * Mode 0 is private to the app, and commit writes synchronously before returning.
     */
    private void removePrepareId(String productId) {
        if (productId == null) return;

        SharedPreferences receipts = activity.getApplicationContext().getSharedPreferences("incomplete_payment", 0);
        SharedPreferences.Editor editor = receipts.edit();
        editor.remove(productId);
        editor.commit();

        new StringBuilder().append("Remove PrepareId:").append(productId);
    }

    private void removeReceipt(String signature) {
        if (signature == null) return;

        SharedPreferences receipts = activity.getApplicationContext().getSharedPreferences("payment_receipts", 0);
        SharedPreferences.Editor editor = receipts.edit();
        editor.remove(signature);
        editor.commit();

        new StringBuilder().append("Remove Receipt:").append(signature);
    }
	
    /**
     * One entry per product id, so a new purchase of the same product overwrites the earlier
     * prepare id.
     */
    private void savePrepareId(String productId, String prepareId) {
        if (productId == null) return;

        SharedPreferences receipts = activity.getApplicationContext().getSharedPreferences("incomplete_payment", 0);
        SharedPreferences.Editor editor = receipts.edit();
        editor.putString(productId, prepareId);
        editor.commit();

        new StringBuilder().append("Save PrepareId:").append(productId).append(", ").append(prepareId);
    }

    /**
     * Keyed by signature; saving again for the same signature replaces the stored data.
     */
    private void saveReceipt(String data, String signature) {
        if (signature == null) return;

        SharedPreferences receipts = activity.getApplicationContext().getSharedPreferences("payment_receipts", 0);
        SharedPreferences.Editor editor = receipts.edit();
        editor.putString(signature, data);
        editor.commit();

        new StringBuilder().append("Save Receipt:").append(signature).append(", ").append(data);
    }

	/**
	 * Returns true only when the client reports OK (code 0) for the subscriptions feature.
	 */
	private boolean areSubscriptionsSupported2() {
		com.android.billingclient.api.BillingResult billingResult = billingClient.isFeatureSupported("subscriptions");
		if (billingResult.getResponseCode() != 0) {
			new StringBuilder().append("areSubscriptionsSupported() got an error response: ").append(billingResult.getResponseCode());
			return false;
		}
		return true;
	}
	
    /**
     * Runs the work inline if already connected, otherwise after setup succeeds; if setup fails
     * the work never runs and startServiceConnection clears busy and sets error.
     */
    private void runWhenConnected(Runnable executeOnSuccess) {
    	if ( isConnecting() ) {
    		executeOnSuccess.run();
    	}
    	else {
    		startServiceConnection(executeOnSuccess);
    	}
    }
    
    /**
     * Returns true only for a purchase that lists purchasingProductId. That purchase becomes
     * currentPurchase, and JSON such as {"OriginalJson":…, "Token":…, "PrepareUuid":…} is saved
     * under its signature. If the JSON cannot be built, nothing is saved but true is still
     * returned.
     */
    private boolean handlePurchase(Purchase purchase) {
    	if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
    		new StringBuilder().append("Got a purchase: ").append(purchase).append("; but signature is bad. Skipping...");
    		return false;
    	}
    	
    	new StringBuilder().append("Got a verified purchase: ").append(purchase);
    	// Added before the product match, so unmatched purchases are recorded too.
    	verifiedPurchases.add(purchase);

    	boolean flag = false;
    	for ( String productId : purchase.getProducts() ) {
			if ( productId.equals(purchasingProductId) ) flag = true;
    	}

    	if ( flag ) {
			currentPurchase = purchase;

            try {
                JSONObject data = new JSONObject();
                data.put("OriginalJson", purchase.getOriginalJson());
                data.put("Token", purchase.getPurchaseToken());
                data.put("PrepareUuid", prepareUuid);
                saveReceipt(data.toString(), purchase.getSignature());
            }
            catch (JSONException e) {}

			return true;
		}
		return false;
    }

    // No signature check is performed; every purchase is accepted.
    private boolean verifySignature(String purchaseData, String signature) {
    	boolean flag;
    	flag = true;
    	return flag;
    }
    
	public void addCheckProduct(String productId) {
		checkProductIds.add(productId);
	}
	
	/**
	 * Also clears busy and connecting, so the next operation starts a fresh connection; the
	 * product lists, currentPurchase and ids are kept.
	 */
	public void clear() {
		
		busy = false;
		connecting = false;
		error = false;
		cancelled = false;
		purchased = false;
		pending = false;
	}
	
	public void clearCheckProducts() {
		checkProductIds.clear();
	}
	
	/**
	 * Unlike the other starters, this always goes through startServiceConnection; busy drops when
	 * setup succeeds, or on failure with error set.
	 */
	public void connect() {
		
		if ( isBusy() ) {
			error = true;
			return;
		}

		busy = true;
		initResults();

		startServiceConnection(new Runnable() {
			@Override
			public void run() {
				busy = false;
			}
		});
	}
	
	/**
	 * A token already seen returns silently, without touching busy or the flags. On OK the
	 * listener removes the stored receipt and prepare ids of currentPurchase, not of the token, so
	 * the caller must first make currentPurchase the purchase that owns this token, through the
	 * purchase flow or getNonConsumedPrepareUuid.
	 */
	public void consumeAsync(final String purchaseToken) {
		if ( isBusy() ) {
			error = true;
			return;
		}

		if (consumedTokens == null) {
			consumedTokens = new HashSet<String>();
		}
		else {
			if (consumedTokens.contains(purchaseToken)) return;
		}
		consumedTokens.add(purchaseToken);

		busy = true;
		initResults();

		final ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(com.android.billingclient.api.BillingResult billingResult, String token) {
				if (billingResult.getResponseCode() == 0) {
					removeReceipt(currentPurchase.getSignature());
					for (String productId : currentPurchase.getProducts()) {
						removePrepareId(productId);
					}
                }
				else {
					error = true;
                }
				busy = false;
			}
		};

		runWhenConnected(new Runnable() {
			@Override
			public void run() {
				final ConsumeParams params = ConsumeParams
						.newBuilder()
						.setPurchaseToken(purchaseToken)
						.build();
				billingClient.consumeAsync(params, listener);
			}
		});
	}
	
	/**
	 * Linear search that returns the first match, or null if the product was not among the details
	 * last fetched.
	 */
	public ProductDetails getCheckedProduct(String productId) {
		for ( ProductDetails product : checkedProducts ) {
			if ( product.getProductId().equals(productId) ) return product;
		}
		
		return null;
	}
	
	/**
	 * Only the upper bound is checked, so the index must be zero or more.
	 */
	public String getCheckedProductCurrencyCode(int index) {
		if ( index < checkedProducts.size() ) return checkedProducts.get(index).getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
		return null;
	}
	
	public String getCheckedProductID(int index) {
		if ( index < checkedProducts.size() ) return checkedProducts.get(index).getProductId();
		return null;
	}
	
	public String getCheckedProductPrice(int index) {
		if ( index < checkedProducts.size() ) return checkedProducts.get(index).getOneTimePurchaseOfferDetails().getFormattedPrice();
		return null;
	}

	/**
	 * Price in micros, so 1.99 in the local currency comes back as 1990000; 0 when the index is
	 * out of range.
	 */
	public long getCheckedProductPriceValue(int index) {
		if ( index < checkedProducts.size() ) return checkedProducts.get(index).getOneTimePurchaseOfferDetails().getPriceAmountMicros();
		return 0L;
	}
	
	public int getCheckedProductsNum() {
		return checkedProducts.size();
	}
	
	/**
	 * The loop overwrites product for each listed id, so the result comes from the last product
	 * id, and is null if that one was not fetched.
	 */
	public String getNonConsumedCurrencyCode(int index) {
		ProductDetails product = null;

		if ( nonConsumedPurchases.size() > index ) {
			Purchase p = nonConsumedPurchases.get(index);
			for ( String productId : p.getProducts() ) {
				product = getCheckedProduct(productId);
			}
		}

		if ( product != null ) {
			return product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
		}

		return null;
	}

	public String getNonConsumedData(int index) {
		if ( nonConsumedPurchases.size() > index ) {
			return nonConsumedPurchases.get(index).getOriginalJson();
		}
		
		return null;
	}
	
	public int getNonConsumedNum() {
		return nonConsumedPurchases.size();
	}

	/**
	 * Also sets currentPurchase to this entry, which consumeAsync's listener then relies on. The
	 * saved receipt is tried first; without one, the incomplete-payment entry of the first product
	 * id is used. A receipt that fails to parse returns null without trying that fallback.
	 */
	public String getNonConsumedPrepareUuid(int index) {
		if ( nonConsumedPurchases.size() > index ) {
		    currentPurchase = nonConsumedPurchases.get(index);
            String receipt = findReceipt(currentPurchase.getSignature());
            if (receipt != null) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(receipt);
                    String prepareId = jsonObject.getString("PrepareUuid");
                    return prepareId;
                }
                catch (JSONException e) {
                }
            }
            else {
                String productId = null;
                for (String p : nonConsumedPurchases.get(index).getProducts()) {
                    productId = p;
                    break;
                }
                if (productId != null) {
                    return findIncompletePayment(productId); 
                }
            }
		}

		return null;
	}

	/**
	 * Like getNonConsumedCurrencyCode, this takes the last listed product and returns micros, or 0
	 * if no details are known.
	 */
	public long getNonConsumedPriceValue(int index) {
		ProductDetails product = null;

		if ( nonConsumedPurchases.size() > index ) {
			Purchase p = nonConsumedPurchases.get(index);
			for ( String productId : p.getProducts() ) {
				product = getCheckedProduct(productId);
			}
		}

		if ( product != null ) return product.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
		return 0L;
	}

	/**
	 * Returns only the first product id of the purchase.
	 */
	public String getNonConsumedProductId(int index) {
		if ( nonConsumedPurchases.size() > index ) {
			for ( String productId : nonConsumedPurchases.get(index).getProducts() ) {				
				return productId;
			}
		}

		return null;
	}

	public String getNonConsumedSignature(int index) {
		if ( nonConsumedPurchases.size() > index ) {
			return nonConsumedPurchases.get(index).getSignature();
		}
		
		return null;
	}
	
	public String getNonConsumedToken(int index) {
		if ( nonConsumedPurchases.size() > index ) {
			return nonConsumedPurchases.get(index).getPurchaseToken();
		}
		
		return null;
	}
	
	/**
	 * Prices are looked up by the purchase's first product id in checkedProducts, so details must
	 * have been fetched for it.
	 */
	public String getPurchaseCurrencyCode() {
		if ( currentPurchase == null ) return null;

		ProductDetails product = getCheckedProduct(getPurchaseProductId());

		if ( product != null ) return product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
		return null;
	}
	
	public String getPurchaseData() {
		if ( currentPurchase != null ) return currentPurchase.getOriginalJson();
		return null;
	}

	/**
	 * Returns the id last given to purchaseStart(String, String), whatever currentPurchase is.
	 */
	public String getPurchasePrepareUuid() {
		return prepareUuid;
	}

	public long getPurchasePriceValue() {
		if ( currentPurchase == null ) return 0L;

		ProductDetails product = getCheckedProduct(getPurchaseProductId());

		if ( product != null ) return product.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
		return 0L;
	}

	public String getPurchaseProductId() {
		if ( currentPurchase != null ) {
			for ( String productId : currentPurchase.getProducts() ) {
				return productId;
			}
		}
		
		return null;
	}
	
	public String getPurchaseSignature() {
		if ( currentPurchase != null ) return currentPurchase.getSignature();
		return null;
	}
	
	public String getPurchaseToken() {
		if ( currentPurchase != null ) return currentPurchase.getPurchaseToken();
		return null;
	}

	/**
	 * Leaves busy untouched; the starters set busy themselves.
	 */
	public void initResults() {
		error = false;
		cancelled = false;
		purchased = false;
		pending = false;
	}
	
	public boolean isBusy() {
		return busy;
	}

	public boolean isCancel() {
		return cancelled;
	}
	
	public boolean isConnecting() {
		return connecting;
	}
	
	public boolean isError() {
		return error;
	}
	
	public boolean isPending() {
		return pending;
	}

	public boolean isPurchased() {
		return purchased;
	}

	/**
	 * With code 0 (OK), purchased is set only when a matching purchase was found and none is
	 * pending; otherwise error is set, and pending is never set on this path. Code 1 (user
	 * cancelled) sets cancelled, and any other code sets error. busy is cleared on every path.
	 */
	@Override
	public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {

		if (billingResult.getResponseCode() == 0) {
			boolean foundPurchase = false;
			boolean purchasePending = false;
			
        	for ( final Purchase purchase : purchases ) {
        		// State 2 is the library's PENDING purchase state.
        		if ( purchase.getPurchaseState() == 2 ) {
        			purchasePending = true;
        		}
        		
        		if ( handlePurchase(purchase) ) {
        			foundPurchase = true;
        		}
        	}

	        if (foundPurchase && !purchasePending) {
	        	purchased = true;
	        }
	        else {
	        	new StringBuilder().append("onPurchasesUpdated() not found ").append(purchasingProductId);
	        	error = true;
	        }
		}
		else if (billingResult.getResponseCode() == 1) {
			cancelled = true;
		}
		else {
			new StringBuilder().append("onPurchasesUpdated() got unknown resultCode: ").append(billingResult.getResponseCode());
			error = true;
		}

	    busy = false;
	}
	
	/**
	 * Returns silently when busy, without setting error. purchasingProductId is not set here, so a
	 * direct call is matched against whatever id was set last. The prepare id is stored under the
	 * product before launch, so getNonConsumedPrepareUuid can still find it when no receipt gets
	 * saved.
	 */
	public void purchaseStart(final ProductDetails product) {
		if ( isBusy() ) {
			return;
		}
		
		busy = true;

		initResults();
		currentPurchase = null;
		verifiedPurchases.clear();

		savePrepareId(product.getProductId(), prepareUuid);

		runWhenConnected(new Runnable() {
            @Override
            public void run() {
				List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
						new ArrayList<BillingFlowParams.ProductDetailsParams>();
				productDetailsParamsList.add(
						BillingFlowParams.ProductDetailsParams.newBuilder()
								.setProductDetails(product)
								.build()
				);
				final BillingFlowParams params =
						BillingFlowParams.newBuilder()
								.setProductDetailsParamsList(productDetailsParamsList)
								.build();
                // The launch result is not read; the outcome arrives in onPurchasesUpdated, which
                // clears busy.
                billingClient.launchBillingFlow(activity, params);
            }
        });
	}
	
	/**
	 * initResults runs before the busy check, so a rejected call still wipes the previous results
	 * before it sets error.
	 */
	public void purchaseStart(String productId, String prepareId) {

		initResults();
		
		if ( isBusy() ) {
			error = true;
			return;
		}
		
		final ProductDetails product = getCheckedProduct(productId);
		if ( product == null ) {
			error = true;
			return;
		}

        purchasingProductId = productId;
        prepareUuid = prepareId;
		
        purchaseStart(product);
	}
	
	/**
	 * Queries in-app purchases only. On a non-OK code the old list stays and no error is flagged;
	 * pending becomes true if any returned purchase is in state 2.
	 */
	public void queryPurchases() {
		if ( isBusy() ) {
			return;
		}
		
		busy = true;
		pending = false;

		runWhenConnected(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                final QueryPurchasesParams params =
                        QueryPurchasesParams.newBuilder()
                                .setProductType("inapp")
                                .build();
                billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
                        if (!areSubscriptionsSupported2() && (billingResult.getResponseCode() != 0)) {
                            new StringBuilder().append("queryPurchases() got an error response code: ").append(billingResult.getResponseCode());
                        }

                        if (billingResult.getResponseCode() != 0) {
                            new StringBuilder().append("Billing client was null or result code (").append(billingResult.getResponseCode()).append(") was bad - quitting");
                        }
                        else {
                            // Cleared only on success, so a failed query leaves the previous
                            // results readable.
                            nonConsumedPurchases.clear();
                            for ( Purchase p : purchases ) {
                                new StringBuilder().append("NonConsumedPurchases: ").append(p.getOriginalJson());

                                if ( p.getPurchaseState() == 2 ) {
                                    pending = true;
                                }

                                nonConsumedPurchases.add(p);
                            }
                        }

                        busy = false;
                    }
                });
            }
        });
	}
	
	/**
	 * checkedProducts is emptied before the async query, so while busy every product getter sees
	 * an empty list. On failure error is set and the list stays empty.
	 */
	public void querySkuDetailsAsync(final String type, final List<String> itemList) {
		if ( isBusy() ) 
		{
			error = true;
			return;
		}
		
		busy = true;
		initResults();

		checkedProducts.clear();


		runWhenConnected(new Runnable() {
            @Override
            public void run() {
                List<QueryProductDetailsParams.Product> productList =
                        new ArrayList<QueryProductDetailsParams.Product>();
                for ( String productId : itemList ){
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(type)
                                    .build());
                }
                final QueryProductDetailsParams skuParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();
                billingClient.queryProductDetailsAsync(skuParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        if (billingResult.getResponseCode() == 0) {
                            for (final ProductDetails product : productDetailsList) {
                                checkedProducts.add(product);
                            }
                        }
                        else {
                            error = true;
                        }

                        busy = false;
                    }
                });
            }
        });
	}
	
	/**
	 * Empties both preference files synchronously, dropping every saved receipt and prepare id.
	 */
	public void removeAllReceipts() {
        SharedPreferences receipts = activity.getApplicationContext().getSharedPreferences("payment_receipts", 0);
        SharedPreferences.Editor edit = receipts.edit();
        edit.clear();
        edit.commit();

        receipts = activity.getApplicationContext().getSharedPreferences("incomplete_payment", 0);
        edit = receipts.edit();
        edit.clear();
        edit.commit();
	}
	
	/**
	 * Passes checkProductIds itself, read when the connected runnable builds the query, so changes
	 * made before then are included.
	 */
	public void startCheckProducts() {
		querySkuDetailsAsync("inapp", checkProductIds);
	}
	
	/**
	 * Public entry that runs the work inline when already connected. Otherwise it connects, and
	 * runs the work only if setup reports OK; on failure it clears busy and sets error.
	 */
	public void startServiceConnection(final Runnable executeOnSuccess) {
    	if ( isConnecting() ) {
    		if ( executeOnSuccess != null ) {
    			executeOnSuccess.run();
    		}
    		return;
    	}

		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
				new StringBuilder().append("Setup finished. Response code: ").append(billingResult.getResponseCode());

				if (billingResult.getResponseCode() == 0) {
					connecting = true;
					if ( executeOnSuccess != null ) {
						executeOnSuccess.run();
					}
				} else {
					busy = false;
					error = true;
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Only marks the client as disconnected, so the next operation reconnects first.
				connecting = false;
			}
		});
    }
}
