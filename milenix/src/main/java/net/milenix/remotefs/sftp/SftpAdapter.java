/*
 * Implements the RemoteFS operations over SFTP with JSch. connect opens one session and one sftp
 * channel, and every later directory, listing, transfer, rename and delete call goes through that
 * channel, with most turning SftpException into RemoteFSException. The port and the UTF-8 flag are
 * only read inside connect, so they must be set before it. Each transfer resets a byte counter
 * that the monitor built by setProgressMonitor adds to and reports. MyUserInfo answers JSch's
 * login callbacks from the given password or from Swing dialogs, and MyLogger prints JSch log
 * output in debug mode.
 */
package net.milenix.remotefs.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.milenix.remotefs.RemoteFS;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;
import net.milenix.remotefs.RemoteFile;

import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Msg;

public class SftpAdapter implements RemoteFS {

    /**
     * Default SSH port; it is only read when connect creates the session.
     */
    private int port = 22;
    private boolean passiveMode;
    /**
     * Chooses the channel's filename encoding in connect; changing it afterwards does not affect a
     * channel that is already open.
     */
    private boolean forceUTF8;

    private Session session = null;
    private ChannelSftp channelSftp = null;
    /**
     * Stays null until setProgressMonitor is called, and while it is null the transfers use the
     * unmonitored JSch overloads.
     */
    private SftpProgressMonitor monitor = null;
    /**
     * Running byte total for the current transfer, shared between the transfer methods that reset
     * it and the monitor that adds to it.
     */
    private long bytesTransferred = 0;

    public SftpAdapter() {
        if (Config.getConfig().isDebugMode()) {
            // JSch.setLogger is static, so this logger serves every JSch session in the process,
            // not only this adapter.
            JSch.setLogger(new MyLogger());
        }
    }

    @Override
    public void setPort(int port) throws RemoteFSException {
        this.port = port;
    }

    @Override
    public int getPort() throws RemoteFSException {
        return port;
    }

    @Override
    public void setForceUTF8(boolean force) throws RemoteFSException {
        forceUTF8 = force;
    }

    @Override
    public boolean isForceUTF8() throws RemoteFSException {
        return forceUTF8;
    }

    @Override
    public void setPassiveMode(boolean mode) throws RemoteFSException {
        this.passiveMode = mode;
    }

    @Override
    public boolean isPassiveMode() throws RemoteFSException {
        return passiveMode;
    }

