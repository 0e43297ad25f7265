/*
 * Checks the WAV reader against streams built in memory. wav() prefixes raw sample bytes with a
 * 44-byte mono PCM header, and sixteenBit() packs shorts into little-endian bytes. The tests
 * compare an 8-bit clip with its 16-bit copy after resampling, and check where the streamer writes
 * into a buffer and how many samples it reads. They also check that 8-bit reads follow on from
 * each other and that a header with no data chunk ends in an IOException rather than a hang.
 */
package com.zalrator.vocodelibrary.audio;

import com.zalrator.vocodelibrary.activities.Harness;
import com.zalrator.vocodelibrary.audio.buffers.ByteSoundBuffer;
import com.zalrator.vocodelibrary.audio.buffers.ShortSoundBuffer;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class WavReaderTest extends Harness {

  /** A mono PCM WAV with a 44-byte header. */
  static byte[] wav(int rate, int bits, byte[] data) {
    // Every WAV header field is little-endian, so the order must be set before anything is
    // written.
    ByteBuffer wav = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
    // Bytes are laid out as the RIFF chunk size (total length minus 8, hence 36 plus data), the
    // fmt chunk of 16 bytes, PCM format 1, one channel, then rate, byte rate and block align. At
    // 8000 Hz and 16 bits that gives a byte rate of 16000 and a block align of 2. The "data" tag
    // sits at offset 36 and its length at 40.
    wav.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * bits / 8)
        .putShort((short) (bits / 8)).putShort((short) bits).put("data".getBytes()).putInt(data.length).put(data);
    return wav.array();
  }

  static byte[] sixteenBit(short... samples) {
    ByteBuffer data = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
    // The short view takes the byte buffer's order when it is created, so each sample lands low
    // byte first in the backing array.
    data.asShortBuffer().put(samples);
    return data.array();
  }

  @Test
  public void anEightBitClipReadsAsTheSameSoundAsItsSixteenBitCopy() throws IOException {
    byte[] eight = new byte[1000];
    short[] sixteen = new short[eight.length];
    for (int i = 0; i < eight.length; i++) {
      // The sample stays within -100..100. 8-bit PCM is unsigned around 128 and the 16-bit copy is
      // the same value times 256; at i = 16, sin(1.6) gives 99, stored as byte 227 and short
      // 25344.
      int sample = (int) (100 * Math.sin(i / 10.0));
      eight[i] = (byte) (128 + sample);
      sixteen[i] = (short) (sample * 256);
    }
    // Read at 11025 Hz and resampled to 22050 Hz, as the batch reads its carriers.
    double[] fromEight = WavReader.readWav(new ByteArrayInputStream(wav(11025, 8, eight))).convertToDouble(22050).getBuffer();
    double[] fromSixteen = WavReader.readWav(new ByteArrayInputStream(wav(11025, 16, sixteenBit(sixteen)))).convertToDouble(22050).getBuffer();
    // 1000 samples at 11025 Hz doubled to 22050 Hz gives 2000.
    assertEquals(2000, fromEight.length);
    assertArrayEquals(fromSixteen, fromEight, 0.01);
  }

  @Test
  public void theStreamerFillsFromTheIndexItIsGivenAndReadsNoMoreThanAsked() throws IOException {
    WavReader.WavStreamer streamer = new WavReader.WavStreamer(
        new ByteArrayInputStream(wav(8000, 16, sixteenBit(new short[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}))));
    streamer.prepare(8);
    // Too short for the two samples it keeps plus four new ones.
    ShortSoundBuffer buffer = new ShortSoundBuffer(new short[] {-1, -2}, 8000);
    // The return counts only new samples. The two kept values stay at indices 0 and 1, and the
    // buffer grows to 2 + 4 = 6 with the first four file samples after them.
    assertEquals(4, streamer.getNext(buffer, 2, 4));
    assertArrayEquals(new short[] {-1, -2, 1, 2, 3, 4}, buffer.getBuffer());
  }

  @Test
  public void eachEightBitReadGoesOnWhereTheLastEnded() throws IOException {
    WavReader.WavStreamer streamer = new WavReader.WavStreamer(new ByteArrayInputStream(wav(8000, 8, new byte[] {1, 2, 3, 4})));
    // The buffer holds two samples, so each call reads exactly two bytes of the four in the file.
    ByteSoundBuffer buffer = new ByteSoundBuffer(2, 8000);
    streamer.getNext(buffer, 2);
    assertArrayEquals(new byte[] {1, 2}, buffer.getBuffer());
    streamer.getNext(buffer, 2);
    assertArrayEquals(new byte[] {3, 4}, buffer.getBuffer());
  }

  @Test
  public void aStreamThatEndsBeforeItsDataChunkIsRefused() throws Exception {
    byte[] bytes = wav(8000, 16, new byte[0]);
    // Overwriting the "data" tag at offset 36 leaves the header with no data chunk and nothing
    // after it.
    System.arraycopy("LIST".getBytes(), 0, bytes, 36, 4);
    // Running on another thread with a 10-second limit means a read that never returns surfaces as
    // a TimeoutException and fails the test instead of hanging it.
    Future<WavReader.WavHeader> header = Executors.newSingleThreadExecutor()
        .submit(() -> WavReader.readHeader(new ByteArrayInputStream(bytes)));
    try {
      header.get(10, TimeUnit.SECONDS);
      fail("read a header with no data chunk");
    } catch (ExecutionException e) {
      // The reader's exception arrives wrapped by the Future, so its cause is checked.
      assertTrue(e.getCause() instanceof IOException);
    }
  }
}
