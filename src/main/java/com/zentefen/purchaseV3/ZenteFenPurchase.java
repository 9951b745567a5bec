package com.zentefen.purchaseV3;

import org.json.JSONException;
import org.json.JSONObject;

// One in-app purchase: the store's purchase data (JSON) and signature, or the item type, product
// and token a page names.
public class ZenteFenPurchase {
	private String mItemType;
	private String mSku;
	private String mToken;
	private String mOriginalJson = "";
	private String mSignature = "";

	public ZenteFenPurchase(String itemType, String sku, String token) {
		mItemType = itemType;
		mSku = sku;
		mToken = token;
	}

	public ZenteFenPurchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = "inapp";
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getToken() {
		return mToken;
	}

	public String getSku() {
		return mSku;
	}
}
