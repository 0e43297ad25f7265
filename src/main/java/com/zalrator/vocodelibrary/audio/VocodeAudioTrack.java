/*
 * Records microphone audio to a temporary cache file, then plays it back, saves it as WAV, or runs
 * a live microphone loop, passing each window through a vocoder on a background PlaybackThread.
 * The outer object owns the shared settings, FFT, output buffers and the modulator and carrier
 * providers that the thread reads every window, plus a state field that decides which calls may
 * start work. For each window, modulator data is vocoded against an optional carrier,
 * inverse-transformed, mixed with the dry signal, copied into alternating short buffers, resampled
 * by speedFactor and written to a consumer. The constructor sizes the buffers before any thread
 * exists.
 */
package com.zalrator.vocodelibrary.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.audio.buffers.AudioTrackConsumer;
import com.zalrator.vocodelibrary.audio.buffers.DataOutputConsumer;
import com.zalrator.vocodelibrary.audio.buffers.DoubleSoundBuffer;
import com.zalrator.vocodelibrary.audio.buffers.FileStreamLoader;
import com.zalrator.vocodelibrary.audio.buffers.IBufferConsumer;
import com.zalrator.vocodelibrary.audio.buffers.IBufferProvider;
import com.zalrator.vocodelibrary.audio.buffers.InputStreamBufferProvider;
import com.zalrator.vocodelibrary.audio.buffers.RecordBufferProvider;
import com.zalrator.vocodelibrary.audio.buffers.ShortSoundBuffer;
import com.zalrator.vocodelibrary.utilities.Toaster;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.io.File;
import java.io.IOException;

public class VocodeAudioTrack
{
    /**
     * Passed as the last argument of every vocode call in the playback loop.
     */
    private static final boolean NORMALIZE_VOCODE = true;
    /**
     * Sets the length of the output array; the playback loop alternates its current and next index
     * over these buffers modulo this count.
     */
    private static final int NUM_BUFFERS = 2; //Buffer two windows for playback at once
    /**
     * Lowest speedFactor the scaled output buffer is sized for: dividing a window by 0.5 doubles
     * it, so 512 unscaled samples need (int)(512 / 0.5) + 1 = 1025 slots.
     */
    public static final double minSpeedFactor  = .5; //Minimum bound on transposing
    /**
     * Recomputed on each sample-rate update as audioSampleRate / 44100, e.g. 0.5 at 22050 Hz.
     */
    public static double secondaryBandCountModifier = 1;
    /**
     * Static cap handed to getBestSampleRate, so a rate chosen after one playback carries over to
     * later instances; the timing check at the end of a non-looping playback lowers or raises it.
     */
    public static int maxSampleRate = Integer.MAX_VALUE;
    /** Pulls buffers from the modulator, vocodes them with the carrier and writes them to the consumer until stopped */
    public class PlaybackThread extends Thread
    {
        /**
         * The loop runs while either flag is true; onDestroy clears both, so the thread leaves
         * after its current window.
         */
        boolean running = true;
        boolean paused = false;
        boolean loopModulator = false;
        IBufferProvider carrier = null;
        /**
         * Handoff slot for a carrier set from another thread; run swaps it in only at the start of
         * a window, so a window never mixes two carriers.
         */
        IBufferProvider nextCarrier = null;
        IBufferConsumer consumer = null;
        PlaybackFinishedCallback playbackFinishedCallback = null;
        /**
         * Its array is passed to the modulator's getNextBuffer with 1 - vocodePercent and later
         * read back as the dry signal added to the vocoded output.
         */
        DoubleSoundBuffer outputTmpBuffer;
        
        /**
         * Snapshots and rewinds the outer carrier, allocates the dry buffer at windowLength,
         * zeroes output[0] so no samples left over from an earlier playback are heard in the first
         * window, and starts the consumer before the thread itself is started. A consumer that
         * fails to initialise makes the constructor throw, so no thread is created.
         */
        public PlaybackThread(IBufferConsumer consumer, boolean loopModulator) throws Exception
        {
            this.consumer = consumer;            
            this.loopModulator = loopModulator;
            carrier = VocodeAudioTrack.this.carrier;
            if(carrier != null)
            	carrier.resetBufferIndex(true);

            if(outputTmpBuffer == null)
            	outputTmpBuffer = new DoubleSoundBuffer(windowLength, audioSampleRate);
            
            if(output != null && output.length > 0)
            {
	            short[] sbuf = output[0].getBuffer();
	            for(int i = 0; i < sbuf.length; ++i)
	            	sbuf[i] = 0;
            }
            startPlayback();
        }
        
