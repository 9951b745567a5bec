/*
 * Stand-in for the Google Play store's in-app billing service (the store app on a device), which
 * is not part of this project and cannot run here. It is not the real store. It keeps the
 * purchases it made in memory. By default it takes no payment: every purchase ends unpaid and
 * nothing is bought. Only a test's own call to setPaysPurchases(true) makes it complete purchases.
 */
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public interface PurchaseListener {
		void onPurchaseResult(int response, String message, String purchaseData, String dataSignature);
	}

	private static boolean sPaysPurchases = false;

	// purchase token -> { purchase data (JSON), its signature }
	private static final Map<String, String[]> sOwned = new LinkedHashMap<>();

	// For tests only: whether purchases are paid and completed.
	public static synchronized void setPaysPurchases(boolean pays) {
		sPaysPurchases = pays;
	}

	private final String mPackageName;

	public InAppBillingService(String packageName) {
		mPackageName = packageName;
	}

	public void purchase(String sku, String developerPayload, PurchaseListener listener) {
		String data = null;
		String signature = null;
		synchronized (InAppBillingService.class) {
			if (sPaysPurchases) {
				String token = UUID.randomUUID().toString();
				try {
					data = new JSONObject()
							.put("packageName", mPackageName)
							.put("productId", sku)
							.put("purchaseTime", System.currentTimeMillis())
							.put("purchaseState", 0)
							.put("developerPayload", developerPayload)
							.put("purchaseToken", token)
							.toString();
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				signature = sign(sku + "\n" + developerPayload + "\n" + token);
				sOwned.put(token, new String[] { data, signature });
			}
		}
		if (data == null) {
			listener.onPurchaseResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "The purchase was not paid.", null, null);
		} else {
			listener.onPurchaseResult(BILLING_RESPONSE_RESULT_OK, "OK", data, signature);
		}
	}

	// The purchases owned and not consumed, each { purchase data (JSON), its signature }.
	public List<String[]> getPurchases() {
		synchronized (InAppBillingService.class) {
			return new ArrayList<>(sOwned.values());
		}
	}

	public int consumePurchase(String purchaseToken) {
		synchronized (InAppBillingService.class) {
			return sOwned.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
		}
	}

	private static String sign(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
