/*
 * Holds floating-point samples, mostly in the range -1 to 1, and provides the operations the
 * vocoder runs on them. These include scaling, clamping, splitting into overlapping windows,
 * conversion to 16-bit shorts with a cross-fade, and a band-by-band vocode step on packed real-FFT
 * spectra. Most methods change the wrapped array in place, and getBuffer returns that same array.
 */
package com.zalrator.vocodelibrary.audio.buffers;

import com.zalrator.vocodelibrary.audio.VocodeAudioTrack;

public class DoubleSoundBuffer extends SoundBuffer {
	double[] buffer;
	int bitRate = 16;
	
	public DoubleSoundBuffer(int bufferLength, int samplingRate) {
		super(samplingRate);
		buffer = new double[bufferLength];
	}
	
	public DoubleSoundBuffer(double[] buffer, int samplingRate) {
		super(samplingRate);
		this.buffer = buffer;
	}

	public void copyTo(DoubleSoundBuffer c) {
		copyTo(c.getBuffer(), 1);
	}
	
	/**
	 * Copies up to the shorter of the two lengths, multiplying each sample by percent; a null
	 * target is skipped.
	 */
	public void copyTo(double[] copyTo, double percent) {
		if(copyTo != null) {
			int minLen = Math.min(length(), copyTo.length);
			for(int i = 0; i < minLen; i++) {
				copyTo[i] = buffer[i] * percent;
			}
		}
	}
	
	public void copyToShort(ShortSoundBuffer copyTo) {
		int minLen = Math.min(length(), copyTo.length());
		short[] buffer = copyTo.getBuffer();
		for(int i = 0; i < minLen; i++) {
			// Clamping writes back into this buffer before scaling by 32767, so a sample of 1.5 is
			// stored as 1.0 and output as 32767.
			if(this.buffer[i] > 1.0) this.buffer[i] = 1.0;
			if(this.buffer[i] < -1.0) this.buffer[i] = -1.0;
			buffer[i] = (short) (this.buffer[i] * 0x7FFF);
		}	
	}
	
	public void clamp() {
		int len = buffer.length;
		for(int i = 0; i < len; i++) {
			if(buffer[i] > 1.0) buffer[i] = 1.0;
			if(buffer[i] < -1.0) buffer[i] = -1.0;
		}
	}
	
	/**
	 * The first windowOverlap samples fade from the short already in current to the new value with
	 * weight t = i / windowOverlap; with an overlap of 4, i = 1 gives 0.75 old plus 0.25 new. The
	 * samples after that are overwritten.
	 */
	public void copyToShorts(ShortSoundBuffer current, ShortSoundBuffer next, int windowOverlap) {
		short[] buffer = current.getBuffer();
		
		for(int i = 0; i < windowOverlap; i++) {
			double pOld = buffer[i];
			double pNew = (this.buffer[i] * 0x7FFF);
			double t = (double)i / windowOverlap;
			//old * (1 - t) + new * t
			buffer[i] = (short) (pOld * (1.0 - t) + pNew * t);
		}
		
		for(int i = windowOverlap; i < buffer.length; i++) {
			buffer[i] = (short) (this.buffer[i] * 0x7FFF);
		}
		
		if(next == null) return;
		
		buffer = next.getBuffer();
		// Samples past index next.length are copied into next starting at 0, carrying the tail
		// that does not fit into a current buffer of the same length.
		for(int i = buffer.length; i < this.buffer.length; i++) {
			buffer[i - buffer.length] = (short) (this.buffer[i] * 0x7FFF);
		}
	}
	
