/*
 * Holds raw byte samples tagged with a sampling rate, either wrapping the caller's array or
 * allocating a zero-filled one of the given length.
 */
package com.zalrator.vocodelibrary.audio.buffers;

public class ByteSoundBuffer extends SoundBuffer {
	byte[] buffer;
	

	public ByteSoundBuffer(byte[] buffer, int samplingRate) {
		super(samplingRate);
		this.buffer = buffer;
	}
	
	public ByteSoundBuffer(int bufferLength, int samplingRate) {
		super(samplingRate);
		buffer = new byte[bufferLength];
	}

	public int length() {
		return buffer.length;
	}

	public byte[] getBuffer() {
		return buffer;
	}

}
