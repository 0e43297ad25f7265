/*
 * Shows the main menu layout and hosts a fragment whose grid of sounds comes from
 * AudioImageAdapter. Tapping a sound either swaps a recorder fragment into the visible
 * record_audio_fragment container (dual pane) or starts RecordAndVocodeActivity with the carrier
 * name and image id. The fragment also keeps a queue of carrier names and an index for chaining
 * VocodeBatchActivity runs: each result with request code 0 launches the next name until the index
 * reaches the list size.
 */
package com.zalrator.vocodelibrary.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.audio.AudioImageAdapter;
import com.zalrator.vocodelibrary.audio.WavDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * The main menu's image gallery. The user selects a
 * sound to vocode against.
 *
 */
public class AudioSelectionActivity extends FragmentActivity {
  
  private static final String TAG = "AudioSelectionActivity";
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.main_layout);
    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  static public class AudioSelectionFragment extends Fragment
  {
    AudioImageAdapter audioImageAdapter;
    
    /**
     * Carrier names still to hand to VocodeBatchActivity; set to an empty list by itemSelected,
     * which startVocodeSaveActivity relies on.
     */
    List<String> filenames;
    /**
     * Position of the next name in filenames to launch.
     */
    int filenameIdx;
    
    /**
     * Decided once in onActivityCreated; chooses between swapping a fragment and starting an
     * activity in itemSelected.
     */
    boolean dualPane = false;
    
    /**
     * Request code that marks a finished batch save; other codes fall through the switch
     * untouched.
     */
    private static final int VOCODE_COMPLETE_ID = 0;
    
    public AudioSelectionFragment()
    {
      filenameIdx = 0;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      
      // Checked here because onActivityCreated runs after the activity has set its content view,
      // so the container can be found; a layout without it gives null and single pane.
      View v = getActivity().findViewById(R.id.record_audio_fragment);
      dualPane = v != null && v.getVisibility() == View.VISIBLE;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode,
      Intent data) {
      
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(requestCode)
        {
        case VOCODE_COMPLETE_ID:
          Log.d(TAG, "Save complete.");
          
          // Each finished save starts the next one, so the queue runs one activity at a time.
          startVocodeSaveActivity();
          break;
        }
      }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
      View v = inflater.inflate(R.layout.audio_grid_layout, container, false);
  
      audioImageAdapter = new AudioImageAdapter(getActivity());
      GridView gridview = (GridView) v.findViewById(R.id.audio_gridview);
      gridview.setAdapter(audioImageAdapter);
      gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
          // The grid position indexes the adapter's list directly.
          itemSelected(audioImageAdapter.getItem(position));
        }
      });
  
      return v;
    }
    
    final void itemSelected(WavDescriptor wavDescriptor)
    {
      if(dualPane)
      {
        RecordAndVocodeActivity.RecordAndVocodeFragment recorder = new RecordAndVocodeActivity.RecordAndVocodeFragment();
        // The carrier asset name is fileId plus ".wav", so fileId "robot" gives "robot.wav".
        recorder.setCarrierFile(wavDescriptor.fileId + ".wav", wavDescriptor.friendlyName);
        recorder.setImageId(wavDescriptor.imageId);
        
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        
        ft.setCustomAnimations(
            android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        // Replace rather than add, so the container holds only the newest recorder fragment.
        ft.replace(R.id.record_audio_fragment, recorder);
        ft.commit();
      }
      else
      {
        Intent intent = new Intent(getActivity(), RecordAndVocodeActivity.class);
        // The single-pane path passes only carrier and image_id; the friendly name is not sent.
        intent.putExtra("carrier", wavDescriptor.fileId + ".wav");
        intent.putExtra("image_id", wavDescriptor.imageId);
        startActivity(intent);
      }
      
      // Resets the batch queue to empty at index 0, so a later save result logs completion instead
      // of launching.
      filenames = new ArrayList<String>();
      filenameIdx = 0;
    }
    
    private void startVocodeSaveActivity()
    {
      // With three names, results arriving at index 0, 1 and 2 each launch a save; at index 3 the
      // batch stops.
      if(filenameIdx >= filenames.size())
      {
        Log.d(TAG, "Batch save complete");
        return;
      }
      
      Log.d(TAG, "Starting save of: " + filenames.get(filenameIdx));
      Intent intent = new Intent(getActivity(), VocodeBatchActivity.class);
      intent.putExtra("carrier", filenames.get(filenameIdx));
      intent.putExtra("modulator", "modulators/ShootEyeOut.wav");
      // VocodeBatchActivity tags any band count other than 16 as "less" in the output name.
      intent.putExtra("band_count", 64);
      startActivityForResult(intent, VOCODE_COMPLETE_ID);
      
      // Advanced after launching so the next result picks the following name.
      filenameIdx++;
    }
  }
}
