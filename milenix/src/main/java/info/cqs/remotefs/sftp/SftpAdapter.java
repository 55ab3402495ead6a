/*
 * Implements the RemoteFS operations over SFTP with the JSch library. connect opens a session and
 * an sftp channel and stores them in fields, and every directory, listing and transfer method then
 * works through channelSftp, so a successful connect must come first. Paths pass through toUTF8,
 * which returns them unchanged; the filename encoding is set on the channel at connect instead.
 * Transfers reset the shared bytesTransferred counter, and the wrapper made by setProgressMonitor
 * adds to it and reports it. The nested MyUserInfo answers authentication prompts with the stored
 * password or Swing dialogs, and MyLogger prints JSch logging to stderr in debug mode.
 */
package info.cqs.remotefs.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import info.cqs.remotefs.RemoteFS;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import se.dradedex.milenix.Config;

public class SftpAdapter implements RemoteFS {
    /**
     * Read only when connect creates the session, so a change takes effect at the next connect.
     */
    private int port = 22;

    private boolean passiveMode;

    /**
     * Chooses the channel filename encoding at connect time: UTF-8 when true, ISO-8859-1
     * otherwise.
     */
    private boolean forceUTF8;

    /**
     * Set only after connect fully succeeds; it makes a second connect a no-op and a second
     * disconnect throw.
     */
    private boolean connected;

    private Session session = null;

    private ChannelSftp channelSftp = null;

    private SftpProgressMonitor monitor = null;

    /**
     * Running byte total shared between the transfer methods, which reset it, and the monitor
     * wrapper's count callback, which adds to it.
     */
    private int bytesTransferred = 0;

    public SftpAdapter() {
        // JSch.setLogger is static, so the logger applies to every JSch instance in the process,
        // not just this adapter.
        if (Config.getConfig().isDebugMode())
            JSch.setLogger(new MyLogger());
    }

    public void setPort(int port) throws RemoteFSException {
        this.port = port;
    }

    public int getPort() throws RemoteFSException {
        return port;
    }

    public void setForceUTF8(boolean force) throws RemoteFSException {
        forceUTF8 = force;
    }

    public boolean isForceUTF8() throws RemoteFSException {
        return forceUTF8;
    }

    public void setPassiveMode(boolean mode) throws RemoteFSException {
        passiveMode = mode;
    }

    public boolean isPassiveMode() throws RemoteFSException {
        return passiveMode;
    }

    public String getDirectory() throws RemoteFSException, IOException {
        try {
            // Catches Exception, not only SftpException, so calling this before connect also
            // surfaces as RemoteFSException.
            return channelSftp.pwd();
        } catch (Exception e) {
            throw new RemoteFSException(e);
        }
    }