        public void setCallback(PlaybackFinishedCallback playbackFinishedCallback)
        {
        	this.playbackFinishedCallback = playbackFinishedCallback;
        }
        
        public void startPlayback() throws IBufferConsumer.InitializationException
        {
            consumer.play();
        }
        
        /**
         * Only queues the carrier; the running loop picks it up at the next window.
         */
        public void setCarrier(IBufferProvider carrier)
        {
        	nextCarrier = carrier;
        }
        
        /**
         * Notifies the callback, pauses the consumer and both providers, then sets paused so run
         * spins instead of reading buffers.
         */
        public void onPause()
        {
        	if(playbackFinishedCallback != null)
        		playbackFinishedCallback.playbackPaused();
        	consumer.pause();
        	if(carrier != null)
        		carrier.onPause();
        	if(modulator != null)
        		modulator.onPause();
        	paused = true;
        }
        
        /**
         * Mirror of onPause: notifies, resumes the consumer and providers, then clears paused so
         * run resumes reading windows.
         */
        public void onResume()
        {
        	if(playbackFinishedCallback != null)
        		playbackFinishedCallback.playbackStarted();
        	consumer.resume();
        	if(carrier != null)
        		carrier.onResume();
        	if(modulator != null)
        		modulator.onResume();
        	paused = false;
        	
        }
        
        /**
         * Called from cleanupPlayback on another thread and from run itself when a non-looping
         * modulator runs out; in both cases clearing the flags ends the loop, and the consumer and
         * both providers are stopped and released.
         */
        public void onDestroy()
        {
        	if(debug)
        		Log.d("VocodeAudioTrack", "PlaybackThread onDestroy.");
        	running = false;
        	paused = false;
            consumer.stop();
            consumer.release();
            if(carrier != null)
	            carrier.onDestroy();
            if(modulator != null)
                modulator.onDestroy();
        }

