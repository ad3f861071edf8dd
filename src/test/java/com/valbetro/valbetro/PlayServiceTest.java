/*
 * Drives PlayService only through messages sent by a ServiceClient and checks the replies against
 * PlayThread state and Robolectric shadows. Each test gets a new client, whose service is
 * destroyed in tearDown. The tests cover catalogue queries, starting and stopping tracks together
 * with the foreground notification, and the count of playing channels across fades. They also
 * cover per-track volume that is kept across a restart, the sleep timer, and the ways the service
 * stops itself. The two helpers at the end read a shadowed MediaPlayer's state and left volume.
 */
package com.valbetro.valbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 2, 3, 5, 6 and 7: catalogue, playback, volume, sleep timer and closing, as a client reaches them. */
@RunWith(RobolectricTestRunner.class)
public class PlayServiceTest
{
	/**
	 * JUnit makes a new instance for each test, so every test starts against a new service.
	 */
	final ServiceClient client = new ServiceClient();

	@After
	public void tearDown()
	{
		client.stop();
	}

	@Test
	public void catalogue() throws Exception
	{
		// The 99 reply carries the thread state in arg1, the row count (4) in arg2, and a Bundle
		// of per-row counts keyed "0" to "3".
		Message m = client.send(99, 0, 0);
		assertEquals(PlayThread.THREAD_STATE_START, m.arg1);
		assertEquals(4, m.arg2);
		Bundle rows = (Bundle)m.obj;
		assertEquals(6, rows.getInt("0"));
		assertEquals(4, rows.getInt("1"));
		assertEquals(1, rows.getInt("2"));
		assertEquals(0, rows.getInt("3"));

		// row 0 starts with its subcategory, then the subcategory's tracks, then its own
		m = client.send(135, 0, 0);
		assertEquals(2, m.arg2);
		assertEquals(4, ((Bundle)m.obj).getInt("id"));
		assertEquals("Rain", ((Bundle)m.obj).getString("title"));
		assertEquals(4201, ((Bundle)client.send(135, 1, 0).obj).getInt("id"));
		assertEquals(1001, ((Bundle)client.send(135, 3, 0).obj).getInt("id"));
		m = client.send(135, 6, 0);
		assertEquals("Flute", ((Bundle)m.obj).getString("title"));
		assertEquals("music", ((Bundle)m.obj).getString("path"));
		// An index past the listed items answers with no obj.
		assertNull(client.send(135, 11, 0).obj);

		assertEquals(4, client.send(122, 0, 0).arg1);
		assertEquals(2, client.send(122, 4, 0).arg1);
		assertEquals(4, client.send(124, 1, 0).arg1);
		assertEquals(11, client.send(123, 0, 0).arg1);

		// 153 looks up a track by its id and answers its title, category and asset file in a
		// Bundle.
		Bundle track = (Bundle)client.send(153, 2011, 0).obj;
		assertEquals("Harp", track.getString("title"));
		assertEquals(1, track.getInt("cat"));
		assertEquals("music/tones/tones", track.getString("file"));
	}

	@Test
	public void playAndStopTracks() throws Exception
	{
		// A successful start answers arg2 0. The fading test shows -100 when no channels are free.
		assertEquals(0, client.send(100, 1001, 0).arg2);
		client.send(165, 4201, 0);
		// Track 4201 takes two channels.
		assertEquals(2, client.channels(4201).size());
		// The media player starts after the reply arrives, so the test polls instead of asserting
		// at once.
		ServiceClient.waitFor(() -> isPlaying(client.channels(1001).get(0).mplayer[0]), 2000);
		assertTrue(client.service.notify);
		assertEquals(101, shadowOf(client.service).getLastForegroundNotificationId());

		// 131 answers the number of playing tracks in arg1 and their ids as the Bundle values.
		Message m = client.send(131, 0, 0);
		assertEquals(2, m.arg1);
		assertTrue(((Bundle)m.obj).keySet().stream().anyMatch(k -> ((Bundle)m.obj).getInt(k) == 4201));

		// With arg2 0 the stop is immediate, so the channels of 1001 are freed before the reply.
		client.send(101, 1001, 0);
		assertTrue(client.channels(1001).isEmpty());
		assertEquals(1, client.send(131, 0, 0).arg1);
		assertTrue(client.service.notify);

		// 103 stops every track, and the service then clears notify and leaves the foreground.
		client.send(103, 0, 0);
		assertEquals(0, client.send(131, 0, 0).arg1);
		assertFalse(client.service.notify);
		assertTrue(shadowOf(client.service).isForegroundStopped());
	}

	@Test
	public void fadedStopLeavesThePlayingCountOnce() throws Exception
	{
		client.send(100, 1001, 0);
		// arg2 500 stops with a 500 ms fade. After the fade the playing count must be exactly 0,
		// not reduced a second time.
		client.send(101, 1001, 500);
		ServiceClient.waitFor(() -> client.channels(1001).isEmpty(), 2000);
		assertEquals(0, client.service.player.playingChannelsCount);

		client.send(100, 1006, 0);
		// 150 with a track playing must not stop the service, so the count has to be right for
		// later calls too.
		client.send(150, 0, 0);
		assertFalse(shadowOf(client.service).isStoppedBySelf());
	}

