/*
 * Captures microphone audio into two alternating short buffers at 8000 Hz and turns each captured
 * window into a spectrum for the vocoder. getNextBuffer drives the cycle. read blocks until the
 * current buffer is full, and the shorts are stretched to windowLength doubles at the output rate.
 * Those doubles are copied into the caller's unvocoded output, averaged and forward transformed in
 * place. push then carries the overlapping tail into the other buffer, so the next read fetches
 * only new samples. setWindowLength rebuilds both short buffers, the double buffer and the
 * transform; onResume starts recording and onDestroy releases the recorder.
 */
package com.zalrator.vocodelibrary.audio.buffers;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.zalrator.vocodelibrary.activities.RecordAndVocodeActivity;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

public class RecordBufferProvider implements IBufferProvider {
	AudioRecord recorder;
	int sampleRate = 8000;
	int outSampleRate;
	private ShortSoundBuffer[] buffers;
	int index = 0;
	DoubleSoundBuffer recordedDouble;
	int samplesRead = 0;
	DoubleFFT_1D fft;
	int bandCount;
	private static final int NUM_BUFFERS = 2;
	double windowOverlap;
	int windowLength;
	double preAverage;


	public RecordBufferProvider(int bufferLength, double windowOverlap, int outSampleRate) {
		this.outSampleRate = outSampleRate;
		bandCount = 16;
		this.windowOverlap = 0.5;
		windowLength = 1024;
		this.preAverage = 0;

		// Buffers are sized from the fixed capture rate, so they can exist before the recorder is
		// opened; the overlap passed in replaces the 0.5 set above.
		this.setWindowLength(bufferLength);
		this.setWindowOverlap(windowOverlap);
		initialize();
	}

	/**
	 * Tries mono 16-bit first. A null result means the recorder could not be constructed at any
	 * rate; the extra probes only feed the error report, never the return value.
	 */
	public static AudioRecord initializeAudioRecord(int maxSampleRate) {
		boolean eightBitFix = false;
		boolean stereoFix = false;
		AudioRecord recorder = initializeAudioRecord(maxSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (recorder == null) {
			// Probe the other formats only to report which ones would have worked
			eightBitFix = initializeAudioRecord(maxSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_8BIT) != null;
			stereoFix = initializeAudioRecord(maxSampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT) != null;
			boolean bothFix = initializeAudioRecord(maxSampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_8BIT) != null;
			RecordAndVocodeActivity.trackError("/RecordBufferProvider.initializeAudioRecord", "eightBitFix: " + eightBitFix + " stereoFix: " + stereoFix + " bothFix: " + bothFix);
		}

		return recorder;
	}

	/**
	 * Walks 44100, 22050, 11025 and 8000 Hz, failures included, and keeps the first recorder whose
	 * rate is at most maxSampleRate, stopping once one is initialized. With maxSampleRate 8000
	 * only the 8000 Hz recorder qualifies, and it is returned even if it never initializes. If its
	 * construction throws, the last recorder built at a higher rate is returned instead.
	 */
	private static AudioRecord initializeAudioRecord(int maxSampleRate, int channels, int bits) {
		AudioRecord recorder = null;
		int[] sampleRates = new int[]{44100, 22050, 11025, 8000};
		AudioRecord possibleRecorder = null;
		int i = 0;
		do {
			try {
				int buffsize = AudioRecord.getMinBufferSize(sampleRates[i], channels, bits);

				// create an audiorecord object
				possibleRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRates[i], channels, bits, buffsize);
				if (sampleRates[i] <= maxSampleRate) {
					recorder = possibleRecorder;
				}
			} catch (Throwable e) {
			}
		} while (++i < sampleRates.length && (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED));
		if (recorder == null) {
			recorder = possibleRecorder;
		}
		return recorder;
	}

	/**
	 * Requests at most 8000 Hz; a null recorder is only logged, and read, onResume and onDestroy
	 * each check for null, so capture then yields no new samples.
	 */
	private void initialize() {
		try {
			recorder = initializeAudioRecord(sampleRate);
		} catch (Throwable t) {
		}
		if (recorder == null) {
			Log.e("RecordBufferProvider", "Could not initialize AudioRecord.");
		}

	}
	
	public AudioRecord getAudioRecord()
	{
		return recorder;
	}

	@Override
	public int getBandCount()  {
		return bandCount;
	}

	@Override
	public void setWindowOverlap(double overlap) {
		windowOverlap = overlap;
	}