        @Override
        public void run()
        {
            // Counts completed windows; it selects which output buffer is current, and the value 0
            // marks the first window for copyToShorts.
            int itr = 0;
            // Set here, inside run(), so the priority goes to the playback thread itself.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            if(debug)
            	Log.d("VocodeAudioTrack", "PlaybackThread started.");
            if(playbackFinishedCallback != null)
            	playbackFinishedCallback.playbackStarted();

            // frames and startTime measure the rate samples were actually delivered, checked when
            // a non-looping playback ends.
            int frames = 0;
            long startTime = SystemClock.uptimeMillis();
            if(debug)
            	Log.d("VocodeAudioTrack", "audioSampleRate: " + audioSampleRate);
            while(running || paused)
            {
            	if(paused || modulator == null)
            	{
            		if(debug)
            			Log.d("VocodeAudioTrack", "PlaybackThread stalling");
            		continue; // spin while paused or without a modulator
            	}
            	if(nextCarrier != null)
            	{
            		carrier = nextCarrier;
            		nextCarrier = null;
            	}
            	// With two buffers, itr = 3 gives current 1 and next 0, so the two roles swap
            	// every window.
            	int current = itr % output.length;
            	int next = (itr + 1) % output.length;
                // A null result skips the window without advancing itr, and the loop asks again on
                // the next pass.
                DoubleSoundBuffer mod = modulator.getNextBuffer(outputTmpBuffer.getBuffer(),  (1.0 - vocodePercent) );
                if(mod != null)
                {
                    // Taken before any other read, this is the sample count later written for this
                    // window.
                    int numRead = modulator.getLastNumberRead();
                    int numberTries = 0;
                    int numReadCar = 0;
                    DoubleSoundBuffer car = null;
                    DoubleSoundBuffer outputSB = mod;
                    
                    if(!modulator.isVocoded()) // skip the vocode and inverse FFT when the modulator already returns vocoded output
                    {
                    if(carrier != null)
                    {
                    	// Fetches carrier data until at least half a window has been read in total
                    	// (512 samples for a 1024 window), rewinding an exhausted carrier and
                    	// giving up after 10 tries. Errors from the rewind are ignored. car keeps
                    	// only the last buffer fetched.
                    	car = carrier.getNextBuffer(null, 1.0);
	                    do
	                    {
		                    numReadCar += carrier.getLastNumberRead();
		                    ++numberTries;
		                    if(numReadCar < windowLength/2)
		                    {
		                    	if(!carrier.hasNextBuffer())
		                    	{
		                    		try
		                    		{
		                    			carrier.resetBufferIndex(false);
		                    		}
		                    		catch(Exception e)
		                    		{
		                    			
		                    		}
		                    	}
		                        car = carrier.getNextBuffer(null, 1.0);
		                    }
                    	} while (numReadCar < windowLength/2 && numberTries < 10);
	
	                    if(car != null)
	                    {
	                        // outputSB is the modulator buffer itself, so the vocoded result
	                        // replaces the modulator data in place.
	                        mod.vocode(outputSB, car, modulator.getBandCount(), vocodePercent, NORMALIZE_VOCODE);
	                    }
                    }

                    // JTransforms' realInverse with scaling turns the spectrum back into time
                    // samples in place; without a carrier the modulator spectrum is transformed
                    // back unchanged.
                    fft.realInverse( outputSB.getBuffer(), true );
                    if(carrier != null)
                    {
	                    final double[] wet = outputSB.getBuffer();
	                    final double[] dry = outputTmpBuffer.getBuffer();
	                    
	                    
	                    // Wet/dry mix: with vocodePercent 0.5, a wet sample of 0.4 and a dry
	                    // sample of 0.2 give 0.4 * 0.5 + 0.2 = 0.4.
	                    for(int j = 0; j < wet.length; ++j)
	                    {
	                        wet[j] = wet[j] * vocodePercent + dry[j];
	                    }
                    }
                    }
                    outputSB.clamp();
                    outputSB.copyToShorts(output[current], output[next], itr == 0 ? 0 : (int)(windowOverlap * windowLength) ); // itr == 0 means we're on the first iteration.
                    
                    // Starts as the unscaled count; the speed transform below may replace it with
                    // the resampled length.
                    int writeLength = numRead;
                        short[] outBuf = output[current].getBuffer();

                        // current alternates between 0 and 1, so current%10==0 is true only when
                        // current is 0, which means every other window.
                        if (wavView != null && current%10==0) {
                            wavView.setWavBuffer(output[current].getBuffer(), writeLength);
                            // The redraw is posted through the handler rather than called from
                            // this audio thread.
                            if (handler != null) {
                            	Runnable invalidateRunnable = new Runnable()
                            	{
									@Override
									public void run()
									{
										wavView.invalidate();
									}
                            	};
                                handler.post(invalidateRunnable);
                            }
                        }
						
                        // The live loop writes samples unchanged; playback and saving resample the
                        // window by speedFactor.
                        if(state != STATE_PLAYBACK_LOOP)
                        {
                            //do speed transform
                            int lastIndex = writeLength-1;
                            // Rounded output length: 512 samples at speedFactor 2 give 256, at 0.5
                            // give 1024, which fits the 1025-slot scaled buffer.
                            writeLength = (int)(writeLength / speedFactor + 0.5);

                            double sourcePosition = 0;
                            int sourceIndex = 0;
                            // Nearest-sample resampling: at speedFactor 0.5 the positions 0, 0.5,
                            // 1.0, 1.5 round to indices 0, 1, 1, 2, so source samples repeat.
                            // Math.min keeps the rounded index at or below the last sample read.
                            for(int j = 0; j < writeLength; ++j)
                            {
                                sourceIndex = (int)(0.5+sourcePosition);
                                scaledOutputBuffer[j] = outBuf[Math.min(lastIndex, sourceIndex)];
                                sourcePosition += speedFactor;
                            }

                            try
                            {
                                // A failed write is only logged; its samples are not added to
                                // frames.
                                consumer.write(scaledOutputBuffer, 0, writeLength);
                                frames += writeLength;
                            }
                            catch (IOException e)
                            {
                                Log.d("Debug", e.getMessage());
                            }
                        }
                        else
                        {
                            try
                            {
                                consumer.write(outBuf, 0, writeLength);
                                frames += writeLength;
                            }
                            catch (IOException e)
                            {
                                Log.d("Debug", e.getMessage());
                            }
                        }

                        // Rewinding an exhausted carrier here keeps it looping under a longer
                        // modulator.
                        if(carrier != null && !carrier.hasNextBuffer())
                        {
                        	try
                        	{
                        		carrier.resetBufferIndex(false);
                        	}
                        	catch(Exception e)
                        	{
                        	}
                        }
                        // When the modulator runs out, loop mode rewinds it; otherwise, or if the
                        // rewind throws, playback ends and the sample-rate cap is re-tuned.
                        if(!modulator.hasNextBuffer())
                        {
                        	boolean didReset = false;
                        	if(loopModulator)
                        	{
	                        	try
	                        	{
	                        		modulator.resetBufferIndex(true);
	                        		didReset = true;
	                        	}
	                        	catch(Exception e)
	                        	{
	                        		
	                        	}
                        	}
                        	if(!didReset)
                        	{
                                state = STATE_WAITING;
                                
                                double timeTaken = SystemClock.uptimeMillis() - startTime;
                                // frames counts resampled samples, so speedFactor affects this
                                // figure. Example: 16000 frames in 2500 ms gives 6400 per second.
                                double averageSampleRate = frames / timeTaken * 1000.0;
                                // Below 90% of the target (6400 is under 0.9 * 8000 = 7200), the
                                // cap drops to one less than the current rate. Above 99%, the cap
                                // doubles, limited to 44100: 8000 becomes 16000, and 22050 becomes
                                // 44100.
                                if(averageSampleRate < 0.90 * audioSampleRate)
                                {
                                	Log.d("BCG", "Sample rate too high: " + averageSampleRate + "/" + audioSampleRate);
                                	maxSampleRate = audioSampleRate - 1;
                                    updateAudioSampleRate(); // audioSampleRate not cool, go lower
                                }
                                else if(averageSampleRate > 0.99 * audioSampleRate)
                                {
                                	Log.d("BCG", "Sample rate too low: " + averageSampleRate + "/" + audioSampleRate);
                                	if(audioSampleRate * 2 < 44100)
                                		maxSampleRate = audioSampleRate * 2;
                                	else
                                		maxSampleRate = 44100;
                                    updateAudioSampleRate(); // audioSampleRate is good, but let's try higher
                                }
                                else
                                	Log.d("BCG", "We waited for...: " + averageSampleRate + "/" + audioSampleRate);
                                
                                if(playbackFinishedCallback != null)
                                	playbackFinishedCallback.playbackFinished();
                        		// Called from inside run, so the loop exits right after this
                        		// window.
                        		onDestroy();
                        	}
                        }
                    itr++;
                }
            }
        }
    }
    
