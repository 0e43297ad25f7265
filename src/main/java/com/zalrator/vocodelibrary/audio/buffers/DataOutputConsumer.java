/*
 * Turns blocks of 16-bit samples into little-endian bytes and writes them to a DataOutputStream,
 * optionally posting progress to a Handler after each block. The playback lifecycle methods do
 * nothing here, so only write has an effect. The stream must be supplied by the constructor or
 * setOutputStream before the first write.
 */
package com.zalrator.vocodelibrary.audio.buffers;

import android.os.Handler;
import android.os.Message;

import com.zalrator.vocodelibrary.utilities.SavingProgressDialog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataOutputConsumer implements IBufferConsumer {
	DataOutputStream out;
	
	byte[] bytes;
	
	int totalWritten = 0;
	int totalExpecting = 0;
	
	Handler progressHandler = null;
	
	public DataOutputConsumer() {
		
	}
	
	public DataOutputConsumer(DataOutputStream out) {
		this.out = out;
	}
	
	public DataOutputConsumer setOutputStream(DataOutputStream out) {
		this.out = out;
		return this;
	}
	
	public void setProgressHandler(Handler handler, int expectedSamples) {
		progressHandler = handler;
		totalExpecting = expectedSamples;
	}
	
	public void play() throws InitializationException {
		
	}

	public void pause() {
		
	}

	public void resume() {
		
	}

	public void stop() {
		
	}

	public void release() {
		
	}

	public void write(short[] buffer, int idx, int length) throws IOException {
		int len2 = length * 2;
		// The byte scratch array is reused while the block size stays the same and is reallocated
		// when it changes; each sample takes two bytes, so 512 samples need 1024 bytes.
		if(bytes == null || bytes.length != len2) {
			bytes = new byte[len2];
		} 
		
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buffer, idx, length);
		out.write(bytes);
		if(progressHandler != null) {
			// Progress counts samples, not bytes; arg1 and arg2 carry the raw counts, and the
			// bundle value is a percentage, so 256 of 1024 expected samples gives 25.0.
			totalWritten += length;
			Message msg = progressHandler.obtainMessage();
			msg.arg1 = totalWritten;
			msg.arg2 = totalExpecting;
			msg.getData().putDouble(SavingProgressDialog.VALUE, 100.0 * totalWritten / totalExpecting);
			progressHandler.sendMessage(msg);
		}
		
	}

}
