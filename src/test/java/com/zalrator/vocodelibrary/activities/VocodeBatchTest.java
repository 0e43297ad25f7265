/*
 * Runs the batch vocoder end to end and checks the output files it writes under /wavs: the "more"
 * file for 16 bands and the "less" file for 64. It also checks that vocoding a spectrum against
 * itself with normalizing gives it back, that a reset provider repeats its first window, and that
 * a missing carrier writes no file. The output files are deleted after each test, so every
 * existence check sees only what that test wrote.
 */
package com.zalrator.vocodelibrary.activities;

import android.content.Context;
import android.content.Intent;

import com.zalrator.vocodelibrary.audio.buffers.DoubleSoundBuffer;
import com.zalrator.vocodelibrary.audio.buffers.VocodedBufferProvider;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VocodeBatchTest extends Harness {
  static final File MORE = new File("/wavs/alien_jordan_more.wav");
  static final File LESS = new File("/wavs/alien_jordan_less.wav");

  @After
  public void removeOutputs() {
    MORE.delete();
    LESS.delete();
  }

  /**
   * Only create() is run, so the asserts after it rely on the work being done, and finish()
   * called, inside onCreate. The modulator asset is the same for every call.
   */
  static VocodeBatchActivity batch(String carrier, Integer bandCount) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), VocodeBatchActivity.class)
        .putExtra("carrier", carrier).putExtra("modulator", "modulators/ShootEyeOut.wav");
    // A null count leaves the extra out, so the activity's own default is what gets exercised.
    if (bandCount != null)
      intent.putExtra("band_count", (int) bandCount);
    return Robolectric.buildActivity(VocodeBatchActivity.class, intent).create().get();
  }

  @Test
  public void vocodesTheModulatorAgainstTheCarrierIntoAWaveInRange() throws Exception {
    VocodeBatchActivity activity = batch("alien.wav", 16);
    assertTrue(activity.isFinishing());
    short[] vocoded = readWav(MORE, 22050);
    // ShootEyeOut.wav holds 41569 samples: (41569 - 512) / 512 = 80 windows of 512 new samples.
    assertEquals(80 * 512, vocoded.length);
    int peak = 0;
    for (short s : vocoded)
      peak = Math.max(peak, Math.abs(s));
    // Wrapped samples spread over the whole range and reach full scale.
    assertTrue(peak > 1000 && peak < 30000);
    short[] carrier = readWav(new File("src/main/assets/alien.wav"), 22050);
    // The output must differ from the carrier over the carrier's length; copyOf pads with zeros if
    // the output is shorter.
    assertFalse(Arrays.equals(carrier, Arrays.copyOf(vocoded, carrier.length)));

    batch("alien.wav", 64);
    assertTrue(LESS.exists());

    // Without a band_count extra the batch keeps its 16 bands.
    MORE.delete();
    batch("alien.wav", null);
    assertArrayEquals(vocoded, readWav(MORE, 22050));
  }

  @Test
  public void aSpectrumVocodedAgainstItselfWithNormalizingComesBackUnchanged() {
    double[] spectrum = new double[1024];
    // A fixed seed makes the spectrum, and so any failure, repeatable.
    Random random = new Random(1);
    // The Nyquist value (index 1) and the top bin stay zero: only the top band counts them.
    for (int i = 0; i < spectrum.length - 2; i++)
      spectrum[i] = i == 1 ? 0 : random.nextDouble();
    // Separate clones keep the expected array and the two buffers apart, so the compare checks
    // what vocode left in the modulator buffer.
    DoubleSoundBuffer modulator = new DoubleSoundBuffer(spectrum.clone(), 22050);
    modulator.vocode(new DoubleSoundBuffer(spectrum.clone(), 22050), 16, 1.0, true);
    assertArrayEquals(spectrum, modulator.getBuffer(), 1e-9);
  }

  @Test
  public void vocodingAgainAfterAResetGivesTheSameWindows() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    VocodedBufferProvider carrier = new VocodedBufferProvider(app.getAssets().open("alien.wav"), 22050);
    VocodedBufferProvider modulator = new VocodedBufferProvider(app.getAssets().open("modulators/ShootEyeOut.wav"), 22050);
    modulator.vocode(carrier.getWindows(), 1.0, true);
    // Cloned so the saved window stays fixed whatever later calls do with the returned array.
    double[] first = modulator.getNextBuffer(null, 1.0).getBuffer().clone();
    modulator.resetBufferIndex(true);
    modulator.vocode(carrier.getWindows(), 1.0, true);
    assertArrayEquals(first, modulator.getNextBuffer(null, 1.0).getBuffer(), 1e-9);
  }

  @Test
  public void aMissingCarrierWritesNothing() {
    VocodeBatchActivity activity = batch("missing.wav", 16);
    assertTrue(activity.isFinishing());
    assertFalse(new File("/wavs/missing_jordan_more.wav").exists());
  }
}
