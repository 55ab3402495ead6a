/*
 * Forwards audio bytes to an optional downstream stream while measuring levels of 16-bit mono
 * samples. Each write decodes the byte pairs and updates a running minimum, maximum and peak. At
 * most about every 100 ms the peak is handed to a registered callback, and the peak is cleared
 * either on that path or by getVU.
 */
package se.dradedex.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;

public class VUOutputStream extends OutputStream {
private AudioFormat inputFormat;
final boolean bigEndian;
private OutputStream out;
private Consumer<Short> onRefresh;
private long lastNanoTime;
private short min,max,vu;

	public VUOutputStream(AudioFormat inputFormat,OutputStream out) {
		this.inputFormat = inputFormat;
		this.out = out;
		if (inputFormat.getChannels()!=1 || inputFormat.getSampleSizeInBits()!=16) throw new IllegalArgumentException("Not supported audio format. Use 1 channel, 16 bits");
		bigEndian = inputFormat.isBigEndian();
		lastNanoTime = System.nanoTime();
	}
	
	@Override
	public void write(int b) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void write(byte[] buffer,int off,int len) throws IOException {
		if (out!=null) out.write(buffer, off, len);
		short value;
		for (int i=off;i<off+len;i+=2) {
			// Combines the two bytes into one signed sample: big-endian 0x01,0x02 gives 0x0102 =
			// 258, and 0xFF,0xFE gives -2.
			if (bigEndian) value = (short)((buffer[i]<<8)&0xFF00 | (short)(buffer[i+1]&0xFF));
			else value = (short)((buffer[i+1]<<8)&0xFF00 | (short)(buffer[i]&0xFF));
			if (min>value) min = value;
			if (max<value) max = value;
			// vu restarts at 0 after each reset, so it only rises for positive samples, and
			// negative samples never change it.
			if (vu<value) vu = value;
		}
		long nanoTime = System.nanoTime();
		// Integer millisecond division means the callback fires only once more than 100 whole
		// milliseconds have passed since lastNanoTime was last set.
		if ((nanoTime-lastNanoTime)/1000000>100/*ms*/) {
			if (onRefresh!=null) {
				onRefresh.accept(vu);
				vu=0;
			}
			lastNanoTime = nanoTime;
		}
	}
	
	public short getVU() {
		short peak = vu;
		vu=0;
		return peak;
	}
	
	public short getMin() {
		return min;
	}
	
	public short getMax() {
		return max;
	}
	
	public void onRefresh(Consumer<Short> onRefresh) {
		this.onRefresh = onRefresh;
	}
	
	public void setOut(OutputStream out) {
		this.out = out;
	}
	
	public OutputStream getOut() {
		return out;
	}
	
	@Override
	public void close() throws IOException {
		if (out!=null) out.close();
	}

	@Override
	public void flush() throws IOException {
		if (out!=null) out.flush();
	}
}
