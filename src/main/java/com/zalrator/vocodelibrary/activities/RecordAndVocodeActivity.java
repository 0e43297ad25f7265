package com.zalrator.vocodelibrary.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.audio.AudioImageAdapter;
import com.zalrator.vocodelibrary.audio.Speedometer;
import com.zalrator.vocodelibrary.audio.VocodeAudioTrack;
import com.zalrator.vocodelibrary.audio.WaveformView;
import com.zalrator.vocodelibrary.audio.buffers.ContextStreamLoader;
import com.zalrator.vocodelibrary.audio.buffers.IBufferProvider;
import com.zalrator.vocodelibrary.audio.buffers.InputStreamBufferProvider;
import com.zalrator.vocodelibrary.utilities.AppRater;
import com.zalrator.vocodelibrary.utilities.SavingProgressDialog;
import com.zalrator.vocodelibrary.utilities.Toaster;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.IOException;

/**
 * Hosts the record-and-vocode screen. The activity only places a RecordAndVocodeFragment, passes
 * it the carrier file and image from the launching intent, and sends analytics events through the
 * static tracker.
 */
public class RecordAndVocodeActivity extends FragmentActivity {

	//tracking data
	public static GoogleAnalyticsTracker tracker;
	public static int PROGRESS_UPDATE_MESSAGE=0;

	//save file location
	private static final String SAVE_DIRECTORY = "/wavs/";

