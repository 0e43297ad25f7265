/*
 * Declares a sink for blocks of 16-bit samples with playback-style lifecycle calls; play signals
 * an unready sink with InitializationException, and write may fail with IOException.
 */
package com.zalrator.vocodelibrary.audio.buffers;

import java.io.IOException;

/**
 * Consumes sound buffers.
 */
public interface IBufferConsumer {
	
	/**
	 * Initialize the consumer.
	 * @throws InitializationException the initialization exception
	 */
	public void play() throws InitializationException;
	public void pause();
	public void resume();
	public void stop();
	public void release();
	public void write(short[] buffer, int idx, int length) throws IOException;
	
	/**
	 * Carries no message or cause; only its type reports the failure.
	 */
	public static class InitializationException extends Exception {
		private static final long serialVersionUID = -4597298779813093176L;
		
	}
}
