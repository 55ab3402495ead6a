package se.dradedex.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

/**
 * Recodes PCM samples written in one format to another of the same sample size, rate and
 * channels: unsigned and signed encoding, and byte order. The result goes to out.
 */
public class WaveRecodingOutputStream extends OutputStream {

    private final OutputStream out;
    private final int sampleBytes;
    private final boolean flipSign, swapBytes, outBigEndian;
    private final byte[] pending;
    private int pendingCount;

    /**
     * @throws IOException if the formats are no PCM formats of one sample size
     */
    public WaveRecodingOutputStream(AudioFormat inFormat, AudioFormat outFormat, OutputStream out) throws IOException {
        this.out = out;
        if (!isPCM(inFormat) || !isPCM(outFormat) || inFormat.getSampleSizeInBits() != outFormat.getSampleSizeInBits())
            throw new IOException("Can't recode " + inFormat + " to " + outFormat);
        sampleBytes = (inFormat.getSampleSizeInBits() + 7) / 8;
        flipSign = inFormat.getEncoding() != outFormat.getEncoding();
        swapBytes = sampleBytes > 1 && inFormat.isBigEndian() != outFormat.isBigEndian();
        outBigEndian = outFormat.isBigEndian();
        pending = new byte[sampleBytes];
    }

    private static boolean isPCM(AudioFormat f) {
        return AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding()) || AudioFormat.Encoding.PCM_UNSIGNED.equals(f.getEncoding());
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    /**
     * A sample split over two writes is kept until it is whole.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        byte[] buf = new byte[len + pendingCount];
        System.arraycopy(pending, 0, buf, 0, pendingCount);
        System.arraycopy(b, off, buf, pendingCount, len);
        int whole = buf.length - buf.length % sampleBytes;
        for (int i = 0; i < whole; i += sampleBytes) {
            if (swapBytes) {
                for (int j = 0; j < sampleBytes / 2; j++) {
                    byte t = buf[i + j];
                    buf[i + j] = buf[i + sampleBytes - 1 - j];
                    buf[i + sampleBytes - 1 - j] = t;
                }
            }
            if (flipSign) {
                // The sign is in the most significant byte: first in big-endian output
                int msb = i + (outBigEndian || sampleBytes == 1 ? 0 : sampleBytes - 1);
                buf[msb] ^= (byte) 0x80;
            }
        }
        out.write(buf, 0, whole);
        pendingCount = buf.length - whole;
        System.arraycopy(buf, whole, pending, 0, pendingCount);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
