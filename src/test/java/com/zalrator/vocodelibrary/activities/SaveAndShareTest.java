/*
 * Checks saving and sharing from the record screen. A save writes the played samples into a WAV in
 * the app's external files folder, named after the carrier and tagged with any non-default effect
 * and speed. The same button then shares that file until a setting change makes it stale. Without
 * mounted storage nothing is written, and saving progress arrives as percentages. saveToDefault is
 * the shared path from the save button to the finished file.
 */
package com.zalrator.vocodelibrary.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.audio.buffers.DataOutputConsumer;
import com.zalrator.vocodelibrary.utilities.SavingProgressDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SaveAndShareTest extends Harness {

  /** Presses save, picks "Default" and waits for the label to show the saved file. */
  static File saveToDefault(RecordAndVocodeActivity activity) throws InterruptedException {
    ToggleButton save = activity.findViewById(R.id.save_send_button);
    assertTrue(save.isEnabled());
    save.performClick();
    AlertDialog where = ShadowAlertDialog.getLatestAlertDialog();
    // Item 0 of the location list is the default location.
    shadowOf(where).clickOnItem(0);
    TextView label = activity.findViewById(R.id.filename_textview);
    // Saving finishes off the main thread; the label ending in .wav is the sign that it is done.
    waitFor(() -> label.getText().toString().endsWith(".wav"));
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    File[] saved = activity.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".wav"));
    // Exactly one WAV must be present, so a second file left in the folder would fail this check.
    assertEquals(1, saved.length);
    assertTrue(label.getText().toString().endsWith(saved[0].getName()));
    return saved[0];
  }

  @Test
  public void savesTheVocodedRecordingThenSharesIt() throws Exception {
    // External storage must report mounted, or the save is refused, as the last storage test
    // shows.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    RecordAndVocodeActivity activity = startRecordScreen("alien.wav", R.drawable.icon_alien);
    RecordAndPlayTest.record(activity, 500);
    short[] played = RecordAndPlayTest.play(activity);

    File file = saveToDefault(activity);
    // The name is the carrier's base name plus digit groups of four and six; no effect or speed
    // tag appears at default settings.
    assertTrue(file.getName().matches("alien_\\d{4}_\\d{6}\\.wav"));
    // The saved samples must equal the ones just played, with a header for 44100 Hz and the right
    // length.
    assertArrayEquals(played, readWav(file, 44100));
    assertEquals(activity.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
    // The progress dialog fragment, tagged "dialog", must be gone before the button is pressed
    // again.
    waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") == null);

    ((ToggleButton) activity.findViewById(R.id.save_send_button)).performClick();
    // The second press shares instead of saving: the chooser wraps an ACTION_SEND of type
    // audio/wav whose stream is the saved file.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("audio/wav", send.getType());
    assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

    // A new carrier makes the saved file stale: share has nothing to send.
    ((Gallery) activity.findViewById(R.id.gallery)).setSelection(2);
    idle();
    ((ToggleButton) activity.findViewById(R.id.save_send_button)).performClick();
    // After the carrier change the saved file no longer matches, so share shows a toast and starts
    // nothing.
    idle();
    assertEquals(activity.getString(R.string.no_recording), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void theNameCarriesTheEffectAndSpeedTags() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    RecordAndVocodeActivity activity = startRecordScreen("organ.wav", R.drawable.icon_organ);
    RecordAndPlayTest.record(activity, 300);
    ((SeekBar) activity.findViewById(R.id.band_count_seeker)).setProgress(75);
    ((SeekBar) activity.findViewById(R.id.slow_fast_seeker)).setProgress(100);

    File file = saveToDefault(activity);
    // Dial 75 and speed 100 add -v0.75 and -f2.0 after the time groups, e.g.
    // organ_1234_123456-v0.75-f2.0.wav.
    assertTrue(file.getName(), file.getName().matches("organ_\\d{4}_\\d{6}-v0\\.75-f2\\.0\\.wav"));
  }

  @Test
  public void withoutExternalStorageNothingIsWritten() throws Exception {
    RecordAndVocodeActivity activity = startRecordScreen("alien.wav", R.drawable.icon_alien);
    RecordAndPlayTest.record(activity, 300);
    ToggleButton save = activity.findViewById(R.id.save_send_button);
    save.performClick();
    // Storage is not set to mounted here, so save reports no external media and unchecks the
    // button.
    idle();
    assertEquals(activity.getString(R.string.no_external_media), ShadowToast.getTextOfLatestToast());
    assertFalse(save.isChecked());
    File dir = activity.getExternalFilesDir(null);
    // Without storage the files folder may be null or unlistable, and each of those counts as
    // having no WAV.
    assertTrue(dir == null || dir.list() == null || Arrays.stream(dir.list()).noneMatch(n -> n.endsWith(".wav")));
  }

  @Test
  public void saveProgressIsSentAsThePercentageTheDialogReads() throws Exception {
    List<Double> percentages = new ArrayList<>();
    Handler handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        // Each message carries its percentage under SavingProgressDialog.VALUE.
        percentages.add(msg.getData().getDouble(SavingProgressDialog.VALUE));
      }
    };
    DataOutputConsumer consumer = new DataOutputConsumer(new DataOutputStream(new ByteArrayOutputStream()));
    // A total of 1024 samples makes each 512-sample write worth half: 512 / 1024 gives 50.0, then
    // 1024 / 1024 gives 100.0.
    consumer.setProgressHandler(handler, 1024);
    consumer.write(new short[512], 0, 512);
    consumer.write(new short[512], 0, 512);
    // The messages are queued on the main looper, so they arrive only once it is idled.
    idle();
    assertEquals(Arrays.asList(50.0, 100.0), percentages);
  }
}