    @Override
    public String getDirectory() throws RemoteFSException, IOException {
        try {
            // Needs an open channel from connect; the working directory is kept by the channel
            // between calls.
            return channelSftp.pwd();
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void setDirectory(String directory) throws RemoteFSException,
                                                      IOException {
        try {
            // A relative name resolves against the channel's current directory, and the new
            // directory is used by all later relative paths.
            channelSftp.cd(toUTF8(directory));
        } catch (SftpException e) {
            throw new RemoteFSException("For directory '" + directory + "'", e);
        }
    }

    @Override
    public void toParentDirectory() throws RemoteFSException, IOException {
        try {
            channelSftp.cd("..");
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void createDirectory(String name) throws IOException,
                                                    RemoteFSException {
        try {
            channelSftp.mkdir(toUTF8(name));
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void removeDirectory(String name) throws IOException,
                                                    RemoteFSException {
        try {
            channelSftp.rmdir(toUTF8(name));
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void connect(String server, String user, String password) throws
            IOException, RemoteFSException {

        // A second call while connected keeps the existing session and ignores the new server,
        // user and password.
        if (isConnected()) {
            return;
        }

        JSch jsch = new JSch();

        try {

            // With an empty password, keyboard-interactive is tried first so that MyUserInfo can
            // ask the user; otherwise the given password is tried first.
            if (password.length() > 0) {
                JSch.setConfig("PreferredAuthentications",
                               "password,keyboard-interactive");
            } else {
                JSch.setConfig("PreferredAuthentications",
                               "keyboard-interactive,password");
            }
            // JSch.setConfig changes process-wide defaults. This adds ssh-rsa to the accepted
            // server host key types.
            JSch.setConfig("server_host_key",
                           JSch.getConfig("server_host_key") + ",ssh-rsa");

            session = jsch.getSession(user, server, port);

            // During session.connect JSch asks this object for the password, for yes/no answers
            // and for keyboard-interactive replies.
            session.setUserInfo(new MyUserInfo(password));

            // 30 seconds, in milliseconds: 1000 * 30 = 30000.
            session.setTimeout(1000 * 30);
            session.connect();

            Channel channel = session.openChannel("sftp");
            channel.connect();
            channelSftp = (ChannelSftp)channel;

            try {
                // A failure to set the encoding is ignored, so the connection still succeeds with
                // the channel's default encoding.
                channelSftp.setFilenameEncoding(forceUTF8 ? "UTF-8" :
                                                "ISO-8859-1");
            } catch (SftpException e) {
            }

        } catch (JSchException e) {
            // The session may have been created before the failure. It is closed here; the field
            // stays set, but isConnected then returns false, so a later connect starts over.
            if (session != null) {
                session.disconnect();
            }
            // Network failures reach the caller as IOException, and all other JSch errors as
            // RemoteFSException with JSch's message.
            if (e.getCause() instanceof IOException) {
                throw (IOException)e.getCause();
            } else {
                throw new RemoteFSException(e.getMessage(), e);
            }
        }
    }

    @Override
    public void abortConnect() {
        session.disconnect();
    }

    @Override
    public void disconnect() throws IOException, RemoteFSException {
        // Disconnecting the session also ends the sftp channel opened on it.
        if (isConnected()) {
            session.disconnect();
        } else {
            throw new RemoteFSException("Not connected to remote server");
        }
    }

    @Override
    public boolean isConnected() throws RemoteFSException {
        return session != null && session.isConnected();
    }

    @Override
    public RemoteFile[] getFiles() throws IOException, RemoteFSException {
        return getFiles(".");
    }

    @Override
    public RemoteFile[] getFiles(String dir) throws IOException,
                                                    RemoteFSException {

        try {
            // An empty name means the current directory, the same as the no-argument getFiles.
            if (dir.isEmpty()) {
                dir = ".";
            }
            dir = toUTF8(dir);
            // ls returns a raw Vector of LsEntry objects; each becomes an SftpFile, which parses
            // the entry's long listing line at once.
            Vector ls = channelSftp.ls(dir);
            RemoteFile[] files = new SftpFile[ls.size()];
            for (int i = 0; i < ls.size(); i++) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry)ls.get(i);
                files[i] = new SftpFile(entry, this);
            }
            return files;
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }


    }

    @Override
    public void putFile(File file) throws IOException, RemoteFSException {
        putFile(file, file.getName());
    }

    @Override
    public void putFile(File file, String path) throws IOException,
                                                       RemoteFSException {
        // Reset so that the monitor counts from zero for this file.
        bytesTransferred = 0;
        path = toUTF8(path);
        // OVERWRITE replaces an existing remote file with the same name instead of resuming it.
        int mode = ChannelSftp.OVERWRITE;
        try {
            // The local file stream is closed by try-with-resources even when put throws.
            try (FileInputStream in = new FileInputStream(file)) {
                if (monitor != null) {
                    channelSftp.put(in, path, monitor, mode);
                } else {
                    channelSftp.put(in, path, mode);
                }
            }
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void put(InputStream in, String path) throws IOException,
                                                        RemoteFSException {
        bytesTransferred = 0;
        path = toUTF8(path);
        int mode = ChannelSftp.OVERWRITE;
        try {
            // The caller's stream is not closed here; the caller still owns it.
            if (monitor != null) {
                channelSftp.put(in, path, monitor, mode);
            } else {
                channelSftp.put(in, path, mode);
            }
        } catch (SftpException e) {
            // As in connect, an I/O cause is rethrown as IOException rather than wrapped.
            if (e.getCause() instanceof IOException) {
                throw (IOException)e.getCause();
            } else {
                throw new RemoteFSException(e);
            }
        }
    }

    @Override
    public void getUnmonitored(String path,
                               OutputStream out) throws IOException,
                                                        RemoteFSException {
        bytesTransferred = 0;
        path = toUTF8(path);
        try {
            // Always uses the overload without a monitor, even when one is set.
            channelSftp.get(path, out);
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void get(String path, OutputStream out) throws IOException,
                                                          RemoteFSException {
        bytesTransferred = 0;
        path = toUTF8(path);
        try {
            if (monitor != null) {
                channelSftp.get(path, out, monitor);
            } else {
                channelSftp.get(path, out);
            }
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void removeFile(String filename) throws IOException,
                                                   RemoteFSException {
        try {
            channelSftp.rm(toUTF8(filename));
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void setProgressMonitor(final RemoteFSProgressMonitor monitor) {
        // Replaces any earlier monitor. JSch calls init once at the start of a transfer and count
        // after each chunk.
        this.monitor = new SftpProgressMonitor() {

            @Override
            public void init(int op, String src, String dest, long max) {
                bytesTransferred = 0;
            }

            @Override
            public boolean count(long bytes) {
                // JSch passes the chunk size, and the listener receives the running total. Chunks
                // of 32768 and 1000 bytes are reported as 32768, then 33768.
                bytesTransferred += bytes;
                monitor.bytesTransferred(bytesTransferred);
                // Returning true tells JSch to continue; false would cancel the transfer.
                return true;
            }

            @Override
            public void end() {

            }

        };
    }

    @Override
    public void rename(String from, String to) throws RemoteFSException,
                                                      IOException {
        try {
            channelSftp.rename(toUTF8(from), toUTF8(to));
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void noop() throws IOException, RemoteFSException {
        // No-op
    }

    /**
     * Supplies JSch's login callbacks: the password, host questions and keyboard-interactive
     * answers, with Swing dialogs when input is needed.
     */
    public static class MyUserInfo implements UserInfo, UIKeyboardInteractive {

        /**
         * Starts as the password given to connect and is replaced by whatever the user types in
         * getPassword.
         */
        private String passwd;

        public MyUserInfo(String password) {
            this.passwd = password;
        }

        @Override
        public String getPassword() {
            // Only prompts when no password is known. A cancelled dialog leaves the empty string,
            // and a typed password is kept, so later calls do not ask again.
            if (passwd.length() == 0) {
                String password =
                    showPasswordInputDialog(null,
                                                Msg.get("publish.enterPasswordInfo"),
                                                Msg.get("publish.connect"),
                                                null);
                if (password != null) {
                    passwd = password;
                }
            }
            return passwd;
        }

        @Override
        public boolean promptYesNo(String question) {
            // JSch asks questions here, such as whether to accept a server key; only the Yes
            // button gives true.
            return JOptionPane.showConfirmDialog(null, question,
                                                 Msg.get("publish.connect"),
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.WARNING_MESSAGE) ==
                JOptionPane.YES_OPTION;
        }

        @Override
        public String getPassphrase() {
            // No passphrase is offered, since no identity keys are added to the JSch instance.
            return null;
        }

        @Override
        public boolean promptPassphrase(String message) {
            return true;
        }

        @Override
        public boolean promptPassword(String message) {
            // Returning true lets JSch go on to call getPassword.
            return true;
        }

        @Override
        public void showMessage(String message) {
            JOptionPane.showMessageDialog(null, message);
        }

        /**
         * The constraints are kept in a field and reused. gridy keeps counting up from the
         * previous dialog, which only shifts every row of the fresh panel by the same amount.
         */
        final GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0,
                                                              1.0,
                                                              GridBagConstraints.NORTHWEST,
                                                              GridBagConstraints.NONE,
                                                              new Insets(0, 0,
                                                                         0, 0),
                                                              0, 0);

        private Container panel;

        @Override
        public String[] promptKeyboardInteractive(String destination,
                                                  String name,
                                                  String instruction,
                                                  String[] prompt,
                                                  boolean[] echo) {
            // A single prompt with a known password is answered without a dialog, as for an
            // ordinary password prompt.
            if (prompt.length == 1 && passwd.length() != 0) {
                return new String[] { passwd };
            }
            panel = new JPanel();
            panel.setLayout(new GridBagLayout());

            gbc.weightx = 1.0;
            // REMAINDER makes the instruction label fill its own row above the prompts.
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.gridx = 0;
            panel.add(new JLabel(instruction), gbc);
            gbc.gridy++;

            // On a first call the instruction sits at row 0, and prompt i puts its label at column
            // 0 and its field at column 1, both in row 1 + i.
            gbc.gridwidth = GridBagConstraints.RELATIVE;

            JTextField[] texts = new JTextField[prompt.length];
            for (int i = 0; i < prompt.length; i++) {
                gbc.fill = GridBagConstraints.NONE;
                gbc.gridx = 0;
                gbc.weightx = 1;
                panel.add(new JLabel(prompt[i]), gbc);

                gbc.gridx = 1;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.weighty = 1;
                // echo false means the server wants the reply hidden, so a masked JPasswordField
                // is used.
                if (echo[i]) {
                    texts[i] = new JTextField(20);
                } else {
                    texts[i] = new JPasswordField(20);
                }
                panel.add(texts[i], gbc);
                gbc.gridy++;
            }

            // The modal dialog blocks the thread running session.connect until the user answers.
            if (JOptionPane.showConfirmDialog(null, panel,
                                              destination + ": " + name,
                                              JOptionPane.OK_CANCEL_OPTION,
                                              JOptionPane.QUESTION_MESSAGE) ==
                JOptionPane.OK_OPTION) {
                String[] response = new String[prompt.length];
                for (int i = 0; i < prompt.length; i++) {
                    response[i] = texts[i].getText();
                }
                return response;
            } else {
                // A null reply tells JSch that the user cancelled this login method.
                return null;
            }
        }
    }

    /**
     * Shows a modal OK/Cancel dialog with the message above a password field, and returns the
     * typed text on OK and null otherwise.
     */
    static String showPasswordInputDialog(Component parent, String message,
                                          String title, String initialValue)
    {

        final JPasswordField jpf = new JPasswordField();
        if (initialValue != null)
            jpf.setText(initialValue);
        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new RiverLayout());

        messagePanel.add(new JLabel(message));
        messagePanel.add("br hfill", jpf);

        JOptionPane pane =
            new JOptionPane(messagePanel, JOptionPane.INFORMATION_MESSAGE,
                            JOptionPane.OK_CANCEL_OPTION, null, null, null);

        JDialog dialog = pane.createDialog(parent, title);
        // Each time the dialog gains focus the caret goes into the password field, so the user can
        // type at once.
        dialog.addWindowFocusListener(new WindowAdapter() {

            public void windowGainedFocus(WindowEvent e) {
                jpf.requestFocusInWindow();
            }
        });

        // setVisible on the modal dialog returns only after the dialog is closed.
        dialog.setVisible(true);
        Object val = pane.getValue();
        // The value is an Integer only when a button was pressed, so closing the window also gives
        // null.
        if (val instanceof Integer &&
            ((Integer)val).intValue() == JOptionPane.OK_OPTION) {
            return new String(jpf.getPassword());
        } else {
            return null;
        }
    }

    /**
     * Returns its argument unchanged; every outgoing path and name passes through here.
     */
    String toUTF8(String s) {
        return s;
    }

    /**
     * Returns its argument unchanged; SftpFile passes listed names through here.
     */
    String fromUTF8(String s) {
        return s;
    }

    @Override
    public boolean exists(String path) throws IOException, RemoteFSException {
        try {
            // Any SftpException, not only a missing path, is reported as false.
            return channelSftp.stat(toUTF8(path)) != null;
        } catch (SftpException e) {
            return false;
        }
    }

    @Override
    public boolean existsDirectory(String path) throws IOException,
                                                       RemoteFSException {
        // Only an existing directory counts; any SftpException is reported as false
        try {
            // stat follows symbolic links, so a link to a directory counts as a directory.
            return channelSftp.stat(toUTF8(path)).isDir();
        } catch (SftpException e) {
            return false;
        }
    }

    /**
     * Writes every JSch log message to standard error, after a prefix naming its level.
     */
    public static class MyLogger implements com.jcraft.jsch.Logger {

        /**
         * Maps the five JSch Logger level constants to their printed prefixes.
         */
        static HashMap prefixes;
        static {
            prefixes = new HashMap();
            prefixes.put(Integer.valueOf(DEBUG), "DEBUG: ");
            prefixes.put(Integer.valueOf(INFO), "INFO: ");
            prefixes.put(Integer.valueOf(WARN), "WARN: ");
            prefixes.put(Integer.valueOf(ERROR), "ERROR: ");
            prefixes.put(Integer.valueOf(FATAL), "FATAL: ");
        }

        @Override
        public boolean isEnabled(int level) {
            // Every level is enabled, DEBUG included.
            return true;
        }

        @Override
        public void log(int level, String message) {
            System.err.print(prefixes.get(level));
            System.err.println(message);
        }
    }

}
