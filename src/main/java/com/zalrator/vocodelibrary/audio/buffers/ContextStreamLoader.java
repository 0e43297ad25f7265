package com.zalrator.vocodelibrary.audio.buffers;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Used to load input streams from application context.
 */
public class ContextStreamLoader implements StreamLoader {
	/**
	 * The context.
	 */
	Context context;
	
	/**
	 * The file input stream.
	 */
	InputStream fileInputStream;
	
	/**
	 * The buffered input stream.
	 */
	BufferedInputStream bufferedInputStream;
	
	/**
	 * The filename.
	 */
	String filename;
	
	/**
	 * Instantiates a new context stream loader.
	 * @param context the context
	 * @param filename the asset filename
	 */
	public ContextStreamLoader(Context context, String filename) {
		this.context = context;
		this.filename = filename;
	}
	
	@Override
	public InputStream loadStream() throws IOException {
		// Each call opens a new asset stream and replaces the fields, so only the most recently
		// opened stream can be closed.
		fileInputStream = context.getAssets().open(filename);
		bufferedInputStream = new BufferedInputStream(fileInputStream);
		return bufferedInputStream;
	}

	@Override
	public void closeStream() throws IOException {
		// This throws a NullPointerException if loadStream was never called or did not succeed.
		fileInputStream.close();
		bufferedInputStream.close();
	}

}