	//tuning parameters
	public static final int WINDOW_MULTIPLIER = 1;	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_audio_layout);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//check if new install
		SharedPreferences prefs = 
			getSharedPreferences("PREFERENCE", MODE_PRIVATE);
		boolean isFirstInstall = prefs.getBoolean("first_install", true);

		// The install event is sent only when a tracker exists. Without one, the first_install
		// flag stays true and the event is tried again on the next launch.
		if (isFirstInstall && tracker != null) {
			String id = Settings.Secure.getString(getContentResolver(),
	                Settings.Secure.ANDROID_ID);
			trackEvent("Install", android.os.Build.MODEL, 
					id!=null ? id : "None", 0);
			
			getSharedPreferences("PREFERENCE", MODE_PRIVATE).
			edit().putBoolean("first_install", false).commit();
			
			tracker.dispatch();
		}

		//default filename
		String carrierFile = "";
		String carrierNiceName = "";
		int imageId = R.drawable.icon;

		//replace filename if any
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			carrierFile = b.getString("carrier");
			imageId = b.getInt("image_id");
		}

		//ensure workflow maintained across orientation changes
		if (savedInstanceState == null) {
			RecordAndVocodeFragment details = new RecordAndVocodeFragment();
			details.setCarrierFile(carrierFile, carrierNiceName);
			details.setImageId(imageId);
			getSupportFragmentManager()
				.beginTransaction().add(
					android.R.id.content, details
				).commit();
		} else {
			getSupportFragmentManager().getFragment(
				savedInstanceState, ""
			);
		}
	}

	public static void trackPageView(String tag) {
		if (tracker != null)
			tracker.trackPageView(tag);
	}

	public static void trackEvent(String category, String action, String label, 
			int value) {
		if (tracker != null)
			tracker.trackEvent(category, action, label, value);
	}

	/**
	 * The device model is prefixed to the handler name so errors can be grouped by device.
	 */
	public static void trackError(String handler, String exception) {
		if (tracker != null) {
			tracker.trackEvent("Error", android.os.Build.MODEL + handler,
					exception, 0);
			tracker.dispatch();
		}
	}

	public static class RecordAndVocodeFragment extends Fragment {
		private static final int DEFAULT_TYPE = 0;
		private static final int NOTIFICATION_TYPE = 1;
		private static final int ALARM_TYPE = 2;
		private static final int DOWNLOADS_TYPE = 3;
		private static final int RINGTONE_TYPE = 4;
		
		Handler handler = new Handler();
		String carrierFile = "";
		String carrierNiceName = "none";
		String previousSaved= "";
		int windowLength = 1024;
		double windowOverlap = .5;
		int imageId = R.drawable.icon;
		IBufferProvider carrier;
		boolean loadComplete = false;
		VocodeAudioTrack recorder;	    
		ToggleButton recordButton;
		ToggleButton playButton;		
		ToggleButton saveButton;
		Gallery gallery;
		Chronometer chronometer;
		private static final int CHRONO_STOP = 0;
		private static final int CHRONO_START = 1;
		int chronoState = CHRONO_STOP;
		RadioButton recordRadio;
		RadioButton speakerRadio;
		SeekBar fastSlowSeekBar;
		RadioButton recordRadioButton;
		RadioButton speakerRadioButton;
		Speedometer speedometer;
		TextView filenameTextView;
		TextView warningText;
		boolean recordMode = true;
		private static final String DIALOG_ID = "dialog";
		View rootView;	
		WaveformView wavView;
		AdView adView;

		public Handler getHandler() {
			return handler;
		}

		public void setCarrierFile(String carrierFile, String carrierNiceName) {
			this.carrierFile = carrierFile;
			this.carrierNiceName = carrierNiceName;
		}

		public void setImageId(int imageId) {
			this.imageId = imageId;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			//Track app launched
			AppRater.app_launched(getActivity());
			
			//restore sample rate
			VocodeAudioTrack.maxSampleRate = PreferenceManager.
			getDefaultSharedPreferences(getActivity()).
			getInt("maxAudioSampleRate", Integer.MAX_VALUE);
			// The default is Integer.MAX_VALUE. A stored value below 44100 is logged as a restored
			// limit.
			if (VocodeAudioTrack.maxSampleRate < 44100)
				Log.d("BCG", "Restoring sample rate of: " + VocodeAudioTrack.maxSampleRate);

			//maintain workflow during orientation changes
			setHasOptionsMenu(true);
			// A retained instance survives rotation, so onCreate runs once while onCreateView runs
			// again for every new view hierarchy. That is why the fields still hold the previous
			// views, and onCreateView copies their state into the new views before replacing them.
			setRetainInstance(true);

			//create audio tracks
			Thread load = new Thread(){
				public void run(){
					recorder = new VocodeAudioTrack(handler);
					// onCarrierChanged always returns true, so loadComplete is set once this call
					// returns without throwing.
					if (onCarrierChanged(carrierFile, carrierNiceName))
						loadComplete = true;
				}
			};
			load.start();
		}

		// Called when the activity is first created or restored. 
		@Override
		public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
			// The container is emptied before inflating so the views of a retained fragment are
			// not stacked on top of the old ones after rotation.
			container.removeAllViews();
			rootView = inflater.inflate(R.layout.record_audio_layout, container, false);

			//install a new handler
			if (recorder != null)
				recorder.setHandler(handler);	    

			//0. Get shared preferences
			boolean firstrun = getActivity().getSharedPreferences("PREFERENCE", 
					MODE_PRIVATE).
					getBoolean("firstrun", true);

			if (firstrun) {
				((RecordAndVocodeActivity) getActivity()).showHelpDialog();
			}

			//1. Record button
			ToggleButton recordButton = 
				(ToggleButton) rootView.findViewById(R.id.record_stop_button);

			recordButton.setOnClickListener(
					new ToggleButton.OnClickListener() {
						public void onClick(View v) {
							onRecordToggled((ToggleButton) v);
						}});	
			//set state from before screen rotation
			if (this.recordButton != null) {
				recordButton.setChecked(this.recordButton.isChecked());
				recordButton.setEnabled(this.recordButton.isEnabled());
			}
			//set variable to current version
			this.recordButton = recordButton;


			//2.  play button
			ToggleButton playButton = 
				(ToggleButton) rootView.findViewById(R.id.play_pause_button);

			playButton.setOnClickListener(
					new ToggleButton.OnClickListener() {
						public void onClick(View v) {
							onPlayToggled((ToggleButton) v);
						}});

			//set state from before screen rotation
			if (this.playButton != null) {
				playButton.setChecked(this.playButton.isChecked());
				playButton.setEnabled(this.playButton.isEnabled());

			}
			//set variable to current version
			this.playButton = playButton;

			//3. save button            
			ToggleButton saveButton = (ToggleButton) 
			rootView.findViewById(R.id.save_send_button);

			saveButton.setOnClickListener(
					new ToggleButton.OnClickListener() {
						public void onClick(View v) {
							onSaveToggled((ToggleButton) v);
						}});	


			//set state from before screen rotation
			if (this.saveButton != null) {
				saveButton.setChecked(this.saveButton.isChecked());
				saveButton.setEnabled(this.saveButton.isEnabled());

			}
			//set variable to current version
			this.saveButton = saveButton;

			//4. Animation for speedometer view
			final ViewFlipper flipper = 
				(ViewFlipper) rootView.findViewById(R.id.flipper);

			//5. Radio button to switch to Record Mode
			RadioButton recordRadio = (RadioButton) 
			rootView.findViewById(R.id.record_radio_button);

			recordRadio.setOnCheckedChangeListener(
					new RadioButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked)
								onEnableRecordMode(true, flipper);
						}
					});

			//set state from before screen rotation
			if (this.recordRadio != null) {
				recordRadio.setChecked(this.recordRadio.isChecked());
				recordRadio.setEnabled(this.recordRadio.isEnabled());
			}
			//set variable to current version
			this.recordRadio = recordRadio;

			//6. speaker radio button
			RadioButton speakerRadio = (RadioButton) 
			rootView.findViewById(R.id.speaker_radio_button);
			// Choosing speaker mode also unchecks the record radio button. Each listener acts only
			// on the radio being checked, so the unchecked one does not switch the mode back.
			speakerRadio.setOnCheckedChangeListener( (buttonView, isChecked) -> {
            if (!isChecked) return;
            onEnableRecordMode(false, flipper);
            recordRadio.setChecked(false);
			});

			//set state from before screen rotation
			if (this.speakerRadio != null) {
				speakerRadio.setChecked(this.speakerRadio.isChecked());
				speakerRadio.setEnabled(this.speakerRadio.isEnabled());
			}
			//set variable to current version
			this.speakerRadio = speakerRadio;


			//8. Linear Slider for band number
			Speedometer speedometer = (Speedometer) 
			rootView.findViewById(R.id.band_count_seeker);
			speedometer.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Progress is read as a percentage, so a progress of 50 gives an
							// effect of 0.5.
							onEffectPercentChanged(
									progress / 100d);
						}
						@Override public void onStartTrackingTouch(SeekBar seekBar) {}
						@Override public void onStopTrackingTouch(SeekBar seekBar) {}
					});

			//recover progress from previous screen orientation
			if (this.speedometer != null) {
				speedometer.setProgress(this.speedometer.getProgress());
			}
			//set variable to current version
			this.speedometer = speedometer;


			//9. Slider for slow/fast playback
			SeekBar fastSlowSeekBar = (SeekBar) 
			rootView.findViewById(R.id.slow_fast_seeker);
			fastSlowSeekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							//update audio recording to be faster/slower
							if (recorder!=null) {
								// The raw progress value is passed to the recorder, and the
								// multiplier shown in the toast is read back from it, so the
								// recorder alone defines the mapping from progress to speed.
								recorder.setPlaybackSpeed(progress);
								double multiplier = recorder.getPlaybackSpeed();

								Toast.makeText(getActivity(), 
										String.format("Speed: %.1fx", multiplier), 
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {}
					});

			//recover progress from previous screen orientation
			if (this.fastSlowSeekBar != null) {
				fastSlowSeekBar.setProgress(this.fastSlowSeekBar.getProgress());
			}
			//set variable to current version
			this.fastSlowSeekBar = fastSlowSeekBar;


			//10. image gallery
			Gallery gallery = (Gallery) rootView.findViewById(R.id.gallery);
			AudioImageAdapter imageAdapter = new AudioImageAdapter(
					getActivity().getApplicationContext());
			imageAdapter.enabledBackground(true);
			gallery.setAdapter(imageAdapter);
			((ImageView) rootView.findViewById(R.id.image)).setImageResource(imageId);

			//listen for gallery changes
			gallery.setOnItemSelectedListener(new Gallery.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					//get image adapter
					AudioImageAdapter adapter = (AudioImageAdapter) parent.
					getAdapter();
					//set gallery image
					int imageId = adapter.getImageId(position);
					((ImageView) rootView.findViewById(R.id.image)).
					setImageResource(imageId);

					String name = adapter.getNiceName(position);
					onCarrierChanged(adapter.getFilePath(position), name);
				}


				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}					
			});

			if (this.gallery != null) {
				gallery.setSelection(this.gallery.getSelectedItemPosition());
			} else {
				// Opens on the carrier picked on the main menu, not on item 0.
				for (int i = 0; i < imageAdapter.getCount(); i++)
					if (imageAdapter.getFilePath(i).equals(carrierFile))
						gallery.setSelection(i);
			}
			this.gallery = gallery;

			//11. Chronometer
			Chronometer chronometer = 
				(Chronometer) rootView.findViewById(R.id.chronometer);
			if (this.chronometer != null) {
				// Keeping the old base keeps the elapsed time continuous across rotation.
				// chronoState decides whether the new widget keeps running.
				chronometer.setBase(this.chronometer.getBase());
				if (chronoState == CHRONO_START)
					chronometer.start();				
				else
					chronometer.stop();

			}
			this.chronometer = chronometer;

			//11. Filename TextView
			TextView filenameTextView = (TextView) 
			rootView.findViewById(R.id.filename_textview);
			// On the first creation the label starts as "Unsaved". After rotation the old text is
			// carried over.
			if (this.filenameTextView != null) {
				filenameTextView.setText(this.filenameTextView.getText());
				this.filenameTextView = filenameTextView;
			} else {
				this.filenameTextView = filenameTextView;
				setFilenameTextView("Unsaved");
			}	

			//12. Text warning + replace me text
			warningText = (TextView) 
			rootView.findViewById(R.id.replace_me_description);
			
			//13. wavform view
			wavView = (WaveformView) rootView.findViewById(R.id.wavform_id);

			//14. AdView
			final AdRequest adRequest = new AdRequest();

			//emulator
			adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
			//TMobile
			adRequest.addTestDevice("5CA85D7C789A58718F573E93C515401C");
			//Blu R2
			adRequest.addTestDevice("A6242C39C77EAB7355EC8142F02028FD");
			//Galaxy S 2
			adRequest.addTestDevice("C1F1F1A95177FD93EA1E4041AA6CC8EE");

			//if ad free string != true
			if (!getResources().getText(R.string.ad_free, "false").equals("true")) {
				adView = new AdView(getActivity(), AdSize.BANNER, getActivity().getString(R.string.ad_code));			

				//scale ad size
				float density = getResources().getDisplayMetrics().density;
				int width = 320;			
				int height = 50;		
				android.widget.LinearLayout.LayoutParams params = 
					new android.widget.LinearLayout.LayoutParams(
							(int) (width * density), 
							(int) (height * density));

				adView.setLayoutParams(params);
				LinearLayout root = (LinearLayout) 
				rootView.findViewById(R.id.ad_parent);
				// Index 0 puts the banner before any existing children of ad_parent.
				root.addView(adView, 0);

				adView.loadAd(adRequest);


			}

			return rootView;
		}


		public void onCreateOptionsMenu(Menu menu,
				MenuInflater inflater) {
			inflater.inflate(R.menu.menu, menu);
		}


		public boolean onOptionsItemSelected(MenuItem item) {
			boolean rval;

			if (item.getItemId() == R.id.about_menu_id) {
				Intent i = new Intent(getActivity(), AboutActivity.class);
				startActivity(i);
				rval = true;
			} else if (item.getItemId() == R.id.help_menu_id) {
				((RecordAndVocodeActivity) getActivity()).showHelpDialog();
				rval = true;
			} else
				rval = super.onOptionsItemSelected(item);

			return rval;
		}	


		/*
		 * Saving Progress Dialog
		 */
		Handler showDialog(String filename, final VocodeAudioTrack.RecordingSavedCallback callback) {
			// DialogFragment.show() will take care of adding the fragment
			// in a transaction.  We also want to remove any currently showing
			// dialog, so make our own transaction and take care of that here.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag(DIALOG_ID);
			if (prev != null && prev.isAdded()) {
				ft.remove(prev);
			}

			// Create and show the dialog.
			DialogFragment newFragment = 
				SavingProgressDialog.newInstance(callback, filename);

			//return a new handler to process messages
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == PROGRESS_UPDATE_MESSAGE) {
						//calculate percentage complete
						double t = msg.getData().
						getDouble(SavingProgressDialog.VALUE);

						((SavingProgressDialog) newFragment).
						setPercent(t);
					}


				}
			};

			ft.add(newFragment, DIALOG_ID);
			ft.commit();
			// Added at once, so that a save which ends before the UI thread runs finds it to remove.
			getFragmentManager().executePendingTransactions();

			return handler;
		}


		/*
		 * UI Actions
		 */

		/**
		 * Handle recorder action
		 * @param recordButton
		 */
		public void onRecordToggled(ToggleButton recordButton) {	
			//get the record button state
			boolean pressed = recordButton.isChecked();

			//enable the other buttons
			playButton.setEnabled(!pressed);
			// Play and save stay disabled while recording so playback and saving cannot run
			// alongside it.
			saveButton.setEnabled(!pressed);

			if (pressed) {
				try {
					recorder.startRecording(getActivity(), new VocodeAudioTrack.RecordingStartedCallback() {
						@Override
						public void recordingStarted() {
							chronoState = CHRONO_START;
							// Once recording has started, the chronometer runs from zero on the UI
							// thread.
							getHandler().post(new Runnable() {
								@Override
								public void run() {
									chronometer.setBase(SystemClock.elapsedRealtime());
									chronometer.start();
								}
							});
						}

					});
				} catch (Exception e) {
					//toast error
					Toaster.toast(getActivity(), handler, e.getMessage(), Toast.LENGTH_LONG);
					recordButton.setChecked(false);
					playButton.setEnabled(true);
					saveButton.setEnabled(true);
				}
			} else {
				try {
					// A failed stop is reported by toast, but the chronometer is still stopped
					// afterwards.
					recorder.stopRecording(getActivity());
				} catch (Exception e) {
					//toast error
					Toaster.toast(getActivity(), handler, e.getMessage(), Toast.LENGTH_LONG);
				}
				chronometer.stop();
				chronoState = CHRONO_STOP;
			}

		}

		/**
		 * Handle Playback audio action
		 * @param playButton
		 */
		public void onPlayToggled(ToggleButton playButton) {
			//get play buttton state
			boolean pressed = playButton.isChecked();

			//Disable other buttons if playing
			recordButton.setEnabled(!pressed);
			saveButton.setEnabled(!pressed);

			//set wave form view
			if (recorder!=null)
				recorder.setWavView(wavView);

			//start audio
			if (recorder!=null) {

				//is recorder paused
				boolean isPaused = recorder.getState() == VocodeAudioTrack.STATE_PAUSED;

				// A paused recorder is resumed instead of starting playback again from the
				// beginning.
				if (pressed && !isPaused) {
					recorder.playRecording(getActivity(), new VocodeAudioTrack.PlaybackFinishedCallback() {
						@Override public void playbackStarted() {}
						@Override public void playbackPaused() {}
						@Override
						public void playbackFinished() {
							//Update the on screen button
							getHandler().post(new Runnable() {
								@Override
								public void run() {
									// When playback ends, the play button is reset and record and
									// save are re-enabled on the UI thread.
									playButton.setChecked(false);
									recordButton.setEnabled(true);
									saveButton.setEnabled(true);
								}
							});
						}
					});
				} else if (pressed && isPaused) {
					recorder.onResume(false);
				}
				//stop audio
				else if (!pressed) {
					recorder.onPause(false);
				}
			}


		}

		/**
		 * Builds a timestamped .wav filename
		 */
		static final String getSaveName(String filename) {
			Time now = new Time();
			now.setToNow();

			// For example, "robot" saved at 09:15:02 on March 14 gives "robot_0314_091502.wav".
			return filename + "_" +now.format("%m%d_%H%M%S")+".wav";
		}

		final void setFilenameTextView(final String filename) {

			Runnable filenameRunnable = 
				new Runnable () { 
				@Override 
				public void run() {
					((TextView) rootView.findViewById(R.id.filename_textview)).
					setText(filename);
				}
			};
			// This is posted to the handler so it can be called from any thread.
			handler.post(filenameRunnable);		
		}

		/**
		 * Handle Save action
		 * @param saveButton
		 */
		public void onSaveToggled(ToggleButton saveButton) {
			// An unchecked save button, or a recorder that does not exist yet, means "share the
			// last saved file". The button is set checked again and a send chooser is opened for
			// previousSaved. If nothing has been saved since the last change, a toast is shown
			// instead.
			if (recorder==null || !saveButton.isChecked()) {
				//should we save to disk alternatively?
				if (!"".equals(previousSaved)) {
					saveButton.setChecked(true);

					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("audio/wav");

					Uri uri = Uri.fromFile(new File(previousSaved));
					sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(sendIntent,"Share Recording"));

				} else
					Toaster.toast(getActivity(), handler, R.string.no_recording, Toast.LENGTH_SHORT);
			} else {	    		
				String media = Environment.getExternalStorageState();
				// Saving needs mounted external storage. Otherwise the toggle is reverted and
				// nothing is written.
				if (!Environment.MEDIA_MOUNTED.equals(media)) {
					Toaster.toast(getActivity(), handler, R.string.no_external_media, 
							Toast.LENGTH_LONG);
					saveButton.setChecked(false);

					return;
				}

				// Build the alert dialog
				final CharSequence[] items = {"Default", 
						"Notification", 
						"Alarm", 
						"Downloads"};

				// Build an alert dialog here
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.where_to_save).setItems(items,  
						new DialogInterface.OnClickListener() {     

					public void onClick(DialogInterface dialog, int item) {

						// Indexes 0 to 3 line up with DEFAULT_TYPE through DOWNLOADS_TYPE. Any
						// other index falls back to the ringtone directory.
						int type = RINGTONE_TYPE; //set to foolproof value
						if (item >= DEFAULT_TYPE && item <= DOWNLOADS_TYPE)
							type = item;
						final String saveDirectory = getSaveDirectory(type);

						//get the current carrier file
						double percentage = speedometer.getProgress()/100d;
						String carrierName = carrierFile.replace(".wav", "");
						String saveName = getSaveName(carrierName);
						String extras = "";
						// The name is tagged only when settings differ from their defaults, effect
						// 0.5 and speed 1.0. With effect 0.75 and double speed,
						// "x_0314_091502.wav" becomes something like
						// "x_0314_091502-v0.75-f2.0.wav".
						if (percentage != .5)
							extras += "-v" + String.valueOf(Toaster.round(percentage, 3));
						if (recorder.getPlaybackSpeed() != 1.0)
							extras += "-f" + String.valueOf(Toaster.round(recorder.getPlaybackSpeed(),3));
						saveName = saveName.replace(".wav", extras+".wav");
						final String fullSave = saveName;

						//add a dialog to centre information to user
						final VocodeAudioTrack.RecordingSavedCallback savedCallback = new VocodeAudioTrack.RecordingSavedCallback() {
							boolean saved = false;
							@Override
							public void recordingSaved(String filename) {
								saved = true;
								saveComplete(new File(saveDirectory, filename).getAbsolutePath());
							}
							// The dialog reports a failure on every destroy, also after a save.
							@Override
							public void recordingSaveFailed() {
								if (!saved)
									saveComplete("");
							}
							@Override
							public void setRecordingThread(Thread t) {}
						};
						final Handler progressHandler = showDialog(fullSave, savedCallback);

						//spawn a thread for saving to avoid blocking
						//the UI.
						Thread saveAudio = new Thread() {
							@Override
							public void run() {
								try {
									//check if directory exists
									File saveDir = new File(saveDirectory);

									//create if doesnt exist
									if (!saveDir.exists()) {
										//if not, create it
										boolean success = saveDir.mkdirs();

										//could not be created
										if (!success) {
											//error
											Toaster.toast(getActivity(), handler, R.string.external_not_writable, 
													Toast.LENGTH_LONG);
										}
									}

									// The progress handler lets the recorder report save progress
									// to the dialog. Completion arrives through the callback
									// passed to showDialog.
									recorder.writeRecordingToWave(getActivity(), saveDirectory, fullSave, progressHandler, savedCallback);
								} catch (Exception e) {
									//error
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toaster.toast(getActivity(), handler, R.string.file_not_saved, 
													Toast.LENGTH_LONG);								
										}							
									});

									//send a google analytics update
									trackError("SaveWav", e.getMessage());

									Log.d("BCG", Log.getStackTraceString(e));
								}
							}
						}; 
						saveAudio.start();
					}		

				}).show();			
			}
		}


		/**
		 * DEFAULT_TYPE uses the app's own external files directory, and the other types use shared
		 * public directories. If the directory resolves to null, the relative SAVE_DIRECTORY
		 * string is returned instead.
		 */
		final String getSaveDirectory(int type) {
			//get external storage
			File external = null;

			switch(type) {
			case RINGTONE_TYPE:
				external = Environment.
				getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);					
				break;
			case NOTIFICATION_TYPE:
				external = Environment.
				getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
				break;
			case ALARM_TYPE:
				external = Environment.
				getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
				break;
			case DOWNLOADS_TYPE:
				external = Environment.
				getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				break;
			default:
				external = getActivity().getExternalFilesDir(null);
			}

			String dir = SAVE_DIRECTORY;

			if (external != null) {
				//get absolute path
				dir = external.getAbsolutePath();
			}

			return dir;
		}

		/**
		 * Update state after file saved
		 * @param saveFile
		 */
		final void saveComplete(final String saveFile) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					//action based on saved file.
					((TextView) rootView.findViewById(R.id.filename_textview)).
					setText(saveFile.replace(android.os.Environment. getExternalStorageDirectory().toString() + "/", "")
							.replace("wavs/", ""));

					if (!"".equals(saveFile))
						Toaster.toast(getActivity(), handler, R.string.file_saved, Toast.LENGTH_SHORT);
				}					
			};
			handler.post(runnable);				


			//has the media scanner pick up the saved file
			if (!"".equals(saveFile))
				MediaScannerConnection.scanFile(getActivity(), new String[] {saveFile}, null, null);

			//remove dialog
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag(DIALOG_ID);

			// The dialog is removed only while it is still attached and not already being removed,
			// so the dialog is not removed twice.
			if (prev != null && prev.isAdded() && !prev.isRemoving()) {
				ft.remove(prev);
				ft.commit();
			}

			//keep track of saved name
			previousSaved = saveFile;
		}

		/**
		 * Positions are fractions of the parent width, so 1.0 is one full width. Each slide runs
		 * for 500 ms and speeds up as it goes.
		 */
		private Animation inAnimation(float startX, float endX) {
			Animation inFromLeftAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, startX,
					Animation.RELATIVE_TO_PARENT, endX,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f );
			inFromLeftAnimation.setDuration(500);
			inFromLeftAnimation.setInterpolator(new AccelerateInterpolator());

			return inFromLeftAnimation;
		}

		private Animation inFromRightAnimation() {
			return inAnimation(1.0f,0f);
		}

		private Animation outToLeftAnimation() {
			return inAnimation(0f,-1f);		
		}

		private Animation inFromLeftAnimation() {
			return inAnimation(-1f,0f);		
		}

		private Animation outToRightAnimation() {
			return inAnimation(0f,1f);		
		}		

		/**
		 * Handle Switching to record mode
		 * @param b
		 */
		public void onEnableRecordMode(boolean b, ViewFlipper flipper) {
			// This does nothing when the mode is unchanged. Otherwise any recording in progress is
			// stopped by unchecking the record button and running the normal toggle handler.
			if (recordMode!= b) {
				recordMode = b;
				boolean wasChecked = recordButton.isChecked();
				recordButton.setChecked(false);
				if (wasChecked) onRecordToggled(recordButton);
				recordButton.setEnabled(b);
				playButton.setEnabled(b);
				playButton.setChecked(false);
				saveButton.setEnabled(b);
				this.fastSlowSeekBar.setEnabled(b);

				if (b) {
					// set the inital in and out animations
					flipper.setInAnimation(inFromLeftAnimation());
					flipper.setOutAnimation(outToRightAnimation());
					flipper.showPrevious();
				}
				else {
					flipper.setInAnimation(inFromRightAnimation());
					flipper.setOutAnimation(outToLeftAnimation());
					flipper.showNext();
				}	

				//determine if bluetooth or wired headphones are connected
				if (!b) {				
					AudioManager audioManager = 
						(AudioManager) getActivity().
						getSystemService(Context.AUDIO_SERVICE);

					// check for wired or bluetooth headphones 
					boolean headphones =  audioManager.isBluetoothA2dpOn() ||                
					audioManager.isWiredHeadsetOn();
					//change text status
					warningText.setText(headphones ? 
							R.string.play_loop_ok_short : 
							R.string.play_loop_warning_short);
				}

				//check if audioTrack has already been initialized
				if (recorder!=null) {	
					try {
						// The playback loop is enabled only in speaker mode.
						recorder.setPlaybackLoopEnabled(getActivity(), !b);
					} catch (Exception e) {
						//toast error
						Toaster.toast(getActivity(), handler, 
								R.string.could_not_playback, Toast.LENGTH_LONG);

					}
				}
			}

		}

		/**
		 * Handle Carrier Wave Change, load array
		 * @param carrierFile
		 */
		public synchronized boolean onCarrierChanged(String carrierFile, String carrierNiceName) {
			// The name is stored even when the recorder is not ready yet, so the load thread uses
			// the latest selection.
			this.carrierFile = carrierFile;
			//fill class
			if (recorder != null) {
				//set recording has changed to false
				recordingHasChanged();
				try {
					// ".wav" and "" mean no carrier. The recorder is then given null.
					if (carrierFile.equals(".wav") || carrierFile.equals(""))
						carrier = null;
					else {
						carrier = new InputStreamBufferProvider
							(new ContextStreamLoader(getActivity(), carrierFile), 
									recorder.getSampleRate(), windowLength, 
									windowOverlap);
					}
					recorder.setCarrier(carrier);
				} catch (IOException e) {
					Toaster.toast(getActivity(), handler, 
							R.string.could_not_load_carrier, Toast.LENGTH_SHORT);
				}
			}
			return true;

		}


		/**
		 * Handle percent effect
		 * @param percent
		 */
		public void onEffectPercentChanged(double percent) {
			if (recorder != null) {
				// Any change to the effect marks the recording as unsaved before it is applied.
				recordingHasChanged();
				recorder.setEffectPercent(percent);      	
			}
		}

		/*
		 * LifeCycle
		 */	
		public void onPause() {
			super.onPause();
			// Lifecycle events are forwarded with true, while the play toggle passes false. The
			// recorder can tell the two apart.
			if (recorder!=null)
				recorder.onPause(true);
		}

		public void onResume() {
			super.onResume();
			if (recorder!=null)
				recorder.onResume(true);
		}


		public void onDestroy() {
			super.onDestroy();
			if (recorder!=null)
				recorder.onDestroy();
		}

		final void recordingHasChanged() {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					//action based on saved file.
					((TextView) rootView.findViewById(R.id.filename_textview)).
					setText("Unsaved");
				}					
			};
			handler.post(runnable);
			// This is cleared right away rather than posted, so a share request that follows
			// cannot pick up a file that no longer matches the recording.
			previousSaved = "";
		}

	}

	/*
	 * Google Analytics
	 */

	class GoogleAnalyticsTracker {

		public void dispatch() {}
		public void trackPageView(String tag) {}
		public void trackEvent(String category, String action, String label, int value) {}
		public void stopSession() {}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (tracker != null) {

			tracker.dispatch();
			tracker.stopSession();


			// The static tracker is cleared so later tracking calls do nothing until another
			// tracker is assigned.
			tracker = null;
		}
	}

	/*
	 * Dialogs
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		// Dialog id 0 is the help dialog opened by showHelpDialog.
		case 0:
			// define the how-to dialog
			AlertDialog.Builder builder = 
				new AlertDialog.Builder(this);
			LayoutInflater li = LayoutInflater.from(this);
			View view = li.inflate(R.layout.howto_layout, null);
			dialog = builder.setTitle("How to use:")
			.setView(view)
			.setCancelable(false)
			.setPositiveButton("Ok"
					, new
					DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					CheckBox dontShowAgain = (CheckBox) view.findViewById(R.id.no_show_checkbox);    			        
					// A checked "don't show again" box stores firstrun as false, which stops the
					// help dialog from opening automatically in onCreateView.
					boolean firstrun = !dontShowAgain.isChecked();
					// remember whether to show the dialog on the next run
					getSharedPreferences("PREFERENCE", MODE_PRIVATE).
					edit().putBoolean("firstrun", firstrun).commit();	            	  
				}
			})
			.create();

			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	void showHelpDialog() {
		showDialog(0);
	}
}
