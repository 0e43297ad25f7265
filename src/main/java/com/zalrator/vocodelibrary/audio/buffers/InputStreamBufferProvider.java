package com.zalrator.vocodelibrary.audio.buffers;

import com.zalrator.vocodelibrary.activities.RecordAndVocodeActivity;
import com.zalrator.vocodelibrary.audio.WavReader;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Class InputStreamBufferProvider.
 */
public class InputStreamBufferProvider implements IBufferProvider {
	
	/** The wav streamer. */
	WavReader.WavStreamer wavStreamer;
	
	/** The stream loader. */
	StreamLoader streamLoader;
	
	/** The stream. */
	InputStream stream;
	
	/** The double buffer. */
	DoubleSoundBuffer doubleBuffer;
	
	/** The short buffer. */
	ShortSoundBuffer shortBuffer;
	
	/** The fft. */
	DoubleFFT_1D fft;
	
	/** The window length. */
	int windowLength = 1024;
	
	/** The overlap. */
	int overlap;
	
	/** The window overlap. */
	double windowOverlap = .5;
	
	/** The band count. */
	int bandCount = 16;
	
	/** The index. */
	int index = 0;
	
	/** The last number read. */
	int lastNumberRead = 0;
	
	/** The pre average. */
	double preAverage = 0;
	
	/** The is vocoded. */
	boolean isVocoded = false;
	
	/** The used stream. */
	boolean usedStream = true;
	
	/** The stream lock. */
	Object streamLock = new Object();
	
	/** The audio sample rate. */
	int audioSampleRate;
	
	/** The scaled window length. */
	int scaledWindowLength;
	
	/** The sample rate ratio. */
	double sampleRateRatio;
	
	/**
	 * Instantiates a new input stream buffer provider.
	 * @param streamLoader the stream loader
	 * @param audioSampleRate the audio sample rate
	 * @param windowLength the window length
	 * @param windowOverlap the window overlap
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public InputStreamBufferProvider(StreamLoader streamLoader, int audioSampleRate, int windowLength, double windowOverlap) throws IOException {
		this.streamLoader = streamLoader;
		this.audioSampleRate = audioSampleRate;
		this.windowLength = windowLength;
		this.windowOverlap = windowOverlap;
		prepare();
	}
	
	/**
	 * Prepare.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void prepare() throws IOException {
		// Any earlier stream is closed first, so calling this again from resetBufferIndex does not
		// leak the old one.
		closeStream();
		stream = streamLoader.loadStream();
		wavStreamer = new WavReader.WavStreamer(stream);
		// If the header cannot be read, 8000 is assumed as the file's rate.
		int rate = 8000;
		try {
			rate = wavStreamer.getWavHeader().rate;
		} catch(IOException ioe) {
			RecordAndVocodeActivity.trackError("/InputStreamBufferProvider.prepare", ioe.getMessage());
		}
		sampleRateRatio = (double)rate / audioSampleRate;
		// The window is measured in file samples, so after conversion it spans windowLength output
		// samples. For example, a 22050 file played at 44100 with a window of 1024 reads 512
		// samples.
		int scaledWindowLength = (int)(windowLength * sampleRateRatio + 0.5);
		overlap = (int)(scaledWindowLength * windowOverlap + 0.5);
		shortBuffer = new ShortSoundBuffer(scaledWindowLength, rate);
		doubleBuffer = new DoubleSoundBuffer(windowLength, audioSampleRate);
		// The FFT and the double buffer use the unscaled windowLength, so a change to windowLength
		// takes effect only on the next prepare.
		fft = new DoubleFFT_1D(windowLength);
		usedStream = false;
		// Each read after the first supplies only the non-overlapping part; the overlap comes from
		// push.
		wavStreamer.prepare(shortBuffer.length() - overlap);
	}
	
	@Override
	public DoubleSoundBuffer getNextBuffer(double[] unvocodedOutput, double percentUnvocoded) {
		synchronized (streamLock) {
			if(stream == null) return null;
			usedStream = true;
			
			try {
				// On an IOException the previous count is kept, and the stale short buffer is
				// still converted and returned.
				lastNumberRead = wavStreamer.getNext(shortBuffer, overlap, shortBuffer.length() - overlap);
				// Converts the count from file samples to output samples. The +0.1 guards against
				// values like 511.9999 being truncated down.
				lastNumberRead = (int) (lastNumberRead / sampleRateRatio + 0.1);
			} catch (IOException e) {
				RecordAndVocodeActivity.trackError("/InputStreamBufferProvider.getNextBuffer", e.getMessage());
			}
			
			shortBuffer.convertToDouble(doubleBuffer, windowLength);
			preAverage = doubleBuffer.average();
			
			// The unvocoded copy is made before the FFT, so it holds time-domain samples.
			doubleBuffer.copyTo(unvocodedOutput, percentUnvocoded);
			// The transform runs in place; the returned buffer holds interleaved real/imaginary
			// spectrum data, not samples.
			fft.realForward(doubleBuffer.getBuffer());
			
			// Must run after the read, so the tail of this window starts the next one.
			push(overlap);
			return doubleBuffer;
		}
	}
	
	@Override
	public int getLastNumberRead() {
		return lastNumberRead;
	}
	
	/**
	 * Moves the last overlap samples to the start of the short buffer.
	 * @param overlap the overlap
	 */
	private void push(int overlap) {
		short[] sBuf = shortBuffer.buffer;
		for (int i=0; i < overlap; i++) {
			sBuf[i] = sBuf[sBuf.length - overlap + i];
		}
	}

	@Override
	public boolean hasNextBuffer() {
		return !wavStreamer.isDone();
	}

	@Override
	public boolean isVocoded() {
		return isVocoded;
	}
	
	
	@Override
	public void resetBufferIndex(boolean scroll) throws IOException {
		// Reopens only when the stream has been read or the settings changed since the last
		// prepare; otherwise the fresh stream is reused.
		if(usedStream)
			prepare();
		index = 0;
		
	}

	@Override
	public void setWindowLength(int length) {
		windowLength = length;
		// Marks the provider stale, so the new length applies at the next resetBufferIndex.
		usedStream = true;
	}

	/**
	 * Sets the window overlap.
	 * @param overlap the new window overlap
	 */
	public void setWindowOverlap(double overlap) {
		windowOverlap = overlap;
		usedStream = true;
	}

	/**
	 * Sets the band count.
	 * @param bandCount the new band count
	 */
	public void setBandCount(int bandCount) {
		this.bandCount = bandCount;
	}

	/**
	 * Gets the band count.
	 * @return the band count
	 */
	public int getBandCount(){
		return bandCount;
	}

	@Override
	public void onPause() {
		
	}
	
	@Override
	public void onResume() { }

	@Override
	public void onDestroy() {
		closeStream();
	}

	/**
	 * Close stream.
	 */
	private void closeStream() {
		synchronized(streamLock) {
			if(stream != null) {
				try {
					streamLoader.closeStream();
				} catch (IOException e) { }
				stream = null;
			}
		}
	}

	@Override
	public double getAverage() {
		return preAverage;
	}

	@Override
	public void setAudioSampleRate(int audioSampleRate) {
		this.audioSampleRate = audioSampleRate;
	}
	
}
