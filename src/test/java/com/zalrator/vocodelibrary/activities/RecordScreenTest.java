/*
 * Checks the record screen's other features. Speaker mode must loop the microphone through the
 * vocoder with and without a wired headset. The tests also cover the first-run help dialog and its
 * opt-out, the about and help menu items, the rating prompt and the ad banner's size. Each test
 * opens the screen with the alien carrier through the harness and drives it with clicks and shadow
 * state.
 */
package com.zalrator.vocodelibrary.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.ads.AdView;
import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.audio.VocodeAudioTrack;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordScreenTest extends Harness {

  @Test
  public void speakerModePlaysTheMicrophoneVocodedUntilRecordModeIsChosenAgain() throws Exception {
    RecordAndVocodeActivity activity = startRecordScreen("alien.wav", R.drawable.icon_alien);
    VocodeAudioTrack recorder = fragment(activity).recorder;
    ViewFlipper flipper = activity.findViewById(R.id.flipper);
    RadioButton speaker = activity.findViewById(R.id.speaker_radio_button);
    RadioButton record = activity.findViewById(R.id.record_radio_button);
    TextView warning = activity.findViewById(R.id.replace_me_description);
    ToggleButton play = activity.findViewById(R.id.play_pause_button);

    // Both passes run on the same screen: the headset changes only which warning text is shown,
    // and the loop itself must behave the same either way.
    for (boolean headset : new boolean[] {false, true}) {
      ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(headset);
      speaker.performClick();
      idle();
      assertEquals(1, flipper.getDisplayedChild());
      assertEquals(activity.getString(headset ? R.string.play_loop_ok_short : R.string.play_loop_warning_short),
          warning.getText().toString());
      assertFalse(play.isEnabled());
      assertFalse(activity.findViewById(R.id.slow_fast_seeker).isEnabled());
      assertEquals(VocodeAudioTrack.STATE_PLAYBACK_LOOP, recorder.getState());
      // The loop writes to the speaker on its own thread, so this waits until more than 4096
      // samples have arrived.
      waitFor(() -> heard().length > 4096);
      short peak = 0;
      for (short s : heard())
        peak = (short) Math.max(peak, Math.abs(s));
      // A peak above 1000 shows the loop played sound rather than silence.
      assertTrue(peak > 1000);

      record.performClick();
      idle();
      assertEquals(0, flipper.getDisplayedChild());
      assertEquals(VocodeAudioTrack.STATE_WAITING, recorder.getState());
      assertTrue(play.isEnabled());
      assertTrue(((ToggleButton) activity.findViewById(R.id.record_stop_button)).isEnabled());
      int heardAfterStop = heard().length;
      // If nothing more arrives within 200 ms of leaving speaker mode, the loop has stopped
      // writing.
      Thread.sleep(200);
      assertEquals(heardAfterStop, heard().length);
      clearHeard();
    }

    // With no carrier the loop plays the microphone dry, at the microphone's own pitch.
    feed((n, rate) -> (short) (8000 * Math.sin(2 * Math.PI * 1000 * n / rate)));
    ((Gallery) activity.findViewById(R.id.gallery)).setSelection(0);
    idle();
    speaker.performClick();
    // 22050 samples past the first 4096 is half a second at 44100 Hz.
    waitFor(() -> heard().length > 4096 + 22050);
    record.performClick();
    short[] tone = heard();
    int crossings = 0;
    // Counting starts after the first 4097 samples, and the expected count below uses the same
    // offset.
    for (int i = 4097; i < tone.length; i++)
      if ((tone[i - 1] < 0) != (tone[i] < 0))
        crossings++;
    // A sine crosses zero twice per cycle, so 22050 samples at 1000 Hz give 2 * 1000 * 22050 /
    // 44100 = 1000 crossings; a 5% tolerance allows 950 to 1050, and any larger pitch shift fails.
    double expected = 2 * 1000.0 * (tone.length - 4097) / 44100;
    assertEquals(expected, crossings, expected * 0.05);
  }

  @Test
  public void helpShowsOnTheFirstStartUntilDontShowAgainAndFromTheMenu() throws Exception {
    RecordAndVocodeActivity first = startRecordScreen("alien.wav", R.drawable.icon_alien);
    Dialog help = ShadowDialog.getLatestDialog();
    assertTrue(help.isShowing());
    ((CheckBox) help.findViewById(R.id.no_show_checkbox)).setChecked(true);
    ((AlertDialog) help).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // The checkbox together with the positive button writes firstrun = false into the "PREFERENCE"
    // file.
    assertFalse(first.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("firstrun", true));

    RecordAndVocodeActivity next = startRecordScreen("alien.wav", R.drawable.icon_alien);
    // No newer dialog on the second start means the saved flag kept the help from showing.
    assertSame(help, ShadowDialog.getLatestDialog());

    shadowOf(next).clickMenuItem(R.id.help_menu_id);
    Dialog fromMenu = ShadowDialog.getLatestDialog();
    // The menu shows help regardless of the flag, as a new dialog that again has the opt-out
    // checkbox.
    assertNotSame(help, fromMenu);
    assertTrue(fromMenu.isShowing());
    assertTrue(fromMenu.findViewById(R.id.no_show_checkbox) != null);
  }

  @Test
  public void theAboutMenuItemOpensTheAboutTexts() throws Exception {
    RecordAndVocodeActivity activity = startRecordScreen("alien.wav", R.drawable.icon_alien);
    shadowOf(activity).clickMenuItem(R.id.about_menu_id);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

    AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    String shown = textOf(about.getWindow().getDecorView());
    assertTrue(shown.contains(about.getString(R.string.about_text_top)));
    assertTrue(shown.contains(about.getString(R.string.about_text_bottom)));
  }

  /**
   * Gathers the text of every TextView under the view, depth first, one per line; other views add
   * nothing of their own.
   */
  static String textOf(android.view.View view) {
    if (view instanceof TextView)
      return ((TextView) view).getText().toString() + "\n";
    StringBuilder text = new StringBuilder();
    if (view instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
        text.append(textOf(((android.view.ViewGroup) view).getChildAt(i)));
    return text.toString();
  }

  @Test
  public void theRatingPromptAppearsOnceUsedEnoughAndRateOpensTheStorePage() throws Exception {
    RecordAndVocodeActivity early = startRecordScreen("alien.wav", R.drawable.icon_alien);
    // On the first start the newest alert is not the rating prompt.
    assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Rate"));

    SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
    // The start above already counted launch 1. Overwriting the count with 6 and the first launch
    // with four days ago makes the next start count 7 launches over more than three days, which
    // passes both thresholds.
    rater.edit().putLong("launch_count", 6)
        .putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L).commit();
    RecordAndVocodeActivity used = startRecordScreen("alien.wav", R.drawable.icon_alien);
    AlertDialog rate = null;
    // The rating dialog need not be the latest one shown, so every shown dialog is searched by its
    // title.
    for (Dialog dialog : ShadowDialog.getShownDialogs())
      if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getTitle().toString().startsWith("Rate"))
        rate = (AlertDialog) dialog;
    assertTrue(rate.isShowing());
    rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    Intent store = shadowOf(used).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // The link carries the context's package name, here com.zalrator.audiovocoder.
    assertEquals(Uri.parse("market://details?id=com.zalrator.audiovocoder"), store.getData());
  }

  @Test
  public void theRecordScreenHoldsTheAdBanner() throws Exception {
    RecordAndVocodeActivity activity = startRecordScreen("alien.wav", R.drawable.icon_alien);
    LinearLayout adParent = activity.findViewById(R.id.ad_parent);
    assertTrue(adParent.getChildAt(0) instanceof AdView);
    float density = activity.getResources().getDisplayMetrics().density;
    // The banner is 320 by 50 density-independent pixels, scaled by density and truncated, e.g.
    // 480 by 75 at density 1.5.
    assertEquals((int) (320 * density), adParent.getChildAt(0).getLayoutParams().width);
    assertEquals((int) (50 * density), adParent.getChildAt(0).getLayoutParams().height);
  }
}
