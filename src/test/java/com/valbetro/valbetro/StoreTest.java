/*
 * Checks sound packs and purchases with an InAppBillingStandIn bound as the store. The test fills
 * the store's products and purchases before or between service starts. startSynced registers the
 * store, creates the service and waits until license.state is READY; every restart needs
 * awaitReady again. The tests cover a first sync with nothing bought, a resync forced by 162,
 * product details and owned packs, pack data with no store bound, and a purchase from returned
 * data followed by cancelling it by token.
 */
package com.valbetro.valbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Message;

import com.android.vending.billing.InAppBillingStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 12 and 13: sound packs, and the store through its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
	final InAppBillingStandIn store = new InAppBillingStandIn();
	ServiceClient client;

	@After
	public void tearDown()
	{
		if(client != null) client.stop();
	}

	static String product(String id, String title)
	{
		// Builds one product as the store lists it. Every pack gets the price "$1.99" in USD.
		return "{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"" + title + "\",\"description\":\"Three sounds\",\"price\":\"$1.99\",\"price_currency_code\":\"USD\"}";
	}

	static String purchase(String id, String token)
	{
		// Builds one purchase record, with purchaseState 0 and the given token.
		return "{\"orderId\":\"GPA.1\",\"productId\":\"" + id + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
	}

	void startSynced() throws Exception
	{
		// The store must be registered before the ServiceClient creates the service, so the
		// service's store binding reaches it.
		ServiceClient.bindStore(store);
		client = new ServiceClient();
		awaitReady();
	}

	void awaitReady() throws Exception
	{
		// Polls until the sync finishes, running the main looper meanwhile.
		ServiceClient.waitFor(() -> client.service.license.state == PlayService.License.READY, 5000);
	}

	@Test
	public void syncUnpaidThenResync() throws Exception
	{
		startSynced();
		assertEquals(PlayService.License.READY, client.send(163, 0, 0).arg1);
		assertEquals(PlayService.License.READY, client.send(167, 0, 0).arg1);
		Message m = client.send(160, 0, 0);
		assertEquals(1, m.arg1);
		assertEquals(1, m.arg2);
		// With no products and nothing bought, 147 reports no packs and 151 reports 0.
		assertEquals(0, client.send(147, 0, 0).arg1);
		assertEquals(0, client.send(151, 0, 0).arg1);
		assertTrue(DatabaseUtils.longForQuery(client.service.db, "SELECT DateSynchronize FROM License", null) > 0);

		// synced within the hour: a restart does not ask the store again, until 162 clears the date
		store.addPurchase("inapp", purchase("com.valbetro.soundpack1", "tok-1"));
		client.restart();
		awaitReady();
		assertEquals(0, client.send(151, 0, 0).arg1);
		client.send(162, 0, 0);
		client.restart();
		awaitReady();
		// After 162 clears the sync date, the restart asks the store again and finds the purchase
		// added before.
		assertEquals(1, client.send(151, 0, 0).arg1);
	}

	@Test
	public void syncProductsAndPurchases() throws Exception
	{
		store.addSkuDetails("inapp", product("com.valbetro.soundpack1", "Forest pack"));
		store.addSkuDetails("inapp", product("com.valbetro.soundpack2", "Sea pack"));
		store.addPurchase("inapp", purchase("com.valbetro.soundpack1", "tok-1"));
		startSynced();

		// 147 answers the number of products the store lists, here 2.
		assertEquals(2, client.send(147, 0, 0).arg1);
		Message m = client.send(148, 0, 0);
		assertEquals(1, m.arg1);
		assertEquals(3, m.arg2);
		Bundle pack = (Bundle)m.obj;
		assertEquals("Forest pack", pack.getString("Name"));
		assertEquals("$1.99", pack.getString("Cost"));
		assertEquals("USD", pack.getString("Unit"));
		// State is 1 for the bought pack and 0 for the pack not bought.
		assertEquals(1, pack.getInt("State"));
		assertEquals(0, ((Bundle)client.send(148, 1, 0).obj).getInt("State"));
		assertEquals(1, client.send(151, 0, 0).arg1);

		m = client.send(160, 0, 0);
		assertEquals(2, m.arg2);
		// The 160 Bundle is keyed by track id: 1006 and 1001 give 1 and 1007 gives 0 after the
		// sync.
		assertEquals(1, ((Bundle)m.obj).getInt("1006"));
		assertEquals(0, ((Bundle)m.obj).getInt("1007"));
		assertEquals(1, ((Bundle)m.obj).getInt("1001"));
		assertEquals(1, client.send(84, 0, 0).arg2);
		client.send(161, 0, 0);
		m = client.send(97, 0, 0);
		assertEquals(PlayThread.THREAD_STATE_START, m.arg1);
		assertEquals(0, m.arg2);
	}

	@Test
	public void packsWithoutBilling() throws Exception
	{
		client = new ServiceClient();
		// With no store bound, the service still answers with 3 packs from its own data, in state
		// 2, and 97 answers no obj.
		assertEquals(3, client.send(147, 0, 0).arg1);
		Message m = client.send(148, 1, 0);
		assertEquals(1, m.arg1);
		assertEquals(3, m.arg2);
		Bundle pack = (Bundle)m.obj;
		assertEquals("com.valbetro.soundpack1", pack.getString("ID"));
		assertEquals(2, pack.getInt("State"));
		assertEquals(4203, pack.getInt("Id2"));
		assertEquals("Storm", pack.getString("Name2"));
		assertEquals(0, client.send(151, 0, 0).arg1);
		assertNull(client.send(97, 0, 0).obj);
	}

	@Test
	public void purchaseAndCancel() throws Exception
	{
		client = new ServiceClient();
		// 156 answers the Bundle for a purchase request: the sku and the type "inapp".
		Bundle sku = (Bundle)client.send(156, 0, 0, ServiceClient.bundle("PurchaseID", "com.valbetro.soundpack2")).obj;
		assertEquals("com.valbetro.soundpack2", sku.getString("sku"));
		assertEquals("inapp", sku.getString("type"));

		// 157 with no purchase data answers 0. With the store's data it answers 1 and marks 2012
		// as 1 and 2011 as 0.
		assertEquals(0, client.send(157, 0, 0).arg1);
		Message m = client.send(157, 0, 0, ServiceClient.bundle("INAPP_PURCHASE_DATA", purchase("com.valbetro.soundpack2", "tok-2")));
		assertEquals(1, m.arg1);
		assertEquals(1, m.arg2);
		assertEquals(1, ((Bundle)m.obj).getInt("2012"));
		assertEquals(0, ((Bundle)m.obj).getInt("2011"));
		assertEquals(1, client.send(151, 0, 0).arg1);

		// 158 answers the token saved for the pack. 159 cancels with it, and after a restart 151
		// is back to 0.
		String token = ((Bundle)client.send(158, 0, 0, ServiceClient.bundle("PurchaseID", "com.valbetro.soundpack2")).obj).getString("Token");
		assertEquals("tok-2", token);
		assertEquals(1, client.send(159, 0, 0, ServiceClient.bundle("Token", token)).arg1);
		client.restart();
		assertEquals(0, client.send(151, 0, 0).arg1);
	}
}
