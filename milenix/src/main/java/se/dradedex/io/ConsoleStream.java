package se.dradedex.io;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Appends what is written to a text area, on the event thread. Bytes are collected until a line
 * ends or the stream is flushed, and decoded with the platform charset like a PrintStream's.
 */
public class ConsoleStream extends OutputStream {

    private final JTextArea textArea;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public ConsoleStream(JTextArea textArea) {
        this.textArea = textArea;
    }

    @Override
    public synchronized void write(int b) {
        buffer.write(b);
        if (b == '\n')
            flush();
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        buffer.write(b, off, len);
        for (int i = off; i < off + len; i++) {
            if (b[i] == '\n') {
                flush();
                break;
            }
        }
    }

    @Override
    public synchronized void flush() {
        if (buffer.size() == 0)
            return;
        final String text = buffer.toString();
        buffer.reset();
        SwingUtilities.invokeLater(() -> {
            textArea.append(text);
            textArea.setCaretPosition(textArea.getDocument().getLength());
        });
    }

    @Override
    public void close() {
        flush();
    }
}