	@Test
	public void fadingChannelsAreNotFreeForANewTrack() throws Exception
	{
		int[] ids = {1001, 1006, 1007, 3001, 4203, 2001};
		for(int id : ids) client.send(100, id, 0);
		for(int id : ids) client.send(101, id, 10000);
		// The six fading tracks still hold their channels for 10 s, so restarting five of them
		// takes five more channels: 6 + 5 = 11.
		for(int i = 0; i < 5; i++) client.send(100, ids[i], 0);

		// eleven channels are taken, five of them counted; the two-channel track does not start
		assertEquals(-100, client.send(100, 4201, 0).arg2);
		assertTrue(client.channels(4201).isEmpty());
		assertEquals(5, client.service.player.playingChannelsCount);
		assertFalse(client.service.player.getTrackById(4201).playing);
	}

	@Test
	public void trackVolume() throws Exception
	{
		client.send(100, 1006, 0);
		MediaPlayer[] players = client.channels(1006).get(0).mplayer;
		// A new track plays at the default volume of 50, which is 0.5 on the player.
		ServiceClient.waitFor(() -> volume(players[0]) == 0.5f, 2000);

		// 130 changes the live volume to 80. The 132 reply still reports 50, so 130 does not
		// change the stored value.
		client.send(130, 1006, 80);
		ServiceClient.waitFor(() -> volume(players[0]) == 0.8f, 2000);
		assertEquals(50, client.send(132, 1006, 0).arg2);

		// 133 is posted rather than sent because its answer has code 132. The value 30 it stores
		// is kept across the restart below.
		client.post(133, 1006, 30, null);
		assertEquals(30, client.await(132, 5000).arg2);
		ServiceClient.waitFor(() -> volume(players[0]) == 0.3f, 2000);

		client.restart();
		assertEquals(30, client.send(132, 1006, 0).arg2);
	}

	@Test
	public void sleepTimer() throws Exception
	{
		// 110 sets the timer to 10 minutes. 111 still reads 10 after 20 ms, and 112 cancels it,
		// answering 0 and -1.
		Message m = client.send(110, 10, 0);
		assertEquals(1, m.arg1);
		assertEquals(10, m.arg2);
		Thread.sleep(20);
		m = client.send(111, 0, 0);
		assertEquals(1, m.arg1);
		assertEquals(10, m.arg2);
		m = client.send(112, 0, 0);
		assertEquals(0, m.arg1);
		assertEquals(-1, m.arg2);

		client.send(100, 1006, 0);
		client.send(100, 3001, 0);
		// under five minutes left: the fade-out starts at once; its steps are shortened here
		client.send(110, 1, 0);
		PlayThread player = client.service.player;
		ServiceClient.waitFor(() -> player.playerFade != 0, 2000);
		// These fields are set from the test thread after the fade has begun, so the fade reaches
		// its end inside the 5 s await.
		player.playerFadeStep = 5;
		player.playerFadeEvent = 0;

		// 98 arrives without a request when the timer's fade ends, and the service then stops
		// itself.
		client.await(98, 5000);
		assertTrue(shadowOf(client.service).isStoppedBySelf());
		assertEquals(0, player.getPlayingChannelsCount());
		assertFalse(player.getTrackById(1006).playing);
		assertFalse(player.playerTimer.on);
	}

	@Test
	public void stopWhenIdleAndClose() throws Exception
	{
		// 150 stops the service only when nothing plays. With 1006 playing it is ignored; after
		// 103 stops everything it takes effect.
		client.send(100, 1006, 0);
		client.send(150, 0, 0);
		assertFalse(shadowOf(client.service).isStoppedBySelf());
		client.send(103, 0, 0);
		client.send(150, 0, 0);
		assertTrue(shadowOf(client.service).isStoppedBySelf());

		client.restart();
		client.send(100, 1006, 0);
		// The STOP_APP broadcast makes the service send 98, drop its notification and stop itself
		// even while a track plays.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.valbetro.valbetro.STOP_APP"));
		client.await(98, 5000);
		assertTrue(shadowOf(client.service).isStoppedBySelf());
		assertFalse(client.service.notify);

		client.restart();
		// Removing the app's task also stops the service.
		client.service.onTaskRemoved(null);
		assertTrue(shadowOf(client.service).isStoppedBySelf());
	}

	static boolean isPlaying(MediaPlayer player)
	{
		// Only a non-null player in STARTED counts. volume gives -1 for null, so waits on a volume
		// stay false until the player exists.
		return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
	}

	static float volume(MediaPlayer player)
	{
		return player == null ? -1 : shadowOf(player).getLeftVolume();
	}
}
