/*
 * Loads a WAV clip from a stream, converts it to doubles at the playback rate and cuts it into
 * overlapping windows, each forward transformed in place so that it holds a spectrum.
 * getNextBuffer hands the windows out in order while hasNextBuffer is true, copying each into the
 * caller's unvocoded output and recording its average. vocode replaces the windows' spectra with
 * vocoded ones and inverse transforms them. Changing the window length or overlap rebuilds the
 * windows from the original clip and drops that result, as does resetBufferIndex when re-vocoding
 * is requested after vocoding.
 */
package com.zalrator.vocodelibrary.audio.buffers;

import com.zalrator.vocodelibrary.audio.WavReader;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.io.IOException;
import java.io.InputStream;

public class VocodedBufferProvider implements IBufferProvider {
	DoubleFFT_1D fft;
	DoubleSoundBuffer originalBuffer;
	DoubleSoundBuffer[] windows;
	int windowLength = 1024;
	double windowOverlap = 0.5;
	int bandCount = 16;
	int index = 0;
	double preAverage = 0;
	boolean isVocoded = false;
	
	public VocodedBufferProvider(InputStream unvocodedBuffer, int audioSampleRate) throws IOException
	{
		prepare(unvocodedBuffer, audioSampleRate);
	}
	
	public DoubleSoundBuffer[] getWindows()
	{
		return windows;
	}
	
	public DoubleSoundBuffer getNextBuffer(double[] unvocodedOutput, double percentUnvocoded)
	{
		// The post-increment returns the current window and advances; the modulo keeps calls past
		// the last window inside the array, where hasNextBuffer already reports false.
		int idx = index++;
		windows[idx % windows.length].copyTo(unvocodedOutput, percentUnvocoded);
		preAverage = windows[idx % windows.length].average();
		return windows[idx % windows.length];
	}
	public int getLastNumberRead()  {
		// With 1024 samples at overlap 0.5 this gives 1024-512=512 new samples per window.
		return windowLength - (int)(windowLength * windowOverlap + 0.5);
	}
	
	public boolean hasNextBuffer()
	{
		return index < windows.length;
	}
	
	public boolean isVocoded()
	{
		return isVocoded;
	}
	
	public void resetBufferIndex(boolean needsRevocoding)
	{
		// Windows already vocoded are rebuilt from the original clip.
		if (needsRevocoding && isVocoded)
		{
			prepareDoubleBufferForVocode();
		}
		index = 0;
	}
	
	@Override
	public void onResume() {
	}


	@Override
	public void onPause() {
	}
	@Override
	public void onDestroy() {
	}

	public void setWindowLength(int length)
	{
		windowLength = length;
		prepareDoubleBufferForVocode();
	}
	
	public void setWindowOverlap(double overlapPercentage)
	{
		windowOverlap = overlapPercentage;
		prepareDoubleBufferForVocode();
	}
	
	public void setBandCount(int bandCount)
	{
		this.bandCount = bandCount;
	}
	
	public int getBandCount()
	{
		return bandCount;
	}
	
	private void prepare(InputStream unvocodedBuffer, int audioSampleRate) throws IOException
	{
		prepareStreamForVocode(unvocodedBuffer, audioSampleRate);
	}
	
	/**
	 * Carrier windows are reused cyclically when there are fewer of them than windows; each result
	 * is inverse transformed with scaling, back to the sample range.
	 */
	public void vocode(DoubleSoundBuffer[] carrierWindows, double percentVocoded, boolean useDynamicEnv)
	{
		int count = 0;
		for (DoubleSoundBuffer dsb : windows)
		{
			dsb.vocode(carrierWindows[count % carrierWindows.length], bandCount, percentVocoded, useDynamicEnv);
			// Scaling divides by the window length, undoing the unscaled forward transform.
			fft.realInverse(dsb.getBuffer(), true);
			++count;
		}
		isVocoded = true;
	}
	
	public void vocode(DoubleSoundBuffer carrierWindow, int index, double percentVocoded, boolean useDynamicEnv)
	{
		windows[index].vocode(carrierWindow, bandCount, percentVocoded, useDynamicEnv);
		// This single-window path inverse transforms without scaling, unlike the whole-clip
		// vocode, and leaves isVocoded unchanged.
		fft.realInverse(windows[index].getBuffer(), false);
	}
	
	private void prepareStreamForVocode(InputStream is, int audioSampleRate) throws IOException
	{
		SoundBuffer outputBuffer = WavReader.readWav(is);
		originalBuffer = outputBuffer.convertToDouble(audioSampleRate);
		prepareDoubleBufferForVocode();
	}

	@Override
	public void setAudioSampleRate(int audioSampleRate) {
		// Unsupported
	}

	private void prepareDoubleBufferForVocode()
	{
		// The transform is rebuilt for the current length, and window receives the overlap as a
		// sample count: 1024 at 0.5 gives 512.
		fft = new DoubleFFT_1D(windowLength);
		isVocoded = false;
		windows = originalBuffer.window(windowLength, (int)(windowLength * windowOverlap + 0.5));
		for (DoubleSoundBuffer dsb : windows)
		{
			fft.realForward(dsb.getBuffer());
		}
	}

	@Override
	public double getAverage() {
		return preAverage;
	}
}
