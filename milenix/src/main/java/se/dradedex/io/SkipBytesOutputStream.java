/*
 * Drops the first bytesToSkip bytes written and passes everything after them to the wrapped
 * stream, whether the bytes arrive singly or in arrays.
 */
package se.dradedex.io;

import java.io.IOException;
import java.io.OutputStream;

public class SkipBytesOutputStream extends OutputStream {

    private OutputStream out;
    
    int bytesToSkip;
    
    public SkipBytesOutputStream(OutputStream out, int bytesToSkip) {
        this.out = out;
        this.bytesToSkip = bytesToSkip;
    }
    
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        
        // For example, with 3 bytes left to skip, writing 5 bytes from offset 0 skips three,
        // forwards b[3] and b[4], and leaves the counter at 0 for later writes.
        long skipNow = Math.min(len, bytesToSkip);
        
        bytesToSkip -= skipNow;
        off += skipNow;
        len -= skipNow;
        
        if (len > 0) {
            out.write(b,off,len);
        }
    }
    
    @Override
    public void write(int b) throws IOException {
        if (bytesToSkip == 0) {
            out.write(b);
        }
        else {
            bytesToSkip--;
        }
    }
    
    @Override
    public void close() throws IOException {
        // Closing and flushing go straight to the wrapped stream.
        out.close();
    }
    
    @Override
    public void flush() throws IOException {
        out.flush();
    }

    private void log(byte[] b, int off, int len) {
        for (int i= off; i < off + len; i++) {
            System.out.print(b[i]);
            System.out.print(", ");
            if (i % 16 == 0) {
                System.out.println("");
            }
        }
    } 
}
