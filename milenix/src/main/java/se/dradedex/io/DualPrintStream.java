package se.dradedex.io;

import java.io.IOException;
import java.io.PrintStream;

public class DualPrintStream extends PrintStream
{
    private PrintStream clone;
    
    // main is where calls to the output stream itself will go
    public DualPrintStream(PrintStream main, PrintStream clone)
    {
        super(main);
        this.clone = clone;
    }
    
    /**
     * Bytes go to the clone before main, so the clone sees them even if writing to main fails.
     */
    public void write(byte[] buf, int off, int len)
    {
        clone.write(buf, off, len);
        super.write(buf, off, len);
    }


    // The superclass delegates to write(byte[], int, int), which already feeds the clone
    public void write(byte[] buf) throws IOException
    {
        super.write(buf);
    }

    public void write(int b)
    {
        clone.write(b);
        super.write(b);
    }    
}
