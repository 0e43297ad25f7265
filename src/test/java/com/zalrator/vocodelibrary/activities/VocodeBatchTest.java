package com.zalrator.vocodelibrary.activities;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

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

  static VocodeBatchActivity batch(String carrier, int bandCount) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), VocodeBatchActivity.class)
        .putExtra("carrier", carrier).putExtra("modulator", "modulators/ShootEyeOut.wav").putExtra("band_count", bandCount);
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
    assertFalse(Arrays.equals(carrier, Arrays.copyOf(vocoded, carrier.length)));

    batch("alien.wav", 64);
    assertTrue(LESS.exists());
  }

  @Test
  public void aMissingCarrierWritesNothing() {
    VocodeBatchActivity activity = batch("missing.wav", 16);
    assertTrue(activity.isFinishing());
    assertFalse(new File("/wavs/missing_jordan_more.wav").exists());
  }
}
