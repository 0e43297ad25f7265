package com.zalrator.vocodelibrary.audio.buffers;

/**
 * Provides sound buffers.
 */
public interface IBufferProvider {
	
	/**
	 * Gets the next buffer.
	 * @param unvocodedOutput array receiving a scaled copy of the samples, may be null
	 * @param percentUnvocoded the scale applied to that copy
	 * @return the next buffer
	 */
	DoubleSoundBuffer getNextBuffer(double[] unvocodedOutput, double percentUnvocoded);
	
	/**
	 * Checks for next buffer.
	 * @return true, if successful
	 */
	boolean hasNextBuffer();
	
	/**
	 * Checks if is vocoded.
	 * @return true, if is vocoded
	 */
	boolean isVocoded();
	
	/**
	 * Reset index.
	 * @throws Exception the exception
	 */
	void resetBufferIndex(boolean scroll) throws Exception;
	
	/**
	 * Sets the window length.
	 * @param length the new window length
	 */
	void setWindowLength(int length);
	
	/**
	 * Sets the window overlap.
	 * @param overlap the new window overlap
	 */
	void setWindowOverlap(double overlap);
	
	/**
	 * Sets the band count.
	 * @param bandCount the new band count
	 */
	void setBandCount(int bandCount);
	
	/**
	 * Gets the band count.
	 * @return the band count
	 */
	int getBandCount();
	
	/**
	 * On pause.
	 */
	void onPause();
	
	/**
	 * On resume.
	 */
	void onResume();
	
	/**
	 * On destroy.
	 */
	void onDestroy();
	
	/**
	 * Gets the average.
	 * @return the average
	 */
	double getAverage();
	
	/**
	 * Gets the last number read.
	 * @return the last number read
	 */
	int getLastNumberRead();
	
	/**
	 * Sets the audio sample rate.
	 * @param audioSampleRate the new audio sample rate
	 */
	void setAudioSampleRate(int audioSampleRate);
}