    /**
     * The state field holds one of these values. Only STATE_WAITING lets playRecording start, and
     * isBlockingState lets recording and saving start from WAITING or PAUSED.
     */
    public static final int STATE_RECORDING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_SAVING = 3;
    public static final int STATE_PLAYBACK_LOOP = 4;
    public static final int STATE_PAUSED = 5;
    public static final int STATE_NATIVE_PAUSED = 6;
    public static final int STATE_WAITING = 0;
    private static final String TEMPORARY_FILE = "tmp_save_buffer";
    
    private PlaybackThread playbackThread = null;

    /**
     * FFT size and samples per analysis window; each output buffer holds windowLength * (1 -
     * windowOverlap) samples, e.g. 512 for 1024 at 0.5.
     */
    private int windowLength = 1024;
    /**
     * Passed to new providers when they are built; buffer sizes derive from it only when
     * setWindowLength runs.
     */
    private double windowOverlap = 0.5;
    private int bandCount = 128;
    Handler handler;
    int audioSampleRate = 8000;
    /**
     * Set when recording starts and used to scale the expected sample count when saving.
     */
    int recordedSampleRate = 8000;
    /**
     * State saved by onPause and restored by onResume.
     */
    int lastState = STATE_WAITING;
    int state = STATE_WAITING;
    /**
     * False from startRecording until the stop thread has released the recorder; playback and
     * saving refuse to start while it is false.
     */
    boolean recordingDone = true;
    /**
     * Shared with the playback thread, which reads it each window; it is replaced whenever
     * playback, saving or the live loop starts.
     */
    IBufferProvider modulator = null;
    IBufferProvider carrier = null;
    Thread recordingThread;
    DoubleFFT_1D fft;
    WaveformView wavView = null;
    short[] scaledOutputBuffer; // buffer for transposing script in playback
    ExtAudioRecorder extAudioRecorder = null;
    ShortSoundBuffer[] output;

