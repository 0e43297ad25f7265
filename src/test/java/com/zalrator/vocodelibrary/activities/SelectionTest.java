/*
 * Checks the carrier menu and the hand-off to the record screen under Robolectric. The grid must
 * list four carriers, with "none" first and "Organ" third. A click on position 2 must start the
 * record screen with "organ.wav" as its carrier extra. That screen, started from the same extras,
 * must select gallery item 2, show the organ icon and hold the carrier in its fragment.
 */
package com.zalrator.vocodelibrary.activities;

import android.content.Intent;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.audio.WavDescriptor;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SelectionTest extends Harness {

  @Test
  public void theGridShowsTheCarriersAndAPickOpensTheRecordScreenWithIt() throws Exception {
    AudioSelectionActivity menu = Robolectric.setupActivity(AudioSelectionActivity.class);
    idle();
    GridView grid = menu.findViewById(R.id.audio_gridview);
    assertEquals(4, grid.getAdapter().getCount());
    assertEquals("none", ((WavDescriptor) grid.getAdapter().getItem(0)).friendlyName);
    assertEquals("Organ", ((WavDescriptor) grid.getAdapter().getItem(2)).friendlyName);

    grid.performItemClick(grid.getChildAt(2), 2, 2);
    // The shadow records the started intent instead of launching it, which is why the record
    // screen is built by hand below.
    Intent intent = shadowOf(menu).getNextStartedActivity();
    assertEquals(RecordAndVocodeActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("organ.wav", intent.getStringExtra("carrier"));

    // getIntExtra falls back to 0 when the menu set no "image_id".
    RecordAndVocodeActivity record = startRecordScreen(intent.getStringExtra("carrier"), intent.getIntExtra("image_id", 0));
    idle();
    assertEquals(2, ((Gallery) record.findViewById(R.id.gallery)).getSelectedItemPosition());
    // getCreatedFromResId checks which resource the shown drawable was decoded from, not only that
    // some image is set.
    assertEquals(R.drawable.icon_organ,
        shadowOf(((ImageView) record.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
    assertEquals("organ.wav", fragment(record).carrierFile);
  }
}
