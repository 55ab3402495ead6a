/*
 * Wraps JOptionPane's yes/no option dialog so callers get the chosen option object back instead of
 * its index.
 */
package net.milenix.component;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JOptionPane;

public class Dialogs {

    public static Object showOptionDialog(
            Component parentComponent,
            Object message,
            String title,
            int messageType,
            Object[] options,
            Object initialValue
    ) throws HeadlessException {
        int resIndex = JOptionPane.showOptionDialog(
                parentComponent,
                message,
                title,
                JOptionPane.YES_NO_OPTION,
                messageType,
                null,
                options,
                initialValue);
        // Closing the dialog without choosing yields CLOSED_OPTION, which is mapped to null; any
        // other result indexes into options.
        if (resIndex == JOptionPane.CLOSED_OPTION)
            return null;
        return options[resIndex];
    }
}
