package com.valbetro.valbetro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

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
		ShadowLog.stream = System.out;
		ServiceClient.bindStore(new InAppBillingStandIn());
		ServiceClient service = new ServiceClient();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), PlayService.class), service.messenger.getBinder());

		ActivityController<main> activity = Robolectric.buildActivity(main.class).setup();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().anyMatch(i -> PlayService.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())));

		assertTrue(awaitLog("Service answers 99: 58"));
		assertFalse(activity.get().isFinishing());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.valbetro.valbetro.STOP_APP"));
		assertTrue(awaitLog("Service answers 98"));
		assertTrue(activity.get().isFinishing());
		service.stop();
	}

	private static boolean awaitLog(String text) throws InterruptedException
	{
		for(int i = 0; i < 100; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("MAIN"))
			{
				if(item.msg.startsWith(text)) return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
