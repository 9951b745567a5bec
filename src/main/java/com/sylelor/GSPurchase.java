package com.sylelor;

import com.android.vending.billing.InAppBillingService;
import com.sylelor.activity.GameInstance;
import com.zentefen.purchaseV3.ZenteFenPurchase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;

// In-app purchases through the Google Play store.
public class GSPurchase {

	public interface GSPurchaseFinishedListener {
		// result is non-empty only when a purchase was made; sPurchaseInfo is the store's message
		// when it was not.
		void onPurchaseFinished(String result, String jSon, String sPurchaseInfo, ZenteFenPurchase purchase);
	}

	private static GSPurchase sInstance = null;

	private InAppBillingService mService = null;

	public static GSPurchase getInstance() {
		if (sInstance == null)
			sInstance = new GSPurchase();
		return sInstance;
	}

	public void setup() {
		mService = new InAppBillingService(GSGameInstance.getSharedInstance().getContext().getPackageName());
	}

	// A purchase the store still holds (not consumed) is saved again for the billing page, so one
	// whose report did not get through is not lost.
	public void onResume() {
		if (mService == null)
			return;
		List<String[]> purchases = mService.getPurchases();
		if (!purchases.isEmpty()) {
			String[] purchase = purchases.get(0);
			GameInstance.getSharedInstance().savePurchaseData(generateIabPurchase(purchase[0], purchase[1]));
		}
	}

	public static void buyItem(String productId, String payload, final GSPurchaseFinishedListener listener) {
		getInstance().mService.purchase(productId, payload, new InAppBillingService.PurchaseListener() {
			@Override
			public void onPurchaseResult(int response, String message, String purchaseData, String dataSignature) {
				if (response == InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
					try {
						ZenteFenPurchase purchase = new ZenteFenPurchase(purchaseData, dataSignature);
						listener.onPurchaseFinished("OK", purchaseData, "", purchase);
						return;
					} catch (JSONException e) {
						message = e.getMessage();
					}
				}
				listener.onPurchaseFinished("", "", message, null);
			}
		});
	}

	// The query-string part the purchase-success callback URL gets.
	public static String generateIabPurchase(String originalJson, String signature) {
		try {
			return "INAPP_PURCHASE_DATA=" + URLEncoder.encode(originalJson, "UTF-8")
					+ "&INAPP_DATA_SIGNATURE=" + URLEncoder.encode(signature, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// Consumes the store's purchase of the product, on a thread of its own when async.
	public static void consumeItem(final String sku, boolean async) {
		final InAppBillingService service = getInstance().mService;
		Runnable consume = new Runnable() {
			@Override
			public void run() {
				for (String[] owned : service.getPurchases()) {
					try {
						ZenteFenPurchase purchase = new ZenteFenPurchase(owned[0], owned[1]);
						if (purchase.getSku().equals(sku)) {
							service.consumePurchase(purchase.getToken());
							return;
						}
					} catch (JSONException e) {
					}
				}
			}
		};
		if (async)
			new Thread(consume).start();
		else
			consume.run();
	}
}
