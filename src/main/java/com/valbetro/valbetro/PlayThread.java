/*
 * Runs a timeline audio mixer on its own thread. The constructor reads category and track
 * description files from the assets, then user tracks and scenes from SQLite. It packs each
 * timeline into 16-byte records in audioData and each scene into 28-byte records in scenesData.
 * run() polls the clock about every half millisecond, steps each TAudioChannel through its records
 * and drives two alternating MediaPlayers per channel, so the next sound is prepared before it is
 * due. Public methods such as playTrack, stopTrack and playScene change the same public fields the
 * loop reads, and only state is volatile. run() executes only once Thread.start() is called, which
 * the constructor does not do, and releasePlayer() ends the loop and frees the players.
 */
package com.valbetro.valbetro;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Inner classes below read and write this object's fields directly, such as absoluteOffset,
 * sounds, playerFade and context, so they only work through a PlayThread instance.
 */
public class PlayThread extends Thread {

	/**
	 * Tag for the Log.e calls made by debugInfo and debugData.
	 */
	public static final String LOG = "SERVICE THREAD";
	
	// const
	public static final int THREAD_STATE_FREE = 62;
	/**
	 * State markers compared only by equality. THREAD_STATE_START, THREAD_STATE_STOP and
	 * THREAD_STATE_FREE are also stored in TAudioChannel.state, where START means playing, STOP
	 * means fading out and FREE counts as empty for isEmpty().
	 */
	public static final int THREAD_STATE_START = 58;
	public static final int THREAD_STATE_STOP = 61;
	public static final int THREAD_STATE_RELEASE = 63;
	/**
	 * Number of Loop slots per channel. A label or loop id of 10 or more in a track file indexes
	 * past labels and throws ArrayIndexOutOfBoundsException when reached.
	 */
	public static final int LOOP_LABELS = 10;
	/**
	 * reset() sets CHANNEL_STATE_EMPTY. playTrack sets CHANNEL_STATE_START just before startPlay,
	 * whose guard accepts it, and startPlay then moves the channel to THREAD_STATE_START.
	 */
	public static final int CHANNEL_STATE_EMPTY = 55;
	public static final int CHANNEL_STATE_START = 56;
	
	/**
	 * Value of state while a scene runs: run() renders channels as for THREAD_STATE_START and also
	 * walks the scene records.
	 */
	public static final int SCENE_PLAY = 57;
	
	/**
	 * Control codes stored in the second int of a record, where a sound index of 0 or more
	 * otherwise goes. Being negative keeps them apart from sounds, and EV_END also closes scene
	 * records.
	 */
	public static final int EV_LOOP = -101;
	public static final int EV_LABEL = -100;
	public static final int EV_END = -102;
	public static final int EV_MUTE = -10;
	
	/**
	 * Fade codes: fade-ins are -11 to -13 and fade-outs -21 to -23, so a test of fade < -20 picks
	 * out the fade-outs. The code also selects the curve in getFadeVolume.
	 */
	public static final int EV_FADE_LIN_IN = -11;
	public static final int EV_FADE_LIN_OUT = -21;
	public static final int EV_FADE_SIN_IN = -12;
	public static final int EV_FADE_SIN_OUT = -22;
	public static final int EV_FADE_LOG_IN = -13;
	public static final int EV_FADE_LOG_OUT = -23;
		
	/**
	 * channelCount is the size of channels. playTrack raises playingChannelsCount once per
	 * subchannel, and stopTrack lowers it only for channels still in THREAD_STATE_START.
	 */
	public int channelCount = 0;
	public int playingChannelsCount = 0;
	
	// sounds
	public ArrayList<TSoundItem> sounds;
	public AssetManager assetManager;
	/**
	 * Timeline records for all tracks, 16 bytes each: time in ms, sound index or event code, then
	 * two parameters. At 16384 bytes it holds 1024 records, and writing past that throws
	 * BufferOverflowException.
	 */
	public ByteBuffer audioData;
	/**
	 * End of the written track data. scanUserTracks and addUserTrack append from here.
	 */
	public int audioDataLastPosition = 0;
	
	/**
	 * Read on every pass of run() and written by callers. volatile makes a change such as
	 * THREAD_STATE_RELEASE visible to the loop.
	 */
	public volatile int state;
	public Context context;
	public Handler handler;
	
	public TAudioChannel[] channels;
	/**
	 * Wall-clock start, reset by setStateStart. absoluteOffset is the ms since then, recomputed at
	 * the top of each pass and used for player and channel fades and by Timer.
	 */
	public long absoluteStart;
	public int absoluteOffset;
	
	/**
	 * Sleep timer stepped on each pass. When under five minutes remain it triggers the player
	 * fade-out in run().
	 */
	public Timer playerTimer;
	
	// scene
	public ArrayList<TScene> scenes;
	/**
	 * Scene records, 28 bytes each: start ms, track id, length ms, volume ×100, fade-in ms,
	 * fade-out ms, scene channel. 4096 bytes hold 146 records.
	 */
	public ByteBuffer scenesData;
	/**
	 * End of written scene data; createNewScene appends the next scene here.
	 */
	public int scenesDataLastPosition = 0;
	/**
	 * sceneStartTime is wall-clock and sceneOffsetTime the ms since it. scenePosition is the next
	 * record to run, and sceneStartPosition is the scene's first record, to which EV_END returns.
	 */
	public long sceneStartTime;
	public int sceneOffsetTime;
	public int scenePosition;
	public int sceneStartPosition;
	
	/**
	 * Id of the scene last started by playScene, or -1 after stopScene.
	 */
	public int playingSceneID = -1;
	/**
	 * Pending scene stops as 12 triples (stop time ms, track id, fade-out ms), one per scene
	 * channel. A time of Integer.MAX_VALUE marks an empty slot.
	 */
	public int sceneStopEvents[];
	
	// volumes
	public float playerVolume = 1.0f;
	/**
	 * Whole-player fade used by the sleep timer. playerFade is the fade code or 0, playerFadeStep
	 * the ms between steps, playerFadeEvent the absoluteOffset of the next step,
	 * playerFadePosition the step from 0 to 100 and playerFadeVolume the curve value.
	 */
	public float playerFadeOutFrom = 1.0f;
	public float playerFadeVolume = 1.0f;
	public int playerFadeEvent = 0;
	public int playerFade = 0;
	public int playerFadeStep = 0;
	public int playerFadePosition = 0;
	
	// categories
	public ArrayList<TCategory> categories;
	/**
	 * Number of top-level categories, from the global line of categories.cat. createItems builds
	 * one items row per top-level category.
	 */
	public int globalCategoriesCount = 0;
	
	// tracks
	public ArrayList<TTrack> tracks;
	
	// gui
	public int[][] items;
	
	// license
	public PlayService.License license;
	/**
	 * When true, scene playback only starts tracks that license.isTrackUnlock accepts.
	 */
	public boolean testLicense;
		
	/**
	 * The order of the scans matters. Categories must exist before scanAssetsTracks opens each
	 * category's .tracks file. Asset records must be written before scanUserTracks appends at
	 * audioDataLastPosition. Tracks and categories must be loaded before createItems counts them.
	 * If categories.cat cannot be read, categories stays empty or partial and fewer asset tracks
	 * load.
	 */
	public PlayThread(Context context, Handler handler, AssetManager am, int channelsCount, SQLiteDatabase db, PlayService.License lic) {
		license = lic;
		
		state = THREAD_STATE_FREE;
		this.context = context;
		this.handler = handler;
		channelCount = channelsCount;
		
		assetManager = am;
		audioData = ByteBuffer.allocate(16384);
		audioDataLastPosition = 0;
		
		scenesData = ByteBuffer.allocate(4096);
		scenesDataLastPosition = 0;
		sceneStopEvents = new int[3 * 12];
		
		
		// Each new channel runs reset() in its constructor, so all channels start empty with no
		// players.
		channels = new TAudioChannel[channelsCount];
		for(int i = 0; i < channelsCount; i++) {
			channels[i] = new TAudioChannel();
		}
			
		absoluteStart = System.currentTimeMillis();
		
		playerTimer = new Timer();
		
		try {
			scanCategories(am);
			
		} catch (IOException e) {
			e.printStackTrace();
		}

		// tracks
		scanAssetsTracks(lic);
		scanUserTracks(db, lic);
		
		// scenes
		scanUserScenes(db, lic);
		
		// create items
		createItems(lic);
		
		// start rendering
		setStateStart();
	}

