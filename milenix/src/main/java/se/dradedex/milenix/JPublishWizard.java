/*
 * Publishes the album to a server account in a two-step wizard, and acts as the RemoteFSContext of
 * the remote folder tree. In the accounts step, account2UI copies the chosen AccountProfile into
 * the fields, and ui2Account writes the fields back into it and saves all accounts. Its connect
 * gives the account to the shared UploadBean and connects while a cancellable dialog shows. After
 * a connection, the publish step builds the tree, selects the album's earlier remote folder and
 * shows the resulting URL. Uploads, downloads and dropped files run through transfer on their own
 * thread with a progress dialog, and the UploadBean's connection is closed when the wizard hides.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.milenix.remotefs.RemoteFSException;

import info.cqs.remotefs.RemoteFSDelegate;

import se.dradedex.component.JSmartTextField;
import se.dradedex.component.JWizard;
import se.dradedex.component.JWizardStep;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;

/**
 * The publish window. The accounts step chooses, edits and connects an account; the publish step
 * shows the server's folders, where the folder for the album is chosen and the upload started.
 * Subclasses replace the steps in addSteps, as JDownloadWizard does. The quick publish of the main
 * window runs connectAction and smartUploadAction without showing the window.
 */
public class JPublishWizard extends JWizard implements RemoteFSContext {
    protected MileNixContext context;
    protected AlbumBean engine;
    /**
     * Shared by both steps and the tree's transfer handler; it holds the server connection for the
     * whole wizard.
     */
    UploadBean uploadBean = new UploadBean();
    AccountManager accountManager = AccountManager.getInstance();
    /**
     * The account shown in the fields, or null when there are no accounts or the shown one was
     * removed; ui2Account writes only into this account.
     */
    AccountProfile currentAccount;
    public AccountsStep accountsStep;
    public PublishStep publishStep;
    /**
     * Replaced on each connect with the account's protected paths and handed to the tree through
     * getProtectedPaths; it is empty when they cannot be read.
     */
    private Set<String> protectedPaths = new TreeSet<String>();

    public JPublishWizard(MileNixContext context) {
        this(context, Msg.get("publish.publishAlbumTitle"));
    }

