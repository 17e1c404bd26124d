/*
 * Tests the audio side of the engine bridge. AEEMediaPlayer is checked for music, sound effects
 * and streamed AMR voice, AEEMediaRecorder for microphone recording, and AEEAmrEncoder and
 * AEEAmrDecoder for the codec. Playback, loading and recording run on background threads, so the
 * tests poll with StartTest.waitFor and read the engine messages logged under "aee" through
 * engine(). PCM test signals come from tone() and AMR data from amr(), both built on 320-byte
 * frames.
 */
package com.zm.aee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.*;
import android.os.Environment;
import android.os.Looper;
import com.zm.qyhjfkb.StartTest;
import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.zip.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	private static List<String> engine(String prefix) {
		List<String> out = new ArrayList<>();
		// The log is copied first, since playback and recording threads may log while it is read.
		// substring(19) removes "engine sendMessage ".
		for (ShadowLog.LogItem i : new ArrayList<>(ShadowLog.getLogsForTag("aee"))) {
			if (i.msg.startsWith("engine sendMessage " + prefix)) out.add(i.msg.substring(19));
		}
		return out;
	}

	/** n frames of a 440 Hz tone, 8 kHz 16-bit little-endian. */
	private static byte[] tone(int n) {
		// Each frame is 160 samples of 2 bytes, so tone(10) is 3200 bytes. The low byte goes
		// first, then the high byte.
		byte[] b = new byte[n * 320];
		for (int k = 0; k < n * 160; k++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * k / 8000));
			b[2 * k] = (byte) s;
			b[2 * k + 1] = (byte) (s >> 8);
		}
		return b;
	}

	private static byte[] amr(int mode, byte[] pcm) {
		AEEAmrEncoder enc = new AEEAmrEncoder(mode);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] frame = new byte[32];
		// Each 320-byte PCM frame is encoded into the 32-byte buffer, and only the returned length
		// is kept. pcm length must be a multiple of 320.
		for (int p = 0; p < pcm.length; p += 320) out.write(frame, 0, enc.encode(pcm, p, 320, frame));
		enc.release();
		return out.toByteArray();
	}

	@Test
	public void musicPlaysPausesLoopsAndTellsItsEnd() throws Exception {
		String path = Environment.getExternalStorageDirectory() + "/zmaee/data/qyhjfkb/res/music/7";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AEEMediaPlayer mp = new AEEMediaPlayer();
		mp.playMusic(7, 0);
		MediaPlayer p = ReflectionHelpers.getField(mp, "mMediaPlayer");
		ShadowMediaPlayer sp = shadowOf(p);
		assertEquals(DataSource.toDataSource(path), sp.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, sp.getState());
		assertFalse(p.isLooping());
		// Volume runs from 0 to 100 and is set on the player as a fraction. It starts at 50,
		// giving 0.5.
		assertEquals(0.5f, sp.getLeftVolume(), 0.001);
		mp.pauseMusic();
		assertEquals(ShadowMediaPlayer.State.PAUSED, sp.getState());
		mp.resumeMusic();
		assertEquals(ShadowMediaPlayer.State.STARTED, sp.getState());
		// 50 + 70 is clamped to 100, giving 1.0. 100 − 130 is clamped to 0.
		mp.setMusicVolumeChange(70);
		assertEquals(1f, sp.getRightVolume(), 0.001);
		mp.setMusicVolumeChange(-130);
		assertEquals(0, mp.getMusicVolume());
		mp.setMusicVolume(30);
		assertEquals(0.3f, sp.getLeftVolume(), 0.001);
		ShadowLog.reset();
		// Idling 2 s runs past the 1000 ms length given in MediaInfo, so the completion must send
		// one engine message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Arrays.asList("17 32767 null"), engine(""));

		// Playing again releases the old player (END) and makes a looping one that keeps volume
		// 0.3.
		mp.playMusic(7, 1);
		assertEquals(ShadowMediaPlayer.State.END, sp.getState());
		MediaPlayer looped = ReflectionHelpers.getField(mp, "mMediaPlayer");
		assertTrue(looped.isLooping());
		assertEquals(0.3f, shadowOf(looped).getLeftVolume(), 0.001);
		ShadowLog.reset();
		// A looping player is still STARTED after 5 s, and stopping it sends no end message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(looped).getState());
		mp.stopMusic();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(looped).getState());
		assertEquals(0, engine("").size());
	}

	@Test
	public void soundEffectsLoadFromFilesAndAssetsZipPlayAndUnload() throws Exception {
		File dir = Files.createTempDirectory("snd").toFile();
		// b.ogg exists on disk, while a.ogg exists only inside assets.zip in the same folder;
		// loading it must write the file out.
		String file = dir + "/b.ogg", inZip = dir + "/assets/s/a.ogg";
		Files.write(new File(file).toPath(), new byte[] {1, 2, 3});
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, "assets.zip")))) {
			z.putNextEntry(new ZipEntry("assets/s/a.ogg"));
			z.write(new byte[] {4, 5, 6});
		}
		AEEMediaPlayer mp = new AEEMediaPlayer();
		mp.setSoundVolume(80);
		// A sound that has not been loaded plays as id 0.
		assertEquals(0, mp.playSound(file, 0));
		mp.loadSound(file);
		mp.loadSound(inZip);
		// Loading is asynchronous, so play is retried until it returns a nonzero id.
		StartTest.waitFor("loaded", 5, () -> mp.playSound(inZip, 0) != 0);
		int id = mp.playSound(file, -1);
		assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(new File(inZip).toPath()));
		SoundPool pool = ReflectionHelpers.getField(mp, "mSoundPool");
		StartTest.waitFor("played", 5, () -> shadowOf(pool).wasPathPlayed(file));
		// Volume 80 becomes 0.8 on both channels, with priority 1, loop −1 and rate 1.
		assertEquals(Arrays.asList(new Playback(id, 0.8f, 0.8f, 1, -1, 1f)), shadowOf(pool).getPathPlaybacks(file));
		StartTest.waitFor("played", 5, () -> shadowOf(pool).wasPathPlayed(inZip));

		// Unloading one sound keeps the pool while another is still loaded. Unloading the last one
		// releases it, and a later load creates a new pool.
		mp.unloadSound(file);
		assertEquals(0, mp.playSound(file, 0));
		assertSame(pool, ReflectionHelpers.getField(mp, "mSoundPool"));
		mp.unloadSound(inZip);
		assertNull(ReflectionHelpers.getField(mp, "mSoundPool"));
		Thread.sleep(500);
		mp.loadSound(file);
		StartTest.waitFor("reloaded", 5, () -> mp.playSound(file, 0) != 0);
		SoundPool fresh = ReflectionHelpers.getField(mp, "mSoundPool");
		assertNotSame(pool, fresh);
		StartTest.waitFor("played again", 5, () -> shadowOf(fresh).wasPathPlayed(file));
	}

	/** SoundPool's shadow that also keeps the streams stopped. */
	@org.robolectric.annotation.Implements(SoundPool.class)
	public static class StopsKept extends ShadowSoundPool {
		static final List<Integer> stopped = new java.util.concurrent.CopyOnWriteArrayList<>();

		@org.robolectric.annotation.Implementation
		protected void stop(int streamID) {
			stopped.add(streamID);
		}
	}

	@Test
	@org.robolectric.annotation.Config(shadows = StopsKept.class)
	public void stopSoundEndsAPlayingLoopAndASoundRightAfterAStopPlays() throws Exception {
		String file = File.createTempFile("loop", ".ogg").getPath();
		AEEMediaPlayer mp = new AEEMediaPlayer();
		mp.loadSound(file);
		int[] id = new int[1];
		StartTest.waitFor("loaded", 5, () -> (id[0] = mp.playSound(file, -1)) != 0);
		SoundPool pool = ReflectionHelpers.getField(mp, "mSoundPool");
		StartTest.waitFor("looping", 5, () -> shadowOf(pool).wasPathPlayed(file));
		mp.stopSound(id[0]);
		// Only the looping stream, the first one played, must have been stopped.
		assertEquals(Arrays.asList(1), StopsKept.stopped);

		AEEPlaySound sounds = ReflectionHelpers.getField(mp, "mPlaySoundThread");
		shadowOf(pool).clearPlayed();
		// After the play task is stopped, a newly added task must still play.
		sounds.stopPlayTask();
		sounds.addTask(id[0], 0);
		StartTest.waitFor("played after the stop", 5, () -> shadowOf(pool).wasPathPlayed(file));
	}

	@Test
	public void streamedVoiceDecodesAppendsAndTellsItsEnd() throws Exception {
		// Ten MR0795 frames of 21 bytes each. The audio listener holds the first write, so the
		// second call reaches a stream that is still playing.
		byte[] voice = amr(AEEAmrEncoder.MR0795, tone(10));
		List<Integer> written = Collections.synchronizedList(new ArrayList<>());
		CountDownLatch hold = new CountDownLatch(1);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			assertEquals(8000, format.getSampleRate());
			written.add(data.length);
			try { hold.await(); } catch (InterruptedException e) { }
		});
		AEEMediaPlayer mp = new AEEMediaPlayer();
		ShadowLog.reset();
		int id = mp.playRealSound(0, voice, 0, voice.length, 0);
		StartTest.waitFor("first write", 5, () -> written.size() > 0);
		// Reusing the id appends 84 bytes, four more frames, to the same stream. 10 + 4 frames of
		// 320 decoded bytes gives the 14 × 320 checked below.
		assertEquals(id, mp.playRealSound(id, voice, 0, 21 * 4, 0));
		hold.countDown();
		StartTest.waitFor("the end", 5, () -> engine("22").size() > 0);
		assertEquals(Arrays.asList("22 " + id + " null"), engine(""));
		assertEquals(14 * 320, written.stream().mapToInt(Integer::intValue).sum());

		ShadowLog.reset();
		// Three looping streams get rising ids. Stopping one and then all must end each of them
		// without an engine end message.
		int a = mp.playRealSound(0, voice, 0, voice.length, 1);
		int b = mp.playRealSound(0, voice, 0, voice.length, 1);
		int c = mp.playRealSound(0, voice, 0, voice.length, 1);
		assertTrue(a > id && b > a && c > b);
		mp.stopRealSound(b);
		mp.stopAllRealSound();
		StartTest.waitFor("three stops", 5, () -> Collections.frequency(
				ShadowLog.getLogsForTag("aee").stream().map(i -> i.msg).collect(java.util.stream.Collectors.toList()),
				"real play finished") == 3);
		assertEquals(0, engine("").size());
	}

	@Test
	public void recordingSendsAmrFramesAtTheModeUntilStopped() throws Exception {
		byte[] sound = tone(50);
		List<AudioRecord> mics = new ArrayList<>();
		boolean[] overlap = {false};
		ShadowAudioRecord.setSourceProvider(rec -> {
			// The provider is called on each read, so a recorder is noted only the first time it
			// is seen.
			if (!mics.contains(rec)) { // asked on each read: a new recorder while another is unreleased overlaps
				for (AudioRecord m : mics) overlap[0] |= m.getState() != AudioRecord.STATE_UNINITIALIZED;
				mics.add(rec);
			}
			return new ShadowAudioRecord.AudioRecordSource() {
				int at = 0;
				public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
					// A 20 ms sleep paces reads like a live microphone, and the read position
					// wraps around the 50-frame tone.
					try { Thread.sleep(20); } catch (InterruptedException e) { }
					System.arraycopy(sound, at, b, off, len);
					at = (at + len) % sound.length;
					return len;
				}
			};
		});
		AEEMediaRecorder rec = new AEEMediaRecorder();
		ShadowLog.reset();
		rec.startAudioRecord(AEEAmrEncoder.MR0475);
		StartTest.waitFor("frames", 5, () -> engine("21").size() >= 3);
		// The first frame at MR0475 is expected as "21 13 32", and frames at MR1220 as "21 32 32".
		assertEquals("21 13 32", engine("21").get(0));
		rec.stopAudioRecord();
		rec.startAudioRecord(AEEAmrEncoder.MR1220);
		int before = engine("21").size();
		StartTest.waitFor("frames at 12.2", 5, () -> engine("21").size() >= before + 5);
		rec.stopAudioRecord();
		Thread.sleep(200);
		List<String> sent = engine("21");
		assertEquals(Arrays.asList("21 32 32", "21 32 32", "21 32 32", "21 32 32", "21 32 32"), sent.subList(before, before + 5));
		// After a further 300 ms the count must not change, which shows that stop ends the
		// sending.
		Thread.sleep(300);
		assertEquals(sent.size(), engine("21").size());
		// The first recorder was released before the second was made, and both end uninitialised.
		// The second records from MIC at 8000 Hz, mono and 16-bit.
		assertFalse(overlap[0]);
		assertEquals(2, mics.size());
		for (AudioRecord m : mics) assertEquals(AudioRecord.STATE_UNINITIALIZED, m.getState());
		AudioRecord mic = mics.get(1);
		assertEquals(MediaRecorder.AudioSource.MIC, mic.getAudioSource());
		assertEquals(8000, mic.getSampleRate());
		assertEquals(1, mic.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, mic.getAudioFormat());
	}

	@Test
	public void codecRoundTripsFramesAtEachMode() {
		byte[] pcm = tone(10);
		// Encoded frame sizes in bytes, indexed by mode − 1 from MR0475 to MR1220.
		int[] sizes = {13, 14, 16, 18, 20, 21, 27, 32};
		for (int mode = AEEAmrEncoder.MR0475; mode <= AEEAmrEncoder.MR1220; mode++) {
			byte[] voice = amr(mode, pcm);
			assertEquals(10 * sizes[mode - 1], voice.length);
			AEEAmrDecoder dec = new AEEAmrDecoder();
			byte[] out = new byte[pcm.length];
			byte[] frame = new byte[32], one = new byte[320];
			for (int f = 0; f < 10; f++) {
				System.arraycopy(voice, f * sizes[mode - 1], frame, 0, sizes[mode - 1]);
				assertEquals(320, dec.decode(frame, sizes[mode - 1], one));
				System.arraycopy(one, 0, out, f * 320, 320);
			}
			dec.release();
			double best = 0;
			// For lags 0 to 159 samples, samples 800 to 1599 of the input are compared with the
			// decoded output shifted by that lag. The best normalised correlation must exceed 0.9,
			// which allows for the codec's delay.
			for (int lag = 0; lag < 160; lag++) {
				double xy = 0, xx = 0, yy = 0;
				for (int k = 800; k < 1600 - lag; k++) {
					// Rebuilds a signed little-endian sample: the low byte is masked to 0–255, and
					// the high byte keeps its sign.
					double x = (short) ((pcm[2 * k] & 0xff) | (pcm[2 * k + 1] << 8));
					double y = (short) ((out[2 * (k + lag)] & 0xff) | (out[2 * (k + lag) + 1] << 8));
					xy += x * y; xx += x * x; yy += y * y;
				}
				best = Math.max(best, xy / Math.sqrt(xx * yy));
			}
			assertTrue("mode " + mode + " correlation " + best, best > 0.9);
		}
	}
}
