/*
 * Encodes written PCM sample bytes to MP3 with a LameEncoder and writes the MP3 data to out.
 * Writes fill the pending buffer, and each time it is full, encodePending encodes its whole frames
 * and moves any partial frame to the front. Closing encodes what is pending, writes the encoder's
 * final data, and closes both the encoder and out.
 */
package se.dradedex.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Encodes signed PCM samples (of the rate, size, channels and byte order of the given format) to
 * MP3 and writes the MP3 data to out. Closing the stream ends the MP3 data and closes out.
 */
public class MP3OutputStream extends OutputStream {

    private final OutputStream out;
    private final LameEncoder encoder;
    private final int frameSize;
    private final byte[] mp3Buffer;
    private final byte[] pending;
    private int pendingCount;
    private boolean closed;

    public MP3OutputStream(AudioFormat format, OutputStream out) {
        this.out = out;
        AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, format.getSampleRate(),
                format.getSampleSizeInBits(), format.getChannels(), format.getFrameSize(),
                format.getSampleRate(), format.isBigEndian());
        encoder = new LameEncoder(pcm, LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_AUTO,
                LameEncoder.QUALITY_MIDDLE, true);
        // Kept at least 1 so the modulo in encodePending never divides by zero when the format
        // gives no positive frame size.
        frameSize = Math.max(1, format.getFrameSize());
        pending = new byte[encoder.getPCMBufferSize()];
        mp3Buffer = new byte[encoder.getMP3BufferSize()];
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    /**
     * Samples are collected up to the encoder's buffer size and encoded in whole frames.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            // The copy is bounded by the free space in pending, so one large write is split over
            // several encoder calls.
            int n = Math.min(len, pending.length - pendingCount);
            System.arraycopy(b, off, pending, pendingCount, n);
            pendingCount += n;
            off += n;
            len -= n;
            if (pendingCount == pending.length)
                encodePending();
        }
    }

    private void encodePending() throws IOException {
        // With 1001 bytes pending and 4-byte frames, whole is 1000: those are encoded, and the one
        // leftover byte is copied to index 0.
        int whole = pendingCount - pendingCount % frameSize;
        if (whole > 0) {
            int encoded = encoder.encodeBuffer(pending, 0, whole, mp3Buffer);
            if (encoded < 0)
                throw new IOException("MP3 encoding failed (" + encoded + ")");
            out.write(mp3Buffer, 0, encoded);
        }
        pendingCount -= whole;
        System.arraycopy(pending, whole, pending, 0, pendingCount);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (closed)
            return;
        // Set before encoding, so a second close returns at once even if the first one threw.
        closed = true;
        try {
            encodePending();
            int encoded = encoder.encodeFinish(mp3Buffer);
            if (encoded > 0)
                out.write(mp3Buffer, 0, encoded);
        } finally {
            // In finally, so the encoder and out are released even when encoding fails.
            encoder.close();
            out.close();
        }
    }
}