    public JPublishWizard(MileNixContext context, String title) {
        super(context.getFrame(), title, false, null);
        this.context = context;
        // The engine is set before addSteps, because AccountsStep's constructor passes it to
        // findCurrentAccount.
        this.engine = context.getEngine();
        uploadBean.setEngine(engine);
        addSteps();
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Creates and adds the steps; override to use other steps.
     */
    protected void addSteps() {
        accountsStep = new AccountsStep();
        publishStep = new PublishStep();
        addStep(accountsStep);
        addStep(publishStep);
    }

    /**
     * The connection is closed when the window is closed.
     */
    @Override
    public void onHide() {
        // Ends the server session when the wizard is hidden; a quick publish that never shows the
        // wizard closes it in transfer instead.
        uploadBean.disconnect();
    }

    // RemoteFSContext, for the remote tree

    public boolean isAdvancedMode() {
        return false;
    }

    public Window getOwningWindow() {
        return this;
    }

    public RemoteFSDelegate getRemoteFS() {
        return uploadBean.getRemoteFS();
    }

    /**
     * The tree starts at the server root when the account says so, else at the login directory.
     */
    public String getBasePath() {
        // An empty base path makes the tree start at the server root; otherwise it starts at the
        // upload bean's login directory.
        return currentAccount != null && currentAccount.isShowServerRootDirectory() ? "" : uploadBean.getBaseDirectory();
    }

    public Set<String> getProtectedPaths() {
        return protectedPaths;
    }

    /**
     * Chooses, edits, adds and removes accounts, and connects to the chosen one.
     */
    public class AccountsStep extends JWizardStep {
        public Icon serverIcon = new ImageIcon(JPublishWizard.class.getResource("images/publish/server.png"));
        public Icon serverConnectionIcon = new ImageIcon(JPublishWizard.class.getResource("images/earth_connection.png"));
        /**
         * Filled once from the account manager; adding and removing change both this model and the
         * manager, so they keep the same accounts.
         */
        DefaultComboBoxModel accountsModel = new DefaultComboBoxModel();
        JComboBox accounts = new JComboBox(accountsModel);
        JTextField name = new JSmartTextField(20);
        JComboBox protocol = new JComboBox(new TransferProtocol[] { TransferProtocol.ftp, TransferProtocol.ftpes,
                TransferProtocol.ftps, TransferProtocol.sftp, TransferProtocol.ftp4j });
        JTextField ftpServer = new JSmartTextField(20);
        JTextField ftpUser = new JSmartTextField(20);
        JPasswordField ftpPassword = new JPasswordField(20);
        JTextField webRootURL = new JSmartTextField(20);
        JAdvancedAccountSettingsDialog advanced = new JAdvancedAccountSettingsDialog(JPublishWizard.this, true);

        public Action connectAction = new AbstractAction(Msg.get("publish.connect")) {
            public void actionPerformed(ActionEvent e) {
                connect();
            }
        };
        Action addAccountAction = new AbstractAction(Msg.get("publish.addAccount") + "...") {
            public void actionPerformed(ActionEvent e) {
                try {
                    new JAddAccountDialog(JPublishWizard.this, true, false).setVisible(true);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(JPublishWizard.this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        Action removeAccountAction = new AbstractAction(Msg.get("remove")) {
            public void actionPerformed(ActionEvent e) {
                if (currentAccount != null) {
                    AccountProfile old = currentAccount;
                    // currentAccount is cleared first, because removing the selected element moves
                    // the combo box selection and fires its listener. The listener's ui2Account
                    // then returns at once, instead of writing into and saving the account being
                    // removed.
                    currentAccount = null;
                    accountsModel.removeElement(old);
                    accountManager.removeAccount(old);
                }
            }
        };
        Action advancedAction = new AbstractAction(Msg.get("ui.advancedPanel") + "...") {
            public void actionPerformed(ActionEvent e) {
                advanced.setVisible(true);
            }
        };

        public AccountsStep() {
            super(Msg.get("publish.selectAccount"));
            for (int i = 0; i < accountManager.getAccounts().size(); i++) {
                accountsModel.addElement(accountManager.getAccounts().get(i));
            }
            accounts.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The edits to the account being left are stored before the newly selected
                    // account fills the fields; a null selection disables them.
                    ui2Account();
                    account2UI((AccountProfile) accounts.getSelectedItem());
                }
            });
            add("", accounts);
            add("", new JButton(addAccountAction));
            add("", new JButton(removeAccountAction));
            add("p", new JLabel(Msg.get("publish.accountName")));
            add("tab hfill", name);
            add("br", new JLabel(Msg.get("publish.protocol")));
            add("tab", protocol);
            add("br", new JLabel(Msg.get("publish.server")));
            add("tab hfill", ftpServer);
            add("br", new JLabel(Msg.get("ui.userName")));
            add("tab hfill", ftpUser);
            add("br", new JLabel(Msg.get("ui.password")));
            add("tab hfill", ftpPassword);
            add("br", new JLabel(Msg.get("publish.webRootURL")));
            add("tab hfill", webRootURL);
            add("p", new JButton(advancedAction));
            // The album's own account comes first, else the first account
            AccountProfile current = accountManager.findCurrentAccount(engine);
            if (current == null && accountsModel.getSize() > 0) {
                current = (AccountProfile) accountsModel.getElementAt(0);
            }
            // With no accounts at all, current stays null and account2UI disables the fields and
            // the actions.
            accounts.setSelectedItem(current);
            account2UI(current);
        }

        /**
         * Adds a new account to the account store and selects it for editing.
         */
        public void addAccount(AccountProfile account) {
            // Saves the edits to the account shown so far before the new account takes over the
            // fields.
            ui2Account();
            accountManager.addAccount(account);
            accountsModel.addElement(account);
            accounts.setSelectedItem(account);
            account2UI(account);
            ftpServer.requestFocusInWindow();
        }

        void account2UI(AccountProfile account) {
            currentAccount = account;
            boolean enabled = account != null;
            for (JTextField field : new JTextField[] { name, ftpServer, ftpUser, ftpPassword, webRootURL }) {
                field.setEnabled(enabled);
            }
            connectAction.setEnabled(enabled);
            removeAccountAction.setEnabled(enabled);
            // For a null account, the fields keep their old text and are only disabled.
            if (account == null) {
                return;
            }
            name.setText(account.getName());
            protocol.setSelectedItem(account.getProtocol());
            ftpServer.setText(account.getFtpServer());
            ftpUser.setText(account.getFtpUser());
            ftpPassword.setText(account.getFtpPassword());
            webRootURL.setText(account.getWebRootURL());
            // The advanced dialog's fields are filled here too, so that dialog always shows the
            // current account.
            advanced.ftpPort.setText(Integer.toString(account.getFtpPort()));
            advanced.passiveMode.setSelected(account.isPassiveMode());
            advanced.ftpForceUTF8.setSelected(account.isFtpForceUTF8());
            advanced.showServerRootDirectory.setSelected(account.isShowServerRootDirectory());
        }

        /**
         * Puts the edited values into the current account and saves the accounts.
         */
        void ui2Account() {
            AccountProfile account = currentAccount;
            if (account == null) {
                return;
            }
            account.setName(name.getText().trim());
            TransferProtocol p = (TransferProtocol) protocol.getSelectedItem();
            // A changed protocol brings its default port along
            if (p != account.getProtocol() && advanced.ftpPort.getText().trim().equals(Integer.toString(account.getProtocol().getDefaultPort()))) {
                advanced.ftpPort.setText(Integer.toString(p.getDefaultPort()));
            }
            account.setProtocol(p);
            account.setFtpServer(ftpServer.getText().trim());
            account.setFtpUser(ftpUser.getText().trim());
            account.setFtpPassword(new String(ftpPassword.getPassword()));
            account.setWebRootURL(webRootURL.getText().trim());
            try {
                // A port that isn't a number falls back to the protocol's default.
                account.setFtpPort(Integer.parseInt(advanced.ftpPort.getText().trim()));
            } catch (NumberFormatException ex) {
                account.setFtpPort(p.getDefaultPort());
            }
            account.setPassiveMode(advanced.passiveMode.isSelected());
            account.setFtpForceUTF8(advanced.ftpForceUTF8.isSelected());
            account.setShowServerRootDirectory(advanced.showServerRootDirectory.isSelected());
            try {
                // Every call saves all accounts, so switching accounts, adding one or connecting
                // stores the edits.
                accountManager.saveAccounts();
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                JOptionPane.showMessageDialog(JPublishWizard.this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            }
        }

        /**
         * Connects to the current account while a dialog offers to abort, then moves on to the
         * publish step. Errors are shown and leave the wizard on this step.
         */
        void connect() {
            ui2Account();
            if (currentAccount == null) {
                return;
            }
            // Any earlier session is closed first, so a reconnect uses the edited settings.
            uploadBean.disconnect();
            uploadBean.setAccountProperties(currentAccount);
            // A fixed copy for the operation and the error messages, unaffected by later changes
            // to currentAccount.
            final AccountProfile account = currentAccount;
            SlowOperation connectOp = new SlowOperation() {
                @Override
                public void operation() throws Throwable {
                    uploadBean.connect();
                    try {
                        // The protected paths are read after connecting. An IOException only
                        // leaves an empty set, so the connection still counts as made.
                        protectedPaths = AccountManager.getProtectedPaths(account);
                    } catch (IOException ex) {
                        protectedPaths = new TreeSet<String>();
                    }
                }

                @Override
                public void abort() {
                    try {
                        uploadBean.getRemoteFS().abortConnect();
                    } catch (Exception ex) {
                    }
                }
            };
            try {
                boolean done = connectOp.launch(JPublishWizard.this,
                        new JLabel(Msg.get("ui.connectingToServer") + " " + account.getFtpServer() + "...", serverIcon, 10),
                        serverConnectionIcon, getTitle());
                // A false result ends the attempt: the half-made connection is closed and the
                // wizard stays on this step.
                if (!done) {
                    uploadBean.disconnect();
                    return;
                }
            } catch (RemoteFSException ex) {
                // A RemoteFSException gets the upload bean's error dialog; any other throwable
                // gets a plain message with the server name.
                UploadBean.showErrorDialog(JPublishWizard.this, ex, Msg.get("ui.cantConnectError", account.getFtpServer()), getTitle());
                return;
            } catch (Throwable t) {
                JOptionPane.showMessageDialog(JPublishWizard.this, Msg.get("ui.cantConnectError", account.getFtpServer()) + ": " + t.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The publish step is prepared even when connect runs without the window showing. The
            // wizard only moves on when this step is current, so a quick publish does not change
            // the step.
            publishStep.connected();
            if (currentStep() == this) {
                nextAction.actionPerformed(null);
            }
        }

        @Override
        public Action[] getActions() {
            // On Mac, cancel comes before the main action.
            if (Platform.isMac()) {
                return new Action[] { cancelAction, connectAction };
            } else {
                return new Action[] { connectAction, cancelAction };
            }
        }

        @Override
        public Action getDefaultAction() {
            return connectAction;
        }
    }

    /**
     * Shows the folders on the server. The album goes into the chosen folder under the given name;
     * choosing an album replaces it. Files dropped on a folder are uploaded into it.
     */
    public class PublishStep extends JWizardStep {
        Notifier notifier;
        RemoteFSTreeCellRenderer renderer = new RemoteFSTreeCellRenderer();
        /**
         * A placeholder root until connected installs a model for the real server.
         */
        JTree remoteTree = new JTree(new DefaultTreeModel(new RemoteFSNode("", null, JPublishWizard.this)));
        JTextField albumName = new JSmartTextField(20);
        JLabel urlLabel = new JLabel(" ");

        public Action smartUploadAction = new AbstractAction(Msg.get("ui.upload")) {
            public void actionPerformed(ActionEvent e) {
                upload(false);
            }
        };
        public Action downloadAction = new AbstractAction(Msg.get("publish.download")) {
            public void actionPerformed(ActionEvent e) {
                download();
            }
        };

        public PublishStep() {
            super(Msg.get("publish.selectFolder"));
            remoteTree.setCellRenderer(renderer);
            new RemoteFSTreeTransferHandler(remoteTree, JPublishWizard.this, uploadBean, DnDConstants.ACTION_COPY_OR_MOVE);
            remoteTree.addTreeSelectionListener(e -> {
                RemoteFSNode node = selectedNode();
                // Choosing an album puts its name in the name field, so that it is replaced
                if (node != null && node.isAlbum()) {
                    // Example: choosing the album "summer" puts "summer" in the name field.
                    // selectedFolder then returns its parent, so the target is that album's own
                    // path and uploading replaces it.
                    albumName.setText(node.toString());
                }
                updateUrl();
            });
            // Any edit of the name refreshes the URL shown below.
            albumName.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    updateUrl();
                }

                public void removeUpdate(DocumentEvent e) {
                    updateUrl();
                }

                public void changedUpdate(DocumentEvent e) {
                    updateUrl();
                }
            });
            JScrollPane scroller = new JScrollPane(remoteTree);
            scroller.setPreferredSize(new Dimension(400, 250));
            add("", scroller);
            add("br", new JLabel(Msg.get("publish.albumFolderName")));
            add("tab hfill", albumName);
            add("br", urlLabel);
        }

        /**
         * Called after a connection is made: shows the server's folders and chooses the album's
         * earlier folder, or a new one named after the project under the web root.
         */
        void connected() {
            // The root is labelled with the server name and has an empty path; it stands for
            // getBasePath on the server.
            RemoteFSNode root = new RemoteFSNode(currentAccount.getFtpServer(), "", JPublishWizard.this);
            DefaultTreeModel model = new DefaultTreeModel(root);
            remoteTree.setModel(model);
            notifier = null;
            // Notification is used only for myjalbum accounts or when signed in. If it can't be
            // created, notifier stays null and the upload skips it.
            if (currentAccount.isMyjalbum() || SignInManager.getInstance().isSignedIn()) {
                try {
                    notifier = new Notifier(context);
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                }
            }
            // The engine's stored remote directory is used if the path finder fails.
            String target = engine.getRemoteDirectory();
            try {
                UploadBean.PathFinder pathFinder = uploadBean.getPathFinder(currentAccount, engine);
                target = pathFinder.getResolvedRemoteDirectory();
                // The renderer is told which node is the web root, found by turning the resolved
                // web root directory into a tree path.
                renderer.setWebRoot((RemoteFSNode) RemoteFSNode.treePath(treePath(pathFinder.resolvedWebRootDirectory), model).getLastPathComponent());
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
            // The last part of the target goes into the name field, and its parent is selected in
            // the tree, so getTargetPath gives back the same target.
            String parent = IO.parentPath(target);
            albumName.setText(target.substring(parent.length()));
            TreePath path = RemoteFSNode.treePath(treePath(parent), model);
            remoteTree.setSelectionPath(path);
            remoteTree.scrollPathToVisible(path);
            updateUrl();
        }

        /**
         * A remote directory, absolute or relative to the login directory, as a path in the tree.
         */
        private String treePath(String remoteDirectory) {
            // A relative directory is taken from the login directory, and the result is made
            // relative to the tree's base, "/" joined with getBasePath. "." means the base itself,
            // which is the root's empty path.
            String absolute = remoteDirectory.startsWith("/") ? remoteDirectory : IO.combinePaths(uploadBean.getBaseDirectory(), remoteDirectory);
            String relative = IO.relativePath(absolute, IO.combinePaths("/", getBasePath()));
            return relative.equals(".") ? "" : relative;
        }

        RemoteFSNode selectedNode() {
            TreePath path = remoteTree.getSelectionPath();
            return path != null ? (RemoteFSNode) path.getLastPathComponent() : null;
        }

        /**
         * The folder chosen in the tree, the parent for a chosen album or file.
         */
        RemoteFSNode selectedFolder() {
            RemoteFSNode node = selectedNode();
            if (node == null) {
                // With no selection, the tree root is used.
                return (RemoteFSNode) remoteTree.getModel().getRoot();
            }
            // An album or a file is replaced by its parent, so the target sits beside it; the root
            // has no parent and is kept.
            if ((node.isAlbum() || node.isLeaf()) && node.getParent() != null) {
                return (RemoteFSNode) node.getParent();
            }
            return node;
        }

        /**
         * The absolute remote path the album is published to.
         */
        String getTargetPath() {
            return IO.combinePaths(selectedFolder().remotePath(), albumName.getText().trim());
        }

        private void updateUrl() {
            // Until there is a connection, the label keeps its text.
            if (currentAccount != null && uploadBean.isConnected()) {
                urlLabel.setText(getUrl(getTargetPath()));
            }
        }

        /**
         * The address of an album at the given absolute remote path.
         */
        public String getUrl(String remotePath) {
            // The path is made relative to the login directory before the upload bean builds the
            // address from it.
            return uploadBean.getAlbumURL(uploadBean.toRelative(remotePath));
        }

        /**
         * Uploads the album in the background with a progress dialog, records where it went and
         * closes the wizard; a full update sends every file, else only changed ones.
         */
        void upload(final boolean fullUpdate) {
            // Without a connection, nothing happens.
            if (!uploadBean.isConnected()) {
                return;
            }
            File dir = engine.getInterpretedOutputDirectory();
            // The album must have been made first; a missing output directory stops here with a
            // message.
            if (!dir.isDirectory()) {
                JOptionPane.showMessageDialog(JPublishWizard.this, Msg.get("publish.invalidOutputDirectoryError"), Msg.get("publish.publishAlbumTitle"), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // The target, account name and project are stored on the engine before the URL is read
            // on the next lines and before the upload runs.
            engine.setRemoteDirectory(uploadBean.toRelative(getTargetPath()));
            engine.setAccountProfileName(currentAccount.getName());
            engine.setCurrentProject(context.getFrame().getCurrentProject());
            final String url = uploadBean.getPrintableAlbumURL();
            uploadBean.setAbsoluteURL(url);
            // The upload, the optional lifeboat file, the published properties and the
            // notification run in that order on the transfer thread. An exception in any of the
            // first three stops the rest and is shown; a notifier error is only printed.
            transfer(Msg.get("publish.publishAlbumTitle"), () -> {
                uploadBean.uploadAlbum(context, fullUpdate);
                if (Config.getConfig().isIncludeLifeboatFile()) {
                    uploadBean.uploadLifeboat(context, engine.getCurrentProject().getRootFolder());
                }
                uploadBean.savePublishedProperties(engine, url);
                if (notifier != null) {
                    try {
                        String albumId = notifier.albumAdded(currentAccount, url, engine.getCurrentProject().getRootFolder());
                        // An album id from the notifier is stored in the root folder's properties.
                        if (albumId != null) {
                            AlbumObjectProperties props = engine.getCurrentProject().getRootFolder().getProperties();
                            props.put(AlbumObjectProperties.ALBUM_ID, albumId);
                            props.save();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }, true, () -> {
                // After the wizard has closed, the user is asked whether to open the album's
                // address in the browser.
                int answer = JOptionPane.showConfirmDialog(context.getFrame(), Msg.get("publish.uploadDone", url),
                        Msg.get("publish.publishAlbumTitle"), JOptionPane.YES_NO_OPTION);
                if (answer == JOptionPane.YES_OPTION) {
                    try {
                        BrowserLauncher.openURL(url);
                    } catch (IOException ex) {
                        JOptionPane.showMessageDialog(context.getFrame(), ex.getMessage(), Msg.get("wiz.openFailed"), JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
        }

        /**
         * Uploads dropped files into the chosen folder and shows them in the tree.
         */
        public void doUploadFiles(final List<File> files) {
            final RemoteFSNode folder = selectedFolder();
            // The folder is taken at drop time. On success its children are reloaded and the model
            // is told that its structure changed; the wizard stays open.
            transfer(Msg.get("ui.upload"), () -> uploadBean.uploadFiles(files.toArray(new File[files.size()]), folder.remotePath()), false, () -> {
                folder.invalidate();
                ((DefaultTreeModel) remoteTree.getModel()).nodeStructureChanged(folder);
            });
        }

        /**
         * Downloads the chosen album, folder or file into a folder that the user chooses.
         */
        void download() {
            final RemoteFSNode node = selectedNode();
            // No selection, or the root: there is nothing to download.
            if (node == null || node.isRoot()) {
                return;
            }
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showDialog(JPublishWizard.this, Msg.get("publish.download")) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            // The downloaded item keeps its remote name inside the chosen folder.
            final File destination = new File(chooser.getSelectedFile(), node.getRemoteName());
            transfer(Msg.get("ui.importPublishedAlbum"), () -> {
                // A leaf is fetched as a single file; any other node has everything under its
                // remote path downloaded.
                if (node.isLeaf()) {
                    uploadBean.downloadFile(node, destination);
                } else {
                    uploadBean.downloadFiles(node.remotePath(), destination);
                }
            }, true, () -> JOptionPane.showMessageDialog(context.getFrame(), Msg.get("publish.downloadDone", destination.getPath()),
                    Msg.get("ui.importPublishedAlbum"), JOptionPane.INFORMATION_MESSAGE));
        }

        /**
         * Runs a transfer on its own thread while a progress dialog shows it. On success the wizard
         * closes if asked to and onDone runs; errors are shown and leave the wizard as it was.
         */
        private void transfer(final String title, final Transfer transfer, final boolean close, final Runnable onDone) {
            final JTransferProgressDialog progress = new JTransferProgressDialog(JPublishWizard.this, title, false);
            // The listener is removed in the finally block, so even after a failure the progress
            // dialog gets no events from later transfers.
            uploadBean.addTransferListener(progress);
            new Thread(title) {
                @Override
                public void run() {
                    Throwable error = null;
                    try {
                        transfer.run();
                    } catch (Throwable t) {
                        error = t;
                    } finally {
                        uploadBean.removeTransferListener(progress);
                    }
                    final Throwable t = error;
                    // Results are handled on the event thread, because they close dialogs and open
                    // Swing message boxes.
                    SwingUtilities.invokeLater(() -> {
                        progress.setVisible(false);
                        progress.dispose();
                        if (t == null) {
                            if (close) {
                                setVisible(false);
                                dispose();
                            }
                            onDone.run();
                        } else if (t instanceof OperationAbortedException) {
                            context.getFrame().statusBar.setText(Msg.get("ui.uploadAborted"));
                        } else if (t instanceof RemoteFSException) {
                            UploadBean.showErrorDialog(JPublishWizard.this, (RemoteFSException) t, null, title);
                        } else {
                            t.printStackTrace(System.err);
                            JOptionPane.showMessageDialog(JPublishWizard.this, t.getMessage(), title, JOptionPane.ERROR_MESSAGE);
                        }
                        // A quick publish never showed the wizard, so nothing else closes the connection
                        if (t != null && !isShowing()) {
                            uploadBean.disconnect();
                        }
                    });
                }
            }.start();
        }

        @Override
        public Action[] getActions() {
            if (Platform.isMac()) {
                return new Action[] { cancelAction, backAction, smartUploadAction };
            } else {
                // Back returns to the accounts step, where another account can be connected.
                return new Action[] { backAction, smartUploadAction, cancelAction };
            }
        }

        @Override
        public Action getDefaultAction() {
            // Enter starts the upload.
            return smartUploadAction;
        }
    }

    /**
     * A transfer run by PublishStep.transfer.
     */
    interface Transfer {
        /**
         * May throw any exception; transfer catches it and shows it on the event thread.
         */
        void run() throws Exception;
    }
}
