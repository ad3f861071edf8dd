/*
 * Launches the playback service and keeps a two-way Messenger link to it. onCreate starts
 * PlayService and then binds it. Once connected, the connection sends message 99 with this
 * activity's messenger as replyTo. Every reply is logged on the main looper, and a reply with code
 * 98 finishes the activity. onDestroy releases the binding made in onCreate.
 */
package com.valbetro.valbetro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

/**
 * The launcher: starts and binds PlayService, asks it for its state (99) and closes when the
 * service says 98.
 */
public class main extends Activity
{
	private static final String LOG = "MAIN";

	/**
	 * The handler runs on the main looper, so finish() is called on the UI thread. MainTest
	 * matches its log line by prefix.
	 */
	final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			Log.i(LOG, "Service answers "+msg.what+": "+msg.arg1+", "+msg.arg2);
			if(msg.what == 98) finish();
		}
	});

	final ServiceConnection connection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// replyTo gives the service this activity's messenger as the address for its answers,
			// including the later 98.
			Message msg = Message.obtain(null, 99);
			msg.replyTo = messenger;
			try
			{
				new Messenger(service).send(msg);
			}
			catch(RemoteException e)
			{
				// A failed send is only printed, and the activity stays open with no request
				// outstanding.
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
		}
	};

	//**************************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, PlayService.class);
		// Starting the service before binding keeps it running after onDestroy unbinds, because a
		// started service is not stopped when its last client unbinds.
		startService(intent);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}
	//**************************************************************************
	@Override
	protected void onDestroy()
	{
		// This pairs with the bindService call in onCreate.
		unbindService(connection);
		super.onDestroy();
	}
	//====================================================================================================
	//====================================================================================================
	public static class TMainItem extends View
	{
		public TMainItem(Context context)
		{
			super(context);
		}
	}
}
