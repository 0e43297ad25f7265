/*
 * Base for sample buffers that carry a sampling rate and convert short or byte samples to doubles,
 * roughly in [-1, 1], by nearest-sample resampling. The rate-based overload computes the target
 * length and delegates to the length-based one.
 */
package com.zalrator.vocodelibrary.audio.buffers;

public abstract class SoundBuffer {
	int samplingRate;
	
	public SoundBuffer(int samplingRate)
	{
		this.samplingRate = samplingRate;
	}
	
	public void setSamplingRate(int samplingRate) {
		this.samplingRate = samplingRate;
	}

	public int getSamplingRate() {
		return samplingRate;
	}
	
	public DoubleSoundBuffer convertToDouble(int desiredSampleRate)
	{
		DoubleSoundBuffer buffer = new DoubleSoundBuffer(0, desiredSampleRate);
		return convertToDouble(buffer);
	}
	
	private DoubleSoundBuffer convertToDouble(DoubleSoundBuffer output)
	{
		// Example: 1000 samples at 8000 Hz converted to 44100 Hz give a ratio of about 0.1814 and
		// (int)(1000/0.1814...)=5512 outputs.
		double invSampleRatio = (double)this.getSamplingRate() / output.getSamplingRate();
		int desiredLen = (int)(this.length() / invSampleRatio);
		return convertToDouble(output, desiredLen);
	}
	
	/**
	 * Nearest-sample resampling of the short or byte data into output, growing output's array when
	 * it is shorter than desiredLen.
	 */
	public DoubleSoundBuffer convertToDouble(DoubleSoundBuffer output, int desiredLen)
	{
		// A longer output array is kept, so entries past desiredLen keep their old values.
		double invSampleRatio = (double)this.length() / desiredLen;
		if (output.length() < desiredLen)
		{
			output.buffer = new double[desiredLen];
		}
		if (this instanceof ShortSoundBuffer)
		{
			short[] buffer = ((ShortSoundBuffer)this).getBuffer();
			double i = 0; 
			for (int k = 0; k < desiredLen; k++)
			{
				// Indices are rounded and clamped: stretching 186 shorts to 1024 reads index
				// (int)(0.5+6*0.1816)=1 for k=6.
				int idx = Math.min((int)(.5+i), buffer.length - 1);
				output.buffer[k] = buffer[idx] / 32767.0;
				i += invSampleRatio;
			}
		}
		else if (this instanceof ByteSoundBuffer)
		{
			byte[] buffer = ((ByteSoundBuffer)this).getBuffer();
			// Resampled like the shorts; 8-bit samples are unsigned, centred on 128.
			for (int i = 0; i < desiredLen; i++)
			{
				output.buffer[i] = ((buffer[Math.min((int)(.5 + i * invSampleRatio), buffer.length - 1)] & 0xFF) - 128) / 127.0;
			}
		}
		return output;
	}
	
	public abstract int length();
	
}