    /**
     * Output length is the window length divided by this, so values above 1 shorten the sound and
     * values below 1 stretch it.
     */
    double speedFactor = 1.0;
    
    boolean debug = true;
    /**
     * Weight of the vocoded signal in the mix; 1 minus it is passed to the modulator for the dry
     * part.
     */
    private double vocodePercent = 0.5;
    
    /**
     * The sample rate is settled first so that setWindowLength builds the output buffers with it.
     */
    public VocodeAudioTrack( Handler handler )
    {
    	this.handler = handler;
        updateAudioSampleRate();
    	setWindowLength(windowLength);
    }
    
    public void setHandler(Handler handler)
    {
    	this.handler = handler;
    }
    
    /**
     * Picks a device rate at or under maxSampleRate and pushes it to the carrier; providers
     * created later get it through their constructors.
     */
    private void updateAudioSampleRate()
    {
    	audioSampleRate = AudioTrackConsumer.getBestSampleRate(maxSampleRate);
    	if(carrier != null)
    		carrier.setAudioSampleRate(audioSampleRate);
    	secondaryBandCountModifier = (double)audioSampleRate / 44100;
    }
    
    public interface PlaybackFinishedCallback
    {
    	void playbackFinished();
    	void playbackStarted();
    	void playbackPaused();
    }
    
    /**
     * Besides the mix weight, every call resets bandCount to 128 and pushes it to both providers.
     */
    public void setEffectPercent(double percent)
    {
    	vocodePercent = percent;
    	bandCount = 128;
    	if(modulator != null)
    		modulator.setBandCount(bandCount);
    	if(carrier != null)
    		carrier.setBandCount(bandCount);
    }

    /**
     * Stored for threads built later and also handed to a running thread, which switches carriers
     * at its next window.
     */
    public void setCarrier(IBufferProvider carrier)
    {
    	this.carrier = carrier;
    	if(playbackThread != null)
    		playbackThread.setCarrier(carrier);
    }
    
    /**
     * Rebuilds the FFT and both output buffers; for 1024 and overlap 0.5 each buffer holds 512
     * samples and the scaled buffer 1025.
     */
    public void setWindowLength(int newWindowLength)
    {
    	this.windowLength = newWindowLength;
    	fft = new DoubleFFT_1D(windowLength);
    	output = new ShortSoundBuffer[NUM_BUFFERS];// We only need to double buffer this
    	int nonScaledOutputSize = (int)(this.windowLength*(1-this.windowOverlap));
        int scaledOutputSize = (int)(nonScaledOutputSize / minSpeedFactor) + 1; // buffer for playback speed transformation
    	for(int i = 0; i < NUM_BUFFERS; ++i)
    		output[i] = new ShortSoundBuffer(nonScaledOutputSize, audioSampleRate);

        scaledOutputBuffer = new short[scaledOutputSize];
    }
    
    public void setWindowOverlap(double overlap)
    {
    	windowOverlap = overlap;
    }
    
    public void setSpeedFactor(double speedFactor)
    {
        this.speedFactor = speedFactor;
    }
    