	public int length() {
		return buffer.length;
	}
	
	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}
	
	public int getBitRate() {
		return bitRate;
	}

	public double[] getBuffer() {
		return buffer;
	}

	public void setBuffer(double[] buffer) {
		this.buffer = buffer;
	}

	/**
	 * Divide every sample in the buffer by the given value.
	 * 
	 * @param max The value each sample is divided by.
	 */
	public void normalize(double max) {
		for (int i=0; i < buffer.length; i++) {
			buffer[i] /= max;
		}
	}
	
	
	public void vocode(DoubleSoundBuffer carrier, int bandCount, double percent, boolean normalize) {
		vocode(this, carrier, bandCount, percent, normalize);
	}
	
	/**
	 * Vocode, using this buffer as the modulator (FFT of a speech signal).
	 * @param outputSB the buffer receiving the result
	 * @param carrierSB the carrier signal (FFT of a generator)
	 */
	public void vocode(DoubleSoundBuffer outputSB, DoubleSoundBuffer carrierSB, int bandCount, double percent, boolean normalize) {
		int numOfBands = (int) (bandCount * VocodeAudioTrack.secondaryBandCountModifier);
		
		double[] output = outputSB.getBuffer();
		double[] modulator = this.getBuffer();
		double[] carrier = carrierSB.getBuffer();
		
		int length = modulator.length;
		// The spectrum uses the packed real-FFT layout: index 0 is the DC real, index 1 is the
		// Nyquist real, and pair 2k, 2k+1 is bin k. With length 1024 and 24 bands, each band spans
		// 21 bins and the last band spans 512 - 23*21 = 29 bins.
		int band_length = length / ( numOfBands * 2 );
		int extra_band_length = length / 2 - (numOfBands - 1) * band_length;

		
		for ( int bandNum = 0; bandNum < numOfBands; bandNum++ ) {
			
			int l = ( bandNum == numOfBands - 1 ) ? extra_band_length : band_length; 
					
			double m = 0;
			double c = 0;
			// For each band, the doubled magnitudes of the modulator (m) and, when normalizing, of
			// the carrier (c) are summed. DC and Nyquist enter as doubled single reals because
			// they have no imaginary part.
			for ( int i = 0, j = bandNum * band_length; i < l; i++, j++ ) {
				int rIdx = j * 2;
				int iIdx = j * 2 + 1;
				
				// We multiply by 2 because we're adding the same value twice (real and imag).
				// The values at index = 0 have no imaginary component
				// The values at index = 1 are the nyquist component
				if ( normalize ) {
					if ( j == 0 )
						c += carrier[ rIdx ] * 2 ;
					else if ( bandNum == numOfBands - 1 && i == l - 1 )
						c += carrier[1] * 2;
					else
					{
						double distSq = carrier[ rIdx ] * carrier[ rIdx ] + carrier[ iIdx ] * carrier[ iIdx ];
						double dist = Math.sqrt( distSq ) + Math.sqrt( distSq );
						c += dist;
					}
				}
				
				if(j == 0)
					m += modulator[0] * 2;
				else if(numOfBands - 1 == bandNum)
					if(i == l - 1)
						m += modulator[1] * 2;
				
				if(j > 0) {
					double modDist = 2 * Math.sqrt( modulator[ rIdx ] * modulator[ rIdx ] + modulator[ iIdx ] * modulator[ iIdx ] );
					m += modDist;
				}
			}
			
			// Without normalization, the carrier's band energy is not divided out; a zero sum
			// becomes 0.0001 so that the division below stays finite.
			if(!normalize)
				c = 1;
			
			
			if (c == 0)
			{
				c = .0001;
			}
			
			
			// DC and Nyquist are scaled on their own because indices 0 and 1 hold two separate
			// reals, not one complex pair.
			if(bandNum == 0) {
				output[0] = (carrier[0] * m) / (c);
			} else if(bandNum == numOfBands - 1) {
				
				output[1] = (carrier[1] * m) / (c);
			}
			
				// Band 0 starts at bin 1 so that indices 0 and 1 are not rescaled again as a
				// real/imaginary pair. Each bin keeps the carrier's shape scaled by the
				// modulator's band energy, m / c.
				int i = bandNum == 0 ? 1 : 0;
				int j = bandNum == 0 ? bandNum * band_length + 1 : bandNum * band_length;
				for ( ; i < l; i++, j++ ) {
					int rIdx = j * 2;
					int iIdx = j * 2 + 1;
					
					output[ rIdx ] = carrier[ rIdx ] * m / ( c );
					output[ iIdx ] = carrier[ iIdx ] * m / ( c );
				}
			
		}	
	}
	
	/**
	 * Window the data in the buffer by calculating multiple buffers
	 * with a set overlap amount.
	 * 
	 * @param windowLength The length of each buffer in samples.
	 * @param windowOverlap The number of samples to overlap
	 *      consecutive buffers.
	 * @return An array of DoubleSoundBuffer objects with the
	 *      windowed buffer.
	 */
	public DoubleSoundBuffer[] window(int windowLength, int windowOverlap) {
		// With 4096 samples, length 1024 and overlap 512, this gives 3584 / 512 = 7 windows
		// starting at 0, 512, up to 3072. Each window is a new array, and the inner bound stops
		// the copy at the end of the source.
		int numWindows = (buffer.length - windowOverlap) / (windowLength - windowOverlap);
		
		DoubleSoundBuffer[] windows = new DoubleSoundBuffer[numWindows];
		for (int i=0; i < numWindows; i++) {
			windows[i] = new DoubleSoundBuffer(windowLength, getSamplingRate());
		}
		
		int bufferSize = windowLength - windowOverlap;
		for (int j=0; j < numWindows; j++) {
			int jump = j * bufferSize;
			
			double[] bufferDouble = windows[j].getBuffer();
			for (int i=0; i < windowLength && jump + i < buffer.length; i++) {
				bufferDouble[i] = (buffer[jump + i]);
			}
		
		}
		
		return windows;
	}
	
	public void hannWindow() {
	}
	

	
	public void scaleByAverages(double oldAvg, double newAvg) {
		// Multiplies by old/new, so an old average of 0.2 and a new average of 0.4 halve every
		// sample.
		double scale = oldAvg / newAvg;
		for(int i = 0; i < buffer.length; i++) {
			buffer[i] *= scale;
		}
	}
	
	public double average() {
		double value = 0;
		for(int i = 0; i < buffer.length; i++) {
			value += Math.abs(buffer[i]);
		}
		// Returns the mean absolute value, not the signed mean.
		return value / buffer.length;
	}
	
	public double max() {
		double max = 0;
		for(int i = 0; i < buffer.length; i++) {
			max = Math.max(max, Math.abs(buffer[i]));
		}
		return max;
	}
	
	/**
	 * Divides only when the peak is at least 1.0: a peak of 2.0 halves every sample, while a peak
	 * of 0.8 leaves the buffer unchanged.
	 */
	public void normalizeIfOver() {
		double maxv = max();
		if(maxv < 1.0) return;
		for(int i = 0; i < buffer.length; i++) {
			buffer[i] /= maxv;
		}
	}
	
	/**
	 * Blends the two buffers linearly: t = 0 yields a and t = 1 yields b. The loop runs over out's
	 * length, so a and b must be at least that long.
	 */
	public static void interpolate(DoubleSoundBuffer out, DoubleSoundBuffer a, DoubleSoundBuffer b, double t) {
		double[] outputB = out.buffer;
		double[] aB = a.buffer;
		double[] bB = b.buffer;
		
		for(int i = 0; i < outputB.length; i++) {
			outputB[i] = aB[i] * (1 - t) + bB[i] * t;
		}
	}
}
