// Stand-in for the store's billing service: it holds no product and no purchase, so it answers
// unpaid, until a test's own call adds a product's details or a purchase.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStandIn extends IInAppBillingService.Stub
{
	final Map<String, ArrayList<String>> details = new HashMap<String, ArrayList<String>>();
	final Map<String, ArrayList<String>> purchases = new HashMap<String, ArrayList<String>>();

	/** detailsJson: productId, type, title, description, price, price_currency_code. */
	public void addSkuDetails(String type, String detailsJson)
	{
		listOf(details, type).add(detailsJson);
	}

	/** purchaseJson: productId, purchaseTime, purchaseState, purchaseToken. */
	public void addPurchase(String type, String purchaseJson)
	{
		listOf(purchases, type).add(purchaseJson);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Always answers 0, supported, whatever the version, package or type, whereas the store's
		// service can report billing unsupported.
		return 0;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> wanted = skusBundle.getStringArrayList("ITEM_ID_LIST");
		ArrayList<String> found = new ArrayList<String>();
		Bundle result = new Bundle();

		for(String json : listOf(details, type))
		{
			try
			{
				if(wanted != null && wanted.contains(new JSONObject(json).getString("productId"))) found.add(json);
			}
			catch(JSONException e)
			{
				result.putInt("RESPONSE_CODE", 6);
				return result;
			}
		}
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("DETAILS_LIST", found);
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle result = new Bundle();

		result.putInt("RESPONSE_CODE", 0);
		// Gives only the purchase data list, without the item and signature lists the store's
		// service also returns.
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(listOf(purchases, type)));
		result.putString("INAPP_CONTINUATION_TOKEN", null);
		return result;
	}

	private static ArrayList<String> listOf(Map<String, ArrayList<String>> map, String type)
	{
		if(!map.containsKey(type)) map.put(type, new ArrayList<String>());
		return map.get(type);
	}
}