    /**
     * Maps the speed slider's progress, 0 to 100, onto speedFactor: 0 gives minSpeedFactor (0.5),
     * 50 gives 1.0 and 100 gives 2.0.
     */
    public void setPlaybackSpeed(int progress)
    {
        // Exponential mapping, so 25 gives 0.5 * 4^0.25 ≈ 0.707.
        setSpeedFactor(minSpeedFactor * Math.pow(4, progress / 100.0));
    }
    
    public double getPlaybackSpeed()
    {
        return speedFactor;
    }
    
    public void setWavView(WaveformView wavView) {
        this.wavView = wavView;
    }
    
    public int getSampleRate()
    {
    	return audioSampleRate;
    }
    
    public int getState()
    {
    	return state;
    }
    
    /**
     * One fixed file name in the external cache directory, written by the recorder and read by
     * playback and saving.
     */
    public File getTemporaryFile(Context context)
    {
    	return new File(context.getExternalCacheDir(), TEMPORARY_FILE);
    }
    
    /**
     * Playback is torn down and joined before recording is stopped and the handler cleared.
     */
    public void onDestroy()
    {
    	cleanupPlayback();
        cleanupRecording();
    	
    	handler = null;
    }
    
    /**
     * Besides answering, a PAUSED state tears down the paused playback thread, so starting a
     * recording or a save while paused discards that playback.
     */
    private boolean isBlockingState()
    {
    	if(state == STATE_WAITING)
    	{
    		return false;
    	}
    	else if(state == STATE_PAUSED)
    	{
    		cleanupPlayback();
    		return false;
    	}
    	return true;
    }
    
    /**
     * Acts only while playing or looping with a live thread; the pause kind is recorded so that
     * only a matching resume undoes it.
     */
    public void onPause(boolean nativePause)
    {
    	if((playbackThread != null)
		&& (state == STATE_PLAYING
    	|| state == STATE_PLAYBACK_LOOP))
    	{
    		playbackThread.onPause();
    		lastState = state;
    		state = nativePause ? STATE_NATIVE_PAUSED : STATE_PAUSED;
    	}
    }
    
    public void onResume(boolean nativeResume)
    {
    	// A native resume undoes only a native pause, and a non-native resume only a non-native
    	// pause.
    	boolean nativeSafe = nativeResume && (state == STATE_NATIVE_PAUSED);
    	boolean resumeIfPaused = (!nativeResume) && (state == STATE_PAUSED);
    	if((playbackThread != null) && (nativeSafe || resumeIfPaused))
    	{
    		playbackThread.onResume();
    		state = lastState;
    	}
    }
    
    /**
     * stopRecording returns at once unless recording, and any exception it throws is ignored.
     */
    private void cleanupRecording() {
        try {
            stopRecording(null);
        } catch (Exception e) { }
    }
    
    /**
     * onDestroy ends the loop; join then waits for run to finish its current window before the
     * reference is dropped.
     */
    private void cleanupPlayback()
    {
        if(playbackThread != null)
        {
        	playbackThread.onDestroy();
        	try {
				playbackThread.join();
			} catch (InterruptedException e) { }
        	playbackThread = null;
        }
    }
    
