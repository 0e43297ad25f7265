package com.zalrator.vocodelibrary.audio.buffers;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zalrator.vocodelibrary.activities.RecordAndVocodeActivity;

/**
 * The Class AudioTrackConsumer.
 */
public class AudioTrackConsumer implements IBufferConsumer {
	/**
	 * The audio track.
	 */
	AudioTrack audioTrack = null;
	
	/**
	 * The last index of a valid sample rate.
	 */
	public static int lastValid = 3;
	
	boolean paused = false;
	
	/**
	 * Instantiates a new audio track consumer.
	 */
	public AudioTrackConsumer(int audioSampleRate) {
		// The minimum buffer size is used as the track's buffer, so a write of more samples blocks
		// until the track drains.
		int bufferSize = AudioTrack.getMinBufferSize(audioSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(
				AudioManager.STREAM_MUSIC, 
				audioSampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufferSize,
				AudioTrack.MODE_STREAM);
	}
	
	@Override
	public void play() throws InitializationException {
		if(audioTrack == null)
			throw new InitializationException();
		
		audioTrack.play();
	}
	
	@Override
	public void pause() {
		// Pause, resume and stop are skipped once the track is stopped, so resume never restarts a
		// stopped track; only play does.
		if(audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			audioTrack.pause();
		}
	}

	@Override
	public void resume() {
		if(audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			audioTrack.play();
		}
	}

	@Override
	public void stop() {
		if(audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			audioTrack.stop();
		}
	}

	@Override
	public void release() {
		if(audioTrack != null)
			audioTrack.release();
	}

	@Override
	public void write(short[] buffer, int idx, int length) {
		if(audioTrack != null)
			audioTrack.write(buffer, idx, length);
	}
	
	/**
	 * Gets the best sample rate.
	 * @param goodSampleRate the good sample rate
	 * @return the best sample rate
	 */
	public static int getBestSampleRate(int goodSampleRate) {
		// Rates are tried from highest to lowest, so the first one accepted is the highest usable
		// rate not above the requested one.
		int [] sampleRates = new int [] { 44100, 22050, 11025, 8000 };
		int i = getBestSampleRate(sampleRates, goodSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// No 16-bit mono rate qualified; the other format combinations are probed only so the
		// error report can record which would have worked.
		if(i >= sampleRates.length) {
			int eightBitSample = AudioFormat.ENCODING_PCM_8BIT;
			int stereo = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			boolean eightBitFix = getBestSampleRate(sampleRates, goodSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, eightBitSample) < sampleRates.length;
			boolean stereoFix = getBestSampleRate(sampleRates, goodSampleRate, stereo, AudioFormat.ENCODING_PCM_16BIT) < sampleRates.length;
			boolean bothFix = getBestSampleRate(sampleRates, goodSampleRate, stereo, eightBitSample) < sampleRates.length;
			RecordAndVocodeActivity.trackError("/AudioTrackConsumer.getBestSampleRate", "eightBitFix: " + eightBitFix + " stereoFix: " + stereoFix + " bothFix: " + bothFix);
		}
		// When nothing qualified, this falls back to the last rate that gave a positive buffer
		// size, or to 8000 if none did.
		return i < sampleRates.length ? sampleRates[i] : sampleRates[lastValid];
	}
	
	/**
	 * Gets the best sample rate.
	 * The buffer size is always queried for 16 bit mono output.
	 * @param sampleRates the sample rates
	 * @param goodSampleRate the good sample rate
	 * @param channelConfig the channel config
	 * @param audioFormat the audio format
	 * @return the best sample rate
	 */
	public static int getBestSampleRate(int [] sampleRates, int goodSampleRate, int channelConfig, int audioFormat) {
		// lastValid is shared static state, reset on every probe; the three diagnostic probes
		// above rewrite it before the caller reads it.
		lastValid = 3;
		
		boolean success = false;
		int i = 0;
		do {
			try {
				// The size is always queried for 16-bit mono, so channelConfig and audioFormat
				// have no effect on the result.
				int bufferSize = AudioTrack.getMinBufferSize(sampleRates[i], AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				lastValid = bufferSize > 0 ? i : lastValid;
				// A rate above goodSampleRate never succeeds, even when the device supports it.
				// For example, with a requested 22050, 44100 is skipped and index 1 is returned.
				success = sampleRates[i] <= goodSampleRate ? bufferSize > 0 : false;
			} catch (Throwable t) {
				success = false;
			}
			
			if(success)
				return i;
		} while(++i < sampleRates.length);
		// This returns sampleRates.length when no rate qualified, which callers test for.
		return i;
	}
	
}
