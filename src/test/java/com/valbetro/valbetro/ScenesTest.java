/*
 * Tests scenes and user tracks. A scene is a timed list of track records, read from assets or
 * saved by the client as an own scene; user tracks are added from files. assetSceneList reads
 * PlayThread.scenesData directly: each record is seven 4-byte ints (28 bytes), and each scene ends
 * with an EV_END record whose start field is the scene's length. The other tests go through
 * messages: playing and stopping scenes, lookups by scene id, creating, renaming, deleting and
 * limiting own scenes, and adding, renaming and removing user tracks. Restarts check what the
 * database keeps; a restart does not load asset scenes, so tests rescan them.
 */
package com.valbetro.valbetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Message;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/** Jobs 8 to 11: scenes, own scenes, the asset scene list and user tracks. */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest
{
	final ServiceClient client = new ServiceClient();

	@After
	public void tearDown()
	{
		client.stop();
	}

	/**
	 * Reads the ints stored under the keys "0", "1" and so on, as the service's list replies use.
	 * A missing key reads 0.
	 */
	static int[] ints(Bundle bundle, int count)
	{
		int[] result = new int[count];
		for(int i = 0; i < count; i++) result[i] = bundle.getInt(String.valueOf(i));
		return result;
	}

	@Test
	public void assetSceneList() throws Exception
	{
		PlayThread player = client.service.player;
		player.scanAssetsScenes();

		assertEquals(2, player.scenes.size());
		assertEquals("Rainy forest", player.scenes.get(0).name);
		assertEquals("evening.png", player.scenes.get(1).icon);
		// start, track, length, volume, fade in, fade out, stop slot; then the end record
		int[] first = new int[7];
		// Offset i * 4 is the ith int field of the first record.
		for(int i = 0; i < 7; i++) first[i] = player.scenesData.getInt(i * 4);
		assertArrayEquals(new int[]{0, 1001, 1500, 60, 100, 500, 0}, first);
		// 2 * 28 is scene 0's third record. Its track field at +4 is EV_END, and its start field
		// holds 2500, the point where the scene starts over.
		assertEquals(PlayThread.EV_END, player.scenesData.getInt(2 * 28 + 4));
		assertEquals(2500, player.scenesData.getInt(2 * 28));
		int second = player.scenes.get(1).startPosition;
		// Scene 1 begins right after scene 0's three records, at 3 * 28 = 84 bytes.
		assertEquals(3 * 28, second);
		// second + 28 is scene 1's second record and +8 is that record's length field. second + 56
		// is its third record.
		assertEquals(2000, player.scenesData.getInt(second + 28));
		assertEquals(6000, player.scenesData.getInt(second + 28 + 8));
		assertEquals(8000, player.scenesData.getInt(second + 56));
	}

	@Test
	public void playScene() throws Exception
	{
		PlayThread player = client.service.player;
		player.scanAssetsScenes();
		// 120 answers the scene count, and 121 answers a scene's data by index.
		assertEquals(2, client.send(120, 0, 0).arg1);
		assertEquals("Evening", ((Bundle)client.send(121, 1, 0).obj).getString("name"));
		assertEquals(1, ((Bundle)client.send(144, 0, 0).obj).getInt("id"));

		client.send(100, 1006, 0);
		long start = System.currentTimeMillis();
		// 104 plays scene 1 and stops 1006, which is not in the scene. arg2 is the number of scene
		// tracks and obj holds their ids.
		Message m = client.send(104, 1, 0);
		assertEquals(2, m.arg2);
		assertArrayEquals(new int[]{1001, 3001}, ints((Bundle)m.obj, 2));
		assertFalse(player.getTrackById(1006).playing);

		// the scene sets the volume just after it starts the track
		ServiceClient.waitFor(() -> client.channels(3001).stream().anyMatch(c -> Math.abs(c.channelVolume - 0.4f) < 0.001f), 2000);
		// Record volume 60 becomes channel volume 0.6 on 1001, as volume 40 becomes 0.4 on 3001.
		assertEquals(0.6f, client.channels(1001).get(0).channelVolume, 0.001f);
		assertTrue(player.getTrackById(1001).playing);

		// 1001 stops at 1500 - 500 ms; at 2500 ms the scene starts over
		ServiceClient.waitFor(() -> !player.getTrackById(1001).playing, 2000);
		// Track 1001 stops at 1500 - 500 = 1000 ms, so at least 900 ms must have passed with 100
		// ms of slack; the restart at 2500 ms is checked against 2400.
		assertTrue(System.currentTimeMillis() - start >= 900);
		ServiceClient.waitFor(() -> player.getTrackById(1001).playing, 3000);
		assertTrue(System.currentTimeMillis() - start >= 2400);

		// 141 answers the playing scene's id in arg1 and its track ids, with their count in arg2.
		m = client.send(141, 0, 0);
		assertEquals(1, m.arg1);
		assertArrayEquals(new int[]{1001, 3001}, ints((Bundle)m.obj, m.arg2));
		// 140 answers scene 1's records as a flat list: two records of seven ints give 14, and key
		// "8" is the second record's track field (7 + 1).
		m = client.send(140, 1, 0);
		assertEquals(14, m.arg2);
		assertEquals(3001, ((Bundle)m.obj).getInt("8"));
		m = client.send(149, 2, 0);
		assertArrayEquals(new int[]{2001, 4201}, ints((Bundle)m.obj, m.arg2));

		// 105 stops the scene, clears playingSceneID to -1 and stops its tracks.
		client.send(105, 1, 0);
		assertEquals(-1, player.playingSceneID);
		assertFalse(player.getTrackById(1001).playing);
	}

	@Test
	public void sceneLookupsById() throws Exception
	{
		// no scene plays: no data, and the service goes on answering
		Message m = client.send(141, 0, 0);
		// With no scene playing, 141 answers -1 and no obj. 140 and 149 answer no obj for an
		// unknown id.
		assertEquals(-1, m.arg1);
		assertNull(m.obj);
		assertNull(client.send(140, 7, 0).obj);
		assertNull(client.send(149, 7, 0).obj);

		// an own scene whose track starts at 1006 ms, the id of a locked track
		client.send(100, 1001, 0);
		// 143 saves the playing tracks as an own scene named by SceneName and answers its id in
		// arg2.
		int id = client.send(143, 0, 0, ServiceClient.bundle("SceneName", "Late")).arg2;
		client.service.db.execSQL("UPDATE ScenesData SET StartTime = 1006 WHERE Sound = 1001");
		// The restart reloads own scenes from the database, so the changed StartTime is what 140
		// reads.
		client.restart();
		m = client.send(140, id, 0);
		assertEquals(7, m.arg2);
		// An own scene record has the same seven fields in the same order as an asset record.
		assertArrayEquals(new int[]{1006, 1001, 2000000000, 50, 1000, 1000, 0}, ints((Bundle)m.obj, 7));

		// Asset scenes are not loaded on restart, so they are scanned again before scene 2 is
		// played.
		client.service.player.scanAssetsScenes();
		client.send(104, 2, 0);
		m = client.send(141, 0, 0);
		assertEquals(2, m.arg1);
		assertArrayEquals(new int[]{2001, 4201}, ints((Bundle)m.obj, m.arg2));
	}

	@Test
	public void ownScenes() throws Exception
	{
		client.send(100, 1006, 0);
		client.send(100, 3001, 0);
		Message m = client.send(143, 0, 0, ServiceClient.bundle("SceneName", "Mine"));
		int id = m.arg2;
		assertEquals(0, m.arg1);
		// 149 lists the own scene's tracks in the order they were playing.
		assertArrayEquals(new int[]{1006, 3001}, ints((Bundle)client.send(149, id, 0).obj, 2));

		client.send(145, id, 0, ServiceClient.bundle("SceneName", "Renamed"));
		client.restart();
		// Only the own scene is counted, because the restart did not scan the asset scenes.
		assertEquals(1, client.send(120, 0, 0).arg1);
		assertEquals("Renamed", ((Bundle)client.send(121, 0, 0).obj).getString("name"));
		assertArrayEquals(new int[]{1006, 3001}, ints((Bundle)client.send(104, id, 0).obj, 2));

		// Ids run 0, 1, 2 and so on. A seventeenth scene is refused with arg2 0, which is also the
		// first valid id, so the test also checks that the count stays at 16.
		for(int i = 1; i < 16; i++) assertEquals(i, client.send(143, 0, 0, ServiceClient.bundle("SceneName", "S" + i)).arg2);
		m = client.send(143, 0, 0, ServiceClient.bundle("SceneName", "Too many"));
		assertEquals(0, m.arg2);
		assertEquals(16, client.send(120, 0, 0).arg1);

		// 146 deletes the scene. After a restart the count drops to 15 and its id no longer
		// resolves.
		client.send(146, id, 0);
		client.restart();
		assertEquals(15, client.send(120, 0, 0).arg1);
		assertEquals(-1, client.service.player.getSceneIndexById(id));
	}

	@Test
	public void sceneGoesOnPastARemovedTrack() throws Exception
	{
		// the newest user track is listed first, so its record comes first in the scene
		File gone = File.createTempFile("sound", ".ogg");
		// 152 adds a user track from the TrackFile path and answers its new id in arg1.
		int kept = client.send(152, 0, 3000, ServiceClient.bundle("TrackFile", File.createTempFile("sound", ".ogg").getPath())).arg1;
		int removed = client.send(152, 0, 3000, ServiceClient.bundle("TrackFile", gone.getPath())).arg1;
		client.send(100, kept, 0);
		client.send(100, removed, 0);
		int id = client.send(143, 0, 0, ServiceClient.bundle("SceneName", "Mine")).arg2;
		assertArrayEquals(new int[]{removed, kept}, ints((Bundle)client.send(149, id, 0).obj, 2));

		// The removed file's record comes first in the scene, yet playback still reaches the kept
		// track.
		gone.delete();
		client.restart();
		client.send(104, id, 0);
		ServiceClient.waitFor(() -> client.service.player.getTrackById(kept).playing, 2000);
	}

	@Test
	public void userTracks() throws Exception
	{
		File file = File.createTempFile("sound", ".ogg");
		Bundle b = ServiceClient.bundle("TrackFile", file.getPath());
		b.putString("TrackName", "My sound");
		// User track ids start at 0x10000 and go up by one per added track.
		int id = client.send(152, 0, 3000, b).arg1;
		assertEquals(0x10000, id);
		assertEquals("My sound", ((Bundle)client.send(153, id, 0).obj).getString("title"));
		assertEquals("user", ((Bundle)client.send(153, id, 0).obj).getString("path"));

		client.send(100, id, 0);
		ServiceClient.waitFor(() -> PlayServiceTest.isPlaying(client.channels(id).get(0).mplayer[0]), 2000);
		// The channel's player is given the user file's path as its data source.
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(client.channels(id).get(0).mplayer[0]).getDataSource());

		assertEquals(0x10001, client.send(152, 0, 3000, b).arg1);
		assertEquals(0x10002, client.send(152, 0, 3000, b).arg1);

		b.putString("TrackFile", file.getPath() + ".missing");
		// A path with no file adds no row. The three rows are the three adds of the existing file,
		// and 153 finds nothing for the returned id.
		int missing = client.send(152, 0, 3000, b).arg1;
		assertNull(client.send(153, missing, 0).obj);
		assertEquals(3, DatabaseUtils.queryNumEntries(client.service.db, "UserTracks"));

		client.restart();
		assertEquals("My sound", ((Bundle)client.send(153, id, 0).obj).getString("title"));
		// 154 renames the track from TrackName, the name is kept across a restart, and 155 removes
		// the track.
		client.send(154, id, 0, ServiceClient.bundle("TrackName", "Renamed"));
		client.restart();
		assertEquals("Renamed", ((Bundle)client.send(153, id, 0).obj).getString("title"));

		client.send(155, id, 0);
		client.restart();
		assertNull(client.send(153, id, 0).obj);
	}
}
