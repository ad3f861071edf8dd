/*
 * Runs a bound background service that owns the audio player thread, the SQLite database and the
 * license state for sound packs, and answers requests that a client sends through a Messenger.
 * IncomingHandler handles each request on its own HandlerThread. It reads or changes the player,
 * the database or the License object, then sends one reply back to the last replyTo messenger.
 * That reply carries the same what code, a status, a return value and an optional Bundle. License
 * mirrors the Packs table, refreshes it from the billing service on a worker thread once bound,
 * and decides which track ids are unlocked. The sql and db fields are shared by all of these, and
 * the foreground notification follows the number of playing channels.
 */
package com.valbetro.valbetro;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PlayService extends Service
{
	/**
	 * Tag for debugInfo, which writes every log line at error level.
	 */
	private static final String LOG = "SERVICE";
	//====================================================================================================
	//====================================================================================================
	private class IncomingHandler extends Handler
	{
		/**
		 * Built on the looper of the PlayServiceLooper thread created in onCreate, so client
		 * requests are handled off the main thread, one at a time, in arrival order.
		 */
		IncomingHandler(Looper looper)
		{
			super(looper);
		}

		//*************************************************************************************
		@Override
		@SuppressLint("DefaultLocale")
		public void handleMessage(Message msg)
		{
			// Each incoming message replaces the reply target. Replies, including those sent later
			// by the player handler and the close receiver, therefore go to whichever client
			// messaged last. A message without replyTo clears the target, and its reply is
			// dropped.
			activityMessenger = msg.replyTo;
			// status and ret become arg1 and arg2 of the reply, and bundle becomes its obj. A case
			// that sets none of them replies with zeros and null.
			int status = 0, ret = 0;
			int item, items[][], j, k, id;
			int[] data;
			boolean loop;
			PlayThread.TTrack track;
			Bundle obj;
			Bundle bundle = null;

			switch(msg.what)
			{
				// Starts the track whose id is arg1, passing 500 to playTrack. An unknown id is
				// skipped and ret stays 0. testNotify then moves the service into or out of the
				// foreground to match the number of playing channels.
				case 100:
				case 165:
					status = msg.arg1;
					if(player.getTrackById(msg.arg1) != null)
					{
						ret = player.playTrack(msg.arg1, 500);
					}
					testNotify();
				break;

				// Stops track arg1, passing arg2 through to stopTrack, then checks the foreground
				// state again the same way.
				case 101:
				case 166:
					status = msg.arg1;
					if(player.getTrackById(msg.arg1) != null)
					{
						player.stopTrack(msg.arg1, msg.arg2);
					}
					testNotify();
				break;

				// arg1 is a scene id and arg2 > 0 asks for looping. ret first holds the scene
				// index, so a negative ret tells the client the id was not found. When the scene
				// returns data, ret becomes its length and the data goes back keyed "0", "1", and
				// so on.
				case 104:
					status = msg.arg1;
					loop = (msg.arg2 > 0);
					int scene = player.getSceneIndexById(status);
					ret = scene;
					if(scene >= 0)
					{
						data = player.playScene(scene, loop);
						if(data != null)
						{
							ret = data.length;
							bundle = getBundleFromIntArray(data);
						}
					}
				break;

				case 105:
					status = msg.arg1;
					player.stopScene();
				break;

				case 99:
					// Only while the state is THREAD_STATE_START or SCENE_PLAY does ret hold the
					// category count and the bundle map each category index to its item count. For
					// example, lists of lengths 3 and 5 give ret 2 and {"0":3,"1":5}.
					status = player.state;
					if(status == PlayThread.THREAD_STATE_START || status == PlayThread.SCENE_PLAY)
					{
						ret = player.globalCategoriesCount;
						bundle = new Bundle();
						for(item = 0; item < ret; item++)
						{
							bundle.putInt(String.valueOf(item), player.items[item].length);
						}
					}
				break;

				// arg1 is a flat position across all category item lists. It is resolved to
				// category j and offset k, and that item is then described in language arg2.
				case 135:
					status = msg.arg1;
					items = player.items;
					k = -1;
					item = 0;
					// item keeps a running total. With lengths 3 and 5 and arg1 = 4, category 0
					// fails (3 > 4 is false, so item becomes 3), and category 1 passes (5 + 3 >
					// 4), giving k = 4 - 3 = 1. A position past the end leaves k at -1, and the
					// reply has no bundle.
					for(j = 0; j < player.globalCategoriesCount; j++)
					{
						if(items[j].length + item > msg.arg1)
						{
							k = msg.arg1 - item;
							break;
						}
						item += items[j].length;
					}
					if(k >= 0)
					{
						//Item codes: tracks are offset by 0x20000000, categories by 0x10000000
						id = items[j][k];
						// Any code below 0x20000000 is treated as a category. ret 2 marks a
						// category reply, while a track reply keeps ret 0.
						if(id >= 0x20000000)
						{
							track = player.getTrackById(id - 0x20000000);
							bundle = getBundleFromTrack(track, msg.arg2);
						}
						else
						{
							ret = 2;
							PlayThread.TCategory category = player.getCategoryById(id - 0x10000000);
							bundle = getBundleFromSubcategory(category, msg.arg2);
						}
					}
				break;

				case 120:
					// Stays 0 when the scene list is null.
					if(player.scenes != null) status = player.scenes.size();
				break;

				case 121:
				case 144:
					// Here arg1 is a position in the scene list, not a scene id; arg2 picks the
					// display language.
					status = msg.arg1;
					if(player.scenes != null)
					{
						PlayThread.TScene sc = player.scenes.get(msg.arg1);
						bundle = getBundleFromScene(sc, msg.arg2);
					}
				break;

				case 124:
					// Counts the direct children of the category at list position arg1:
					// subcategories whose parentID equals its id, plus tracks whose catID equals
					// it.
					id = player.categories.get(msg.arg1).id;

					//Categories
					item = 0;
					for(j = 0; j < player.categories.size(); j++)
					{
						if(player.categories.get(j).parentID == id) item++;
					}
					//Tracks
					for(j = 0; j < player.tracks.size(); j++)
					{
						if(player.tracks.get(j).catID == id) item++;
					}
					status = item;
				break;

				case 122:
					// Same count as message 124, except that arg1 is used directly as the category
					// id instead of a list position.
					status = 0;
					for(j = 0; j < player.categories.size(); j++)
					{
						if(player.categories.get(j).parentID == msg.arg1) status++;
					}
					for(j = 0; j < player.tracks.size(); j++)
					{
						if(player.tracks.get(j).catID == msg.arg1) status++;
					}
				break;

				case 123:
					// Counts every category with a non-negative parentID, which leaves out roots
					// marked with a negative parent, and adds every track.
					k = 0;
					for(j = 0; j < player.categories.size(); j++)
					{
						if(player.categories.get(j).parentID >= 0) k++;
					}
					status = k + player.tracks.size();
				break;

				case 141:
					if(player != null)
					{
						// Replies with the id of the playing scene and its data as an indexed
						// bundle. If the player is null, status stays 0.
						status = player.playingSceneID;
						data = player.getPlayingSceneData(status);
						if(data != null)
						{
							ret = data.length;
							bundle = getBundleFromIntArray(data);
						}
					}
				break;

				case 140:
					status = msg.arg1;
					if(player.scenes != null)
					{
						// Data of the scene with id arg1, fetched with the license object passed
						// in. ret is the array length.
						data = player.getSceneDataById(status, license);
						if(data != null)
						{
							ret = data.length;
							bundle = getBundleFromIntArray(data);
						}
					}
				break;

				case 149:
					if(player != null)
					{
						status = msg.arg1;
						// Track ids of scene arg1, sent as an indexed bundle with the count in
						// ret.
						data = player.getSceneTracksById(status);
						if(data != null)
						{
							ret = data.length;
							bundle = getBundleFromIntArray(data);
						}
					}
				break;

				case 152:
					obj = (Bundle)msg.obj;
					if(obj != null)
					{
						// The new track gets the next free user id, which is sent back in status.
						// File and name come from the request bundle, and arg2 is passed on as the
						// numeric argument. Without a bundle, status stays 0 and nothing is added.
						status = player.getUserTrackFreeID();
						player.addUserTrack(db, status, obj.getString("TrackFile"), obj.getString("TrackName"), msg.arg2, true);
					}
				break;

				case 130:
					track = player.getTrackById(msg.arg1);
					if(track != null)
					{
						// arg2 is a volume percent, so 75 becomes 0.75f. It goes through the
						// player and is not written to the database, unlike message 133.
						player.setTrackVolume(track, msg.arg2 / 100.0f);
					}
				break;

				case 132:
					status = msg.arg1;
					track = player.getTrackById(msg.arg1);
					if(track != null)
					{
						// The volume is turned back into a percent and truncated, so 0.755f
						// reports 75.
						ret = (int)(track.getVolume() * 100.0f);
					}
				break;

				case 133:
					track = player.getTrackById(msg.arg1);
					if(track != null)
					{
						// The reply goes out with what 132, the same shape as a volume read:
						// status is the track id and ret the new percent. An unknown track replies
						// 133 with zeros.
						msg.what = 132;
						status = msg.arg1;
						ret = msg.arg2;
						track.setVolume(msg.arg2 / 100.0f);
						// Persists the percent in Tracks so onCreate restores it on the next
						// start. The %d fields keep both values as integers.
						sql = String.format("UPDATE Tracks SET Volume = %d WHERE TrackID = %d;", msg.arg2, msg.arg1);
						db.execSQL(sql);
					}
				break;

				case 131:
					// The bundle keys are positions in the track list, so they can have gaps.
					// Playing tracks at positions 2 and 7 give {"2":id,"7":id} with status 2.
					status = 0;
					bundle = new Bundle();
					for(j = 0; j < player.tracks.size(); j++)
					{
						track = player.tracks.get(j);
						if(track.playing)
						{
							status++;
							bundle.putInt(String.valueOf(j), track.id);
						}
					}
				break;

				case 153:
					status = msg.arg1;
					track = player.getTrackById(status);
					if(track != null)
					{
						bundle = getBundleFromTrack(track, 0);
					}
				break;

				case 150:
					// The service stops only when no channel is playing; the reply is sent either
					// way.
					if(player.playingChannelsCount == 0)
					{
						stopSelf();
					}
				break;

				case 103:
					// Stops playback and removes the notification, but the service keeps running.
					player.stopAllTracks();
					goBackground();
				break;

				case 151:
					// 1 when any pack is unlocked, else 0.
					status = license.isUnlockAny();
				break;

				case 143:
					obj = (Bundle)msg.obj;

					if(player.scenes != null)
					{
						// A new scene is created only while fewer than 16 exist. ret is the new
						// scene id and status its index; at the limit both stay 0.
						if(player.scenes.size() < 16)
						{
							ret = player.createNewScene(obj.getString("SceneName"), db);
							status = player.getSceneIndexById(ret);
						}
					}
				break;

				case 145:
					bundle = (Bundle)msg.obj;
					status = msg.arg1;
					ret = msg.arg2;
					// The name is bound as a parameter and the id is joined in as an integer. The
					// request bundle is sent back as the reply object.
					db.execSQL("UPDATE UserScenes "+"SET Name = ? "+"WHERE SceneID = "+status, new Object[]{bundle.getString("SceneName")});
				break;

				case 146:
					status = msg.arg1;
					// Removes the scene's row and every channel row stored for it in ScenesData.
					// Only database rows change in this case.
					sql = "DELETE FROM UserScenes WHERE SceneID = "+status;
					db.execSQL(sql);
					sql = "DELETE FROM ScenesData WHERE SceneID = "+status;
					db.execSQL(sql);
				break;

				case 84:
				case 97:
					// ret is 1 while license changes are pending. In that case the bundle maps
					// each track id to 1 if unlocked and 0 if not.
					status = player.state;
					ret = license.getApplyChanges();
					if(ret > 0) bundle = license.getBundleMyPurchases();
				break;

				case 112:
					if(player.playerTimer != null)
					{
						// Resets the timer first, then reports whether it is on and its screen
						// value.
						player.playerTimer.reset();
						status = player.playerTimer.on ? 1 : 0;
						ret = player.playerTimer.getScreenTimer();
					}
				break;

				case 111:
					if(player.playerTimer != null)
					{
						status = player.playerTimer.on ? 1 : 0;
						ret = player.playerTimer.getScreenTimer();
					}
				break;

				case 110:
					if(player.playerTimer != null)
					{
						player.playerTimer.set(msg.arg1);
						status = player.playerTimer.on ? 1 : 0;
						// ret is one less than the screen value read right after the timer is set.
						ret = player.playerTimer.getScreenTimer() - 1;
					}
				break;

				case 154:
					bundle = (Bundle)msg.obj;
					status = msg.arg1;
					ret = msg.arg2;
					// Renames a user track, binding the name as a parameter, and echoes the
					// request bundle back.
					db.execSQL("UPDATE UserTracks "+"SET Name = ? "+"WHERE TrackID = "+status, new Object[]{bundle.getString("TrackName")});
					testNotify();
				break;

				case 155:
					status = msg.arg1;
					// Deletes the user track together with its saved volume row in Tracks.
					sql = "DELETE FROM UserTracks WHERE TrackID = "+status;
					db.execSQL(sql);
					sql = "DELETE FROM Tracks WHERE TrackID = "+status;
					db.execSQL(sql);
					testNotify();
				break;

				case 160:
					debugInfo("LICENSE STATUS: "+license.state);
					status = 0;
					// status is 1 only when both billing types are supported. ret is 0 while
					// purchases or history are being read and 1 otherwise. Pending changes
					// override both with ret 2 and the purchase map.
					if((license.subsSupported) & (license.inappSupported)) status = 1;
					ret = 1;
					if(license.state == license.READING_HISTORY) ret = 0;
					if(license.state == license.READING_PURCHASES) ret = 0;
					if(license.getApplyChanges() > 0)
					{
						bundle = license.getBundleMyPurchases();
						ret = 2;
					}
				break;

				case 147:
					// Number of packs the client should list, as computed by getPacksCount.
					status = license.getPacksCount();
				break;

				case 148:
					// arg1 is a position among listed packs and is turned into a slot in packs.
					// ret is that pack's sound count, and the bundle describes it in language
					// arg2.
					status = license.getPackIndex(msg.arg1);
					ret = license.getPackSoundsCount(status);
					bundle = license.getBundleFromPack(status, msg.arg2);
				break;

				case 163:
					status = license.state;
				break;

				case 161:
					// After this, messages 84, 97 and 160 stop reporting changes until a sync or
					// purchase sets the flag again.
					license.applyChanges = false;
				break;

				case 162:
					// A zero sync date makes the next synchronize run find the one-hour interval
					// elapsed and query the store again.
					sql = "UPDATE License SET DateSynchronize = 0";
					db.execSQL(sql);
				break;

				case 156:
					status = msg.arg1;
					// Maps the request's PurchaseID to the pack's sku and type string; null when
					// no pack matches.
					bundle = license.getPurchaseBundle((Bundle)msg.obj);
				break;

				case 157:
					bundle = (Bundle)msg.obj;

					if(bundle != null)
					{
						// Records the purchase JSON. The reply holds the result in status, whether
						// any pack is unlocked in ret, and the refreshed unlock map. applyChanges
						// is raised so later state queries report the change.
						status = license.updatePurchase(bundle.getString("INAPP_PURCHASE_DATA"));
						ret = license.isUnlockAny();
						license.applyChanges = true;
						bundle = license.getBundleMyPurchases();
					}
					else status = 0;
				break;

				case 158:
					if(msg.obj != null)
					{
						// Looks up the purchase token stored for the pack named by PurchaseID.
						bundle = license.getCancelPurchaseBundle((Bundle)msg.obj);
					}
				break;

				case 159:
					obj = (Bundle)msg.obj;

					if(obj != null)
					{
						// status 1 means the token was given and every pack row holding it was
						// locked in the database.
						status = license.updateCancelPurchase(obj.getString("Token"));
					}
				break;

				case 167:
					status = license.state;
				break;
			}

			// Every case ends in a single reply carrying the request's what code, or 132 after a
			// handled 133.
			requestMessage(msg.what, status, ret, bundle);
		}
	}
	//====================================================================================================
	//====================================================================================================
	class DBHelper extends SQLiteOpenHelper
	{
		DBHelper(Context context)
		{
			// Opens ARelaxDB at schema version 1, so onCreate runs only when the database file is
			// first created.
			super(context, "ARelaxDB", null, 1);
			// Logged before any opening happens, since the file is only opened by
			// getWritableDatabase.
			debugInfo("DB onOpen");
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Creates every table of a fresh database. Only License gets a row here; Packs is
			// filled by License.readFromDB on its first read.
			debugInfo("DB onCreate");
			//Add tables to database: Defaults sound tracks
			db.execSQL("CREATE TABLE Tracks (ID INTEGER PRIMARY KEY AUTOINCREMENT, TrackID INTEGER, Volume INTEGER);");

			//Add tables to database: User sound tracks
			db.execSQL("CREATE TABLE UserTracks ("+"ID INTEGER PRIMARY KEY AUTOINCREMENT, "+"TrackID INTEGER, "+"FileName TEXT, "+"Name TEXT, "+"Length INTEGER);");

			//Add tables to database: User Scenes
			db.execSQL("CREATE TABLE UserScenes ("+"ID INTEGER PRIMARY KEY AUTOINCREMENT, "+"SceneID INTEGER, "+"Name TEXT, "+"Constant INTEGER, "+"Image TEXT)");

			//Add tables to database: Scenes Data
			db.execSQL("CREATE TABLE ScenesData ("+"ID INTEGER PRIMARY KEY AUTOINCREMENT, "+"SceneID INTEGER, "+"Channel INTEGER, "+"Sound INTEGER, "+"StartTime INTEGER, "+"Length INTEGER, "+"FadeIn INTEGER, "+"FadeOut INTEGER, "+"Volume INTEGER"+")");

			//License table
			db.execSQL("CREATE TABLE License ("+"ID INTEGER PRIMARY KEY AUTOINCREMENT, "+"DateSynchronize INTEGER, "+"InDayCount INTEGER, "+"DayCount INTEGER)");
			// Seeds the single License row with a zero sync date, so the first synchronize always
			// queries the store.
			db.execSQL("INSERT INTO License (DateSynchronize, InDayCount, DayCount) VALUES (0, 0, 100)");

			//Packs table
			db.execSQL("CREATE TABLE Packs ("+"ID INTEGER PRIMARY KEY AUTOINCREMENT, "+"PackID TEXT, "+"Type TEXT, "+"Visible INTEGER, "+"State INTEGER, "+"Name TEXT, "+"Description TEXT, "+"Period TEXT, "+"Price TEXT, "+"DateActivation INTEGER, "+"DateEnd INTEGER, "+"Token TEXT, "+"PurchaseID TEXT"+")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldV, int newV)
		{
			// Only logs; existing tables are left as they are.
			debugInfo("DB onUpgrade");
		}
	}
	//====================================================================================================
	//====================================================================================================
	public class License
	{
		/**
		 * Values of state. synchronize sets READING_HISTORY and getPurchasesFromStore sets
		 * READING_PURCHASES. A run ends in READY, or in STORE_DISABLED or DB_ERROR when the store
		 * or database is not available.
		 */
		final static int NEW = 0;
		final static int READY = 1;
		final static int READING_PURCHASES = 2;
		final static int READING_HISTORY = 3;
		final static int STORE_DISABLED = 4;
		final static int DB_ERROR = 5;

		/**
		 * Values of soundPack.state; isTrackUnlock compares against PACK_UNLOCK.
		 */
		final static int PACK_LOCK = 0;
		final static int PACK_UNLOCK = 1;

		/**
		 * Written by the synchronize worker thread and read by the request handler thread.
		 */
		int state;
		int nextState;
		/**
		 * Raised when a sync or purchase changed pack states; reported by getApplyChanges and
		 * cleared by message 161.
		 */
		boolean applyChanges;

		/**
		 * Set in onServiceConnected from the billing support checks. Until then both are false, so
		 * isBillingSupported() is false and every non-null pack counts as listed.
		 */
		boolean subsSupported;
		boolean inappSupported;
		/**
		 * Recomputed by getPacksCount, raised by setDataFromDB and cleared by clearState.
		 * getPackIndex reads it.
		 */
		boolean subsActive = false;

		/**
		 * Fixed slots, of which the constructor fills the first three; every loop skips null
		 * slots.
		 */
		soundPack[] packs = new soundPack[32];

		/**
		 * Snapshot of pack states taken by fillChangesArray before a resync, compared afterwards
		 * by compareChangesArray.
		 */
		int[] changes = new int[32];

		//-----------------------------------------------------------------------------------------------------
		public License(SQLiteDatabase _db)
		{
			// The packs must be built before readFromDB, because database rows are matched to them
			// by PackID.
			clearChangesArray();

			packs[0] = new soundPack(soundPack.TYPE_SUBSCRIBE, "com.valbetro.test_subscribe", new int[]{});
			packs[1] = new soundPack(soundPack.TYPE_SOUNDPACK, "com.valbetro.soundpack1", new int[]{1006, 2011, 4203});
			packs[2] = new soundPack(soundPack.TYPE_SOUNDPACK, "com.valbetro.soundpack2", new int[]{1007, 2013, 2012});

			// Loads stored fields for known packs, or writes one row per pack when Packs is empty.
			readFromDB(_db);

			// 0 is NEW.
			state = 0;
			nextState = NEW;
		}
		//-----------------------------------------------------------------------------------------------------
		void clearChangesArray()
		{
			int i;

			for(i = 0; i < changes.length; i++) changes[i] = 0;
		}
		//-----------------------------------------------------------------------------------------------------
		void fillChangesArray()
		{
			int i;

			for(i = 0; i < changes.length; i++)
			{
				if(packs[i] != null) changes[i] = packs[i].state;
			}
		}
		//-----------------------------------------------------------------------------------------------------
		boolean compareChangesArray()
		{
			int i;
			boolean nonChanges;

			// Stays true unless a non-null pack's state differs from its snapshot in changes.
			nonChanges = true;
			for(i = 0; i < changes.length; i++)
			{
				if(packs[i] != null)
				{
					if(packs[i].state != changes[i]) nonChanges = false;
				}
			}

			return nonChanges;
		}
		//-----------------------------------------------------------------------------------------------------
		int getPacksCount()
		{
			int count, soundPacksCount, subscribesCount;

			// Counts packs to list: with billing supported only visible ones, without it every
			// non-null one. Active subscriptions collapse into one entry. Two soundpacks and two
			// subscriptions give 4 when none is active and 3 when one is.
			soundPacksCount = subscribesCount = 0;
			// Recomputed here and read by getPackIndex, so getPacksCount has to run before
			// getPackIndex for the positions to match the count.
			subsActive = false;

			if(packs != null)
			{
				for(soundPack pack : packs)
				{
					if(pack != null)
					{
						if(((isBillingSupported()) & (pack.isVisible())) | (!isBillingSupported()))
						{
							if(pack.isSoundPack()) soundPacksCount++;
							if(pack.isSubscribe())
							{
								subscribesCount++;
								if(pack.state > 0) subsActive = true;
							}
						}
					}
				}
			}

			count = soundPacksCount;
			if(subsActive) count++;
			else count += subscribesCount;

			return count;
		}
		//-----------------------------------------------------------------------------------------------------
		int getPackSoundsCount(int _index)
		{
			if(packs[_index] == null) return 0;
			if(packs[_index].sounds == null) return 0;

			return packs[_index].sounds.length;
		}
		//-----------------------------------------------------------------------------------------------------
		int getPackIndex(int _index)
		{
			int i, j;
			boolean check;

			// Counts packs passing the same filter as getPacksCount until the counter j reaches
			// _index. The loop adds one to i after the match, hence i - 1. With no active
			// subscription and slots 0 to 2 all listed, _index 1 stops after slot 1 and returns 1.
			// When too few packs pass, the result is the last slot.
			for(i = 0, j = -1; (j < _index) & (i < packs.length); i++)
			{
				check = false;
				if(packs[i] != null)
				{
					if(((isBillingSupported()) & (packs[i].isVisible())) | (!isBillingSupported()))
					{
						check = packs[i].isSoundPack();
						// With a subscription active, only unlocked subscriptions count, matching
						// the single entry in getPacksCount.
						if((packs[i].isSubscribe()) & (subsActive)) check = (packs[i].state > 0);
						if((packs[i].isSubscribe()) & (!subsActive)) check = true;
					}
				}
				if(check) j++;
			}

			return i - 1;
		}
		//-----------------------------------------------------------------------------------------------------
		Bundle getBundleFromPack(int _index, int _lang)
		{
			int i, id;
			PlayThread.TTrack t;
			Bundle b = new Bundle();

			// Fixed keys describe the pack; each sound adds keys suffixed by its position: Id0,
			// Name0, Image0, Length0, and so on.
			b.putString("ID", packs[_index].ID);
			b.putInt("Type", packs[_index].type);
			b.putString("Name", packs[_index].name);
			b.putString("Subscription", packs[_index].description);
			b.putString("Cost", packs[_index].price);
			b.putString("Unit", packs[_index].unit);
			// A locked pack is reported with state 2 when billing is not supported, and with its
			// own state otherwise.
			if((packs[_index].state == 0) & (!license.isBillingSupported()))
			{
				b.putInt("State", 2);
			}
			else
			{
				b.putInt("State", packs[_index].state);
			}
			for(i = 0; i < packs[_index].sounds.length; i++)
			{
				id = packs[_index].sounds[i];
				t = player.getTrackById(id);
				b.putInt("Id"+i, id);
				// Each sound id has to resolve to a player track, since its name, image file and
				// preview length are read from it.
				b.putString("Name"+i, t.getDisplayName(_lang));
				b.putString("Image"+i, t.getFileNameNoExt()+".png");
				b.putInt("Length"+i, t.previewLength);
			}

			return b;
		}
		//-----------------------------------------------------------------------------------------------------
		Bundle getBundleMyPurchases()
		{
			int i, ret;
			PlayThread.TTrack t;
			Bundle b = new Bundle();

			// Empty when the player or its track list is missing; otherwise every track id maps to
			// 1 or 0 according to isTrackUnlock.
			if(player != null)
			{
				if(player.tracks != null)
				{
					for(i = 0; i < player.tracks.size(); i++)
					{
						t = player.tracks.get(i);
						ret = 0;
						if(isTrackUnlock(t.id)) ret = 1;
						b.putInt(String.valueOf(t.id), ret);
					}
				}
			}

			return b;
		}
		//-----------------------------------------------------------------------------------------------------
		void synchronize()
		{
			// Runs on a new thread, so the database waits and billing calls here do not hold up
			// message handling.
			new Thread(new Runnable()
			{
				public void run()
				{
					Date dt = new Date();
					long dateNow = dt.getTime();
					long dateSynchronize = 0;
					int k;

					// One hour in milliseconds: 1000 × 60 × 60 = 3,600,000.
					long resyncInterval = 1000 * 60 * 60;	//one hour

					if(inAppBillingService == null)
					{
						debugInfo("GoPlS not connected");
						state = STORE_DISABLED;
						return;
					}

					state = READING_HISTORY;

					// Waits up to 10 × 500 ms for the database to report open.
					k = 10;
					while(k > 0)
					{
						if((db == null) || (!db.isOpen()))
						{
							try
							{
								Thread.sleep(500);
							}
							catch(InterruptedException e)
							{
								e.printStackTrace();
							}
							k--;
						}
						else k = 0;
					}
					if(db.isOpen())
					{
						sql = "SELECT * FROM License";

						Cursor cursor = db.rawQuery(sql, null);
						// A missing License row is recreated with a zero date, which forces the
						// store query below.
						if(cursor.getCount() > 0)
						{
							cursor.moveToFirst();
							dateSynchronize = cursor.getLong(cursor.getColumnIndex("DateSynchronize"));
							dt = new Date(dateSynchronize);
						}
						else
						{
							dt = new Date(0);
							db.execSQL("INSERT INTO License (DateSynchronize, InDayCount, DayCount) VALUES (0, 0, 100)");
						}
						cursor.close();

						// The store is queried only when the last sync is more than an hour old. A
						// sync 30 minutes ago goes straight to READY with the stored pack states.
						if(dateNow - dt.getTime() > resyncInterval)
						{
							if(getPurchasesFromStore())
							{
								// clearState snapshots current states and locks every pack. The
								// two getMyPurchases calls then unlock each pack the store still
								// reports as owned, and the date is saved.
								clearState();
								getMyPurchases("subs");
								getMyPurchases("inapp");
								sql = "UPDATE License "+"SET DateSynchronize = "+dateNow;
								db.execSQL(sql);

								// Any state that differs from the snapshot raises applyChanges for
								// the client.
								if(!compareChangesArray()) applyChanges = true;
								state = READY;
							}
							else
							{
								// When neither detail query succeeded, every pack is marked
								// visible and saved.
								state = STORE_DISABLED;
								for(soundPack p : packs)
								{
									if(p != null)
									{
										p.visible = 1;
										p.updateDB(db);
									}
								}
							}
						}
						else state = READY;
					}
					else state = DB_ERROR;
				}
			}).start();
		}
		//-----------------------------------------------------------------------------------------------------
		void clearState()
		{
			// The snapshot has to be taken before the reset, or compareChangesArray would compare
			// against locked states.
			fillChangesArray();

			sql = "UPDATE Packs SET State = 0";
			db.execSQL(sql);
			readFromDB(db);
			subsActive = false;
		}
		//-----------------------------------------------------------------------------------------------------
		boolean getPurchasesFromStore()
		{
			boolean result;
			int i;
			JSONObject object;
			String token;
			ArrayList<String> skuList;
			Bundle bundle;
			ArrayList<String> responseList;

			// Returns true when at least one of the two detail queries finished without an
			// exception. Each product returned updates its pack's store texts and visibility, in
			// memory and in Packs.
			result = false;
			state = READING_PURCHASES;

			if(inAppBillingService == null)
			{
				debugInfo("GoPlS not connected");
				state = STORE_DISABLED;
				return false;
			}

			// Subscriptions and soundpacks are queried separately by type, each only when that
			// type is supported.
			skuList = new ArrayList<String>();
			for(soundPack pack : packs)
			{
				if(pack != null)
				{
					if(pack.isSubscribe()) skuList.add(pack.ID);
				}
			}
			if(skuList.size() > 0)
			{
				if(license.isSubsSupported())
				{
					try
					{
						bundle = new Bundle();
						bundle.putStringArrayList("ITEM_ID_LIST", skuList);
						bundle = inAppBillingService.getSkuDetails(3, getApplicationContext().getPackageName(), "subs", bundle);
						responseList = bundle.getStringArrayList("DETAILS_LIST");
						if(responseList != null)
						{
							for(String json : responseList)
							{
								object = new JSONObject(json);
								token = object.getString("productId");
								i = findPack(token);
								if(i >= 0)
								{
									packs[i].setDataFromStore(object);
									packs[i].updateDB(db);
									debugInfo("Get subscribes from GoPlS: "+i+", "+packs[i].ID);
								}
							}
						}
						result = true;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			// The list is reused for the in-app query, so it has to be emptied first.
			skuList.clear();
			for(soundPack pack : packs)
			{
				if(pack != null)
				{
					if(pack.isSoundPack()) skuList.add(pack.ID);
				}
			}
			if(skuList.size() > 0)
			{
				if(license.isInappSupported())
				{
					try
					{
						bundle = new Bundle();
						bundle.putStringArrayList("ITEM_ID_LIST", skuList);
						bundle = inAppBillingService.getSkuDetails(3, getApplicationContext().getPackageName(), "inapp", bundle);
						responseList = bundle.getStringArrayList("DETAILS_LIST");
						if(responseList != null)
						{
							for(String json : responseList)
							{
								object = new JSONObject(json);
								token = object.getString("productId");
								i = findPack(token);
								if(i >= 0)
								{
									packs[i].setDataFromStore(object);
									packs[i].updateDB(db);
									debugInfo("Get purchases from GoPlS: "+i+", "+packs[i].ID);
								}
							}
						}
						result = true;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			return result;
		}
		//-----------------------------------------------------------------------------------------------------
		void getMyPurchases(String _type)
		{
			List ownedSkus;
			Bundle bundle;

			String continuationToken = null;

			// Pages through owned purchases of one type and applies each through updatePurchase.
			// The loop ends when a reply has no continuation token. A failure on the first page
			// ends it at once, since the token is still null.
			do
			{
				bundle = null;
				try
				{
					bundle = inAppBillingService.getPurchases(3, getApplicationContext().getPackageName(), _type, continuationToken);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if(bundle != null)
				{
					int response = bundle.getInt("RESPONSE_CODE", -1);
					if(response != 0)
					{
						debugInfo("Invalid response code");
					}
					else
					{
						ownedSkus = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						if(ownedSkus != null)
						{
							for(Object ownedSku : ownedSkus)
							{
								debugInfo("MyPurchases: "+(String)ownedSku);
								updatePurchase((String)ownedSku);
							}
						}
						continuationToken = bundle.getString("INAPP_CONTINUATION_TOKEN");
					}
				}
			} while(continuationToken != null);
		}
		//-----------------------------------------------------------------------------------------------------
		Bundle getPurchaseBundle(Bundle _bundle)
		{
			Bundle bundle = null;
			int i;

			// Returns null when no pack matches PurchaseID; otherwise the sku and its type string.
			i = findPack(_bundle.getString("PurchaseID"));
			if(i >= 0)
			{
				bundle = new Bundle();
				bundle.putString("sku", packs[i].ID);
				bundle.putString("type", packs[i].getTypeString());
			}

			return bundle;
		}
		//-----------------------------------------------------------------------------------------------------
		int updatePurchase(String _order)
		{
			int ret, i;
			JSONObject obj;
			String orderId;
			String sku;
			String token;
			String subscriptionPeriod;
			long purchaseTime;
			int purchaseState;

			// Returns 1 only for a purchase with purchaseState 0. Such a purchase unlocks and
			// shows the matching pack in memory and in Packs, storing its time, period, token and
			// order id. Null input, another state or a parse error returns 0.
			ret = 0;
			if(_order != null)
			{
				try
				{
					debugInfo("Update purchase start");

					obj = new JSONObject(_order);
					orderId = obj.optString("orderId");
					sku = obj.getString("productId");
					// JSONObject.isNull is also true for a missing key, so an absent period is
					// stored as "0".
					subscriptionPeriod = obj.isNull("subscriptionPeriod") ? "0" : obj.getString("subscriptionPeriod");
					purchaseTime = obj.getLong("purchaseTime");
					purchaseState = obj.getInt("purchaseState");
					debugInfo("Update my purchases: "+sku+", order: "+orderId+", time: "+purchaseTime);
					if(purchaseState == 0)
					{
						if(orderId == null) orderId = "Test";
						token = obj.getString("purchaseToken");
						sql = "UPDATE Packs "+"SET Visible = 1, State = 1, "+"DateActivation = "+purchaseTime+", "+"Period = ?, "+"Token = ?, "+"PurchaseID = ? "+"WHERE PackID = ?";
						db.execSQL(sql, new Object[]{subscriptionPeriod, token, orderId, sku});
						i = findPack(sku);
						if(packs[i] != null)
						{
							packs[i].state = 1;
							packs[i].visible = 1;
						}
						ret = 1;
					}
				}
				catch(Exception e){}
			}

			return ret;
		}
		//-----------------------------------------------------------------------------------------------------
		Bundle getCancelPurchaseBundle(Bundle _bundle)
		{
			Bundle b = null;
			int i;
			String token;

			// Only an unlocked pack yields a bundle, holding the token saved by updatePurchase;
			// otherwise the result is null.
			i = findPack(_bundle.getString("PurchaseID"));
			if(packs[i].state > 0)
			{
				b = new Bundle();
				sql = "SELECT Token FROM Packs WHERE PAckID = '"+packs[i].ID+"'";

				Cursor cursor = db.rawQuery(sql, null);
				cursor.moveToFirst();
				token = cursor.getString(cursor.getColumnIndex("Token"));
				cursor.close();

				b.putString("Token", token);
			}

			return b;
		}
		//-----------------------------------------------------------------------------------------------------
		int updateCancelPurchase(String _token)
		{
			int i;

			i = 0;
			// Locks in the database every pack row with this token and returns 1. The in-memory
			// pack state stays as it was until the next readFromDB.
			if(_token != null)
			{
				sql = "UPDATE Packs SET State = 0 WHERE Token = ?";
				db.execSQL(sql, new Object[]{_token});
				i = 1;
			}

			return i;
		}
		//-----------------------------------------------------------------------------------------------------
		void readFromDB(SQLiteDatabase _db)
		{
			int i, j;

			sql = "SELECT * FROM Packs";

			Cursor cursor = _db.rawQuery(sql, null);

			int count = cursor.getCount();

			// A row whose PackID matches a known pack overwrites that pack's fields; rows with
			// unknown ids are skipped.
			if(count > 0)
			{
				cursor.moveToFirst();
				for(j = 0; j < count; j++)
				{
					String id = cursor.getString(cursor.getColumnIndex("PackID"));
					i = findPack(id);
					if(i >= 0) packs[i].setDataFromDB(cursor);
					cursor.moveToNext();
				}
			}
			else
			{
				// An empty table gets one row per known pack, built from the current in-memory
				// values.
				for(soundPack pack : packs)
				{
					if(pack != null)
					{
						sql = "INSERT INTO Packs (PackID, "+"Type, "+"Visible, "+"State, "+"Name, "+"Description, "+"Period, "+"Price, "+"DateActivation, "+"DateEnd, "+"Token"+") "+"VALUES ('"+pack.ID+"', '"+pack.getTypeString()+"', "+pack.visible+", "+pack.state+", '"+pack.name+"', '"+pack.description+"', '', '"+pack.price+"', 0, 0, ''"+")";
						_db.execSQL(sql);
					}
				}
			}
			cursor.close();
		}
		//-----------------------------------------------------------------------------------------------------
		int isUnlockAny()
		{
			// 1 as soon as any pack is unlocked.
			for(soundPack pack : packs)
			{
				if(pack != null)
				{
					if(pack.state > 0) return 1;
				}
			}
			return 0;
		}
		//-----------------------------------------------------------------------------------------------------
		boolean isBillingSupported()
		{
			// Non-short-circuit &, true only when both types are supported.
			return subsSupported & inappSupported;
		}
		//-----------------------------------------------------------------------------------------------------
		boolean isSubsSupported()
		{
			return subsSupported;
		}
		//-----------------------------------------------------------------------------------------------------
		boolean isInappSupported()
		{
			return inappSupported;
		}
		//-----------------------------------------------------------------------------------------------------
		int getApplyChanges()
		{
			// Returns the flag as an int so it fits a reply's arg fields.
			int r = 0;
			if(applyChanges) r = 1;
			return r;
		}
		//-----------------------------------------------------------------------------------------------------
		boolean isTrackUnlock(int _id)
		{
			boolean lock;
			boolean subs;
			int i;

			// Ids from 0x10000 up are returned as unlocked without any pack check.
			if(_id >= 0x10000) return true;
			// Any unlocked subscription unlocks every track. Otherwise a track found in no pack is
			// unlocked, and a listed track is unlocked when at least one pack holding it is
			// unlocked. So 1006 stays locked while only soundpack1 lists it and that pack is
			// locked.
			lock = false;
			subs = false;
			for(soundPack pack : packs)
			{
				if(pack != null)
				{
					if((pack.type == pack.TYPE_SUBSCRIBE) & (pack.state == PACK_UNLOCK)) return true;
					if(pack.sounds != null)
					{
						for(i = 0; i < pack.sounds.length; i++)
						{
							if(pack.sounds[i] == _id)
							{
								subs = true;
								if(pack.state == PACK_UNLOCK) lock = true;
							}
						}
					}
				}
			}
			if(!subs) return true;

			return lock;
		}
		//-----------------------------------------------------------------------------------------------------
		private int findPack(String _id)
		{
			// Case-insensitive match on the pack ID; -1 when nothing matches.
			int i;
			if(packs != null)
			{
				for(i = 0; i < packs.length; i++)
				{
					if(packs[i] != null)
					{
						if(packs[i].compare(_id)) return i;
					}
				}
			}
			return -1;
		}
		//====================================================================================================
		//====================================================================================================
		class soundPack
		{
			/**
			 * Type codes; getTypeString maps them to "subs" and "inapp", the names used by the
			 * billing calls and Packs.Type.
			 */
			final static int TYPE_SUBSCRIBE = 1;
			final static int TYPE_SOUNDPACK = 2;

			int type;
			String ID;
			/**
			 * Track ids belonging to this pack, fixed at construction.
			 */
			final int[] sounds;

			String name;
			String description;
			String period;
			String price;
			String unit;
			int state;
			int visible;

			/**
			 * Starts locked and hidden; store or database data fill in the rest.
			 */
			soundPack(int _type, String _id, int[] _sounds)
			{
				state = 0;
				type = _type;
				ID = _id;
				sounds = _sounds;
				visible = 0;
			}
			//-----------------------------------------------------------------------------------------------------
			String getTypeString()
			{
				if(type == TYPE_SOUNDPACK) return "inapp";
				if(type == TYPE_SUBSCRIBE) return "subs";
				return "";
			}
			//-----------------------------------------------------------------------------------------------------
			boolean isSubscribe()
			{
				return type == TYPE_SUBSCRIBE;
			}
			//-----------------------------------------------------------------------------------------------------
			boolean isSoundPack()
			{
				return type == TYPE_SOUNDPACK;
			}
			//-----------------------------------------------------------------------------------------------------
			boolean isVisible()
			{
				return visible > 0;
			}
			//-----------------------------------------------------------------------------------------------------
			void setDataFromStore(JSONObject _data) throws Exception
			{
				// A missing key throws, after the fields set before it were already changed. The
				// store's type field can switch a pack between subscription and soundpack.
				visible = 1;
				name = _data.getString("title");
				description = _data.getString("description");
				price = _data.getString("price");
				if(_data.getString("type").equals("subs"))
				{
					type = TYPE_SUBSCRIBE;
					period = _data.getString("subscriptionPeriod");
				}
				else if(_data.getString("type").equals("inapp"))
				{
					type = TYPE_SOUNDPACK;
					period = "";
				}
				unit = _data.getString("price_currency_code");
			}
			//-----------------------------------------------------------------------------------------------------
			void updateDB(SQLiteDatabase _db)
			{
				Cursor cursor;
				int count;
				long date;
				Object[] args = new Object[0];

				// An existing row gets the store texts and visibility, leaving State and Token as
				// they were. A missing row is inserted with empty texts.
				sql = "SELECT * FROM Packs WHERE PackID = '"+ID+"'";
				cursor = _db.rawQuery(sql, null);
				count = cursor.getCount();
				if(count > 0)
				{
					//Store texts are bound as parameters
					sql = "UPDATE Packs SET "+"Visible = "+visible+", "+"Name = ?, "+"Description = ?, "+"Period = ?, "+"Price = ? "+"WHERE PackID = '"+ID+"'";
					args = new Object[]{name, description, period, price};
				}
				else
				{
					Date dt = new Date();
					date = dt.getTime();
					// A new row takes the current time as its activation date only when the pack
					// is unlocked, else 0.
					if(state == 0) date = 0;
					sql = "INSERT INTO Packs (PackID, "+"Type, "+"Visible, "+"State, "+"Name, "+"Description, "+"Period, "+"Price, "+"DateActivation, "+"DateEnd, "+"Token"+") "+"VALUES ('"+ID+"', '"+getTypeString()+"', 1, "+"0, '', '', '', '', "+date+", 0, ''"+")";
				}
				debugInfo("UpdateDB: "+sql);
				cursor.close();
				// args is empty for the insert, which has no placeholders.
				_db.execSQL(sql, args);
			}
			//-----------------------------------------------------------------------------------------------------
			void setDataFromDB(Cursor _cursor)
			{
				int indexType = _cursor.getColumnIndex("Type");
				int indexVisible = _cursor.getColumnIndex("Visible");
				int indexState = _cursor.getColumnIndex("State");
				int indexName = _cursor.getColumnIndex("Name");
				int indexDescription = _cursor.getColumnIndex("Description");
				int indexPrice = _cursor.getColumnIndex("Price");

				visible = _cursor.getInt(indexVisible);
				state = _cursor.getInt(indexState);
				// A stored unlocked state forces visibility, and an unlocked subscription raises
				// the outer subsActive.
				if(state > 0) visible = 1;
				if(_cursor.getString(indexType).equals("subs")) type = TYPE_SUBSCRIBE;
				else if(_cursor.getString(indexType).equals("inapp")) type = TYPE_SOUNDPACK;
				if((type == TYPE_SUBSCRIBE) & (state > 0)) subsActive = true;
				name = _cursor.getString(indexName);
				description = _cursor.getString(indexDescription);
				price = _cursor.getString(indexPrice);
			}
			//-----------------------------------------------------------------------------------------------------
			boolean compare(String _id)
			{
				// Same case-insensitive rule findPack relies on.
				return ID.compareToIgnoreCase(_id) == 0;
			}
		}
	}
	//====================================================================================================
	//====================================================================================================
	private Notification.Builder builder;

	/**
	 * Created in onCreate after license and the billing binding. Most request cases read it.
	 */
	public PlayThread player;
	private DBHelper dbHelper;
	/**
	 * Set by goForeground and cleared in onCreate and onTaskRemoved.
	 */
	public boolean saveState = false;
	/**
	 * True while the service runs in the foreground. goForeground and goBackground check it, so
	 * each acts only on a change.
	 */
	public boolean notify = false;
	BroadcastReceiver closeReceiver;

	/**
	 * Scratch query string shared by onCreate, the request handler thread and the synchronize
	 * thread.
	 */
	String sql;
	SQLiteDatabase db;

	Messenger messenger;
	/**
	 * Last client to message the service; requestMessage sends every reply to it.
	 */
	Messenger activityMessenger;
	IncomingHandler inHandler;

	IInAppBillingService inAppBillingService;
	public License license;
	ServiceConnection serviceConnection;

	//**************************************************************************
	@Override
	@SuppressLint("DefaultLocale")
	public void onCreate()
	{
		super.onCreate();
		debugInfo("onCreate");

		int i, j;

		HandlerThread thread;

		// The request thread and messenger are set up first, so onBind can return the messenger's
		// binder.
		thread = new HandlerThread("PlayServiceLooper");
		thread.start();
		inHandler = new IncomingHandler(thread.getLooper());
		messenger = new Messenger(inHandler);

		// Registers the close receiver and prepares builder, which goForeground needs.
		createNotify();

		// Uses the looper of the thread running onCreate, the main thread. On player events, 302
		// enters the foreground, 303 leaves it, and 301 sends the client code 98 and stops the
		// service.
		Handler hPlayer = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case 302:
						if(!notify)
						{
							goForeground();
						}
					break;

					case 303:
						goBackground();
					break;

					case 301:
						requestMessage(98, 0, 0, null);
						goBackground();
						stopSelf();
					break;
				}
			}
		};

		//**************************************************************************
		dbHelper = new DBHelper(this);
		db = dbHelper.getWritableDatabase();

		// Waits up to 6 × 500 ms for the database to report open before License reads from it.
		j = 6;
		while(j > 0)
		{
			if((db == null) || (!db.isOpen()))
			{
				try
				{
					Thread.sleep(500);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
				j--;
			}
			else j = 0;
		}

		// License has to exist before binding, because the connection callback writes its support
		// flags and starts synchronize.
		license = new License(db);

		//In app billing service
		serviceConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				inAppBillingService = IInAppBillingService.Stub.asInterface(service);
				try
				{
					// A result of 0 means the type is supported. Both flags are set before
					// synchronize reads them.
					if(inAppBillingService.isBillingSupported(3, getPackageName(), "subs") == 0) license.subsSupported = true;
					if(inAppBillingService.isBillingSupported(3, getPackageName(), "inapp") == 0) license.inappSupported = true;
					debugInfo("GoPlS is connected");
					license.synchronize();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			public void onServiceDisconnected(ComponentName name)
			{
				// Cleared so synchronize and getPurchasesFromStore treat the store as disabled.
				inAppBillingService = null;
			}
		};
		// Binds explicitly to the store package's billing service; onServiceConnected arrives
		// later, on the main thread.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		//**************************************************************************
		player = new PlayThread(this, hPlayer, getAssets(), 12, db, license);

		PlayThread.TTrack t;
		//Read volume from database
		for(i = 0; i < player.tracks.size(); i++)
		{
			t = player.tracks.get(i);
			sql = String.format("SELECT Volume FROM Tracks WHERE TrackID = %d;", t.id);
			Cursor cur = db.rawQuery(sql, null);
			if(cur.getCount() > 0)
			{
				if(cur.moveToFirst())
				{
					int iVolume = cur.getColumnIndex("Volume");
					t.trackVolume = cur.getInt(iVolume) / 100.0f;
				}
			}
			else
			{
				sql = String.format("INSERT INTO Tracks (TrackID, Volume) VALUES (%d, %d);", t.id, (int)(t.trackVolume * 100.0f));
				db.execSQL(sql);
			}
			cur.close();
		}
		// Started only after the volumes are restored, so playback uses them.
		player.start();
		saveState = false;
	}
	//**************************************************************************
	@Override
	public int onStartCommand(Intent _intent, int _flags, int _startId)
	{
		debugInfo("onStartCommand");
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
	//**************************************************************************
	public void onDestroy()
	{
		debugInfo("onDestroy");
		// Quits the request looper first, so no message is handled while resources close. The
		// receiver may already have unregistered itself in onReceive, hence the ignored
		// IllegalArgumentException.
		inHandler.getLooper().quit();
		try
		{
			unregisterReceiver(closeReceiver);
		}
		catch(IllegalArgumentException e){}

		dbHelper.close();
		if(serviceConnection != null) unbindService(serviceConnection);
		player.releasePlayer();
		super.onDestroy();
	}
	//**************************************************************************
	@Override
	public IBinder onBind(Intent _intent)
	{
		debugInfo("onBind");
		// Clients talk to the service only through this messenger.
		return messenger.getBinder();
	}
	//**************************************************************************
	public void onTaskRemoved(Intent rootIntent)
	{
		debugInfo("onTaskRemoved");
		// Runs when the app's task is removed: it closes the database, drops the notification and
		// stops the service.
		dbHelper.close();
		saveState = false;
		goBackground();
		stopSelf();
	}
	//**************************************************************************
	public Bundle getBundleFromTrack(PlayThread.TTrack t, int _language)
	{
		// Track description for replies; the client uses the keys as fixed names.
		Bundle b = new Bundle();
		b.putInt("id", t.id);
		b.putInt("cat", t.catID);
		b.putInt("type", t.type);
		b.putBoolean("unlock", t.unlock);
		b.putBoolean("playing", t.playing);
		b.putInt("source", t.source);
		b.putInt("soundpack", t.soundPack);
		b.putString("title", t.getDisplayName(_language));
		b.putBoolean("headphones", t.headphones);
		b.putString("text", t.getDisplayText(_language));
		b.putString("author", t.getDisplayTextAuthor(_language));
		b.putString("path", t.getTrackCategoryDir());
		b.putString("file", t.getFileNameNoExt());
		b.putString("url", t.getUrl());

		return b;
	}
	//**************************************************************************
	public Bundle getBundleFromSubcategory(PlayThread.TCategory _category, int _language)
	{
		Bundle b = new Bundle();
		b.putInt("id", _category.id);
		b.putInt("parent", _category.parentID);
		// Type 2 marks a category, matching ret 2 in message 135.
		b.putInt("type", 2);
		b.putInt("source", _category.source);
		b.putString("title", _category.getDisplayTitle(_language));
		b.putString("path", _category.path);

		return b;
	}
	//**************************************************************************
	public Bundle getBundleFromScene(PlayThread.TScene _scene, int _language)
	{
		Bundle b = new Bundle();
		b.putInt("id", _scene.id);
		// Type 3 marks a scene.
		b.putInt("type", 3);
		b.putInt("source", _scene.source);
		b.putString("name", _scene.getDisplayName(_language));
		b.putString("icon", _scene.icon);

		return b;
	}
	//**************************************************************************
	//Get Bundle from array. Key is String index
	public Bundle getBundleFromIntArray(int[] _array)
	{
		Bundle b = new Bundle();
		// For example, {7, 9} becomes {"0":7,"1":9}.
		for(int i = 0; i < _array.length; i++) b.putInt(String.valueOf(i), _array[i]);
		return b;
	}
	//**************************************************************************
	public void requestMessage(int _msg, int _status, int _ret, Object _obj)
	{

		// Nothing is sent until some client has messaged. A RemoteException from a client that has
		// gone away is only logged.
		Message msg = Message.obtain(inHandler, _msg, _status, _ret, _obj);
		try
		{
			if(activityMessenger != null) activityMessenger.send(msg);
		}
		catch(RemoteException e)
		{
			e.printStackTrace();
		}
	}
	//**************************************************************************
	public void createNotify()
	{
		Context context;
		PendingIntent pendingStartApp;
		PendingIntent pendingStopApp;
		Intent intentStartApp;
		Intent intentStopApp;

		String channelID = "Audio_Relax_01";
		NotificationManager nm;
		NotificationChannel channel;

		context = getApplicationContext();

		// Unregisters itself, tells the client with code 98, drops the notification and stops the
		// service.
		closeReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context _context, Intent _intent)
			{
				debugInfo("Receiver");
				unregisterReceiver(closeReceiver);
				requestMessage(98, 0, 0, null);
				goBackground();
				stopSelf();
			}
		};

		// Action is the package name plus ".STOP_APP", the same as intentStopApp, so the
		// notification's close button reaches this receiver.
		registerReceiver(closeReceiver, new IntentFilter(context.getPackageName()+".STOP_APP"));

		intentStartApp = new Intent(context, main.class);
		pendingStartApp = PendingIntent.getActivity(context, 0, intentStartApp, PendingIntent.FLAG_UPDATE_CURRENT);
		intentStopApp = new Intent(context.getPackageName()+".STOP_APP");
		pendingStopApp = PendingIntent.getBroadcast(context, 0, intentStopApp, PendingIntent.FLAG_CANCEL_CURRENT);

		// From API 26 on, a notification must belong to a channel, so a quiet channel with no
		// lights or vibration is created first.
		if(Build.VERSION.SDK_INT >= 26)
		{
			channel = new NotificationChannel(channelID, "Relax_Channel", NotificationManager.IMPORTANCE_LOW);
			channel.enableLights(false);
			channel.setLightColor(Color.TRANSPARENT);
			channel.enableVibration(false);
			nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			nm.createNotificationChannel(channel);
			builder = new Notification.Builder(context, channelID);
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		// The built-up builder is kept and reused by every goForeground call.
		builder.setContentIntent(pendingStartApp).setPriority(Notification.PRIORITY_DEFAULT).setSmallIcon(R.drawable.notify_icon).setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notify)).setWhen(System.currentTimeMillis()).setAutoCancel(false).setContentTitle(getString(R.string.t_app_name)).setContentText(getString(R.string.t_notify_text)).addAction(R.drawable.close, getString(R.string.t_notify_close), pendingStopApp);

	}
	//**************************************************************************
	public void testNotify()
	{
		// Enters the foreground when at least one channel plays and leaves it when none do; does
		// nothing before player exists.
		if(player != null)
		{
			if(notify)
			{
				if(player.getPlayingChannelsCount() == 0) goBackground();
			}
			else
			{
				if(player.getPlayingChannelsCount() > 0) goForeground();
			}
		}
	}
	//**************************************************************************
	public synchronized void goForeground()
	{
		// synchronized because both the main thread and the request thread call it.
		if(notify) return;
		debugInfo("goForeground");

		Notification notification;

		try
		{
			notification = builder.build();
			notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
			// If building or starting fails, the error is logged and notify stays false, so the
			// next call tries again.
			startForeground(101, notification);
			saveState = true;
			notify = true;
		}
		catch(Exception e)
		{
			debugInfo("Error create service icon"+e.toString());
		}

	}
	//**************************************************************************
	public void goBackground()
	{
		if(!notify) return;
		debugInfo("goBackground");

		// true also removes the notification.
		stopForeground(true);
		notify = false;
	}
	//**************************************************************************
	public void debugInfo(String info)
	{
		// Writes at error level under the SERVICE tag.
		Log.e(LOG, info);
	}
}
