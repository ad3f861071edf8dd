/*
 * Follows the two MediaPlayers of a track's channel while the service plays .tracks timelines, and
 * checks which sound starts when and how loud. follow polls both players about once per
 * millisecond and records each new STARTED player with its sound name and start time. After the
 * first 3 ms it also tracks that player's lowest and highest left volume. The tests compare the
 * gaps between starts, the peak volumes and the fade minima with the timelines, walk the 16-byte
 * records in audioData, and check getMS and getFadeVolume on fixed inputs.
 */
package com.valbetro.valbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the players follow a .tracks timeline (nature/nature.tracks, track 1001; music/music.tracks, track 2001). */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest
{
	final ServiceClient client = new ServiceClient();

	@After
	public void tearDown()
	{
		client.stop();
	}

	static class Start
	{
		MediaPlayer player;
		String sound;
		long time;
		/**
		 * min starts at 1 and max at 0, so the first sample sets both.
		 */
		float min = 1, max = 0;
	}

	static List<Start> follow(PlayThread player, PlayThread.TAudioChannel channel, int count, long timeout) throws InterruptedException
	{
		List<Start> starts = new ArrayList<Start>();
		long begin = System.currentTimeMillis();
		while(starts.size() < count && System.currentTimeMillis() - begin < timeout)
		{
			for(int k = 0; k < 2; k++)
			{
				MediaPlayer mp = channel.mplayer[k];
				if(!PlayServiceTest.isPlaying(mp)) continue;
				// Starts are told apart by MediaPlayer object, so a start counts as new only when
				// a slot holds a player not seen before.
				Start start = starts.stream().filter(s -> s.player == mp).findFirst().orElse(null);
				if(start == null)
				{
					start = new Start();
					start.player = mp;
					start.sound = player.sounds.get(channel.currentSound[k]).name;
					start.time = System.currentTimeMillis();
					starts.add(start);
				}
				else if(System.currentTimeMillis() - start.time > 3)
				{
					start.min = Math.min(start.min, PlayServiceTest.volume(mp));
					start.max = Math.max(start.max, PlayServiceTest.volume(mp));
				}
			}
			Thread.sleep(1);
		}

		return starts;
	}

	@Test
	public void playersFollowTimeline() throws Exception
	{
		client.send(100, 1001, 0);
		PlayThread player = client.service.player;
		PlayThread.TAudioChannel channel = client.channels(1001).get(0);
		// label, chirp (400 ms), mute 200 ms to 600 ms, loop once, hum (400 ms, fading out from 100 ms to 300 ms)
		List<Start> starts = follow(player, channel, 4, 4000);

		assertEquals(4, starts.size());
		assertEquals("chirp", starts.get(0).sound);
		assertEquals("chirp", starts.get(1).sound);
		assertEquals("hum", starts.get(2).sound);
		assertEquals("chirp", starts.get(3).sound);

		// chirp lasts 400 ms and the mute runs from 200 ms to 600 ms, so the loop starts near 600
		// ms; 590 ms allows timing slack.
		long loopGap = starts.get(1).time - starts.get(0).time;
		long humGap = starts.get(2).time - starts.get(1).time;
		assertTrue("loop after " + loopGap, loopGap >= 590 && loopGap < 1500);
		assertTrue("hum after " + humGap, humGap >= 590 && humGap < 1100);

		// track volume 0.5 times the sound's volume; the channel fades in over 500 ms from 0
		assertTrue(starts.get(0).min < 0.2f);
		// 0.4 = 0.5 × 0.8 for chirp, and hum's 0.25 = 0.5 × 0.5.
		assertEquals(0.4f, starts.get(0).max, 0.001f);
		assertEquals(0.4f, starts.get(1).max, 0.001f);
		assertEquals(0.25f, starts.get(2).max, 0.001f);
		assertEquals(0f, starts.get(2).min, 0.001f);
	}

	@Test
	public void fluteRecordsAscendAndPlayFromTheStart() throws Exception
	{
		long begin = System.currentTimeMillis();
		client.send(100, 2001, 0);
		PlayThread player = client.service.player;
		// 120 BPM: high (lin fades, 1 bar), low (sin fades, 2 tacts), high (log fades, 1 bar), then over
		List<Start> starts = follow(player, client.channels(2001).get(0), 4, 7000);

		// Each record is 16 bytes, with its time at +0 and its marker at +4. The walk stops at
		// EV_END, whose time 5000 is the loop point.
		int p = player.getTrackById(2001).subchannel1Start;
		for(; player.audioData.getInt(p + 4) != PlayThread.EV_END; p += 16)
		{
			assertTrue(player.audioData.getInt(p) <= player.audioData.getInt(p + 16));
		}
		assertEquals(5000, player.audioData.getInt(p));
		assertEquals(4, starts.size());
		// At 120 BPM a bar is 2000 ms and a tact 500 ms. So high plays at 0, low (two tacts) at
		// 2000, high at 3000, and the loop restarts at 5000.
		long[] at = {0, 2000, 3000, 5000};
		String[] sounds = {"high", "low", "high", "high"};
		float[] max = {0.5f, 0.4f, 0.45f};
		assertTrue("first sound after " + (starts.get(0).time - begin), starts.get(0).time - begin < 1000);
		for(int i = 0; i < 4; i++)
		{
			long offset = starts.get(i).time - starts.get(0).time;
			assertEquals(sounds[i], starts.get(i).sound);
			// Each start may come 50 ms early or up to 400 ms late.
			assertTrue(i + " at " + offset, offset >= at[i] - 50 && offset < at[i] + 400);
			// the fourth start only marks the loop; its volume is not followed
			if(i < max.length)
			{
				assertTrue(starts.get(i).min < 0.2f);
				assertEquals(max[i], starts.get(i).max, 0.01f);
			}
		}
	}

	@Test
	public void lengthsAndFadeCurves()
	{
		PlayThread player = client.service.player;
		// At 100 BPM a tact is 600 ms and a bar is four tacts (2400 ms), so 2bar is 4800 and 3TACT
		// is 1800. A bare number reads as seconds.
		assertEquals(4800, player.getMS("2bar", 100));
		assertEquals(1800, player.getMS("3TACT", 100));
		assertEquals(2000, player.getMS("1bar", 120));
		assertEquals(500, player.getMS("500ms", 100));
		assertEquals(1500, player.getMS("1.5s", 100));
		assertEquals(1500, player.getMS("1.5", 100));

		assertEquals(0.25f, player.getFadeVolume(PlayThread.EV_FADE_LIN_IN, 25), 0.0001f);
		assertEquals(0.75f, player.getFadeVolume(PlayThread.EV_FADE_LIN_OUT, 25), 0.0001f);
		// A sine fade-in at 50% gives sin(π/4) = 0.7071. A log fade-out at 100% gives e^-6.
		assertEquals(0.7071f, player.getFadeVolume(PlayThread.EV_FADE_SIN_IN, 50), 0.0001f);
		assertEquals(0f, player.getFadeVolume(PlayThread.EV_FADE_SIN_OUT, 100), 0.0001f);
		assertEquals(1f, player.getFadeVolume(PlayThread.EV_FADE_LOG_IN, 100), 0.0001f);
		assertEquals(Math.exp(-6), player.getFadeVolume(PlayThread.EV_FADE_LOG_OUT, 100), 0.0001f);
	}
}
