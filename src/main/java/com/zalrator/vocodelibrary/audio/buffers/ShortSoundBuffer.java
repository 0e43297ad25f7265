/*
 * Holds 16-bit samples in a short array at a given rate; getBuffer returns the array itself, so
 * the recorder reads straight into it.
 */
package com.zalrator.vocodelibrary.audio.buffers;

public class ShortSoundBuffer extends SoundBuffer {
	short[] buffer;

	public ShortSoundBuffer(short[] buffer, int sampleRate) {
		super(sampleRate);
		this.buffer = buffer;
	}
	
	public ShortSoundBuffer(int bufferLength, int sampleRate) {
		super(sampleRate);
		buffer = new short[bufferLength];
	}
	
	public int length()
	{
		return buffer.length;
	}

	public short[] getBuffer() {
		return buffer;
	}

	public void setBuffer(short[] buffer) {
		this.buffer = buffer;
	}
}