    /**
     * The state is set before the worker thread starts, so a second call is blocked while the
     * recorder is being set up. On ERROR or any throwable the worker shows a toast and returns to
     * WAITING; on success the callback is posted through the handler.
     */
    public void startRecording(final Context context, final RecordingStartedCallback recordingCallback) throws Exception {
        if(!isBlockingState())
        {
	        if(extAudioRecorder != null
	                &&( extAudioRecorder.getState() == ExtAudioRecorder.State.RECORDING
	                ||  extAudioRecorder.getState() == ExtAudioRecorder.State.INITIALIZING) )
	        {
	            // Thrown when the recorder is still recording or initialising.
	            throw new Exception("Can not stop recording twice");
	        }
	        state = STATE_RECORDING;
	        recordingDone = false;
	        new Thread()
	        {
	        	public void run()
	        	{
	        		try
	        		{
	        			extAudioRecorder = ExtAudioRecorder.getInstance(false);
	        			// stopRecording locks the same recorder, so a stop cannot run in the
	        			// middle of prepare and start.
	        			synchronized(extAudioRecorder)
	        			{
		        			extAudioRecorder.setOutputFile( getTemporaryFile(context).toString() );
		        			extAudioRecorder.prepare();
		        			extAudioRecorder.start();
		                    recordedSampleRate = extAudioRecorder.getSampleRate();
		
		                    if(extAudioRecorder.getState() == ExtAudioRecorder.State.ERROR)
		                    {
		                        // The recorder failed to start
		                        Toaster.toast(context, handler, R.string.could_not_record, Toast.LENGTH_LONG);
		                        extAudioRecorder.stop();
		                        extAudioRecorder.release();
		                        extAudioRecorder = null;
		                        state = STATE_WAITING;
		                    }
		                    else
		                    {
		                    	Toaster.toast(context, handler, R.string.recording_started, Toast.LENGTH_SHORT);
		                        Runnable startedRunnable = new Runnable()
		                        {
		                        	@Override
		                        	public void run()
		                        	{
		                                 // Probably started
		                                 if(recordingCallback != null)
		                                 {
		                                     recordingCallback.recordingStarted();
		                                 }
		                        	}
		                        };
		                        handler.post(startedRunnable);
		                    }
	        			}
	        		}
	        		catch(Throwable e)
	        		{
	    	            Toaster.toast(context, handler, R.string.could_not_record, Toast.LENGTH_LONG);
	    	            extAudioRecorder = null;
                        state = STATE_WAITING;
	        		}
	        	}
	        }.start();
        }
    }

    /**
     * Returns quietly unless recording, and throws if no recorder has been assigned yet. The stop
     * runs on its own thread, and recordingDone and WAITING are set only after release.
     */
    public void stopRecording(Context context) throws Exception
    {
        if(state != STATE_RECORDING)
            return;
        if(extAudioRecorder == null)
        {
            throw new Exception("Can not stop recording twice");
        }

    	new Thread() {
    		public void run()
    		{
    	    	synchronized(extAudioRecorder)
    	    	{
    		        extAudioRecorder.stop();
    		        extAudioRecorder.release();
    		        recordingDone = true;
    	            state = STATE_WAITING;
    	    	}
    		}
    	}.start();
    }

    /**
     * Returns null when blocked or when nothing has been recorded; otherwise returns the started
     * save thread, which feeds the recording through a PlaybackThread into a DataOutputConsumer
     * via WavReader.saveToFile. The state returns to WAITING in finally on every outcome.
     */
    public Thread writeRecordingToWave(final Context context, final String directory, final String filename, final Handler progressHandler, final RecordingSavedCallback recordingCallback)
    {
    	Thread thread = null;
        if(!isBlockingState())
        {
	        state = STATE_SAVING;
	        if(recordingDone)
	        {
	        	thread = new Thread()
	            {
	                public void run()
	                {
	                    try
	                    {
	                        FileStreamLoader loader = new FileStreamLoader(getTemporaryFile(context));
	
	                        modulator = new InputStreamBufferProvider(loader, audioSampleRate, windowLength, windowOverlap);
	                        modulator.setBandCount(bandCount);
	
	                        // Byte length halved gives 16-bit samples; e.g. 160044 bytes → 80022 -
	                        // 22 = 80000, divided by speedFactor 1 and scaled by 8000/8000, gives
	                        // 80000.
	                        int expectedSamples = (int)(((loader.length()/2)-22)/speedFactor*audioSampleRate/recordedSampleRate);
	
		                    DataOutputConsumer consumer = new DataOutputConsumer();
	        				consumer.setProgressHandler(progressHandler, expectedSamples);
		                    PlaybackThread playbackThread = new PlaybackThread(consumer, false);
	                        WavReader.saveToFile(playbackThread, consumer, directory, filename, audioSampleRate, expectedSamples);
		                    if(recordingCallback != null)
		                    	recordingCallback.recordingSaved(filename);
	        		        Toaster.toast(context, handler, R.string.save_complete, Toast.LENGTH_SHORT);
	                    }
	                    catch (InterruptedException e) { }
	                    catch (Exception e)
	                    {
	        		        Toaster.toast(context, handler, R.string.could_not_save, Toast.LENGTH_LONG);
	                    	if(recordingCallback != null)
	                    		recordingCallback.recordingSaveFailed();
	                    }
	                    finally
	                    {
	                        state = STATE_WAITING;
	                    }
	                }
	            };
	            thread.start();
	        }
	        else
	        {
	        	Toaster.toast(context, handler, R.string.nothing_to_save, Toast.LENGTH_SHORT);
	            state = STATE_WAITING;
	        }
	    }
        return thread;
    }

