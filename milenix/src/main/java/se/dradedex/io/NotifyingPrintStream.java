package se.dradedex.io;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Calls dataPrinted after each write, also for print and println, which end in these writes.
 */
public abstract class NotifyingPrintStream extends PrintStream {

    /** Creates an instance of this class with the specified PrintStream as parent stream */
    public NotifyingPrintStream(PrintStream out) {
        super(out);
    }
    
    /** Call in order to notify that data was written. */
    public abstract void dataPrinted();
    
    @Override
    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        dataPrinted();
    }

    @Override
    public void write(byte[] buf) throws IOException {
        // PrintStream.write(byte[]) goes through write(buf, off, len), so the parent's
        // write(buf, off, len) is called directly and dataPrinted runs once here.
        super.write(buf, 0, buf.length);
        dataPrinted();
    }

    @Override
    public void write(int b) {
        super.write(b);
        dataPrinted();
    }
}
