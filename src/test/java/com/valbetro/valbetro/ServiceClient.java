package com.valbetro.valbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A client of PlayService as a bound app sees it: it sends Messages and reads the replies. */
class ServiceClient
{
	final LinkedBlockingQueue<Message> replies = new LinkedBlockingQueue<Message>();
	final Messenger replyTo;
	ServiceController<PlayService> controller;
	PlayService service;
	Messenger messenger;

	ServiceClient()
	{
		// The host's part: every data source plays for two seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		HandlerThread thread = new HandlerThread("client");
		thread.start();
		replyTo = new Messenger(new Handler(thread.getLooper())
		{
			public void handleMessage(Message msg)
			{
				replies.add(Message.obtain(msg));
			}
		});
		start();
	}

	/** The store stand-in answers the service's billing intent from now on. */
	static void bindStore(IBinder store)
	{
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.android.vending", "Billing"), store);
	}

	void start()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayService.class);
		controller = Robolectric.buildService(PlayService.class, intent).create();
		service = controller.get();
		messenger = new Messenger(service.onBind(intent));
		idle();
	}

	/** Destroys the service and creates it anew, as after the app is closed and opened. */
	void restart()
	{
		stop();
		start();
	}

	void stop()
	{
		controller.destroy();
	}

	/** Runs what the service posted to the main thread (foreground, store connection). */
	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends a message and waits for its reply. */
	Message send(int what, int arg1, int arg2, Object obj) throws Exception
	{
		post(what, arg1, arg2, obj);
		return await(what, 5000);
	}

	void post(int what, int arg1, int arg2, Object obj) throws Exception
	{
		Message msg = Message.obtain(null, what, arg1, arg2, obj);
		msg.replyTo = replyTo;
		messenger.send(msg);
	}

	Message send(int what, int arg1, int arg2) throws Exception
	{
		return send(what, arg1, arg2, null);
	}

	/** The next reply with this code, skipping others; fails after timeoutMs. The main thread runs meanwhile. */
	Message await(int what, long timeoutMs) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMs;
		Message msg = null;
		while((msg == null || msg.what != what) && System.currentTimeMillis() < end)
		{
			idle();
			msg = replies.poll(10, TimeUnit.MILLISECONDS);
		}
		assertNotNull("no reply " + what, msg);
		assertEquals(what, msg.what);
		return msg;
	}

	/** Waits up to timeoutMs for the condition, running the main thread meanwhile. */
	static void waitFor(BooleanSupplier condition, long timeoutMs) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while(!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** A message's obj with one string. */
	static Bundle bundle(String key, String value)
	{
		Bundle b = new Bundle();
		b.putString(key, value);
		return b;
	}

	/** The channels that play a track. */
	List<PlayThread.TAudioChannel> channels(int trackID)
	{
		List<PlayThread.TAudioChannel> result = new ArrayList<PlayThread.TAudioChannel>();
		for(PlayThread.TAudioChannel channel : service.player.channels)
		{
			if(channel.track == trackID) result.add(channel);
		}
		return result;
	}
}
