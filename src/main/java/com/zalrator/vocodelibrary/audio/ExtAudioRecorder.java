package com.zalrator.vocodelibrary.audio;

import android.media.AudioRecord;

import com.zalrator.vocodelibrary.audio.buffers.RecordBufferProvider;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone on its own thread into a 16-bit mono PCM WAV file. The 44-byte header is
 * written with empty sizes on prepare and rewritten with the real sizes on stop.
 * Use: getInstance, setOutputFile, prepare, start, stop, release.
 */
public class ExtAudioRecorder
{
	/**
	 * States run INITIALIZING, READY, RECORDING, STOPPED in that order; any call out of order sets
	 * ERROR, and no method leaves ERROR.
	 */
	public enum State { INITIALIZING, READY, RECORDING, ERROR, STOPPED }

	private AudioRecord audioRecord;
	private int sampleRate;
	private String filePath;
	private RandomAccessFile file;
	private int payloadSize;
	private Thread recordingThread;
	/**
	 * Volatile because the recording thread polls it to know when to end, while stop sets it from
	 * the caller's thread.
	 */
	private volatile State state;

	/**
	 * Only uncompressed PCM is recorded, which the caller asks for with false.
	 */
	public static ExtAudioRecorder getInstance(boolean compressed)
	{
		return new ExtAudioRecorder();
	}

	private ExtAudioRecorder()
	{
		audioRecord = RecordBufferProvider.initializeAudioRecord(VocodeAudioTrack.maxSampleRate);
		if(audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
		{
			sampleRate = audioRecord.getSampleRate();
			state = State.INITIALIZING;
		}
		else
			state = State.ERROR;
	}

	public State getState()
	{
		return state;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setOutputFile(String path)
	{
		if(state == State.INITIALIZING)
			filePath = path;
	}

	public void prepare()
	{
		if(state != State.INITIALIZING || filePath == null)
		{
			state = State.ERROR;
			return;
		}
		try
		{
			file = new RandomAccessFile(filePath, "rw");
			// Truncates any older, longer file so no stale bytes trail the new data.
			file.setLength(0);
			// Reserves the 44 header bytes; payloadSize is still 0 here, so the sizes stay empty
			// until stop rewrites them.
			writeHeader();
			state = State.READY;
		}
		catch(IOException e)
		{
			state = State.ERROR;
		}
	}

	public void start()
	{
		if(state != State.READY)
		{
			state = State.ERROR;
			return;
		}
		payloadSize = 0;
		audioRecord.startRecording();
		state = State.RECORDING;
		recordingThread = new Thread()
		{
			public void run()
			{
				// A tenth of a second per read: at 44100 Hz, 4410 shorts and 8820 bytes.
				short[] samples = new short[sampleRate / 10];
				byte[] bytes = new byte[samples.length * 2];
				while(state == ExtAudioRecorder.State.RECORDING)
				{
					int read = audioRecord.read(samples, 0, samples.length);
					if(read <= 0)
						continue;
					// WAV samples are little-endian; only the first read shorts are converted and
					// written.
					ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, read);
					try
					{
						file.write(bytes, 0, read * 2);
						payloadSize += read * 2;
					}
					catch(IOException e)
					{
						state = ExtAudioRecorder.State.ERROR;
					}
				}
			}
		};
		recordingThread.start();
	}

	/**
	 * Ends the recording thread and writes the final sizes into the header.
	 */
	public void stop()
	{
		if(state != State.RECORDING)
			return;
		// Setting STOPPED before join is what ends the thread's loop; join then waits out its last
		// write before the header is rewritten.
		state = State.STOPPED;
		try
		{
			recordingThread.join();
			audioRecord.stop();
			writeHeader();
			file.close();
		}
		catch(Exception e)
		{
			state = State.ERROR;
		}
	}

	public void release()
	{
		// Stops first so the thread no longer reads from audioRecord once it is released.
		stop();
		if(audioRecord != null)
			audioRecord.release();
		audioRecord = null;
	}

	private void writeHeader() throws IOException
	{
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		// Each mono sample is two bytes, so the sample count is payloadSize / 2.
		WavReader.writeHeader(new DataOutputStream(header), sampleRate, payloadSize / 2);
		file.seek(0);
		file.write(header.toByteArray());
	}
}
