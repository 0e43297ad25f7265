package com.zalrator.vocodelibrary.audio.buffers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The Class FileStreamLoader.
 */
public class FileStreamLoader implements StreamLoader {
	
	/** The file. */
	File file;
	
	/** The file input stream. */
	FileInputStream fileInputStream;
	
	/** The buffered input stream. */
	BufferedInputStream bufferedInputStream;
	
	/**
	 * Instantiates a new file stream loader.
	 *
	 * @param file the file
	 */
	public FileStreamLoader(File file) {
		this.file = file;
	}
	
	/**
	 * Only valid if the file exists; otherwise File.length returns 0.
	 */
	public long length() {
		return file.length();
	}
	
	public InputStream loadStream() throws IOException {
		// Each call opens a new stream and replaces the fields, so only the latest stream is
		// closed.
		fileInputStream = new FileInputStream(file);
		bufferedInputStream = new BufferedInputStream(fileInputStream);
		return bufferedInputStream;
	}

	public void closeStream() throws IOException {
		fileInputStream.close();
		bufferedInputStream.close();
	}

}
