/*
 * Reads PCM WAV audio from streams and writes 16-bit mono WAV files. readHeader reads the 44-byte
 * header and checks it with canSupportHeader. It then skips chunks until it reaches the data
 * chunk, which leaves the stream at the first sample. readWav loads the whole data chunk at once,
 * while WavStreamer reads the header on first use and then pulls fixed-size blocks. The convert
 * methods map samples to and from doubles in [-1, 1] using getMaxValue, and the saveToFile methods
 * write a header sized from a caller-given sample count, followed by little-endian samples.
 */
package com.zalrator.vocodelibrary.audio;

import com.zalrator.vocodelibrary.activities.RecordAndVocodeActivity;
import com.zalrator.vocodelibrary.audio.buffers.ByteSoundBuffer;
import com.zalrator.vocodelibrary.audio.buffers.DataOutputConsumer;
import com.zalrator.vocodelibrary.audio.buffers.ShortSoundBuffer;
import com.zalrator.vocodelibrary.audio.buffers.SoundBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class WavReader {
    private static final String RIFF_HEADER = "RIFF";
    private static final String WAVE_HEADER = "WAVE";
    private static final String FMT_HEADER = "fmt ";
    private static final String DATA_HEADER = "data";
    /**
     * The whole fixed header is read in one go; when no extra chunk comes before the data chunk,
     * bytes 36 to 43 already hold the data chunk id and size.
     */
    private static final int HEADER_SIZE = 44;

    /**
     * Wraps a single stream that must be positioned at the start of a WAV file; the header is read
     * on the first getWavHeader or getNext call, and done latches to true once a read returns
     * nothing or no bytes remain available.
     */
    public static class WavStreamer {
        byte[] tmpArray;
        WavHeader wavHeader = null;
        int idx = 0;
        boolean done = false;
        InputStream wavStream;

        public WavStreamer(InputStream wavStream) {
            this.wavStream = wavStream;
        }

        /**
         * Only grows the scratch array; the short getNext still reallocates it whenever its length
         * differs from exactly numSamples * 2.
         */
        public void prepare(int numSamples) {
            if (tmpArray == null || tmpArray.length < numSamples * 2) {
                tmpArray = new byte[numSamples * 2];
            }
        }

        public boolean isDone() {
            return done;
        }

        /**
         * Reads and validates the header once and caches it, so later calls do not consume stream
         * bytes.
         */
        public WavHeader getWavHeader() throws IOException {
            if (wavHeader == null) {
                wavHeader = WavReader.readHeader(wavStream);
                canSupportHeader(wavHeader);
            }
            return wavHeader;
        }

        /**
         * Fills numSamples shorts starting at indexToFill and returns how many real samples were
         * read; the target array is first enlarged if it cannot hold indexToFill + numSamples.
         */
        public int getNext(ShortSoundBuffer shortBuffer, int indexToFill, int numSamples) throws IOException {
            if (shortBuffer.getBuffer().length < indexToFill + numSamples) {
                shortBuffer.setBuffer(Arrays.copyOf(shortBuffer.getBuffer(), indexToFill + numSamples));
            }

            // Sized to exactly two bytes per requested sample so that one stream read never
            // returns more than numSamples samples.
            if (tmpArray == null || tmpArray.length != numSamples * 2) {
                tmpArray = new byte[numSamples * 2];
            }

            int i = 0;
            if (!done) {
                short[] sBuf = shortBuffer.getBuffer();
                i = WavReader.read16BitWav(tmpArray, sBuf, wavStream, getWavHeader(), indexToFill);
                // A read that hits end of stream returns -1 bytes, and -1 / 2 is 0 in Java integer
                // division, so i is 0 here and done becomes true.
                done = i == 0;
                // Reading is finished once nothing was read or the stream has no more bytes available
                done |= wavStream.available() == 0;
                // Zeroes the rest of the requested block, so a short final read still gives the
                // caller numSamples values, with silence after the real ones.
                if (i < numSamples) {
                    for (int j = indexToFill + i; j < indexToFill + numSamples; j++) { sBuf[j] = 0; }

                    return i;
                }
            }
            return i;
        }

        /**
         * Reads the header if needed, then fills the buffer's array with raw 8-bit bytes from a
         * single stream read.
         */
        public void getNext(ByteSoundBuffer buffer, int numSamples) throws IOException {
            if (wavHeader == null) {
                wavHeader = WavReader.readHeader(wavStream);
                canSupportHeader(wavHeader);
            }
            WavReader.read8BitWav(buffer.getBuffer(), wavStream, wavHeader);
        }
    }

    public static class WavHeader {
        public int sampleOffset;
        public int format;
        public int channels;
        public int rate;
        public int bits;
        public int dataSize;
    }

    /**
     * Assumes the canonical layout with the fmt fields at fixed offsets and reads exactly 44
     * bytes, so the stream must hold at least that many or readFully throws EOFException.
     */
    public static WavHeader readHeader(InputStream wavStream) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        DataInputStream in = new DataInputStream(wavStream);
        in.readFully(buffer.array(), buffer.arrayOffset(), buffer.capacity());

        WavHeader wavHeader = new WavHeader();

        ((Buffer) buffer).rewind();
        ((Buffer) buffer).position(buffer.position() + 20);

        // Offset 20 is the audio format field, which is followed by channels (22) and sample rate
        // (24).
        wavHeader.format = buffer.getShort();
        wavHeader.channels = buffer.getShort();
        wavHeader.rate = buffer.getInt();
        ((Buffer) buffer).position(buffer.position() + 6);
        // The six skipped bytes are the byte rate and block align fields, which puts this read at
        // offset 34.
        wavHeader.bits = buffer.getShort();
        wavHeader.sampleOffset = (wavHeader.bits == 8 ? 128 : 0); // 8bits wav is unsigned ...
        // A placeholder size of 1 lets canSupportHeader check format, channels, rate and bits
        // before the data chunk has been found.
        wavHeader.dataSize = 1;
        canSupportHeader(wavHeader);
        wavHeader.dataSize = 0;

        // The buffer is now at offset 36; each chunk that is not data has its body skipped, and
        // its 8-byte id and size are read into the buffer start for the next check.
        while (buffer.getInt() != 0x61746164) { // "data" marker
            int size = buffer.getInt();
            wavStream.skip(size);
            ((Buffer) buffer).rewind();
            in.readFully(buffer.array(), buffer.arrayOffset(), 8);
            ((Buffer) buffer).rewind();
        }
        // After this, the stream sits at the first sample byte.
        wavHeader.dataSize = buffer.getInt();

        return wavHeader;
    }

    private static byte[] read8BitWav(InputStream wavStream, WavHeader wavHeader) throws IOException {
        return readData(wavStream, wavHeader.dataSize);
    }

    /**
     * Stops after dataSize bytes or at end of stream, whichever comes first, so a truncated file
     * gives a shorter array instead of an error.
     */
    private static byte[] readData(InputStream wavStream, int dataSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int remaining = dataSize;
        while (remaining > 0) {
            int n = wavStream.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n == -1) break;
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private static byte[] read8BitWav(byte[] data, InputStream wavStream, WavHeader wavHeader) throws IOException {
        wavStream.read(data, 0, data.length);
        return data;
    }

    private static short[] read16BitWav(InputStream wavStream, WavHeader wavHeader) throws IOException {
        byte[] buf = readData(wavStream, wavHeader.dataSize);
        // An odd trailing byte is dropped.
        short[] data = new short[buf.length / 2];
        for (int i = 0; i < data.length; i++) {
            // Little-endian pair: bytes 0x34 then 0x12 give 0x1234.
            data[i] = (short)((buf[2*i + 1] & 0xFF) << 8 | (buf[2*i] & 0xFF));
        }
        return data;
    }

    /**
     * Converts whatever one read returns into dest starting at startIdx and returns the count of
     * whole samples.
     */
    private static int read16BitWav(byte[] buf, short[] dest, InputStream wavStream, WavHeader wavHeader, int startIdx) throws IOException {
        int bytesRead = wavStream.read(buf, 0, buf.length);
        for (int i = 0; i < bytesRead / 2; i++) {
            dest[i + startIdx] = (short)((buf[2*i + 1] & 0xFF) << 8 | (buf[2*i] & 0xFF));
        }
        return bytesRead / 2;
    }

    /**
     * Returns a byte buffer for 8-bit data and a short buffer for 16-bit data; the samples of a
     * stereo file stay interleaved in the one array.
     */
    public static SoundBuffer readWav(InputStream wavStream) throws IOException {
        WavHeader wavHeader = readHeader(wavStream);

        canSupportHeader(wavHeader);
        SoundBuffer soundBuffer = null;
        if (wavHeader.bits == 8) {
            soundBuffer = new ByteSoundBuffer(read8BitWav(wavStream, wavHeader), wavHeader.rate);
        } else if (wavHeader.bits == 16) {
            soundBuffer = new ShortSoundBuffer(read16BitWav(wavStream, wavHeader), wavHeader.rate);
        }
        return soundBuffer;
    }

    /**
     * With bits 8 and offset 128, the byte 0xFF gives 255 - 128 = 127, and 127 / 127 = 1.0.
     */
    public static double[] convertToDouble(byte[] input, int bits, int sampleOffset) {
        double[] ret = new double[input.length];
        double maxValue = getMaxValue(bits);
        for (int i = 0; i < input.length; i++) {
            ret[i] = input[i] & 0xFF; // Values are unsigned on 8bit wav files.
            ret[i] -= sampleOffset;
            ret[i] /= maxValue;
        }
        return ret;
    }

    public static double[] convertToDouble(short[] input, int bits, int sampleOffset) {
        double[] ret = new double[input.length];
        double maxValue = getMaxValue(bits);
        for (int i = 0; i < input.length; i++) {
            ret[i] = input[i];
            ret[i] -= sampleOffset;
            ret[i] /= maxValue;
        }
        return ret;
    }
    /**
     * After clamping, 0.5 with 16 bits gives 0.5 * 32767 = 16383.5, which the cast truncates to
     * 16383.
     */
    public static short[] convertFromDoubleTo16Bit(double[] input, int bits, int sampleOffset) {
        short[] ret = new short[input.length];
        double maxValue = getMaxValue(bits);
        for (int i = 0; i < input.length; i++) {
            double v = input[i];

            // Clamp to [-1, 1] so scaling by maxValue cannot overflow
            if (v > 1)
                v = 1;
            if (v < -1)
                v = -1;

            ret[i] = (short)(v * maxValue);
        }
        return ret;
    }

    private static double getMaxValue(int bits) {
        // 16 bits gives 32767, and 8 bits gives 127.
        return (1 << (bits - 1)) - 1;
    }

    /**
     * Throws IOException naming the first field that fails.
     */
    private static void canSupportHeader(WavHeader wavHeader) throws IOException {
        checkFormat(wavHeader.format == 1, "Unsupported encoding: " + wavHeader.format); // 1 means Linear PCM
        checkFormat(wavHeader.channels == 1 || wavHeader.channels == 2, "Unsupported channels: " + wavHeader.channels);
        checkFormat(wavHeader.rate <= 56772 && wavHeader.rate >= 8000, "Unsupported rate: " + wavHeader.rate);
        checkFormat(wavHeader.bits == 8 || wavHeader.bits == 16, "Unsupported bits: " + wavHeader.bits);
        checkFormat(wavHeader.dataSize > 0, "wrong datasize: " + wavHeader.dataSize);
    }

    private static void checkFormat(boolean valid, String error) throws IOException {
        if (!valid) throw new IOException(error);
    }

    /**
     * Creates any missing directories on the path before opening the file, so it overwrites an
     * existing file.
     */
    private static FileOutputStream openFile(String path, String filename) throws FileNotFoundException {
        File dir = new File(path);
        dir.mkdirs();
        File file = new File(dir, filename);
        return new FileOutputStream(file);
    }

    /**
     * Writes a 44-byte mono 16-bit PCM header; bufferLength counts samples, not bytes.
     */
    static void writeHeader(DataOutputStream out, int sampleRate, int bufferLength) throws IOException {
        writeId(out, RIFF_HEADER);  // Chunk id
        // With 1000 samples the data takes 2000 bytes, so the RIFF size is 36 + 2000 = 2036.
        writeInt(out, 36 + bufferLength * 2); // 4 + (8 + FMT_Chunk_Size) + (8 + DATA_Chunk_Size)  // Chunk Size
        writeId(out, WAVE_HEADER); // WAVE_ID
        writeId(out, FMT_HEADER); // FMT Identifier
        writeInt(out, 16); // Format Size
        writeShort(out, (short)1); // Format ID(linear)
        writeShort(out, (short)1); // n channels
        writeInt(out, sampleRate); // samp frequency (hz)
        // At 44100 Hz this is 44100 * 2 = 88200 bytes per second.
        writeInt(out, sampleRate * 1 * 16 / 8); // Byte Rate
        writeShort(out, (short)(1 * 16 / 8)); // Frame size in bytes
        writeShort(out, (short)16); // bit sample

        writeId(out, DATA_HEADER);
        writeInt(out, bufferLength * 2);
    }

    /**
     * The header must be written before the consumer gets the stream; join then blocks until the
     * playback thread has pushed all its data, and buflen must match the number of samples it
     * writes or the header sizes will be wrong.
     */
    public static boolean saveToFile(VocodeAudioTrack.PlaybackThread playbackThread, DataOutputConsumer consumer, String path, String filename, int sampleRate, int buflen) throws Exception {
        FileOutputStream fileStream = openFile(path, filename);
        DataOutputStream out = new DataOutputStream(fileStream);
        writeHeader(out, sampleRate, buflen);

        consumer.setOutputStream(out);
        // The thread is started here, so a thread that has already been started cannot be passed.
        playbackThread.start();
        playbackThread.join();

        out.flush();
        out.close();
        fileStream.close();
        return true;
    }

    /**
     * Copies raw bytes after the header without converting them, so the stream must already hold
     * 16-bit little-endian mono samples; failures are reported through trackError and give false.
     */
    public static boolean saveToFile(InputStream stream, String path, String filename, int sampleRate, int buflen) {
        try {
            FileOutputStream fileStream = openFile(path, filename);
            DataOutputStream out = new DataOutputStream(fileStream);
            writeHeader(out, sampleRate, buflen);

            byte[] buffer = new byte[2048];
            int n;
            while ((n = stream.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, n);
            }

            out.flush();
            out.close();
            fileStream.close();
            return true;
        } catch (Exception e) {
            RecordAndVocodeActivity.trackError("/WavReader.saveToFile", e.getMessage());
        }
        return false;
    }


    /**
     * Header sizes come from the buffer's full array length, so every element of the array is
     * written as a sample.
     */
    public static boolean saveToFile(ShortSoundBuffer buffer, String path, String filename) {
        try {
            FileOutputStream fileStream = openFile(path, filename);
            DataOutputStream out = new DataOutputStream(fileStream);
            int sampleRate = buffer.getSamplingRate();
            short[] sbuf = buffer.getBuffer();
            int buflen = sbuf.length;
            writeHeader(out, sampleRate, buflen);

            // Converts the samples to little-endian bytes here, since DataOutputStream.writeShort
            // would write them big-endian.
            ByteBuffer byteBuf = ByteBuffer.allocate(buflen * 2);
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < buflen; i++) {
                byteBuf.putShort(sbuf[i]);
            }

            out.write(byteBuf.array());
            out.close();
            fileStream.close();
            return true;
        } catch (Exception e) {
            RecordAndVocodeActivity.trackError("/WavReader.saveToFile", e.getMessage());
        }
        return false;
    }

    private static void writeId(OutputStream out, String id) throws IOException {
        for (int i = 0; i < id.length(); i++) {
            out.write(id.charAt(i));
        }
    }

    /**
     * OutputStream.write(int) keeps only the low 8 bits, so the shifts emit little-endian bytes;
     * for example, 16 is written as 10 00 00 00.
     */
    private static void writeInt(OutputStream out, int val) throws IOException {
        out.write(val >> 0);
        out.write(val >> 8);
        out.write(val >> 16);
        out.write(val >> 24);
    }

    /**
     * Writes the low byte first, then the high byte.
     */
    private static final void writeShort(OutputStream out, short val) throws IOException {
        out.write(val >> 0);
        out.write(val >> 8);
    }
}