	@Override
	public void setWindowLength(int length) {
		windowLength = length;

		// Scales the window to the capture rate, rounded: with length=1024, sampleRate 8000 and
		// outSampleRate 44100 this gives 186 shorts.
		int scaledWindowLength = (int) (length * ((double) sampleRate / outSampleRate) + 0.5);
		// Two buffers let push carry one window's overlapping tail into the next without shifting
		// data within a single array.
		buffers = new ShortSoundBuffer[NUM_BUFFERS];
		for (int i = 0; i < buffers.length; i++) {
			buffers[i] = new ShortSoundBuffer(scaledWindowLength, sampleRate);
		}
		recordedDouble = new DoubleSoundBuffer(length, outSampleRate);
		fft = new DoubleFFT_1D(length);

		// Resetting both counters discards any partly captured window, so capture restarts at the
		// front of the first buffer.
		index = 0;
		samplesRead = 0;


	}

	@Override
	public void setBandCount(int bandCount) {
		this.bandCount = bandCount;
	}

	@Override
	public void onResume() {
		if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
			recorder.startRecording();
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onDestroy() {
		try {
			if (recorder != null) {
				// An uninitialized recorder cannot be stopped, only released.
				if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
					recorder.stop();
				recorder.release();
			}
		} catch (Throwable t) {
		} finally {
			recorder = null;
		}
	}

	/**
	 * Fills the current buffer from samplesRead onward; a full buffer first advances to the other
	 * one.
	 */
	public void read() {
		int length = buffers[index].length();

		// push leaves samplesRead at the overlap count, so with any overlap short of the whole
		// buffer the next read continues the same buffer instead of taking this branch.
		if (samplesRead >= length) {
			samplesRead = 0;
			index = (index + 1) % buffers.length;
		}

		// Blocks until the buffer is full; stops silently if the recorder is missing, uninitialized
		// or reads nothing, leaving a partial buffer.
		while (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED && length - samplesRead > 0) {
			// Each read lands directly after the samples already present, so the carried-over
			// overlap stays at the front of the buffer.
			int read = recorder.read(buffers[index].getBuffer(), samplesRead, buffers[index].length() - samplesRead);
			if (read <= 0)
				break;
			samplesRead += read;
		}
	}

	@Override
	public int getLastNumberRead()  {
		// Counts new samples per window in output-rate doubles: a 1024-sample window at overlap
		// 0.5 keeps (int)(512+0.5)=512 and so advances by 1024-512=512.
		int overlap = (int) (recordedDouble.length() * windowOverlap + 0.5);
		return recordedDouble.length() - overlap;
	}

	/**
	 * Copies length samples, starting at start, to the front of the other buffer and makes it
	 * current with those samples already counted as read; start+length must not exceed the buffer.
	 * Example: 186 shorts at overlap 0.5 give push(93, 93), moving samples 93 to 185 into
	 * positions 0 to 92.
	 */
	public void push(int start, int length) {
		int nextIndex = (index + 1) % buffers.length;
		short[] currentBuf = buffers[index].getBuffer();
		short[] nextBuf = buffers[nextIndex].getBuffer();
		for (int i = 0; i < length; i++) {
			nextBuf[i] = currentBuf[start + i];
		}
		samplesRead = length;
		index = nextIndex;
	}

	/**
	 * True when the current buffer holds a full window; after push it is true only if the overlap
	 * covers the whole buffer.
	 */
	public boolean isFilled() {
		return samplesRead >= buffers[index].length();
	}

	@Override
	public boolean hasNextBuffer() {
		return true;
	}

	@Override
	public void resetBufferIndex(boolean needsRevocoding) {
	}

	@Override
	public DoubleSoundBuffer getNextBuffer(double[] unvocodedOutput, double percentUnvocoded) {
		this.read();
		// Nearest-sample stretching turns the captured shorts, 186 in the example above, into
		// windowLength doubles, so the transform sees audio at the output rate.
		buffers[index].convertToDouble(recordedDouble, windowLength);
		recordedDouble.copyTo(unvocodedOutput, percentUnvocoded);
		// The copy and the average must come before realForward, which overwrites the buffer in
		// place with its packed spectrum.
		preAverage = recordedDouble.average();
		fft.realForward(recordedDouble.getBuffer());
		// This overlap is counted in shorts at the capture rate, unlike getLastNumberRead, which
		// counts doubles at the output rate.
		int overlap = (int) (buffers[index].length() * windowOverlap + 0.5);
		push(buffers[index].length() - overlap, overlap);
		return recordedDouble;
	}

	@Override
	public boolean isVocoded() {
		return false;
	}

	@Override
	public double getAverage() {
		return preAverage;
	}

	@Override
	public void setAudioSampleRate(int sampleRate) {
		// Only the rate is stored; the short buffer sizes keep the old value until setWindowLength
		// runs again.
		outSampleRate = sampleRate;
	}
}
