package com.zalrator.vocodelibrary.activities;

import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.activities.RecordAndVocodeActivity.RecordAndVocodeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup for the app's tests: a paced microphone fed through ShadowAudioRecord, a speaker
 * that keeps what AudioTrack is given as shorts, and helpers to wait on the app's own threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.Speaker.class)
public abstract class Harness {
  /** ShadowAudioTrack hears byte writes only; the app writes shorts, which this keeps. */
  @Implements(AudioTrack.class)
  public static class Speaker extends ShadowAudioTrack {
    /**
     * Static so tests can read it; every access synchronizes on it, since playback writes while
     * tests read.
     */
    static final ByteArrayOutputStream heard = new ByteArrayOutputStream();

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
      // Stored little-endian, matching what shorts() decodes.
      ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
      bytes.asShortBuffer().put(data, offset, size);
      synchronized (heard) {
        heard.write(bytes.array(), 0, size * 2);
      }
      // Reports every short as written.
      return size;
    }
  }

  interface Signal {
    short sample(long n, int rate);
  }

  @Before
  public void feedMicrophone() {
    clearHeard();
    // Each test starts with nothing heard and the default tone on the microphone; a test may call
    // feed again to replace it.
    feed(Harness::microphoneSample);
  }

  /**
   * Feeds the microphone with the signal, paced at the record's own rate. ShadowAudioRecord asks
   * for a source on every read, so each AudioRecord keeps its own to go on where it stopped.
   */
  static void feed(Signal signal) {
    // Keyed by AudioRecord so each record keeps its own sample index n; a new record starts at 0,
    // which lets tests compare sample i with microphoneSample(i).
    Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new ConcurrentHashMap<>();
    ShadowAudioRecord.setSourceProvider(audioRecord -> sources.computeIfAbsent(audioRecord,
        record -> new ShadowAudioRecord.AudioRecordSource() {
      long n = 0;

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++)
          data[offset + i] = signal.sample(n++, record.getSampleRate());
        try {
          // Sleeps as long as the samples last, e.g. 4410 samples at 44100 Hz take 100 ms, so
          // recorded length follows wall time.
          Thread.sleep(size * 1000L / record.getSampleRate());
        } catch (InterruptedException e) {
          // Restores the interrupt flag so the reading thread can still see it.
          Thread.currentThread().interrupt();
        }
        return size;
      }
    }));
  }

  @After
  public void clearMicrophone() {
    ShadowAudioRecord.clearSource();
  }

  /** A voice-like test tone, 200 Hz plus 1200 Hz. */
  static short microphoneSample(long n, int rate) {
    // Peaks stay under 9000, within short range, so the cast never wraps.
    double t = (double) n / rate;
    return (short) (6000 * Math.sin(2 * Math.PI * 200 * t) + 3000 * Math.sin(2 * Math.PI * 1200 * t));
  }

  static short[] heard() {
    synchronized (Speaker.heard) {
      return shorts(Speaker.heard.toByteArray(), 0);
    }
  }

  static void clearHeard() {
    synchronized (Speaker.heard) {
      Speaker.heard.reset();
    }
  }

  static short[] shorts(byte[] bytes, int offset) {
    // An odd trailing byte is dropped.
    short[] samples = new short[(bytes.length - offset) / 2];
    ByteBuffer.wrap(bytes, offset, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
    return samples;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main looper until the condition holds, for at most 20 seconds. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      idle();
      if (condition.getAsBoolean())
        return;
      // Fails the test rather than hanging once the deadline passes.
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  static RecordAndVocodeActivity startRecordScreen(String carrier, int imageId) throws InterruptedException {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordAndVocodeActivity.class)
        .putExtra("carrier", carrier).putExtra("image_id", imageId);
    RecordAndVocodeActivity activity = Robolectric.buildActivity(RecordAndVocodeActivity.class, intent).setup().get();
    // Returns only once the fragment has its recorder, which is not yet set right after setup.
    waitFor(() -> fragment(activity).recorder != null);
    return activity;
  }

  static RecordAndVocodeFragment fragment(RecordAndVocodeActivity activity) {
    return (RecordAndVocodeFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
  }

  /** The bytes of a 16-bit mono WAV after a check of its 44-byte header; returns its samples. */
  static short[] readWav(File file, int rate) throws IOException {
    byte[] bytes = new byte[(int) file.length()];
    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
      in.readFully(bytes);
    }
    // Offsets of the 44-byte PCM header: RIFF size at 4 (file length minus 8), format 20, channels
    // 22, rate 24, bits 34, data size 40.
    ByteBuffer header = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(bytes, 0, 4));
    assertEquals("WAVE", new String(bytes, 8, 4));
    assertEquals(1, header.getShort(20));
    assertEquals(1, header.getShort(22));
    assertEquals(rate, header.getInt(24));
    assertEquals(16, header.getShort(34));
    assertEquals("data", new String(bytes, 36, 4));
    assertEquals(bytes.length - 44, header.getInt(40));
    assertEquals(bytes.length - 8, header.getInt(4));
    return shorts(bytes, 44);
  }
}
