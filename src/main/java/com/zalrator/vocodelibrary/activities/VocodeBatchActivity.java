/*
 * Runs one vocoding job without a UI: it reads carrier and modulator asset names and a band count
 * from the intent, loads both at 22050 Hz, and vocodes the modulator against the carrier's
 * windows. The overlapping output windows are then laid end to end in one short buffer and saved
 * under /wavs/ with a name built from the carrier. Any failure while loading or vocoding is logged
 * instead, and the activity finishes in both cases.
 */
package com.zalrator.vocodelibrary.activities;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.zalrator.vocodelibrary.audio.WavReader;
import com.zalrator.vocodelibrary.audio.buffers.ShortSoundBuffer;
import com.zalrator.vocodelibrary.audio.buffers.VocodedBufferProvider;

public class VocodeBatchActivity extends FragmentActivity
{
  private static String TAG = "VocodeBatchActivity";
  VocodedBufferProvider carrier;
  VocodedBufferProvider modulator;
  /**
   * With 1024-sample windows at 0.5 overlap, each window advances 512 samples.
   */
  int windowLength = 1024;
  double windowOverlap = 0.5;
  int bandCount = 16;
  int sampleRate = 22050;
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    String carrierFile = "", modulatorFile = "";
    
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
        carrierFile = extras.getString("carrier");
        modulatorFile = extras.getString("modulator");
        // A missing band_count extra keeps the default of 16.
        bandCount = extras.getInt("band_count", bandCount);
    }
    
    boolean hasError = false;
    String errString = "";
    // Catching Throwable sends every load or vocode failure, errors included, to the
    // log-and-finish branch.
    try
    {
    
    carrier = new VocodedBufferProvider(this.getAssets().open(carrierFile), sampleRate);
    modulator = new VocodedBufferProvider(this.getAssets().open(modulatorFile), sampleRate);
    carrier.setBandCount(bandCount);
    modulator.setBandCount(bandCount);
    modulator.vocode(carrier.getWindows(), 1.0, true);
    
    }
    catch(Throwable e)
    {
      hasError = true;
      errString = e.getMessage();        
    }
    
    if(!hasError)
    {
      // One 512-sample slot per modulator window.
      ShortSoundBuffer[] outputs = new ShortSoundBuffer[modulator.getWindows().length];
      
      // (int)(1024 * (1.0 - 0.5)) gives 512.
      int nonScaledOutputSize = (int)(windowLength * (1.0 - windowOverlap));
      for(int i = 0; i < outputs.length; ++i)
      {
        outputs[i] = new ShortSoundBuffer(nonScaledOutputSize, sampleRate);
      }
      
      // Each window writes into its own slot and spills into the next; the last window's spill
      // is dropped. Only window 0 starts at offset 0, the rest start at the overlap (512).
      for(int i = 0; modulator.hasNextBuffer(); ++i)
      {
        modulator.getNextBuffer(null, 1.0).copyToShorts(
            outputs[i],
            (i + 1 < outputs.length) ? outputs[i + 1] : null, 
            (i == 0) ? 0 : (int)(windowOverlap * windowLength));
      }
      
      // Total length is window count times 512; 100 windows give 51200 samples, about 2.3 seconds
      // at 22050 Hz.
      ShortSoundBuffer combined = new ShortSoundBuffer(
          outputs.length * outputs[0].length(), sampleRate);
      
      short[] outBuf = combined.getBuffer();
      // outIdx runs across all slots, so slot i lands at offset i * 512.
      for(int i = 0, outIdx = 0; i < outputs.length; i++)
      {
        short[] inBuf = outputs[i].getBuffer();
        
        for(int j = 0; j < outputs[i].length(); ++j, ++outIdx)
        {
          
          outBuf[outIdx] = inBuf[j];
        }
      }
      
      // Split at the last dot; a name without one is written as a .wav.
      String[] splits = (carrierFile.contains(".") ? carrierFile : carrierFile + ".wav").split("\\.(?=[^.]*$)");
      
      
      //Output name: [carrier]_[voice]_[more/less].[extension]
      String modifiedName = splits[0] + "_";
      modifiedName += "jordan" + "_";
      
      // 16 bands gives "more"; anything else, including the 64 the main menu sends, gives "less".
      modifiedName += (bandCount == 16)? "more" : "less";
      modifiedName += ".";
      // The carrier's extension is kept, so "robot.wav" at 64 bands ends in "_less.wav".
      modifiedName += splits[1];
      
      
      WavReader.saveToFile(combined, "/wavs/", modifiedName);
      
      Log.i(TAG, "Successfully saved file " + modifiedName);
      
      // Finishing returns control to a caller using startActivityForResult, which reacts only to
      // the request code, so the next batch item starts whether or not this one saved.
      finish();
    }
    else
    {
      Log.e(TAG, "Could not load " + carrierFile + " and " + modulatorFile);
      Log.e(TAG, errString);
      finish();
    }
  }
}
