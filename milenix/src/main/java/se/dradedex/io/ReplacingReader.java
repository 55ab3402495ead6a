/*
 * Reads text line by line from the wrapped reader and applies every registered search-and-replace
 * pair to each line before handing out its characters. Pairs come from the constructors or from
 * replace, which returns this reader for chaining.
 */
package se.dradedex.io;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import se.dradedex.util.Replacer;

public class ReplacingReader extends Reader implements Closeable, AutoCloseable, Readable {
    private BufferedReader input;
    private final Replacer replacer = new Replacer();
    
    private char[] buf;
    private int bufPos;
    
    public ReplacingReader(Map<String,String> mapping, Reader input) throws IOException {
        this.input = new BufferedReader(input);
        for (Map.Entry<String,String> e : mapping.entrySet()) {
            replacer.add(e.getKey(), e.getValue());
        }        
    }

    public ReplacingReader(Reader input) throws IOException {
        this.input = new BufferedReader(input);
    }
    
    public ReplacingReader(String search, String replace, Reader input) throws IOException {
        this.input = new BufferedReader(input);
        replacer.add(search,replace);
    }
    
    public ReplacingReader replace(String search, String replace) {
        replacer.add(search, replace);
        return this;
    }
    
    @Override
    public void close() throws IOException {
        input.close();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        // A new line is read only after the previous one has been fully handed out. Replacement
        // works within one line, so a search string that spans a line break never matches.
        if (buf == null) {
            String line = input.readLine();
            if (line == null) {
                return -1;
            }
            
            line = replacer.replace(line);
            
            char[] tmpBuf = line.toCharArray();
            buf = new char[tmpBuf.length + 1];
            System.arraycopy(tmpBuf, 0, buf, 0, tmpBuf.length);
            // readLine strips the line terminator, so every line, including a last one that had
            // none, is given a single newline, and CR LF endings come out as LF.
            buf[buf.length - 1] = '\n';
            bufPos = 0;
        }
        
        // For example, with the buffer holding ab plus a newline and len 2, this call returns 2
        // and the next call returns the newline.
        int count = Math.min(len, buf.length - bufPos);
        System.arraycopy(buf, bufPos, cbuf, off, count);
        bufPos += count;
        
        if (bufPos == buf.length) {
            buf = null;
            bufPos = 0;
        }
        
        return count; 
    }    
}
