/*
 * Opens an input stream when asked and closes it once the caller finishes.
 */
package com.zalrator.vocodelibrary.audio.buffers;

import java.io.IOException;
import java.io.InputStream;

public interface StreamLoader {
	public InputStream loadStream() throws IOException;

	public void closeStream() throws IOException;
}