    public void setDirectory(String directory) throws RemoteFSException,
            IOException {
        try {
            channelSftp.cd(toUTF8(directory));
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    public void toParentDirectory() throws RemoteFSException, IOException {
        try {
            channelSftp.cd("..");
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    public void createDirectory(String name) throws IOException,
            RemoteFSException {
        try {
            channelSftp.mkdir(toUTF8(name));
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    public void removeDirectory(String name) throws IOException,
            RemoteFSException {
        try {
            channelSftp.rmdir(toUTF8(name));
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    public void connect(String server, String user, String password)
            throws IOException, RemoteFSException {
        if (!connected) {
            JSch jsch = new JSch();
            try {
                // With an empty password the password method is left out of the preferred list.
                // JSch.setConfig is static, so the choice also applies to other sessions opened
                // later.
                if (password.length() > 0)
                    JSch.setConfig("PreferredAuthentications", "gssapi-with-mic,publickey,password,keyboard-interactive");
                else
                    JSch.setConfig("PreferredAuthentications", "gssapi-with-mic,publickey,keyboard-interactive");
                session = jsch.getSession(user, server, port);

                UserInfo ui = new MyUserInfo(password);
                session.setUserInfo(ui);

                // Performs the handshake and authentication, during which JSch calls MyUserInfo
                // for confirmations and keyboard-interactive prompts.
                session.connect();
                Channel channel = session.openChannel("sftp");
                channel.connect();
                channelSftp = (ChannelSftp) channel;

                // A failure to set the encoding is ignored and the channel keeps its default
                // encoding.
                try {
                    channelSftp.setFilenameEncoding(forceUTF8 ? "UTF-8" : "ISO-8859-1");
                } catch (SftpException ex) {
                }

                connected = true;
            } catch (Exception e) {
                // Any failure after the session exists disconnects it, so no half-open session
                // stays behind and connected stays false.
                if (session != null)
                    session.disconnect();
                throw new RemoteFSException(e);
            }
        }
    }

    /**
     * Disconnects the session directly, without checking or clearing connected; session must
     * already have been created by connect.
     */
    public void abortConnect() {
        session.disconnect();
    }

    public void disconnect() throws IOException, RemoteFSException {
        if (connected) {
            connected = false;
            session.disconnect();
        } else {
            throw new RemoteFSException("Not connected to remote server");
        }
    }

    public boolean isConnected() throws RemoteFSException {
        return connected;
    }

    public RemoteFile[] getFiles() throws IOException, RemoteFSException {
        return getFiles(".");
    }

    public RemoteFile[] getFiles(String dir) throws IOException,
            RemoteFSException {
        try {
            // An empty name lists the current directory.
            if (dir.equals(""))
                dir = ".";
            dir = toUTF8(dir);
            // Each entry becomes an SftpFile, whose constructor parses the entry's long listing
            // line at once.
            Vector ls = channelSftp.ls(dir);
            RemoteFile[] files = new SftpFile[ls.size()];
            for (int i = 0; i < ls.size(); i++) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) ls.get(i);
                files[i] = new SftpFile(entry, this);
            }
            return files;
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    public void putFile(File file) throws IOException, RemoteFSException {
        putFile(file, file.getName());
    }

    public void putFile(File file, String path) throws IOException,
            RemoteFSException {
        // Reset so a monitored upload reports from zero.
        bytesTransferred = 0;
        path = toUTF8(path);
        // OVERWRITE replaces any existing remote file at path.
        int mode = ChannelSftp.OVERWRITE;
        FileInputStream in = new FileInputStream(file);
        try {
            if (monitor != null)
                channelSftp.put(in, path, monitor, mode);
            else
                channelSftp.put(in, path, mode);
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        } finally {
            // The local stream opened here is closed even when the upload fails; put below leaves
            // the caller's stream open.
            in.close();
        }
    }

    public void put(InputStream in, String path) throws IOException, RemoteFSException {
        bytesTransferred = 0;
        path = toUTF8(path);
        int mode = ChannelSftp.OVERWRITE;
        try {
            if (monitor != null)
                channelSftp.put(in, path, monitor, mode);
            else
                channelSftp.put(in, path, mode);
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    /**
     * Never passes the monitor, so no progress is reported for this download.
     */
    public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException {
        bytesTransferred = 0;
        path = toUTF8(path);
        try {
            channelSftp.get(path, out);
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    public void get(String path, OutputStream out) throws IOException, RemoteFSException {
        bytesTransferred = 0;
        path = toUTF8(path);
        try {
            if (monitor != null)
                channelSftp.get(path, out, monitor);
            else
                channelSftp.get(path, out);
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    public void removeFile(String filename) throws IOException, RemoteFSException {
        try {
            channelSftp.rm(toUTF8(filename));
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    /**
     * Replaces any earlier monitor. For example, chunks of 32768 and 32768 bytes are reported as
     * totals 32768 and then 65536.
     */
    public void setProgressMonitor(final RemoteFSProgressMonitor monitor) {
        this.monitor = new SftpProgressMonitor() {
            public void init(int operation, String source, String target,
                             long totalSize) {
                bytesTransferred = 0;
            }

            public boolean count(long count) {
                bytesTransferred += count;
                monitor.bytesTransferred(bytesTransferred);
                // Returning true lets the transfer continue; JSch cancels it when count returns
                // false.
                return true;
            }

            public void end() {
            }
        };
    }

    public void rename(String from, String to) throws RemoteFSException, IOException {
        try {
            channelSftp.rename(toUTF8(from), toUTF8(to));
        } catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    /**
     * Supplies credentials and user interaction to JSch during session.connect.
     */
    public static class MyUserInfo implements UserInfo,
            UIKeyboardInteractive {
        private String passwd;

        public MyUserInfo(String password) {
            passwd = password;
        }

        public String getPassword() {
            return passwd;
        }

        /**
         * JSch asks yes/no questions here, such as whether to accept a host key; only a Yes answer
         * returns true.
         */
        public boolean promptYesNo(String str) {
            return JOptionPane.showConfirmDialog(null, str, "Warning",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
        }

        public String getPassphrase() {
            return null;
        }

        public boolean promptPassphrase(String message) {
            return true;
        }

        /**
         * Returning true makes JSch use getPassword as the answer.
         */
        public boolean promptPassword(String message) {
            return true;
        }

        public void showMessage(String message) {
            JOptionPane.showMessageDialog(null, message);
        }

        /**
         * Kept across calls and mutated in place; its gridy keeps growing, which only shifts rows,
         * since GridBagLayout keeps rows in order.
         */
        final GridBagConstraints gbc =
                new GridBagConstraints(0, 0, 1, 1, 1, 1,
                        GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0);
        private Container panel;

        public String[] promptKeyboardInteractive(String destination,
                                                  String name,
                                                  String instruction,
                                                  String[] prompt,
                                                  boolean[] echo) {
            // a single prompt is answered with the known password
            if (prompt.length == 1 && passwd.length() != 0) {
                return new String[]{passwd};
            }
            // With several prompts or no known password, each prompt gets its own row and input
            // field, and the dialog collects the answers.
            panel = new JPanel();
            panel.setLayout(new GridBagLayout());

            gbc.weightx = 1.0;
            // The instruction label takes the whole first row.
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.gridx = 0;
            panel.add(new JLabel(instruction), gbc);
            gbc.gridy++;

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
                // Prompts that must not echo, such as passwords, get a masked field.
                if (echo[i]) {
                    texts[i] = new JTextField(20);
                } else {
                    texts[i] = new JPasswordField(20);
                }
                panel.add(texts[i], gbc);
                gbc.gridy++;
            }

            if (JOptionPane.showConfirmDialog(null, panel,
                    destination + ": " + name,
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE)
                    == JOptionPane.OK_OPTION) {
                String[] response = new String[prompt.length];
                for (int i = 0; i < prompt.length; i++) {
                    response[i] = texts[i].getText();
                }
                return response;
            } else {
                return null;  // cancel
            }
        }
    }

    /**
     * Both conversions return their argument unchanged; encoding is left to the channel's filename
     * encoding set at connect.
     */
    String toUTF8(String s) {
        return s;
    }
    String fromUTF8(String s) {
        return s;
    }

    public boolean exists(String path) throws IOException, RemoteFSException {
        try {
            // Any SftpException, including a missing path or denied access, yields false.
            return channelSftp.stat(toUTF8(path)) != null;
        } catch (SftpException e) {
            return false;
        }
    }

    public boolean existsDirectory(String path) throws IOException, RemoteFSException {
        try {
            // True only for a path that exists and is a directory; a missing path gives false
            // through the exception.
            return channelSftp.stat(toUTF8(path)).isDir();
        } catch (SftpException e) {
            return false;
        }
    }

    public static class MyLogger implements Logger {
        /**
         * Maps each JSch level constant to the prefix written before its message.
         */
        static HashMap prefixes = new HashMap();
        static {
            prefixes.put(new Integer(DEBUG), "DEBUG: ");
            prefixes.put(new Integer(INFO), "INFO: ");
            prefixes.put(new Integer(WARN), "WARN: ");
            prefixes.put(new Integer(ERROR), "ERROR: ");
            prefixes.put(new Integer(FATAL), "FATAL: ");
        }
        public boolean isEnabled(int level){
            // All levels pass; output happens only because the constructor installs this logger in
            // debug mode.
            return true;
        }
        public void log(int level, String message){
            System.err.print(prefixes.get(new Integer(level)));
            System.err.println(message);
        }
    }


}
