/*
 * Launches the grid screen under Robolectric and runs its queued main-thread work. It then prints
 * the name of each item the grid's adapter holds, renders the whole window into a bitmap and saves
 * it as a PNG.
 */
package com.zalrator.vocodelibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.zalrator.vocodelibrary.activities.AudioSelectionActivity;
import com.zalrator.vocodelibrary.audio.WavDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's launcher activity in Robolectric, the app's host here, prints the carriers that
 * its grid shows and writes a screenshot to target/start.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    AudioSelectionActivity activity = Robolectric.setupActivity(AudioSelectionActivity.class);
    // Runs what setup posted to the main looper before the grid is read.
    shadowOf(Looper.getMainLooper()).idle();
    ListAdapter grid = ((GridView) activity.findViewById(R.id.audio_gridview)).getAdapter();
    for (int i = 0; i < grid.getCount(); i++)
      System.out.println("Carrier: " + ((WavDescriptor) grid.getItem(i)).friendlyName);

    View screen = activity.getWindow().getDecorView();
    // The decor view's laid-out size sets the bitmap's size; native graphics mode is what lets
    // draw produce real pixels.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and the target folder must already exist for
    // the stream to open.
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/start.png");
  }
}
