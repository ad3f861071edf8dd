/*
 * Checks the launcher end to end under Robolectric. Binding to PlayService is routed to the
 * messenger of a service created by a ServiceClient, so main talks to the same instance the test
 * holds. The test checks three things: PlayService was started, the 99 answer was logged while the
 * activity stays open, and a STOP_APP broadcast leads to a logged 98 reply and a finishing
 * activity.
 */
package com.valbetro.valbetro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Job 1, and the README's start command: main starts and binds PlayService, and closes on its 98. */
@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	@Test
	public void launchStartsServiceAndClosesOnItsStop() throws Exception
	{
		// Robolectric's log lines go to standard output, so the Service answers lines show in the
		// test output.
		ShadowLog.stream = System.out;
		// The store is registered before the ServiceClient creates the service, so the store
		// binding the service posts to the main thread finds it.
		ServiceClient.bindStore(new InAppBillingStandIn());
		ServiceClient service = new ServiceClient();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), PlayService.class), service.messenger.getBinder());

		ActivityController<main> activity = Robolectric.buildActivity(main.class).setup();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().anyMatch(i -> PlayService.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())));

		// waitFor idles the main looper, and main's handler logs the reply on that looper.
		ServiceClient.waitFor(() -> logged("Service answers 99: 58"), 5000);
		assertFalse(activity.get().isFinishing());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.valbetro.valbetro.STOP_APP"));
		ServiceClient.waitFor(() -> logged("Service answers 98"), 5000);
		assertTrue(activity.get().isFinishing());
		service.stop();
	}

	private static boolean logged(String text)
	{
		// Matches on a prefix because the logged line goes on with arg2.
		return ShadowLog.getLogsForTag("MAIN").stream().anyMatch(item -> item.msg.startsWith(text));
	}
}