    /**
     * Acts only from WAITING. The loader, modulator and thread are built on a separate thread; on
     * failure the callback hears playbackFinished and the state returns to WAITING.
     */
    public void playRecording(final Context context, final PlaybackFinishedCallback playbackFinishedCallback)
    {
        if(state != STATE_WAITING)
            return;
        state = STATE_PLAYING;
        if(recordingDone)
        {
        	Thread playThread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        FileStreamLoader loader = new FileStreamLoader(getTemporaryFile(context));
                        modulator = new InputStreamBufferProvider(loader, audioSampleRate, windowLength, windowOverlap);
                        modulator.setBandCount(bandCount);
        		        playbackThread = new PlaybackThread(new AudioTrackConsumer(audioSampleRate), false);
        		        playbackThread.setCallback(playbackFinishedCallback);
        		        playbackThread.start();
                    }
                    catch (Exception e)
                    {
                        Toaster.toast(context, handler, R.string.could_not_play, Toast.LENGTH_LONG);
        				playbackFinishedCallback.playbackFinished();
                        state = STATE_WAITING;
                    }
                }
            };
            playThread.start();
        }
        else
        {
        	Toaster.toast(context, handler, R.string.nothing_to_play, Toast.LENGTH_SHORT);
            playbackFinishedCallback.playbackFinished();
            state = STATE_WAITING;
        }
        
    }
    
	/**
	 * The thread is built with loopModulator true, so the microphone provider is rewound rather
	 * than ending playback. It is set as modulator before the thread starts. Only a consumer
	 * initialisation failure is caught; other exceptions reach the caller.
	 */
	private void startPlaybackLoop(final Context context, int sampleRate) throws Exception
    {        
            try
            {
	            playbackThread = new PlaybackThread(new AudioTrackConsumer(audioSampleRate), true);
	            RecordBufferProvider recordBufferProvider = new RecordBufferProvider(windowLength, windowOverlap, sampleRate);
	            recordBufferProvider.onResume();
	            modulator = recordBufferProvider;
	            modulator.setBandCount(bandCount);
	            playbackThread.start();
            }
            catch(IBufferConsumer.InitializationException e)
            {
                Toaster.toast(context, handler, R.string.playback_failed, Toast.LENGTH_LONG);
            }
    }
    
    /**
     * The state is set at the end from enable alone: enabling tears down recording and playback
     * first, and disabling stops only an active loop.
     */
    public void setPlaybackLoopEnabled(Context context, boolean enable) throws Exception
    {
        if(enable && state != STATE_PLAYBACK_LOOP)
        {
            cleanupRecording();
            cleanupPlayback();
            startPlaybackLoop(context, audioSampleRate);
        }
        else if(!enable && state == STATE_PLAYBACK_LOOP)
        {
            cleanupPlayback();
        }
        
        state = enable ? STATE_PLAYBACK_LOOP : STATE_WAITING;
    }
    
    /**
     * Fraction of samples whose magnitude exceeds 1000; 4 such samples out of 10 give 0.4. An
     * empty array gives 0f / 0, which is NaN.
     */
    public float calculateSoundIntensity(short[] buffer)
    {
    	float c = 0;
    	int buffersize = buffer.length;
    	for(int i = 0; i < buffersize; ++i)
    	{
    		if(Math.abs(buffer[i]) > 1000) ++c;
    	}
    	return c / buffersize;
    }
    
    public interface RecordingStartedCallback
    {
        public void recordingStarted();
    }

    public interface RecordingSavedCallback
    {
        public void recordingSaved(String filename);
        public void recordingSaveFailed();
        public void setRecordingThread(Thread t);
    }

}
