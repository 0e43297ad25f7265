/*
 * Drives the record screen through its toggle buttons against the harness's paced test tone and
 * checks what reaches the speaker. The recorded WAV must match the tone sample for sample,
 * playback must differ per carrier and effect setting, dry playback must be the delayed tone, and
 * the speed slider must shorten what is played. The record and play helpers are shared with the
 * saving tests.
 */
package com.zalrator.vocodelibrary.activities;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.Chronometer;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.activities.RecordAndVocodeActivity.RecordAndVocodeFragment;
import com.zalrator.vocodelibrary.audio.VocodeAudioTrack;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordAndPlayTest extends Harness {

  static void record(RecordAndVocodeActivity activity, long millis) throws InterruptedException {
    RecordAndVocodeFragment fragment = fragment(activity);
    ToggleButton record = activity.findViewById(R.id.record_stop_button);
    record.performClick();
    // Waiting on the recorder's state, not just the click, makes the sleep measure recording time
    // rather than start-up.
    waitFor(() -> fragment.recorder.getState() == VocodeAudioTrack.STATE_RECORDING);
    Thread.sleep(millis);
    record.performClick();
    // Returning only once the recorder is waiting again keeps the next step from racing the end of
    // the recording.
    waitFor(() -> fragment.recorder.getState() == VocodeAudioTrack.STATE_WAITING);
  }

  static short[] play(RecordAndVocodeActivity activity) throws InterruptedException {
    // Clearing first makes the returned samples belong to this playback only.
    clearHeard();
    ToggleButton play = activity.findViewById(R.id.play_pause_button);
    play.performClick();
    assertTrue(play.isChecked());
    // The play button unchecks itself when playback ends, and that is what this waits for.
    waitFor(() -> !play.isChecked());
    // Once playback has ended, what was heard can be saved.
    assertTrue(activity.findViewById(R.id.save_send_button).isEnabled());
    return heard();
  }

  @Test
  public void recordsTheMicrophoneIntoTheTemporaryWaveWhileTheChronometerRuns() throws Exception {
    RecordAndVocodeActivity activity = startRecordScreen("alien.wav", R.drawable.icon_alien);
    RecordAndVocodeFragment fragment = fragment(activity);
    ToggleButton record = activity.findViewById(R.id.record_stop_button);
    Chronometer chronometer = activity.findViewById(R.id.chronometer);

    // Advancing the looper clock by five seconds moves elapsedRealtime on, so a chronometer base
    // left over from screen start would fall before pressed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    long pressed = SystemClock.elapsedRealtime();
    record.performClick();
    // chronoState 1 is started; the chronometer then restarts from zero on the UI thread.
    waitFor(() -> fragment.chronoState == 1);
    idle();
    assertTrue(ShadowToast.showedToast(activity.getString(R.string.recording_started)));
    assertTrue(chronometer.getBase() >= pressed);
    assertFalse(((ToggleButton) activity.findViewById(R.id.play_pause_button)).isEnabled());
    Thread.sleep(400);
    record.performClick();
    waitFor(() -> fragment.recorder.getState() == VocodeAudioTrack.STATE_WAITING);
    assertEquals(0, fragment.chronoState);

    File wav = fragment.recorder.getTemporaryFile(activity);
    int rate = 44100;
    short[] samples = readWav(wav, rate);
    // 400 ms at 44100 Hz is about 17,640 samples; requiring more than 8,820 (0.2 s) leaves room
    // for thread start-up.
    assertTrue(samples.length > rate / 5);
    for (int i = 0; i < samples.length; i++)
      assertEquals(microphoneSample(i, rate), samples[i]);
    assertTrue(((ToggleButton) activity.findViewById(R.id.play_pause_button)).isEnabled());
  }

  @Test
  public void playsTheRecordingVocodedAgainstTheCarrierAndDryWithNone() throws Exception {
    RecordAndVocodeActivity activity = startRecordScreen("alien.wav", R.drawable.icon_alien);
    record(activity, 500);
    short[] alien = play(activity);
    assertTrue(alien.length > 1000);

    Gallery gallery = activity.findViewById(R.id.gallery);
    // Gallery position 2 is the organ carrier, as the image confirms, and position 0 below is no
    // carrier.
    gallery.setSelection(2);
    idle();
    assertEquals(R.drawable.icon_organ,
        shadowOf(((ImageView) activity.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
    short[] organ = play(activity);

    gallery.setSelection(0);
    idle();
    short[] dry = play(activity);

    // Dry playback gives back the microphone's samples, one half window (512) late.
    for (int i = 2048; i < 4096; i++)
      assertEquals(microphoneSample(i - 512, 44100), dry[i], 2);
    assertFalse(Arrays.equals(alien, dry));
    assertFalse(Arrays.equals(alien, organ));
  }

  @Test
  public void playWithNothingRecordedToastsAndReleasesTheButton() throws Exception {
    RecordAndVocodeActivity activity = startRecordScreen("alien.wav", R.drawable.icon_alien);
    assertEquals(0, play(activity).length);
    assertEquals(activity.getString(R.string.could_not_play), ShadowToast.getTextOfLatestToast());
    assertTrue(((ToggleButton) activity.findViewById(R.id.record_stop_button)).isEnabled());
  }

  @Test
  public void speedSliderAndEffectDialChangeWhatPlayWrites() throws Exception {
    RecordAndVocodeActivity activity = startRecordScreen("alien.wav", R.drawable.icon_alien);
    record(activity, 500);
    short[] untouched = play(activity);

    // The dial starts at 50, and that is the effect in use before it is first moved.
    SeekBar dial = activity.findViewById(R.id.band_count_seeker);
    dial.setProgress(100);
    short[] fullEffect = play(activity);
    dial.setProgress(50);
    // Moving the dial back to 50 must give back the very same samples, so the output depends only
    // on the current settings and not on earlier plays.
    assertArrayEquals(untouched, play(activity));
    assertFalse(Arrays.equals(untouched, fullEffect));

    ((SeekBar) activity.findViewById(R.id.slow_fast_seeker)).setProgress(100);
    idle();
    assertEquals("Speed: 2.0x", ShadowToast.getTextOfLatestToast());
    // Progress 100 is 2.0x speed, so the output should be about half as long, to within 50
    // samples.
    assertEquals(untouched.length / 2.0, play(activity).length, 50);
  }
}