	/**
	 * Each pass updates the clock and leaves on RELEASE, or idles 100 ms on FREE. Otherwise it
	 * steps the sleep timer, the player fade, the scene timeline and every active channel, sets
	 * MediaPlayer volumes only where something changed, then sleeps 0.5 ms.
	 */
	@Override
	public void run() {
		boolean isSoundChanged;
		boolean playerVolumeChanged;
		
		while(true) {
			// Milliseconds since setStateStart. Player fade steps, channel fade steps and Timer
			// all compare against this value.
			absoluteOffset = (int) (System.currentTimeMillis() - absoluteStart);
			
			// timer
			if(absoluteOffset % 15000 == 0) {
				// Sent on passes where absoluteOffset is an exact multiple of 15000 ms. This check
				// runs before the RELEASE and FREE checks, so it also happens while the thread is
				// idle.
				handler.sendEmptyMessage(300);
			}
			
			// Leaving the loop lets the join() in releasePlayer return.
			if(state == THREAD_STATE_RELEASE) {
				break;
			}
			
			// While FREE, no timer, fade or channel is touched and the loop wakes every 100 ms.
			if(state == THREAD_STATE_FREE) {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				continue;
			}
			
			// timer decrement
			playerTimer.dec();
			
			// Set when the player-wide volume changes this pass, so every active channel gets
			// changeChannelVolume below.
			playerVolumeChanged = false;
			
			// fade
			if(playerTimer.fade()) {
				// fade() is true once when under five minutes remain. 100 steps of 3000 ms make a
				// 300000 ms log fade-out that ends about when the timer reaches zero.
				playerFadeOutFrom = 1.0f; // из такой громкости
				playerFadeStep = 3000; // 3 sec
				playerFadeEvent = absoluteOffset + playerFadeStep;
				playerFade = EV_FADE_LOG_OUT;
				playerFadePosition = 0;
				playerVolumeChanged = true;
			}
			
			// Each due step reads the curve at the current position, then advances it. After step
			// 100 a fade-out resets the timer, stops every track and sends message 301.
			if(playerFade != 0 && absoluteOffset >= playerFadeEvent) {
				playerFadeEvent = absoluteOffset + playerFadeStep;
				playerFadeVolume = getFadeVolume(playerFade, playerFadePosition);
				
				playerFadePosition++;
				if(playerFadePosition >= 100) {
					if(playerFade < -20) { // fade out
						// reset() also zeroes playerFade and parks playerFadeEvent at
						// Integer.MAX_VALUE, so no further player fade step fires.
						playerTimer.reset();
						stopAllTracks();
						playerFade = 0;
						
						handler.sendEmptyMessage(301);
					}
					
					// A finished fade-in also ends here. playerFadeVolume is then ignored, since
					// the volume only includes it while playerFade is non-zero.
					playerFade = 0;
				}
				
				playerVolumeChanged = true;
			}
			
			// scene process timeline
			if(state == SCENE_PLAY) {
				// scene offset time
				sceneOffsetTime = (int) (System.currentTimeMillis() - sceneStartTime);
				
				// stop tracks
				for(int i = 0; i < 12; i++) {
					// A due stop is parked at Integer.MAX_VALUE before stopTrack, so it fires
					// once. stopTrack fades the track out over the stored fade-out ms.
					if(sceneOffsetTime >= sceneStopEvents[i * 3]) {
						sceneStopEvents[i * 3] = Integer.MAX_VALUE;
						
						// start stop track
						stopTrack(sceneStopEvents[i * 3 + 1], sceneStopEvents[i * 3 + 2]);
					}
				}
				
				// run tracks
				int startTime = scenesData.getInt(scenePosition + 0);
				// Only one record is handled per pass, so records with the same start time run on
				// successive passes about 0.5 ms apart. A record is read only after the one before
				// it has started.
				if(sceneOffsetTime >= startTime) {
					// run track
					int trackID = scenesData.getInt(scenePosition + 4); // sound id is track id when scene
					
					// EV_END restarts the scene from its first record with a fresh start time, so
					// a scene loops. Pending stop events are not cleared.
					if(trackID == EV_END) { // end
						sceneOffsetTime = 0;
						scenePosition = sceneStartPosition;
						sceneStartTime = System.currentTimeMillis();
					}
					else {
						// get track
						TTrack track = getTrackById(trackID);
						
						if(track != null) {
							// The track starts with the record's fade-in and then takes the
							// record's volume, stored ×100; for example 80 becomes 0.8.
							if(!testLicense || (testLicense && license.isTrackUnlock(track.id))) {
								int fadeInTime = scenesData.getInt(scenePosition + 16);
								playTrack(track.id, fadeInTime);
								
								int volume = scenesData.getInt(scenePosition + 12);
								setTrackVolume(track, volume / 100f);
							}
							
							// The record's scene channel picks the stop slot, so it must be 0 to
							// 11. A later record on the same channel replaces that channel's
							// pending stop.
							int stopEventIndex = 3 * scenesData.getInt(scenePosition + 24); // channel
							
							// stop event
							sceneStopEvents[stopEventIndex + 0] = startTime + scenesData.getInt(scenePosition + 8) - scenesData.getInt(scenePosition + 20); // start time + length - fade out
							sceneStopEvents[stopEventIndex + 1] = trackID; // id
							sceneStopEvents[stopEventIndex + 2] = scenesData.getInt(scenePosition + 20); // fade out value
						}
						
						// Advances by one 28-byte scene record, also past a track that no
						// longer exists.
						scenePosition += 28;
					}
				}
			}
			
			// channels render
			for(int i = 0; i < channels.length; i++) {
				// Playing and fading-out channels are rendered; empty and freed channels are
				// skipped.
				if(channels[i].state == THREAD_STATE_START || channels[i].state == THREAD_STATE_STOP) {
					isSoundChanged = false;
					
					// sound / mute changed?
					if(channels[i].flagVolume == true) {
						// setVolume sets flagVolume from another thread. Clearing it here makes
						// the new channelVolume apply on this pass.
						channels[i].flagVolume = false;
						isSoundChanged = true;
					}
					
					// Position in the track in ms. The timeline, sound fades and player
					// preparation compare against this, while channel fades use absoluteOffset.
					channels[i].trackOffsetTime = (int) (System.currentTimeMillis() - channels[i].trackStartTime);
					
					// channel fade
					if(channels[i].channelFade != 0 && absoluteOffset >= channels[i].channelFadeEvent) {
						// Steps are a hundredth of the fade length apart; a 2000 ms fade-in
						// advances every 20 ms over 100 steps.
						isSoundChanged = true;
						channels[i].channelFadeEvent = absoluteOffset + channels[i].channelFadeStep;
						channels[i].channelFadeVolume = getFadeVolume(channels[i].channelFade, channels[i].channelFadePosition);
						
						channels[i].channelFadePosition++;
						if(channels[i].channelFadePosition >= 100) {
							// When the fade-out ends, the channel is freed; stopTrack already
							// dropped it from the playing count. Skipping the rest of the pass
							// keeps the released players from being touched.
							if(channels[i].channelFade < -20) { // fade out
								channels[i].channelVolume = 0;
								channels[i].state = THREAD_STATE_FREE;
								channels[i].reset();
							
								if(playingChannelsCount == 0) {
									handler.sendEmptyMessage(303);
								}
								
								continue; // exit render
							}
							
							// A finished fade-in drops the fade factor, so the channel plays at
							// plain channelVolume.
							channels[i].channelFade = 0;
						}
					}
					
					// track sound fade 1
					if(channels[i].soundFade[0] != 0 && channels[i].trackOffsetTime >= channels[i].soundFadeEvent[0]) {
						// Sound fade on player 0. The next step time comes from getNextFadeStep,
						// which carries the fade across the end of the timeline.
						isSoundChanged = true;
						channels[i].soundFadeEvent[0] = getNextFadeStep(channels[i], channels[i].trackPosition, channels[i].trackOffsetTime, channels[i].soundFadeStep[0]);
						channels[i].soundFadeVolume[0] = getFadeVolume(channels[i].soundFade[0], channels[i].soundFadePosition[0]);
						
						channels[i].soundFadePosition[0]++;
						if(channels[i].soundFadePosition[0] >= 100) {
							if(channels[i].soundFade[0] < -20) { // fade out
								// A finished fade-out silences this player through soundVolume.
								// The next sound started on this player sets soundVolume again.
								channels[i].soundVolume[0] = 0;
							}
							
							// Resetting volume and start point to 1 leaves no fade factor for the
							// next sound on this player.
							channels[i].soundFade[0] = 0;
							channels[i].soundFadeVolume[0] = 1;
							channels[i].soundFadeOutFrom[0] = 1;
						}
					}
					
					// track sound fade 2
					if(channels[i].soundFade[1] != 0 && channels[i].trackOffsetTime >= channels[i].soundFadeEvent[1]) {
						// Same handling as above for player 1.
						isSoundChanged = true;
						channels[i].soundFadeEvent[1] = getNextFadeStep(channels[i], channels[i].trackPosition, channels[i].trackOffsetTime, channels[i].soundFadeStep[1]);
						channels[i].soundFadeVolume[1] = getFadeVolume(channels[i].soundFade[1], channels[i].soundFadePosition[1]);
						
						channels[i].soundFadePosition[1]++;
						if(channels[i].soundFadePosition[1] >= 100) {
							if(channels[i].soundFade[1] < -20) { // fade out
								channels[i].soundVolume[1] = 0;
							}
							
							channels[i].soundFade[1] = 0;
							channels[i].soundFadeVolume[1] = 1;
							channels[i].soundFadeOutFrom[1] = 1;
						}
					}
					
					// step 1 prepareMediaPlayer
					if(channels[i].trackOffsetTime >= channels[i].prepareMediaPlayerEvent) {
						// The idle player is rebuilt before its sound is due, so start() has no
						// loading delay. Whether it loads, throws or has no sound, the event is then
						// parked at Integer.MAX_VALUE.
						int sound = channels[i].prepareMediaPlayerSound;
						int player = channels[i].prepareMediaPlayerIndex;
						
						// The old player is released first. A sound below 0, such as a mute,
						// leaves this slot null, so nothing starts on it.
						if(channels[i].mplayer[player] != null) {
							channels[i].mplayer[player].release();
							channels[i].mplayer[player] = null;
						}
						
						if(sound >= 0) {
							try {
								String soundFile = sounds.get(sound).fullFileName;
								
								channels[i].mplayer[player] = new MediaPlayer();
								channels[i].mplayer[player].setAudioStreamType(AudioManager.STREAM_MUSIC);
								
								// source 0 opens an asset through a file descriptor with its
								// offset and length, 1 a file path, and 2 a URI resolved with the
								// context.
								switch(sounds.get(sound).source) {
									case 0: // assets
										AssetFileDescriptor descriptor = assetManager.openFd(soundFile);
										channels[i].mplayer[player].setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
										descriptor.close();
										
										break;
									case 1: // user file
										channels[i].mplayer[player].setDataSource(soundFile);
										break;
									case 2: // uri
										channels[i].mplayer[player].setDataSource(context, Uri.parse(soundFile));
										break;
								}
								
								channels[i].mplayer[player].prepare();
								
								// Clears any fade left on the rebuilt player; a fade-in record
								// just before its sound sets one again.
								channels[i].soundFade[player] = 0;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						channels[i].prepareMediaPlayerEvent = Integer.MAX_VALUE;
					}
					
					// timeline
					int eventTime = audioData.getInt(channels[i].trackPosition) + channels[i].trackDeltaTime;
					// The record at trackPosition fires once trackOffsetTime reaches its time plus
					// trackDeltaTime. trackDeltaTime is the sum of random mute delays since the
					// last EV_END.
					if(channels[i].trackOffsetTime >= eventTime) {
						// sound item events
						int sound = audioData.getInt(channels[i].trackPosition + 4);
						
						switch(sound) {
							// Back to the subchannel's first record with the clock set 1 ms ahead.
							// trackOffsetTime then starts near -1, so the record at 0 ms fires on
							// a later pass.
							case EV_END:
								channels[i].trackPosition = channels[i].trackStartPosition;
								channels[i].trackStartTime = System.currentTimeMillis() + 1; // offset fix 1 ms
								channels[i].trackDeltaTime = 0;
								break;
							case EV_LABEL:
								// event offset time
								int labelID = audioData.getInt(channels[i].trackPosition + 8);
								int loopCount = audioData.getInt(channels[i].trackPosition + 12);
								
								channels[i].trackPosition += 16;
								channels[i].labels[labelID].createLabel(channels[i].trackPosition, eventTime, loopCount);
								
								break;
							case EV_LOOP:
								// event offset time
								int loopID = audioData.getInt(channels[i].trackPosition + 8);
								
								channels[i].trackPosition += 16;
								
								// While the label has repeats left, playback jumps back and the
								// clock is set so trackOffsetTime resumes at the label's time.
								// With a count of 2, the section between label and loop plays
								// three times.
								if(channels[i].labels[loopID].isLoop()) {
									channels[i].trackPosition = channels[i].labels[loopID].getLabelPosition();
									channels[i].trackStartTime = System.currentTimeMillis() - channels[i].labels[loopID].getLabelOffset() + 1; // fix 1 ms
								}
								
								break;
							// A fade-in targets nextMPlayer, the player the following sound starts
							// on. It begins at step 1 with volume 0, and its step is the fade
							// length /100.
							case EV_FADE_LIN_IN:
							case EV_FADE_SIN_IN:
							case EV_FADE_LOG_IN:
								channels[i].soundFade[channels[i].nextMPlayer] = sound;
								channels[i].soundFadePosition[channels[i].nextMPlayer] = 1;
								channels[i].soundFadeStep[channels[i].nextMPlayer] = audioData.getInt(channels[i].trackPosition + 8) / 100;
								channels[i].soundFadeEvent[channels[i].nextMPlayer] = getNextFadeStep(channels[i], channels[i].trackPosition, channels[i].trackOffsetTime, channels[i].soundFadeStep[channels[i].nextMPlayer]);
								channels[i].soundFadeVolume[channels[i].nextMPlayer] = 0;
								
								channels[i].trackPosition += 16;
								
								isSoundChanged = true;
								break;
							// A fade-out targets currentMPlayer, the player now sounding. It
							// starts from the current fade-in volume if one is still running,
							// otherwise from 1.
							case EV_FADE_LIN_OUT:
							case EV_FADE_SIN_OUT:
							case EV_FADE_LOG_OUT:
								if(channels[i].soundFade[channels[i].currentMPlayer] != 0) {
									channels[i].soundFadeOutFrom[channels[i].currentMPlayer] = getFadeVolume(channels[i].soundFade[channels[i].currentMPlayer], channels[i].soundFadePosition[channels[i].currentMPlayer]);
								}
								else {
									channels[i].soundFadeOutFrom[channels[i].currentMPlayer] = 1.0f;
								}

								channels[i].soundFade[channels[i].currentMPlayer] = sound;
								channels[i].soundFadePosition[channels[i].currentMPlayer] = 1;
								channels[i].soundFadeStep[channels[i].currentMPlayer] = audioData.getInt(channels[i].trackPosition + 8) / 100;
								channels[i].soundFadeEvent[channels[i].currentMPlayer] = getNextFadeStep(channels[i], channels[i].trackPosition, channels[i].trackOffsetTime, channels[i].soundFadeStep[channels[i].currentMPlayer]);
								channels[i].soundFadeVolume[channels[i].currentMPlayer] = 1;
								
								channels[i].trackPosition += 16;
								
								isSoundChanged = true;
								break;
							default:
								// A sound record starts the prepared next player at the record's
								// float volume. A null player, such as after a failed load, is
								// skipped.
								if(sound >= 0) {
									if(channels[i].mplayer[channels[i].nextMPlayer] != null) {
										try {
											float volume = audioData.getFloat(channels[i].trackPosition + 12);
											channels[i].soundVolume[channels[i].nextMPlayer] = volume;
											channels[i].currentSound[channels[i].nextMPlayer] = sound;
											
											channels[i].mplayer[channels[i].nextMPlayer].start();
											isSoundChanged = true;
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								else {
									// random delay
									int from = audioData.getInt(channels[i].trackPosition + 8);
									// A mute record holds length and maximum length, and the
									// difference adds a random delay to all later times. For
									// example, 250 ms and 1000 ms add up to 750 ms.
									int to = audioData.getInt(channels[i].trackPosition + 12);

									if(to > from) {
										channels[i].trackDeltaTime += (int)((to - from) * Math.random());
									}
								}

								// Schedules the rebuild of the other player at 7/8 of this item's
								// length, loaded with the next sound or mute after this record. An
								// 8000 ms sound gives trackOffsetTime + 7000.
								int soundLength = audioData.getInt(channels[i].trackPosition + 8);
								channels[i].prepareMediaPlayerEvent = channels[i].trackOffsetTime + (soundLength / 8) * 7;
								// currentMPlayer is taken before SwitchMPlayer, so the rebuilt
								// player is the one that played the previous sound, and after the
								// switch it is the next to start.
								channels[i].prepareMediaPlayerIndex = channels[i].currentMPlayer;
								channels[i].prepareMediaPlayerSound = getNextSoundFromTimeline(channels[i], channels[i].trackPosition + 16, 1);
								channels[i].SwitchMPlayer();
								
								channels[i].trackPosition += 16;
								
								break;
						}
						
					}
					
					// set media player volume
					if(isSoundChanged || playerVolumeChanged) {
						// Player volume times the sleep-timer fade while one runs.
						// changeChannelVolume multiplies in the channel and sound factors.
						float unionVolume = playerVolume;
						if(playerFade != 0) unionVolume = unionVolume * playerFadeVolume;
						
						changeChannelVolume(channels[i], unionVolume);
					}
				}
			}
			
			try {
				// Sleeps 0.5 ms, so timeline records and fade steps fire within roughly that much
				// of their time.
				sleep(0, 500000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Restarts absoluteOffset at 0 and enables rendering. Fade events already scheduled against
	 * the old offset keep their values.
	 */
	public void setStateStart() {
		absoluteStart = System.currentTimeMillis();
		
		state = THREAD_STATE_START;
	}
	
	/**
	 * Must be called from another thread, since join() waits for run() to return. Afterwards
	 * channels, sounds, tracks and categories are null, and methods that use them would throw
	 * NullPointerException.
	 */
	public void releasePlayer() {
		state = THREAD_STATE_RELEASE;
		
		// The render loop leaves at its next pass; the lists are dropped once it has.
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		for(int i = 0; i < channels.length; i++) {
			if(channels[i] == null) continue;
			
			// stopPlay with no fade calls reset(), which releases both MediaPlayers of the
			// channel.
			channels[i].stopPlay(0, 0);
		}
		
		assetManager = null;
		channels = null;
		
		sounds.clear();
		sounds = null;
		
		tracks.clear();
		tracks = null;
		
		categories = null;
		
		playerTimer = null;
	}
	
	public void setTestLicense(boolean testLicense) {
		this.testLicense = testLicense;
	}
	
	/**
	 * Returns 0 when the track is unknown or already playing, -100 when too few channels are free,
	 * and otherwise the category's single value. fadeInTime is the fade-in length in ms, and 0
	 * starts at full volume.
	 */
	public int playTrack(int trackID, int fadeInTime) {
		TTrack track = getTrackById(trackID);
		int channelID = -1;
		int result = 0;
		
		if(track == null) return 0;
		if(track.playing) return 0; // track already started
		
		// get category
		TCategory category = getCategoryById(track.catID);
		// test free channels; a channel that is fading out is neither counted nor empty
		int emptyChannels = 0;
		for(int i = 0; i < channels.length; i++) {
			if(channels[i].isEmpty()) emptyChannels++;
		}
		// Both the free count and the number of empty channels must cover every subchannel.
		// Example: 8 channels, 5 playing and one fading out leaves only 2 empty channels, so a
		// 3-subchannel track gets -100.
		if(channelCount - playingChannelsCount >= track.subchannelsCount && emptyChannels >= track.subchannelsCount) {
			// Subchannel i starts at the track's (i+1)-th start field. absoluteOffset is passed so
			// a fade-in is timed on the player clock.
			for(int i = 0; i < track.subchannelsCount; i++) {
				channelID = getEmptyChannel(); // get channel for track
				if(channelID < 0) return -100; // fail
				
				// reset() releases any players left on the channel before it is reused.
				channels[channelID].reset();
				
				channels[channelID].track = track.id;
				channels[channelID].channelVolume = track.trackVolume;
				
				switch(i) {
					case 0:
						channels[channelID].trackStartPosition = track.subchannel1Start;
					break;
					case 1:
						channels[channelID].trackStartPosition = track.subchannel2Start;
					break;
					case 2:
						channels[channelID].trackStartPosition = track.subchannel3Start;
					break;
					case 3:
						channels[channelID].trackStartPosition = track.subchannel4Start;
					break;
					case 4:
						channels[channelID].trackStartPosition = track.subchannel5Start;
					break;
				}
				channels[channelID].trackPosition = channels[channelID].trackStartPosition;
				
				// start play track
				channels[channelID].state = CHANNEL_STATE_START;
				channels[channelID].startPlay(assetManager, fadeInTime, absoluteOffset);
				playingChannelsCount++;
			}
			
			track.playing = true;
			
			// category -> test single
			if(category != null) {
				// single 1 and single 2 both stop every other track of the same category with a
				// 500 ms fade; other values leave those tracks playing.
				result = category.single;
				if(category.single == 1) stopOthersTracks(track.id, track.catID, 0);
				if(category.single == 2) stopOthersTracks(track.id, track.catID, 0);
			}
			
			// playing tracks update
			handler.sendEmptyMessage(302);
		}
		else {
			return -100; // fail - need free channels
		}
		
		return result;
	}
	
	/**
	 * exceptTrackCount is decremented before the check, so 2 stops two tracks of the category,
	 * while 0 becomes -1, never reaches 0 and stops them all. Each stop uses a 500 ms fade.
	 */
	public void stopOthersTracks(int exceptTrackID, int catID, int exceptTrackCount) {
		TTrack track;
		for(int i = 0; i < tracks.size(); i++) {
			track = tracks.get(i);
			
			if(track.catID != catID) continue;
			if(track.id == exceptTrackID) continue;
			
			stopTrack(track.id, 500);
			exceptTrackCount--;
			
			if(exceptTrackCount == 0) break;
		}
	}
	
	/**
	 * Marks the track stopped and gives each of its channels a fadeOutTime ms log fade-out, or
	 * frees them at once when the fade is 0. A channel already stopping is not counted twice, and
	 * message 303 goes out whenever the count is 0, even for an unknown id.
	 */
	public void stopTrack(int trackID, int fadeOutTime) {
		TTrack track;
		
		track = getTrackById(trackID);
		if(track != null) {
			track.playing = false;
			
			for(int i = 0; i < channels.length; i++) {
				if(channels[i].track == trackID) {
					if(channels[i].state == THREAD_STATE_START) {
						playingChannelsCount--;
					}
					
					channels[i].stopPlay(fadeOutTime, 0);
				}
			}
		}
		
		if(playingChannelsCount == 0) handler.sendEmptyMessage(303);
	}
	
	/**
	 * Frees every channel at once through stopTrack with no fade, then forces the playing count to
	 * 0. Message 303 can be sent once for each track that is stopped while the count is 0.
	 */
	public void stopAllTracks() {
		TTrack track;
		
		for(int i = 0; i < tracks.size(); i++) {
			track = tracks.get(i);
			
			track.playing = false;
			stopTrack(track.id, 0);
		}
		
		playingChannelsCount = 0;
	}
	
	// scanning assets folder tracks
	public void scanAssetsTracks(PlayService.License lic) {
		// Recreates tracks and sounds and reads each category's .tracks file in list order; an
		// IOException skips that category. The list index i becomes the tracks' catID, which
		// getCategoryById later matches against category ids.
		tracks = new ArrayList<TTrack>();
		sounds = new ArrayList<TSoundItem>();
		
		for(int i = 0; i < categories.size(); i++) {
			TCategory category = categories.get(i);
			
			try {
				addTracks(i, category.path, lic);
			} catch (IOException e) {}
		}
		
		debugInfo(String.valueOf(audioData.position()) + " bytes");
	}
	
	/**
	 * Parses <path>/<path>.tracks into TTrack and TSoundItem objects and appends timeline records
	 * to audioData. Lines under 3 characters and lines starting with # are skipped, and whitespace
	 * is removed before the key:value split. ms is the running time of the current subchannel, and
	 * lastSoundPosition is the start of the last item.
	 */
	public void addTracks(int categoryIndex, String path, PlayService.License lic) throws IOException {
		int ms = 0;
		float trackBPM = 100;
		
		TTrack lastTrack = null;
		
		InputStreamReader isr = new InputStreamReader(assetManager.open(path + "/" + path + ".tracks"));
		BufferedReader reader = new BufferedReader(isr);
		
		int lastSoundPosition = 0;
		
		while(true) {
			String line = reader.readLine();
			if(line == null) {
				break;
			}
			
			if(line.length() < 3) continue;
			
			// remove all spaces
			String cleanLine = line.replaceAll("[\\s]","");
			if(cleanLine.charAt(0) == '#') continue;
			
			String[] attr = cleanLine.split(":");
			
			// A track line opens a new TTrack. The other keys fill lastTrack, so one of them
			// before the first track line throws NullPointerException.
			if(attr[0].compareToIgnoreCase("track") == 0) {
				lastTrack = new TTrack(categoryIndex);
				lastTrack.id = Integer.parseInt(attr[1]);
			}
			else if(attr[0].compareToIgnoreCase("path") == 0) {
				// Text values are taken from line, not cleanLine, so inner spaces are kept. A path
				// line with no value defaults to sd.
				String subPath = "sd";
				String[] d = line.split(":");
				if(d.length > 1 && d[1] != null) {
					subPath = d[1].trim();
				}
				
				lastTrack.configure(subPath);
			}
			else if(attr[0].compareToIgnoreCase("endtrack") == 0) {
				// Only endtrack adds the track to tracks, after its unlock flag is looked up.
				lastTrack.unlock = lic.isTrackUnlock(lastTrack.id);
				tracks.add(lastTrack);
			}
			else if(attr[0].compareToIgnoreCase("temp") == 0) {
				// trackBPM is not reset per track, so this tempo also applies to later tracks in
				// the file until the next temp line.
				trackBPM = lastTrack.bpm = Float.parseFloat(attr[1]);
			}
			else if(attr[0].compareToIgnoreCase("headphones") == 0) {
				lastTrack.headphones = Boolean.parseBoolean(attr[1]);
			}
			else if(attr[0].compareToIgnoreCase("item") == 0) {
				// Format item:name,file[,volume[,length[,bpm]]]. The length uses the item's own
				// bpm when one is given; 2bar at bpm 120 is 4000 ms.
				String[] fileAttr = attr[1].split(",");
				String name = fileAttr[0];
				String fileName = fileAttr[1];
				float bpm = trackBPM;
				float volume = 1.0f;
				int length = 0;
				
				if(fileAttr.length > 4 && fileAttr[4] != null) {
					bpm = Float.parseFloat(fileAttr[4]);
				}
				
				if(fileAttr.length > 3 && fileAttr[3] != null) {
					length = getMS(fileAttr[3], bpm);
				}
				
				if(fileAttr.length > 2 && fileAttr[2] != null) {
					volume = Float.parseFloat(fileAttr[2]);
				}
				
				TSoundItem si = new TSoundItem(lastTrack.id, lastTrack.dir, name, fileName, volume, length, bpm, 0);
				si.source = lastTrack.source;
				sounds.add(si);
			}
			else if(attr[0].compareToIgnoreCase("url") == 0) {
				// Splitting on url: instead of every colon keeps the colon in a URL scheme.
				lastTrack.url = line.split("url:")[1].trim();
			}
			else if(attr[0].compareToIgnoreCase("name") == 0) {
				lastTrack.title = line.split(":")[1].trim();
			}
			else if(attr[0].compareToIgnoreCase("name-ru") == 0) {
				lastTrack.titleRU = line.split(":")[1].trim();
			}
			else if(attr[0].compareToIgnoreCase("text") == 0) {
				lastTrack.text = line.split(":")[1].trim();
			}
			else if(attr[0].compareToIgnoreCase("text-ru") == 0) {
				lastTrack.textRU = line.split(":")[1].trim();
			}
			else if(attr[0].compareToIgnoreCase("author") == 0) {
				lastTrack.author = line.split(":")[1].trim();
			}
			else if(attr[0].compareToIgnoreCase("author-ru") == 0) {
				lastTrack.authorRU = line.split(":")[1].trim();
			}
			else if(attr[0].compareToIgnoreCase("source") == 0) {
				lastTrack.source = Integer.parseInt(attr[1]);
			}
			else if(attr[0].compareToIgnoreCase("preview") == 0) {
				lastTrack.previewLength = getMS(attr[1], trackBPM);
			}
			else if(attr[0].compareToIgnoreCase("pack") == 0) {
			}
			else if(attr[0].compareToIgnoreCase("type") == 0) {
				lastTrack.type = Integer.parseInt(attr[1]);
			}
			else if(attr[0].compareToIgnoreCase("subchannel") == 0) {
				// Marks where this subchannel's records begin. Only five start fields exist, so a
				// sixth subchannel line is counted but gets no start.
				switch(lastTrack.subchannelsCount) {
					case 0:
						lastTrack.subchannel1Start = audioData.position();
						break;
					case 1:
						lastTrack.subchannel2Start = audioData.position();
						break;
					case 2:
						lastTrack.subchannel3Start = audioData.position();
						break;
					case 3:
						lastTrack.subchannel4Start = audioData.position();
						break;
					case 4:
						lastTrack.subchannel5Start = audioData.position();
						break;
				}
				
				lastTrack.subchannelsCount++;
			}
			else if(attr[0].compareToIgnoreCase("end") == 0) {
				// Closes the subchannel with an EV_END record and resets the running time, so the
				// next subchannel starts at 0 ms.
				audioData.putInt(ms);
				audioData.putInt(EV_END);
				audioData.putInt(0);
				audioData.putInt(0);
				
				ms = 0;
				lastSoundPosition = 0;
			}
			else if(attr[0].compareToIgnoreCase("label") == 0) {
				// label:id,count writes a label record at the current time with its repeat count.
				String[] labelAttr = attr[1].split(",");
				
				audioData.putInt(ms);
				audioData.putInt(EV_LABEL);
				audioData.putInt(Integer.parseInt(labelAttr[0]));
				audioData.putInt(Integer.parseInt(labelAttr[1]));
				
				lastSoundPosition = ms;
			}
			else if(attr[0].compareToIgnoreCase("loop") == 0) {
				audioData.putInt(ms);
				audioData.putInt(EV_LOOP);
				audioData.putInt(Integer.parseInt(attr[1]));
				audioData.putInt(0);
				
				lastSoundPosition = ms;
			}
			else if(attr[0].compareToIgnoreCase("lin_fade_in") == 0) {
				// A fade-in record sits at the current time, so it is read just before the sound
				// that follows it.
				audioData.putInt(ms);
				audioData.putInt(EV_FADE_LIN_IN);
				int fadeValue = getMS(attr[1], trackBPM);
				audioData.putInt(fadeValue);
				audioData.putInt(0);
				
				lastSoundPosition = ms;
			}
			else if(attr[0].compareToIgnoreCase("lin_fade_out") == 0) {
				String[] fadeAttr = attr[1].split(",");
				int fadePosition = getMS(fadeAttr[0], trackBPM);
				
				// A fade-out is placed relative to the last item's start, not the running time. A
				// sound at 4000 ms and lin_fade_out:2bar,1bar at 100 BPM give a record at 8800 ms
				// with a 2400 ms fade.
				audioData.putInt(lastSoundPosition + fadePosition);
				audioData.putInt(EV_FADE_LIN_OUT);
				int fadeValue = getMS(fadeAttr[1], trackBPM);
				audioData.putInt(fadeValue);
				audioData.putInt(0);
			} 
			else if(attr[0].compareToIgnoreCase("sin_fade_in") == 0) {
				audioData.putInt(ms);
				audioData.putInt(EV_FADE_SIN_IN);
				int fadeValue = getMS(attr[1], trackBPM);
				audioData.putInt(fadeValue);
				audioData.putInt(0);
				
				lastSoundPosition = ms;
			}
			else if(attr[0].compareToIgnoreCase("sin_fade_out") == 0) {
				String[] fadeAttr = attr[1].split(",");
				int fadePosition = getMS(fadeAttr[0], trackBPM);
				
				audioData.putInt(lastSoundPosition + fadePosition);
				audioData.putInt(EV_FADE_SIN_OUT);
				int fadeValue = getMS(fadeAttr[1], trackBPM);
				audioData.putInt(fadeValue);
				audioData.putInt(0);
			} 
			else if(attr[0].compareToIgnoreCase("log_fade_in") == 0) {
				audioData.putInt(ms);
				audioData.putInt(EV_FADE_LOG_IN);
				int fadeValue = getMS(attr[1], trackBPM);
				audioData.putInt(fadeValue);
				audioData.putInt(0);
				
				lastSoundPosition = ms;
			} 
			else if(attr[0].compareToIgnoreCase("log_fade_out") == 0) {
				String[] fadeAttr = attr[1].split(",");
				int fadePosition = getMS(fadeAttr[0], trackBPM);
				
				audioData.putInt(lastSoundPosition + fadePosition);
				audioData.putInt(EV_FADE_LOG_OUT);
				int fadeValue = getMS(fadeAttr[1], trackBPM);
				audioData.putInt(fadeValue);
				audioData.putInt(0);
			} 
			else {
				String soundName;
				String length;
				String volumeStr;
				String[] soundAttr = cleanLine.split(",");
				
				int soundIndex = 0;
				int soundLength = 0;
				float soundVolume = 0f;
				
				// if mute
				if(soundAttr[0].compareToIgnoreCase("mute") == 0) {
					// Format mute[,length[,maxLength]]. length advances the running time, and
					// maxLength, which defaults to length, bounds the random extra delay that
					// run() adds.
					if(soundAttr.length > 1 && soundAttr[1] != null) {
						length = soundAttr[1].trim();
						soundLength = getMS(length, trackBPM);
					}
					
					int muteMaxLength = soundLength;
					
					// write to temp buffer
					audioData.putInt(ms);
					audioData.putInt(EV_MUTE);
					audioData.putInt(soundLength);
					
					if(soundAttr.length > 2 && soundAttr[2] != null) {
						length = soundAttr[2].trim();
						muteMaxLength = getMS(length, trackBPM);
					}

					audioData.putInt(muteMaxLength);
					
					lastSoundPosition = ms;
					ms += soundLength;
					
					continue;
				}
				
				// sound
				soundName = soundAttr[0];
				// The sound must be declared by an item line of this track first. An unknown name
				// gives -1, and sounds.get(-1) throws.
				soundIndex = indexSoundItemByName(lastTrack.id, soundName);
				soundLength = sounds.get(soundIndex).length; // default length from file name
				volumeStr = String.valueOf(sounds.get(soundIndex).volume); // default volume from file name
				
				// length
				if(soundAttr.length > 1 && soundAttr[1] != null) {
					length = soundAttr[1].trim();
					soundLength = getMS(length, trackBPM);
				}
				
				// volume
				if(soundAttr.length > 2 && soundAttr[2] != null) {
					volumeStr = soundAttr[2].trim();
				}
				// Length and volume default to the item's values. The volume is written as a float
				// in the fourth slot of the record.
				soundVolume = Float.parseFloat(volumeStr);
				
				// write sound to track data
				audioData.putInt(ms);
				audioData.putInt(soundIndex);
				audioData.putInt(soundLength);
				audioData.putFloat(soundVolume);
				
				lastSoundPosition = ms;
				ms += soundLength;
			}
		}
		
		reader.close();
		isr.close();
		
		// Updated after each file, so user tracks are appended behind all asset data.
		audioDataLastPosition = audioData.position();
	}

	/**
	 * Loads saved user tracks, newest ID first, into audioData after the asset data. Rows whose
	 * file no longer exists are deleted by addUserTrack and skipped.
	 */
	public void scanUserTracks(SQLiteDatabase db, PlayService.License lic) {
		String sql = "SELECT * FROM UserTracks ORDER BY ID DESC";
		Cursor c = db.rawQuery(sql, null);
		
		if(c.getCount() > 0) { // has tracks
			audioData.position(audioDataLastPosition); // skip current data
			
			// read tracks
			int rowsCount = c.getCount();
			c.moveToFirst();
			for(int i = 0; i < rowsCount; i++) {
				addUserTrack(
					db, 
					c.getInt(c.getColumnIndex("TrackID")),
					c.getString(c.getColumnIndex("FileName")),
					c.getString(c.getColumnIndex("Name")),
					c.getInt(c.getColumnIndex("Length")), 
					false
				);
				
				c.moveToNext();
			}
		}
		c.close();
	}
	
	/**
	 * Adds one file as a track with one subchannel and two records: the sound at 0 ms and EV_END
	 * at its length, so the file loops. catID 3 and source 1 are fixed. With insertToDatabase the
	 * track is also saved to the database.
	 */
	public void addUserTrack(SQLiteDatabase db, int trackID, String fullFileName, String trackTitle, int length, boolean insertToDatabase) {
		// проверить наличие трека
		File file = new File(fullFileName);
		
		if(!file.exists()) {
			// A missing file removes the track from both tables and adds nothing.
			db.execSQL("DELETE FROM UserTracks WHERE TrackID = " + trackID);
			db.execSQL("DELETE FROM Tracks WHERE TrackID = " + trackID);
			return;
		}
		
		// file exists
		int soundIndex = 0;
		
		// add sound
		TSoundItem si = new TSoundItem(trackID, fullFileName, trackTitle, fullFileName, 1f, length, 100f, 1);
		// Overrides the trackDir + "/" + fileName path built by the constructor, since both
		// arguments here are the full path.
		si.fullFileName = fullFileName;
		
		sounds.add(si);
		soundIndex = sounds.indexOf(si); // get sound index
		
		// add track
		TTrack track = new TTrack(3);
		
		track.id = trackID;
		track.subchannelsCount = 1;
		track.subchannel1Start = audioDataLastPosition; // current position
		track.title = trackTitle;
		track.titleRU = trackTitle;
		track.url = fullFileName;
		track.source = 1;
		track.type = 0;
		
		// add track to database
		if(insertToDatabase) {
			// Saves the track in both tables and places it in front of the first user track in
			// tracks, or at index 0 when there is none.
			db.execSQL("INSERT INTO UserTracks (TrackID, FileName, Name, Length) VALUES (?, ?, ?, ?)", new Object[] { trackID, fullFileName, trackTitle, length });
			db.execSQL("INSERT INTO Tracks (TrackID, Volume) VALUES (" + trackID + ", " + "50)");
			
			// add track to array
			tracks.add(getIndexOfUserTracks(), track);
		}
		else {
			// add track to array
			tracks.add(track);
		}
	
		// write track data
		// timeline
		// 0 soundIndex length volume
		audioData.putInt(0);
		audioData.putInt(soundIndex);
		audioData.putInt(length);
		audioData.putFloat(1f);
		// end
		audioData.putInt(length);
		audioData.putInt(EV_END);
		audioData.putInt(0);
		audioData.putInt(0);
		
		audioDataLastPosition = audioData.position();
	}
	
	/**
	 * Returns the smallest unused id counting up from 0x00010000 (65536); 65538 when 65536 and
	 * 65537 are taken. getIndexOfUserTracks treats ids from this value up as user tracks.
	 */
	public int getUserTrackFreeID() {
		if(tracks == null) return 0x00010000;
		
		if(tracks.size() == 0) return 0x00010000;
		
		int id = 0x00010000;
		int index = -1;
		
		while(index < 0) {
			index = getTrackIndexById(id);
			if(index >= 0) {
				id++;
				index = -1;
				continue;
			}
			
			return id;
		}
		
		return id;
	}
	
	/**
	 * Linear search. Returns null when tracks is null or no entry has the id, and skips null
	 * entries.
	 */
	public TTrack getTrackById(int trackID) {
		TTrack track = null;
		
		if(tracks != null) {
			for(int i = 0; i < tracks.size(); i++) {
				track = tracks.get(i);
				
				if(track == null) continue;
				
				if(track.id == trackID) {
					return track;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns -1 when absent. Unlike getTrackById, it needs tracks to be non-null.
	 */
	public int getTrackIndexById(int trackID) {
		TTrack track = null;
		
		for(int i = 0; i < tracks.size(); i++) {
			track = tracks.get(i);
			
			if(track.id == trackID) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Index of the first track with an id of 65536 or more, or 0 when there is none.
	 */
	public int getIndexOfUserTracks() {
		TTrack track = null;
		
		for(int i = 0; i < tracks.size(); i++) {
			track = tracks.get(i);
			
			if(track.id >= 0x00010000) {
				return i;
			}
		}
		
		return 0;
	}
	
	/**
	 * Sets the volume on every channel of the track. Each channel applies it on its next render
	 * pass through flagVolume.
	 */
	public void setTrackVolume(TTrack track, float trackVolume) {
		for(int j = 0; j < channels.length; j++) {
			if(track.id == channels[j].track) {
				channels[j].setVolume(trackVolume);
			}
		}
	}
	
	/**
	 * Counts channels in THREAD_STATE_START directly, so fading-out channels are left out, as in
	 * playingChannelsCount.
	 */
	public int getPlayingChannelsCount() {
		int count = 0;
		
		for(int i = 0; i < channels.length; i++) {
			if(channels[i] == null) continue;

			if(channels[i].state == THREAD_STATE_START) {
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Multiplies the player, channel, channel-fade and per-sound factors, then sets both
	 * MediaPlayers, each clamped to 0..1. Example: player 1, channelVolume 0.5 and soundVolume 0.8
	 * with no fades give 0.4.
	 */
	public void changeChannelVolume(TAudioChannel channel, float playerVolume) {
		float volume;
		
		volume = playerVolume * channel.channelVolume;
		// The channel fade counts only while channelFade is non-zero; after a fade-in ends, the
		// channel returns to its plain volume.
		if(channel.channelFade != 0) volume = volume * channel.channelFadeVolume * channel.channelFadeOutFrom;
		
		// change volume
		if(channel.mplayer[channel.currentMPlayer] != null) {
			float newVolume = volume * channel.soundVolume[channel.currentMPlayer];

			if(channel.soundFade[channel.currentMPlayer] != 0) {
				newVolume = newVolume * channel.soundFadeVolume[channel.currentMPlayer] * channel.soundFadeOutFrom[channel.currentMPlayer];
			}
			
			if(newVolume > 1) newVolume = 1;
			if(newVolume < 0) newVolume = 0;
			
			try {
				// A failure here is logged and does not stop the update of the other player.
				channel.mplayer[channel.currentMPlayer].setVolume(newVolume, newVolume);
			} catch (Exception e) {
				debugInfo("Volume 1 set fail");
			}
		}
		
		if(channel.mplayer[channel.nextMPlayer] != null) {
			float newVolume = volume * channel.soundVolume[channel.nextMPlayer];

			if(channel.soundFade[channel.nextMPlayer] != 0) {
				newVolume = newVolume * channel.soundFadeVolume[channel.nextMPlayer] * channel.soundFadeOutFrom[channel.nextMPlayer];
			}
			
			if(newVolume > 1) newVolume = 1;
			if(newVolume < 0) newVolume = 0;
			
			try {
				channel.mplayer[channel.nextMPlayer].setVolume(newVolume, newVolume);
			} catch (Exception e) {
				debugInfo("Volume 2 set fail");
			}
		}
	}
	
	/**
	 * First empty or freed channel in array order, or -1 when none is free.
	 */
	public int getEmptyChannel() {
		for(int i = 0; i < channels.length; i++) {
			if(channels[i].isEmpty()) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Matches the item name or the file name, case-insensitively, within one track; -1 when
	 * nothing matches.
	 */
	public int indexSoundItemByName(int trackID, String soundFile) {
		for(int i = 0; i < sounds.size(); i++) {
			if(sounds.get(i).trackID == trackID) {
				if(sounds.get(i).name.compareToIgnoreCase(soundFile) == 0 || sounds.get(i).fileName.compareToIgnoreCase(soundFile) == 0) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	// return - tracks
	public int[] playScene(int index, boolean testLicense) {
		// Stops every track, clears the stop slots and collects the track ids of the scene's
		// records up to the first id of 0 or less. It then switches to SCENE_PLAY, so run() starts
		// the records by time.
		TScene scene = scenes.get(index);
		int[] result = null;
		
		if(scene != null) {
			stopAllTracks();
			setTestLicense(testLicense);
			
			sceneStartTime = System.currentTimeMillis();
			sceneStartPosition = scene.startPosition;
			scenePosition = sceneStartPosition;
			
			// All twelve stop slots are cleared, so stops from an earlier scene do not fire.
			for(int i = 0; i < 12; i++) {
				sceneStopEvents[i * 3] = Integer.MAX_VALUE;
			}
			
			int tracksCount = 0;
			
			// count tracks
			boolean stop = false;
			int position = sceneStartPosition;
			scenesData.position(position);
			while(!stop) {
				int trackID = scenesData.getInt(position + 4);
				
				// EV_END or any other id of 0 or less ends the walk. The same walk runs twice,
				// first to size the array and then to fill it.
				if(trackID > 0) {
					tracksCount++;
					position += 28;
				}
				else {
					stop = true;
				}
			}
			
			int[] ids = new int[tracksCount];
			
			// read tracks
			stop = false;
			tracksCount = 0;
			position = sceneStartPosition;
			scenesData.position(position);
			while(!stop) {
				int trackID = scenesData.getInt(position + 4);
				
				if(trackID > 0) {
					ids[tracksCount] = trackID;
					tracksCount++;
					position += 28;
				}
				else {
					stop = true;
				}
			}
			
			// delete duplicates
			for(int i = 0; i < ids.length; i++) {
				Utils.deleteDuplicates(ids, i);
			}
			
			result = new int[Utils.getArrayCount(ids)];
			
			int j = 0;
			for(int i = 0; i < ids.length; i++) {
				// Only ids above 0 are copied into result.
				if(ids[i] > 0) {
					result[j] = ids[i];
					j++;
				}
			}
		}
		
		// From here run() walks the records from sceneStartPosition against sceneStartTime.
		state = SCENE_PLAY;
		playingSceneID = scene.id;
		
		return result;
	}
	
	/**
	 * Fades out every playing track over 500 ms and returns to THREAD_STATE_START. run() then
	 * stops reading scene records, so no pending stop fires.
	 */
	public void stopScene() {
		TTrack track;
		
		// stop sounds
		for(int i = 0; i < tracks.size(); i++) {
			track = tracks.get(i);
			
			if(track.playing) {
				stopTrack(track.id, 500);
			}
		}
		
		playingSceneID = -1;
		state = THREAD_STATE_START;
	}
	
	/**
	 * Returns -1 when no scene has the id.
	 */
	public int getSceneIndexById(int id) {
		for(int i = 0; i < scenes.size(); i++) {
			TScene scene = scenes.get(i);
			
			if(scene.id == id) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns null for an id that no scene has.
	 */
	public TScene getSceneById(int id) {
		int index = getSceneIndexById(id);
		
		return index < 0 ? null : scenes.get(index);
	}
	
	/**
	 * Saves the tracks playing now as a new scene: one record per track with start 0, a length of
	 * 2000000000 ms, the track volume ×100 and 1000 ms fades. Each record is written to scenesData
	 * and to ScenesData, and the new id is returned.
	 */
	public int createNewScene(String title, SQLiteDatabase db) {
		TScene scene = new TScene();
		
		scene.id = getSceneFreeID();
		scene.startPosition = scenesDataLastPosition;
		scene.icon = "default.png";
		scene.name = title;
		
		db.execSQL("INSERT INTO UserScenes (SceneID, Name, Constant, Image) VALUES (?, ?, 0, ?)", new Object[] { scene.id, scene.name, scene.icon });
		
		// Each playing track gets the next scene channel. run() uses the channel as a stop-slot
		// index, which has room for channels 0 to 11.
		int channel = 0;
		int position = scenesDataLastPosition;
		
		scenesData.position(position);
		
		// running tracks
		TTrack track;
		for(int i = 0; i < tracks.size(); i++) {
			track = tracks.get(i);
			
			if(track.playing) {
				// sound id is track id when scene
				scenesData.putInt(0);
				scenesData.putInt(track.id);
				scenesData.putInt(2000000000);
				// Volume is stored ×100 as an int; 0.5 becomes 50.
				scenesData.putInt((int)(track.getVolume() * 100f));
				scenesData.putInt(1000);
				scenesData.putInt(1000);
				scenesData.putInt(channel);
				
				
				db.execSQL(String.format("INSERT INTO ScenesData (SceneID, Channel, Sound, StartTime, Length, FadeIn, FadeOut, Volume) VALUES (%d, %d, %d, 0, %d, 1000, 1000, %d)",
						scene.id, channel, track.id, 2000000000, (int)(track.getVolume() * 100f)));
				
				channel++;
			}
		}
		
		// end event
		db.execSQL("INSERT INTO ScenesData (SceneID, Channel, Sound, StartTime, Length, FadeIn, FadeOut, Volume) VALUES (" + String.valueOf(scene.id) + ", 0, " + String.valueOf(EV_END) + ", " + String.valueOf(2000000000) + ", 0, 0, 0, 0)");
		// write start time and end event, the other 20 bytes of the record are skipped
		scenesData.putInt(2000000000);
		scenesData.putInt(EV_END);
		
		// Adding 20 moves past the full 28-byte end record, so the next scene starts on a record
		// boundary.
		scenesDataLastPosition = scenesData.position() + 20; // last_position + length.
		scenes.add(scene);
		
		return scene.id;
	}
	
	/**
	 * Smallest unused scene id counting up from 0; 0 when there are no scenes.
	 */
	public int getSceneFreeID() {
		if(scenes == null) return 0;
		
		if(scenes.size() == 0) return 0;
		
		int id = 0;
		int index = -1;
		
		while(index < 0) {
			index = getSceneIndexById(id);
			if(index >= 0) {
				id++;
				index = -1;
				continue;
			}
			
			return id;
		}
		
		return id;
	}
	
	/**
	 * Reads scenes/scenes.scenes into scenes and scenesData from offset 0. A plain line is
	 * start,channel,track,length,volume,fadeIn,fadeOut, written in record order start, track,
	 * length, volume ×100, fadeIn, fadeOut, channel. endscene adds an EV_END record at the time of
	 * the last length line.
	 */
	public void scanAssetsScenes() throws IOException {
		scenes = new ArrayList<TScene>();
		
		int ms = 0;
		TScene scene = null;
		String sceneList = "scenes/scenes.scenes";
		// Tempo for times with a BAR or TACT unit until a temp line changes it.
		float trackBPM = 70;
		
		scenesData.position(0);
		
		InputStreamReader isr = new InputStreamReader(assetManager.open(sceneList));
		BufferedReader reader = new BufferedReader(isr);
		
		while(true) {
			String line = reader.readLine();
			if(line == null) {
				break;
			}
			
			if(line.length() < 3) continue;
			
			// remove all spaces
			String cleanLine = line.replaceAll("[\\s]","");
			if(cleanLine.charAt(0) == '#') continue;
			
			String[] attr = cleanLine.split(":");
			
			if(attr[0].compareToIgnoreCase("scene") == 0) {
				scene = new TScene();
				scene.id = Integer.parseInt(attr[1]);
				// The scene's records begin at the current write position.
				scene.startPosition = scenesData.position();
			}
			else if(attr[0].compareToIgnoreCase("icon") == 0) {
				String[] attr2 = line.split(":");
				
				if(attr2.length > 1 && attr2[1] != null) {
					scene.icon = attr2[1].trim();
				}
				else {
					scene.icon = "default.png";
				}
			}
			else if(attr[0].compareToIgnoreCase("endscene") == 0) {
				// end event
				// sound id is track id when scene
				scenesData.putInt(ms);
				scenesData.putInt(EV_END);
				scenesData.putInt(0);
				scenesData.putInt(0);
				scenesData.putInt(0);
				scenesData.putInt(0);
				scenesData.putInt(0);
				
				scenes.add(scene);
			}
			else if(attr[0].compareToIgnoreCase("temp") == 0) {
				trackBPM = Float.parseFloat(attr[1]);
			}
			else if(attr[0].compareToIgnoreCase("length") == 0) {
				// Sets the time of the EV_END record that endscene writes.
				ms = getMS(attr[1], trackBPM);
			}
			else if(attr[0].compareToIgnoreCase("name") == 0) {
				scene.name = line.split(":")[1].trim();
			}
			else if(attr[0].compareToIgnoreCase("name-ru") == 0) {
				scene.nameRU = line.split(":")[1].trim();
			}
			else if(attr[0].compareToIgnoreCase("source") == 0) {
				scene.source = Integer.parseInt(attr[1]);
			}
			else {
				String[] soundAttr = cleanLine.split(",");
				
				scenesData.putInt(getMS(soundAttr[0], trackBPM));
				scenesData.putInt(Integer.parseInt(soundAttr[2]));
				scenesData.putInt(getMS(soundAttr[3], trackBPM));
				scenesData.putInt((int)(Float.parseFloat(soundAttr[4]) * 100f));
				scenesData.putInt(getMS(soundAttr[5], trackBPM));
				scenesData.putInt(getMS(soundAttr[6], trackBPM));
				scenesData.putInt(Integer.parseInt(soundAttr[1]));
			}
		}
		
		reader.close();
		isr.close();
	}
	
	/**
	 * Rebuilds scenesData from the database. Each UserScenes row, newest ID first, becomes a scene
	 * whose ScenesData rows are written as consecutive 28-byte records in cursor order. Scenes
	 * without rows are dropped.
	 */
	public void scanUserScenes(SQLiteDatabase db, PlayService.License lic) {
		scenes = new ArrayList<TScene>();
		
		scenesData.position(0);
		scenesDataLastPosition = 0;
		
		Cursor c = db.rawQuery("SELECT * FROM UserScenes ORDER BY ID DESC", null);
		if(c.getCount() > 0) {
			int rowsCount = c.getCount();
			c.moveToFirst();
			
			// добавить сцены
			for(int i = 0; i < rowsCount; i++) {
				TScene scene = new TScene();
				
				scene.id = c.getInt(c.getColumnIndex("SceneID"));
				scene.name = c.getString(c.getColumnIndex("Name"));
				scene.icon = c.getString(c.getColumnIndex("Image"));
				
				scenes.add(scene);
				c.moveToNext();
			}
		}
		c.close();
		
		for(int i = 0; i < scenes.size(); i++) {
			TScene scene = scenes.get(i);
			
			c = db.rawQuery("SELECT * FROM ScenesData WHERE SceneID = " + String.valueOf(scene.id), null);
			if(c.getCount() > 0) {
				// read info
				int idxCnlID = c.getColumnIndex("Channel");
				int idxSndID = c.getColumnIndex("Sound");
				int idxStartMS = c.getColumnIndex("StartTime");
				int idxStartFadeMS = c.getColumnIndex("FadeIn");
				int idxEndFadeMS = c.getColumnIndex("FadeOut");
				int idxVolume = c.getColumnIndex("Volume");
				int idxLengthMS = c.getColumnIndex("Length");
				
				c.moveToFirst();
				scene.startPosition = scenesData.position();
				
				// The first row is written before the loop, because moveToFirst already placed the
				// cursor on it.
				scenesData.putInt(c.getInt(idxStartMS));
				scenesData.putInt(c.getInt(idxSndID));
				scenesData.putInt(c.getInt(idxLengthMS));
				scenesData.putInt(c.getInt(idxVolume));
				scenesData.putInt(c.getInt(idxStartFadeMS));
				scenesData.putInt(c.getInt(idxEndFadeMS));
				scenesData.putInt(c.getInt(idxCnlID));
				
				while(c.moveToNext()) {
					scenesData.putInt(c.getInt(idxStartMS));
					scenesData.putInt(c.getInt(idxSndID));
					scenesData.putInt(c.getInt(idxLengthMS));
					scenesData.putInt(c.getInt(idxVolume));
					scenesData.putInt(c.getInt(idxStartFadeMS));
					scenesData.putInt(c.getInt(idxEndFadeMS));
					scenesData.putInt(c.getInt(idxCnlID));
				}
			}
			else {
				// Removing shifts the next scene into index i, so i is stepped back to read it.
				scenes.remove(scene);
				i--;
			}
			c.close();
		}
		// max position
		scenesDataLastPosition = scenesData.position();
	}
	
	/**
	 * Returns 7 ints per record (start, track id, length, volume ×100, fade-in, fade-out, channel)
	 * for the leading records whose track is unlocked. Counting stops at the first record with an
	 * id of 0 or less or a locked track, so unlocked, locked, unlocked gives 7 ints. Returns null
	 * for an unknown id.
	 */
	public int[] getSceneDataById(int id, PlayService.License lic) {
		TScene scene = getSceneById(id); // get scene and return results
		int[] result = null;
		
		if(scene != null) {
			// tracks count
			int position = scene.startPosition;
			boolean stop = false;
			int tracksCount = 0;
			
			// count
			while(!stop) {
				int trackID = scenesData.getInt(position + 4);
				
				if(trackID <= 0 || lic.isTrackUnlock(trackID) == false) {
					stop = true;
					break;
				}
				
				tracksCount++;
				position += 28;
			}
			
			result = new int[tracksCount * 7];
			
			// read
			position = scene.startPosition;
			int index = 0;
			while(index < result.length) {
				int value = scenesData.getInt(position);
				// Field 1 of each record is the track id.
				if(index % 7 != 1 || lic.isTrackUnlock(value)) {
					result[index] = value;
					index++;
				}
				
				position += 4;
			}
		}
		
		return result;
	}
	
	/**
	 * Track ids of the scene's records up to the first id of 0 or less, duplicates kept; null for
	 * an unknown id.
	 */
	public int[] getSceneTracksById(int id) {
		TScene scene = getSceneById(id); // get scene and return results
		int[] result = null;
		
		if(scene != null) {
			// tracks count
			int position = scene.startPosition;
			boolean stop = false;
			int tracksCount = 0;
			
			// count
			while(!stop) {
				int trackID = scenesData.getInt(position + 4);
				
				if(trackID > 0) {
					tracksCount++;
					position += 28;
				}
				else {
					stop = true;
					break;
				}
			}
			
			result = new int[tracksCount];
			
			// read
			position = scene.startPosition;
			for(int i = 0; i < result.length; i++)  {
				int trackID = scenesData.getInt(position + 4);
				result[i] = trackID;
				
				position += 28;
			}
		}
		
		return result;
	}

	/**
	 * sceneID is only checked to exist; the ids are read from sceneStartPosition, the scene last
	 * given to playScene. Returns null when scenes is null or the id is unknown.
	 */
	public int[] getPlayingSceneData(int sceneID) {
		TScene scene = null;
		
		if(scenes == null) return null;
		
		scene = getSceneById(sceneID);
		if(scene == null) return null;
		
		// get tracks
		int position = sceneStartPosition;
		boolean stop = false;
		
		scenesData.position(position);
		// count
		int tracksCount = 0;
		while(!stop) {
			int trackID = scenesData.getInt(position + 4);
			
			if(trackID > 0) {
				tracksCount++;
				position += 28;
			}
			else {
				stop = true;
			}
		}
		
		int[] ids = new int[tracksCount];
		// read
		position = sceneStartPosition;
		for(int i = 0; i < tracksCount; i++)  {
			int trackID = scenesData.getInt(position + 4);
			ids[i] = trackID;
			
			position += 28;
		}
		
		return ids;
	}
	
	/**
	 * Reads categories.cat. A category line adds a TCategory, and path, parent, single, name and
	 * name-ru lines fill the last one added; global sets globalCategoriesCount.
	 */
	public void scanCategories(AssetManager assets) throws IOException {
		categories = new ArrayList<TCategory>();
		
		TCategory category = null;
		InputStreamReader isr = new InputStreamReader(assets.open("categories.cat"));
		BufferedReader reader = new BufferedReader(isr);
		
		while(true) {
			String line = reader.readLine();
			if(line == null) {
				break;
			}
			
			if(line.length() < 3) continue;
			
			// Reset for each line, so a path line without a value stores an empty path.
			String path = "";
			
			// remove all spaces
			String cleanLine = line.replaceAll("[\\s]","");
			if(cleanLine.charAt(0) == '#') continue;
			
			String[] attr = cleanLine.split(":");
			
			if(attr[0].compareToIgnoreCase("category") == 0) {
				category = new TCategory();
				category.id = Integer.parseInt(attr[1]);
				
				categories.add(category);
			}
			else if(attr[0].compareToIgnoreCase("path") == 0) {
				String[] tempArray = line.split(":");
				if(tempArray.length > 1 && tempArray[1] != null) {
					path = tempArray[1].trim();
				}
				
				category.path = path;
			}
			else if(attr[0].compareToIgnoreCase("global") == 0) {
				globalCategoriesCount = Integer.parseInt(attr[1]);
			}
			else if(attr[0].compareToIgnoreCase("parent") == 0) {
				category.parentID = Integer.parseInt(attr[1]);
			}
			else if(attr[0].compareToIgnoreCase("single") == 0) {
				category.single = Integer.parseInt(attr[1]);
			}
			else if(attr[0].compareToIgnoreCase("name") == 0) {
				category.title = line.split(":")[1].trim();
			}
			else if(attr[0].compareToIgnoreCase("name-ru") == 0) {
				category.titleRU = line.split(":")[1].trim();
			}
		}
		
		reader.close();
		isr.close();
	}
	
	/**
	 * Ids of the categories whose parentID equals the argument, in list order. It counts first to
	 * size the array and returns an empty array when there are none.
	 */
	public int[] getChildCategoriesById(int index) {
		int count = 0;
		
		for(int i = 0; i < categories.size(); i++) {
			if(categories.get(i).parentID == index) {
				count++;
			}
		}
		
		if(count <= 0) {
			return new int[0];
		}
		
		int[] resultIDs = new int[count];
		count = 0;
		
		for(int i = 0; i < categories.size(); i++) {
			if(categories.get(i).parentID == index) {
				resultIDs[count] = categories.get(i).id;
				count++;
			}
		}
		
		return resultIDs;
	}

	/**
	 * Number of entries for the row-th top-level category: one per child category plus that
	 * child's tracks, plus the tracks filed directly under the category. Two children with 3 and 1
	 * tracks and 2 direct tracks give 2+3+1+2 = 8.
	 */
	public int getCategoryLength(int rowIDGui, PlayService.License lic) {
		int count = 0; // start
		
		TCategory category = getCategoryInGui(rowIDGui);
		if(category == null) return 0;
		
		TTrack track;
		TCategory cat;
		
		for(int i = 0; i < categories.size(); i++) {
			cat = categories.get(i);
			
			if(cat.parentID == category.id) {
				count++;
				
				for(int j = 0; j < tracks.size(); j++) {
					track = tracks.get(j);
					
					if(track.catID == cat.id) {
						count++;
					}
				}
			}
		}
		
		for(int i = 0; i < tracks.size(); i++) {
			track = tracks.get(i);
			
			if(track.catID == category.id) {
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * row counts only top-level categories (parentID below 0) in list order, so row 1 is the
	 * second top-level category. Returns null past the end.
	 */
	public TCategory getCategoryInGui(int row) {
		for(int i = 0; i < categories.size(); i++) {
			TCategory c = categories.get(i);
				
			if(c.parentID < 0) {
				if(row == 0) {
					return c;
				}
				
				row--;
			}
		}
		
		return null;
	}
	
	/**
	 * Linear search by id; null when no category has it.
	 */
	public TCategory getCategoryById(int id) {
		TCategory category;
		
		for(int i = 0; i < categories.size(); i++) {
			category = categories.get(i);
		
			if(category.id == id) {
				return category;
			}
		}
		
		return null;
	}

	/**
	 * For each top-level index c it fills items[c] with each child category as its id +
	 * 0x10000000, followed by that child's tracks as id + 0x20000000, then the tracks whose catID
	 * equals c. Track 5 becomes 0x20000005. Row sizes come from getCategoryLength, which locates
	 * the category by GUI row instead of by index.
	 */
	public void createItems(PlayService.License lic) {
		int[] cats;
		int len = 0;
		int indexGui = 0;
		TTrack track;
		
		items = new int[globalCategoriesCount][]; // create main categories
		
		for(int catIndex = 0; catIndex < globalCategoriesCount; catIndex++) {
			len = getCategoryLength(catIndex, lic);
			
			items[catIndex] = new int[len];
			
			cats = getChildCategoriesById(categories.get(catIndex).id);

			indexGui = 0;
			
			for(int childIndex = 0; childIndex < cats.length; childIndex++) {
				// category item
				items[catIndex][indexGui] = cats[childIndex] + 0x10000000;
				indexGui++;
				
				//get tracks
				for(int trackIndex = 0; trackIndex < tracks.size(); trackIndex++) {
					track = tracks.get(trackIndex);
					
					if(track.catID == cats[childIndex]) {
						// track item
						items[catIndex][indexGui] = track.id + 0x20000000;
						indexGui++;
					}
				}
			}
			
			for(int trackIndex = 0; trackIndex < tracks.size(); trackIndex++) {
				track = tracks.get(trackIndex);
				
				if(track.catID == catIndex) {
					items[catIndex][indexGui] = track.id + 0x20000000;
					indexGui++;
				}
			}
		}
	}
	
	//*****************************************************************************************************************************
	//* =================================================== SUPPORT ROUTINE ====================================================== *
	//*****************************************************************************************************************************
	
	public int getMS(String length, float tempBPM) {
		// Converts a length string to ms by its unit letters, in any case. BAR is four beats, TACT
		// one beat, MS is taken as is, and S or no unit means seconds. At 100 BPM a beat is 600
		// ms, so 2bar is 4800, 3tact 1800, 250ms 250 and 1.5s 1500. TACT and MS parse whole
		// numbers only.
		double metroTime = 60000.0 / tempBPM; // millisec
		double barLength = metroTime * 4;
		double result = 0;
		
		String num = length.replaceAll("[^0-9.]","");
		
		String unit = length.replaceAll("[0-9.]","").toUpperCase();
		
		if(unit.compareTo("BAR") == 0) {
			result = Double.parseDouble(num) * barLength;
		}
		else if(unit.compareTo("TACT") == 0) {
			result = Integer.parseInt(num) * metroTime;
		}
		else if(unit.compareTo("MS") == 0) {
			return Integer.parseInt(num);
		}
		else if(unit.compareTo("S") == 0) {
			result = Double.parseDouble(num) * 1000f;
		}
		else {
			result = Double.parseDouble(num) * 1000f;
		}
		
		return (int)result;
	}
	
	/**
	 * startPosition is the byte offset of the scene's first 28-byte record in scenesData.
	 */
	public class TScene {
		public int id;
		public String name;
		public String icon;
		public String nameRU;
		public int startPosition;
		public boolean free;
		public int source;
		
		public TScene() {
			id = -1;
			startPosition = 0;
			free = false;
			source = 0;
		}
		
		public String getDisplayName(int locale) {
			if(locale == 1 && nameRU != null) {
				return nameRU;
			}
			
			return name;
		}
	}
	
	/**
	 * fullFileName is what the players open, read as an asset path, file path or URI according to
	 * source 0, 1 or 2. length is the default ms when a timeline line gives none.
	 */
	public class TSoundItem {
		public int trackID;
		public String name;
		public String fileName;
		public String fullFileName;
		public int length;
		public float bpm;
		public float volume;
		public int source;
		
		public TSoundItem(int trackID, String trackDir, String name, String fileName, float volume, int length, float bpm, int source) {
			this.trackID = trackID;
			this.bpm = bpm;
			this.length = length;
			this.name = name;
			this.volume = volume;
			this.fileName = fileName;
			this.fullFileName = trackDir + "/" + this.fileName;
			this.source = source;
		}
	}
	
	/**
	 * single is the value playTrack returns, and 1 or 2 makes it stop the category's other tracks.
	 * getDisplayTitle returns titleRU for any locale other than 0.
	 */
	public class TCategory {
		public int id;
		public int parentID;
		public int source;
		public int items;
		public String title;
		public String titleRU;
		public String path;
		public int single;
		
		public TCategory() {
			id = -1;
			parentID = -1;
			source = 0;
			items = 0;
			title = null;
			titleRU = null;
			path = null;
			single = 2;
		}
		
		public TCategory(int id, int parentID, String path, String title, String title_ru) {
			source = 0;
			items = 0;
			single = 2;
			this.id = id;
			this.parentID = parentID;
			this.title = title;
			this.titleRU = title_ru;
			this.path = path;
		}
		
		public String getDisplayTitle(int locale) {
			if(locale != 0 && titleRU != null) {
				return titleRU;
			}
			
			return title;
		}
	}
	
	/**
	 * subchannel1Start to subchannel5Start are audioData offsets of up to five timelines, each
	 * played on its own channel. playTrack sets playing, and stopTrack clears it.
	 */
	public class TTrack {
		public int id;
		public int catID;
		public String title;
		public String titleRU;
		public String text;
		public String textRU;
		public String author;
		public String authorRU;
		public float trackVolume;
		public float bpm;
		public boolean playing;
		public String name;
		public String dir;
		public String url;
		public int previewLength;
		public boolean headphones;
		public int source; // 0 - assets / 1 - user file / 2 - uri
		public int type;
		public int soundPack;
		// subchannels
		public int subchannelsCount;
		public int subchannel1Start;
		public int subchannel2Start;
		public int subchannel3Start;
		public int subchannel4Start;
		public int subchannel5Start;
		public boolean unlock;
		
		public TTrack(int catID) {
			id = -1;
			previewLength = 1000 * 60;
			soundPack = -1;
			unlock = true; // for user tracks
			title = null;
			titleRU = null;
			text = null;
			textRU = null;
			author = null;
			authorRU = null;
			name = null;
			dir = null;
			url = null;
			// Default volume, which playTrack copies into channelVolume.
			trackVolume = 0.5f;
			bpm = 100f;
			playing = false;
			headphones = false;
			source = 0;
			subchannelsCount = 0;
			subchannel1Start = 0;
			subchannel2Start = 0;
			subchannel3Start = 0;
			subchannel4Start = 0;
			subchannel5Start = 0;
			
			this.catID = catID;
		}
	
		/**
		 * sd gives an empty dir. Any other name gives <category path>/<name>, looking the category
		 * up by catID, and throws NullPointerException when no category has that id.
		 */
		public void configure(String categoryName) {
			this.name = categoryName;

			if(categoryName.compareToIgnoreCase("sd") == 0) {
				this.dir = "";
				return;
			}
			
			TCategory category = getCategoryById(catID);
			this.dir = category.path + "/" + categoryName;
		}
		
		public float getVolume() {
			return trackVolume;
		}
		
		/**
		 * Stores the volume and pushes it to the track's channels.
		 */
		public void setVolume(float trackVolume) {
			this.trackVolume = trackVolume;
			
			setTrackVolume(this, this.trackVolume);
		}
		
		public String getUrl() {
			return url;
		}
		
		public String getFileNameNoExt() {
			return dir + "/" + name;
		}
		
		public String getDisplayName(int locale) {
			if(locale == 1 && titleRU != null) {
				return titleRU;
			}
			
			return title;
		}
		
		public String getDisplayText(int locale) {
			if(locale == 1 && textRU != null) {
				return textRU;
			}
			
			return text;
		}
		
		public String getDisplayTextAuthor(int locale) {
			if(locale == 1 && authorRU != null) {
				return authorRU;
			}
			
			return author;
		}
		
		/**
		 * Throws NullPointerException when catID matches no category id.
		 */
		public String getTrackCategoryDir() {
			return getCategoryById(catID).path;
		}
	}
	
	/**
	 * One timeline voice with two MediaPlayers. nextMPlayer holds the prepared player the next
	 * sound starts on, currentMPlayer the one sounding, and each sound start swaps them. The 0/1
	 * arrays hold each player's volume and fade, while channelFade fades the whole channel.
	 */
	public class TAudioChannel {
		
		// track
		public int track;
		
		public MediaPlayer[] mplayer = new MediaPlayer[2];
		
		// order
		public int currentMPlayer;
		public int nextMPlayer;
		
		public float channelVolume;
		public int trackPosition;
		public int trackStartPosition;
		public long trackStartTime;
		public int trackOffsetTime;
		/**
		 * Extra ms from random mute delays, added to every record time until EV_END resets it.
		 */
		public int trackDeltaTime;
		
		//prepare media player
		public int prepareMediaPlayerEvent;
		public int prepareMediaPlayerIndex;
		public int prepareMediaPlayerSound;
		
		// sound fade
		public float soundVolume[];
		public int currentSound[];
		
		public int soundFade[];
		public int soundFadeStep[];
		public int soundFadePosition[];
		public int soundFadeEvent[];
		
		public float soundFadeVolume[];
		public float soundFadeOutFrom[];
		
		public int channelFade;
		public int channelFadeStep;
		public int channelFadePosition;
		public int channelFadeEvent;
		public float channelFadeVolume;
		public float channelFadeOutFrom;
		
		/**
		 * Set by setVolume and cleared by run() once it reapplies the volume.
		 */
		public boolean flagVolume;
		
		// status
		public int state;
		
		/**
		 * Label slots indexed by the label id written in label and loop records.
		 */
		public Loop labels[];
		
		public TAudioChannel() {
			
			soundVolume = new float[2];
			currentSound = new int[2];
			
			soundFadeStep = new int[2];
			soundFade = new int[2];
			soundFadePosition = new int[2];
			soundFadeEvent = new int[2];

			soundFadeVolume = new float[2];
			soundFadeOutFrom = new float[2];
			
			
			labels = new Loop[LOOP_LABELS];
			for(int i = 0; i < LOOP_LABELS; i++) {
				labels[i] = new Loop();
			}
			
			reset();
		}
		
		/**
		 * Releases both players and returns every field to its idle value. CHANNEL_STATE_EMPTY
		 * makes isEmpty true, so playTrack can reuse the channel. With current 1 and next 0, the
		 * first sound starts on player 0.
		 */
		public void reset() {
			// clear
			if(mplayer[0] != null) {
				mplayer[0].release();
				mplayer[0] = null;
			}
			
			if(mplayer[1] != null) {
				mplayer[1].release();
				mplayer[1] = null;
			}
			
			track = -1;
			
			currentMPlayer = 1;
			nextMPlayer = 0;
			channelVolume = 0.5f;
			
			trackPosition = 0;
			trackStartPosition = 0;
			trackStartTime = 0;
			trackOffsetTime = 0;
			trackDeltaTime = 0;
			
			channelFadeVolume = 1.0f;
			channelFadeOutFrom = 1.0f;
			
			channelFade = 0;
			channelFadeStep = 0;
			channelFadePosition = 0;
			channelFadeEvent = Integer.MAX_VALUE;
			flagVolume = false;
			
			soundVolume[0] = 1.0f;
			soundVolume[1] = 1.0f;
			
			currentSound[0] = -1;
			currentSound[1] = -1;
			
			soundFade[0] = 0;
			soundFade[1] = 0;
			
			soundFadeStep[0] = 0;
			soundFadeStep[1] = 0;
			
			soundFadePosition[0] = 0;
			soundFadePosition[1] = 0;
			
			soundFadeEvent[0] = Integer.MAX_VALUE;
			soundFadeEvent[1] = Integer.MAX_VALUE;
			
			soundFadeVolume[0] = 1.0f;
			soundFadeVolume[1] = 1.0f;
			
			soundFadeOutFrom[0] = 1.0f;
			soundFadeOutFrom[1] = 1.0f;
			
			// prepare mplayer to switch
			prepareMediaPlayerEvent = Integer.MAX_VALUE;
			prepareMediaPlayerIndex = -1;
			prepareMediaPlayerSound = -1;
			
			state = CHANNEL_STATE_EMPTY;
		}
		
		public void setVolume(float vol) {
			channelVolume = vol;
			flagVolume = true;
		}
		
		public float getVolume() {
			return channelVolume;
		}
		
		public boolean isEmpty() {
			if(state == CHANNEL_STATE_EMPTY || state == THREAD_STATE_FREE) return true;
			
			return false;
		}
		
		/**
		 * With current 1 and next 0 it gives current 0 and next 1, and back on the next call.
		 */
		public void SwitchMPlayer() {
			currentMPlayer = nextMPlayer;
			nextMPlayer = 1 - currentMPlayer;
		}
		
		/**
		 * Prepares the first sound in player 0 and schedules the second for player 1 at 1000 ms. A
		 * fadeInTime above 0 gives a linear fade-in of that many ms.
		 */
		public void startPlay(AssetManager assetManager, int fadeInTime, int globalTime) {
			// Only a channel that is being started or is empty is accepted; otherwise nothing
			// changes.
			if(state != CHANNEL_STATE_START && state != CHANNEL_STATE_EMPTY) return;

			currentMPlayer = 1;
			nextMPlayer = 0;
			
			// first event for player
			int sound = getNextSoundFromTimeline(this, trackStartPosition, 1);
			
			// start from begin
			if(mplayer[nextMPlayer] != null) {
				mplayer[nextMPlayer].release();
				mplayer[nextMPlayer] = null;
			}
			
			if(sound >= 0) {
				try {
					String soundFile = sounds.get(sound).fullFileName;
					
					mplayer[nextMPlayer] = new MediaPlayer();
					mplayer[nextMPlayer].setAudioStreamType(AudioManager.STREAM_MUSIC);
					switch(sounds.get(sound).source) {
						case 0: // assets
							AssetFileDescriptor descriptor = assetManager.openFd(soundFile);
							mplayer[nextMPlayer].setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
							descriptor.close();
							
							break;
						case 1: // user file
							mplayer[nextMPlayer].setDataSource(soundFile);
							break;
						case 2: // uri
							mplayer[nextMPlayer].setDataSource(context, Uri.parse(soundFile));
							break;
					}
					
					// prepare player for begin
					mplayer[nextMPlayer].prepare();
				} catch (Exception e) {}
			}
			
			prepareMediaPlayerIndex = currentMPlayer;
			prepareMediaPlayerSound = getNextSoundFromTimeline(this, trackStartPosition, 2);
			prepareMediaPlayerEvent = 1000;
			
			// events
			trackStartTime = System.currentTimeMillis();
			trackOffsetTime = 0;
			trackDeltaTime = 0;
			trackPosition = trackStartPosition;
			
			// fade in from start
			channelFadeVolume = 1.0f;
			channelFadeOutFrom = 1.0f;
			
			// A 2000 ms fade-in gives 100 steps 20 ms apart on the absoluteOffset clock, starting
			// from volume 0.
			if(fadeInTime > 0) { // fade in
				channelFade = EV_FADE_LIN_IN;
				channelFadePosition = 1;
				channelFadeStep = fadeInTime / 100;
				channelFadeEvent = globalTime + channelFadeStep;
				channelFadeVolume = 0f;
			}
			
			soundFade[0] = 0;
			soundFade[1] = 0;
			
			state = THREAD_STATE_START; // start
		}
		
		/**
		 * A fadeOutTime above 0 starts a log fade-out from the channel's present fade volume and
		 * marks it THREAD_STATE_STOP; run() frees it after step 100. 0 or less resets the channel
		 * at once and releases its players. stopFrom adds that many ms before the first step.
		 */
		public void stopPlay(int fadeOutTime, int stopFrom) {
			// from now
			if(fadeOutTime > 0) {
				if(channelFade != 0) channelFadeOutFrom = getFadeVolume(channelFade, channelFadePosition);
				else channelFadeOutFrom = 1.0f;
				
				channelFade = EV_FADE_LOG_OUT;
				channelFadePosition = 0;
				channelFadeStep = fadeOutTime / 100;
				channelFadeEvent = trackOffsetTime + stopFrom + channelFadeStep;
				channelFadeVolume = getFadeVolume(channelFade, channelFadePosition);
				
				state = THREAD_STATE_STOP; // stopping
			}
			// immediately
			else {
				reset();
			}
		}
	}
	
	/**
	 * One loop label: the position playback jumps back to, the track time there and the repeats
	 * left. isLoop uses up a repeat, while testIsLoop only checks, for the look-ahead in
	 * getNextSoundFromTimeline.
	 */
	public class Loop {
		
		private boolean active;
		private int position;
		private int offset;
		private int count;
		
		public Loop() {
			active = false;
			position = 0;
			offset = 0;
			count = 0;
		}
		
		public void createLabel(int position, int offset, int count) {
			this.position = position;
			this.offset = offset;
			this.count = count;
			
			active = true;
		}
		
		/**
		 * With a count of 2 it returns true, true, then false. After that the label stays inactive
		 * until its label record is passed again.
		 */
		public boolean isLoop() {
			if(active == false) return false;
			
			if(count <= 0) {
				active = false;
				return false;
			}
			
			count--;
			return true;
		}
		
		public boolean testIsLoop() {
			if(active == false) return false;
			
			if(count <= 0) {
				return false;
			}
			
			return true;
		}
		
		public int getLabelOffset() {
			return this.offset;
		}
		
		public int getLabelPosition() {
			return this.position;
		}
	}
	
	/**
	 * Sleep timer on the absoluteOffset clock. set starts it, dec recomputes the ms left each
	 * pass, fade reports once when under five minutes remain, and reset turns it off and clears
	 * the player fade.
	 */
	public class Timer {
		public int end;
		public int value;
		public boolean fade;
		public boolean on;
		
		public Timer() {
			end = 0;
			value = Integer.MAX_VALUE;
			fade = false;
			on = false;
		}
		
		/**
		 * set(30) gives value 1800000 ms, ending 30 minutes after the current absoluteOffset.
		 */
		public void set(int minutes) {
			value = minutes * 1000 * 60;
			end = absoluteOffset + value;
			fade = false;
			on = true;
		}
		
		public boolean fade() {
			if(!on || fade) return false;
			// 300000 ms equals the 100 steps of 3000 ms of the player fade that run() starts.
			if(value < 1000 * 60 * 5 && !fade) {
				fade = true;
				return true;
			}
			
			return false;
		}
		
		public boolean end() {
			if(!on || value <= 0) return true;
			return false;
		}
		
		public void dec() {
			if(on) {
				value = end - absoluteOffset;
			}
		}
		
		public int get() {
			if(on) {
				return value;
			}
			
			return -1;
		}
		
		public void reset() {
			playerFade = 0;
			playerFadeEvent = Integer.MAX_VALUE;
			value = Integer.MAX_VALUE;
			on = false;
		}
		
		/**
		 * Adds 1 to the truncated minutes: 90000 ms shows 2 and 59999 ms shows 1. Returns -1 when
		 * the timer is off.
		 */
		public int getScreenTimer() {
			if(on) {
				return value / 1000 / 60 + 1;
			}
			
			return -1;
		}
	}
	
	/**
	 * Returns the offset-th sound or mute code counting from trackPosition, so 1 is the item at or
	 * after it and 2 the one after. It follows loop records whose label still has repeats without
	 * using them up, and wraps at EV_END to the channel's first record. A mute returns EV_MUTE.
	 */
	public int getNextSoundFromTimeline(TAudioChannel channel, int trackPosition, int offset) {
		int timeLineOffset = trackPosition;
		int sound = -1;
		
		while(sound < 0 && sound != EV_MUTE) {
			int event = audioData.getInt(timeLineOffset + 4);
			
			// sound or mute counts as a timeline item
			if((event >= 0 || event == EV_MUTE) && --offset == 0) {
				sound = event;
			}
			
			if(event == EV_LOOP) {
				int loopID = audioData.getInt(timeLineOffset + 8);
				if(channel.labels[loopID].testIsLoop()) {
					// Jumping to the label position minus 16 lands on that position after the +=
					// 16 below.
					timeLineOffset = channel.labels[loopID].getLabelPosition() - 16;
				}
			}
			
			timeLineOffset += 16;
			
			if(event == EV_END) {
				timeLineOffset = channel.trackStartPosition;
			}
		}
		
		return sound;
	}
	
	/**
	 * Same walk as getNextSoundFromTimeline, but returns the item's time plus trackDeltaTime.
	 */
	public int getNextSoundEventFromTimeline(TAudioChannel channel, int trackPosition, int offset) {
		int timeLineOffset = trackPosition;
		int eventTime = -1;
		
		while(eventTime < 0 && eventTime != EV_MUTE) {
			int event = audioData.getInt(timeLineOffset + 4);
			
			// sound or mute counts as a timeline item
			if((event >= 0 || event == EV_MUTE) && --offset == 0) {
				eventTime = audioData.getInt(timeLineOffset) + channel.trackDeltaTime;
			}
			
			if(event == EV_LOOP) {
				int loopID = audioData.getInt(timeLineOffset + 8);
				if(channel.labels[loopID].testIsLoop()) {
					timeLineOffset = channel.labels[loopID].getLabelPosition() - 16;
				}
			}
			
			timeLineOffset += 16;
			
			if(event == EV_END) {
				timeLineOffset = channel.trackStartPosition;
			}
		}
		
		return eventTime;
	}

	/**
	 * The next step is trackOffsetTime + fadeStep unless that passes the time of the record 16
	 * bytes after trackPosition. In that case the overshoot is added to the time of the first
	 * sound or mute from the track start. Offset 9990, step 20 and a next record at 10000 give
	 * that first item's time + 10.
	 */
	public int getNextFadeStep(TAudioChannel channel, int trackPosition, int trackOffsetTime, int fadeStep) {
		int nextFadeStep = trackOffsetTime + fadeStep;
		
		int nextEvent = audioData.getInt(trackPosition + 16) + channel.trackDeltaTime;
		
		if(nextFadeStep <= nextEvent) {
			return nextFadeStep;
		}
		
		return getNextSoundEventFromTimeline(channel, channel.trackStartPosition, 1) + (nextFadeStep - nextEvent);
	}
	
	/**
	 * Curve value at step fadePosition of 100. LIN is linear, SIN a quarter sine or cosine, and
	 * LOG exponential: LOG_IN rises from about 0.0067 to 1, and LOG_OUT falls from 1 to about
	 * 0.0025. At step 50: LIN_IN 0.5, SIN_IN 0.707, LOG_IN 0.082, LOG_OUT 0.050. Any other code, 0
	 * included, gives 1.
	 */
	public float getFadeVolume(int fadeType, int fadePosition) {
		float position = fadePosition / 100f;
		
		float volume = 0;
		
		switch(fadeType) {
			case EV_FADE_LIN_IN:
				volume = position;
				break;
			case EV_FADE_LIN_OUT:
				volume = 1f - position;
				break;
			case EV_FADE_SIN_IN:
				volume = (float)Math.sin(position * Math.PI/2.0);
				break;
			case EV_FADE_SIN_OUT:
				volume = (float)Math.cos(position * Math.PI / 2.0);
				break;
			case EV_FADE_LOG_IN:
				volume = (float)Math.exp(position * 5.0 - 5.0);
				break;
			case EV_FADE_LOG_OUT:
				volume = (float)Math.exp(position * -6.0f);
				break;
			default:
				volume = 1;
			break;
		}
		
		return volume;
	}
	
	/**
	 * Logs length ints from buff starting at byte pos, comma-separated. Absolute getInt reads
	 * leave the buffer position unchanged.
	 */
	public void debugData(ByteBuffer buff, int pos, int length) {
		String str = String.valueOf(buff.getInt(pos));
		
		for(int i = 1; i < length; i++) {
			str += ", " + String.valueOf(buff.getInt(i * 4 + pos));
		}
		
		Log.e(LOG, str);
	}
	
	public void debugInfo(String str) {
		Log.e(LOG, str);
	}
}
