package se.dradedex.component.mac;

import com.jniwrapper.Pointer;
import com.jniwrapper.UInt16;
import com.jniwrapper.macosx.cocoa.AwtMacMessageLoop;
import com.jniwrapper.macosx.cocoa.nsarray.NSArray;
import com.jniwrapper.macosx.cocoa.nsautoreleasepool.NSAutoreleasePool;
import com.jniwrapper.macosx.cocoa.nsopenpanel.NSOpenPanel;
import com.jniwrapper.macosx.cocoa.nssavepanel.NSSavePanel;
import com.jniwrapper.macosx.cocoa.nsstring.NSString;
import com.jniwrapper.macosx.cocoa.nsurl.NSURL;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

import se.dradedex.component.FileChooser;

/**
 * One can use this implementation to provide look & feel specific (native)
 * dialog of opening and saving files in Mac OSX. Instead of
 * javax.swing.JFileChooser.
 */
@SuppressWarnings("deprecation")
public class FileChooserImpl implements FileChooser {
    /**
     * Minor OS version of Snow Leopard.
     */

    private static final int SNOW_LEOPARD_MINOR_OS_VERSION = 6;
    /**
     * Not read anywhere in this class; the branches compare only against the Snow Leopard
     * constant.
     */
    private static final int LEOPARD_MINOR_OS_VERSION = 5;

    /**
     * The minor macOS version from "os.version", set once in the static block. The 10.x API
     * branches below compare it with the Leopard and Snow Leopard constants.
     */
    private static final int MINOR_OS_VERSION;
    /**
     * The constant that specifies that file selection mode isn't set.
     */
    public static final int FILE_SELECTION_MODE_INVALID = -1;

    /**
     * Type of the dialog
     */
    private int _dialogType = JFileChooser.OPEN_DIALOG;
    /**
     * Container to hold the native dialog. May be a NSSavePanel or NSOpenPanel
     */
    private NSSavePanel _dialog;
    /**
     * Selected files
     */
    private List<File> _files = new ArrayList<File>();
    /**
     * All the clients that subscribed onto notifications about this dialog.
     *
     */
    private List actionListeners = new ArrayList();

    /**
     * Holds the flag for multiply selection. Default is true.
     */
    private boolean _allowMultipleSelection = true;
    /**
     * Holds the flag for files selection. Default is -1 - not valid/set
     */
    private int _fileSelectionMode = FILE_SELECTION_MODE_INVALID;
    /**
     * Title of the dialog
     */
    private String _dialogTitle;

    static {
        // os.name = Mac OS X
        // os.version = 10.6.7
        String osVersion = System.getProperty("os.version");
        // Find minor version (second token) of OS version
        StringTokenizer stringTokenizer = new StringTokenizer(osVersion, ".");
        // Takes the second dot-separated token of "os.version" as the minor version, e.g. "10.6.7"
        // gives 6. From major version 11 on, all 10.x branches are taken as for the newest 10.x
        // release. A non-numeric version part makes parseInt throw during class loading.
        int majorVersion = Integer.parseInt(stringTokenizer.nextToken());
        if (majorVersion > 10) {
            MINOR_OS_VERSION = Integer.MAX_VALUE;
        } else {
            String minorVersion = stringTokenizer.nextToken();
            MINOR_OS_VERSION = Integer.parseInt(minorVersion);
        }
    }


    /**
     * Holds current selected directory
     */
    private File _currentDirectory;
    /**
     * The flag that notifies if the dialog is now in running state modal. True - means that dialog is running modal false - else
     */
    private volatile boolean _isShowing = false;

    public FileChooserImpl() {
        // This system property is set for the whole JVM each time an instance is created.
        System.setProperty(
                "com.apple.eawt.CocoaComponent.CompatibilityMode", "false");
    }

    /**
     * {@inheritDoc }
     */
    public void setCurrentDirectory(File dir) {
        if (dir.exists() && dir.isDirectory()) {
            _currentDirectory = dir;
            if (_dialog != null) // panel is already created
            {
                setCurrentDirectoryToNSPanel(dir);
            }
            notifyListeners("directoryChanged");
        } else {
            throw new IllegalArgumentException(new StringBuffer(
                    "Directory ").append(dir.getAbsolutePath()).append(
                    " does not exists").toString());
        }
    }

    /**
     * Sets current directory to native structure
     *
     * @param dir directory to be set
     */
    private void setCurrentDirectoryToNSPanel(File dir) {
        if (dir != null) {
            NSAutoreleasePool autoreleasePool = null;
            if (isRequireExplicitCleanup()) {
                autoreleasePool = NSAutoreleasePool.alloc();
                autoreleasePool.init();
            }

            // Before 10.6 the panel takes a path string; from 10.6 on it takes a file URL.
            if (MINOR_OS_VERSION < SNOW_LEOPARD_MINOR_OS_VERSION) {
                getDialog().setDirectory(dir.getAbsolutePath());
            } else {

                NSURL url = NSURL.NSURL_fileURLWithPath(dir.getAbsolutePath());
                getDialog().setDirectoryURL(url);

            }

            // Draining only when a pool was created here keeps pool creation and drain paired on
            // the same thread.
            if (autoreleasePool != null && isRequireExplicitCleanup()) {
                autoreleasePool.drain();
            }

        }


    }

    /**
     * {@inheritDoc }
     */
    public File getCurrentDirectory() {
        File result;
        // Whenever a panel exists it is asked, and its answer is cached. Without a panel the
        // cached directory is returned.
        if (_dialog != null) {
            NSAutoreleasePool autoreleasePool = null;
            if (isRequireExplicitCleanup()) {
                autoreleasePool = NSAutoreleasePool.alloc();
                autoreleasePool.init();
            }
            if (MINOR_OS_VERSION < SNOW_LEOPARD_MINOR_OS_VERSION) {
                Pointer.Void pointerToDirectoryName = getDialog().directory();
                result = getFileFromNsString(pointerToDirectoryName);
            } else
            {
                Pointer.Void pointerToURL = getDialog().directoryURL();
                result = getFileFromNsUrl(pointerToURL);
            }
            if (autoreleasePool != null && isRequireExplicitCleanup()) {
                autoreleasePool.drain();
            }
            _currentDirectory = result;
        } else {
            result = _currentDirectory;
        }
        return result;
    }

    /**
     * Determines in current thread support thread-based pool or not
     *
     * @return true if not in EDT else false
     */
    private boolean isRequireExplicitCleanup() {
        // Off the message-loop thread there is no ambient autorelease pool, so each native call
        // here wraps itself in its own pool. On the loop thread, showDialog supplies the pool
        // instead.
        return !(AwtMacMessageLoop.getInstance().isEventDispatchThread());
    }

    /**
     * Creates java File from native string with path
     *
     * @param pointerToDirectoryName Pointer to string with path
     * @return the file, or null if the path is empty
     */
    private File getFileFromNsString(Pointer.Void pointerToDirectoryName) {
        File result = null;
        NSString directoryNameNsString = new NSString(
                pointerToDirectoryName);
        String directoryName = directoryNameNsString.cString().getValue();
        // An empty native string maps to null rather than to File("").
        if (directoryName.length() != 0) {
            result = new File(directoryName);
        }
        return result;
    }

    private File getFileFromNsUrl(Pointer.Void pointerToURL) {
        File result = null;
        NSURL url = new NSURL(pointerToURL);
        Pointer.Void pointerToStringURL = url.absoluteString();
        NSString nsStringURL = new NSString(pointerToStringURL);
        String directoryPath = nsStringURL.cString().getValue();
        String parsedDirectoryPath;
        try {
            URI uri = new URI(directoryPath);

            // getPath decodes percent escapes, so spaces and non-ASCII names come back literal. It
            // returns null for an opaque URI, which would then fail on the length check below.
            parsedDirectoryPath = uri.getPath(); //file path


        } catch (URISyntaxException e) {
            // A malformed URL string is reported as NullPointerException, not URISyntaxException,
            // so callers catching the checked exception will not see it.
            throw new NullPointerException("Cannot retrieve directory information");
        }

        if (parsedDirectoryPath.length() != 0) {
            result = new File(parsedDirectoryPath);
        }
        return result;
    }

    /**
     * {@inheritDoc }
     */
    public void setDialogTitle(String dialogTitle) {

        // The title is only stored here. It reaches the native panel when showDialog passes the
        // parameters.
        _dialogTitle = dialogTitle;
        notifyListeners("DialogTitleChangedProperty");
    }

    /**
     * Sets title for dialog in native application
     *
     * @param dialogTitle Dialog title
     */
    private void setDialogTitleToNSPanel(String dialogTitle) {
        if (dialogTitle != null) {
            NSAutoreleasePool autoreleasePool = null;
            if (isRequireExplicitCleanup()) {
                autoreleasePool = NSAutoreleasePool.alloc();
                autoreleasePool.init();
            }

            getDialog().setTitle(dialogTitle);


            if (autoreleasePool != null && isRequireExplicitCleanup()) {
                autoreleasePool.drain();
            }
        }
    }

    /**
     * {@inheritDoc }
     */
    public void setDialogType(int dialogType) {
        // CUSTOM_DIALOG is treated as an open dialog. Any other type besides open and save is
        // rejected.
        if (dialogType == JFileChooser.CUSTOM_DIALOG) {
            dialogType = JFileChooser.OPEN_DIALOG;
        }
        if (!(dialogType == JFileChooser.OPEN_DIALOG || dialogType == JFileChooser.SAVE_DIALOG)) {
            throw new IllegalArgumentException(
                    "This implementation of dialog supports only JFileChooser.OPEN_DIALOG and JFileChooser.SAVE_DIALOG types");
        }
        // The panel is recreated only when the type really changes and no modal run is in
        // progress. While showing, the new type is dropped entirely, not deferred, although
        // listeners are still notified.
        if (!(getDialogType() == dialogType || _isShowing)) /*
         * If type of the dialog must be changed then we should reset dialog
         */ {
            dumpDialog();
            _dialogType = dialogType;
        }
        notifyListeners("DialogTypeChangedProperty");
    }

    /**
     * Releases the native dialog so that a new one is created on next use
     */
    private void dumpDialog() {
        // release balances the retain in getDialog.
        if (_dialog != null) {
            _dialog.release();
        }
        _dialog = null;
    }

    /**
     * {@inheritDoc }
     */
    public void setMultiSelectionEnabled(boolean b) {
        _allowMultipleSelection = b;
        if (_dialog != null) {
            setMultipleSelectionEnabledToNSPanel(b);
        }
        notifyListeners("MultiSelectionEnabledChangedProperty");
    }

    /**
     * Controls multiple selection in native application
     *
     * @param allowMultipleSelection state of the multiple selection
     */
    private void setMultipleSelectionEnabledToNSPanel(
            boolean allowMultipleSelection) {
        // Multiple selection exists only on NSOpenPanel, so a save dialog ignores the setting; the
        // cast is safe only inside this branch.
        if (getDialogType() == JFileChooser.OPEN_DIALOG) // this functionality
        // supports only
        // NSOpenPanel
        {
            NSAutoreleasePool autoreleasePool = null;
            if (isRequireExplicitCleanup()) {
                autoreleasePool = NSAutoreleasePool.alloc();
                autoreleasePool.init();
            }

            ((NSOpenPanel) getDialog()).setAllowsMultipleSelection(
                    allowMultipleSelection);


            if (autoreleasePool != null && isRequireExplicitCleanup()) {
                autoreleasePool.drain();
            }
        }
    }

    /**
     * {@inheritDoc }
     */
    public void setFileSelectionMode(int mode) {
        // Setting the same mode again is a no-op and fires no notification.
        if (_fileSelectionMode == mode) {
            return;
        }
        _fileSelectionMode = mode;
        if (_dialog != null) {
            setFileSelectionModeToNSPanel(mode);
        }
        notifyListeners("fileSelectionChanged");
    }

    /**
     * Set up file selection mode for native dialog: whether files,
     * directories or both can be chosen.
     *
     * @param fileSelectionMode constant, representing selection mode
     */
    private void setFileSelectionModeToNSPanel(int fileSelectionMode) {
        // The invalid marker -1 leaves the panel's own defaults untouched. Other unknown modes
        // fall through all branches and change nothing.
        if (fileSelectionMode != FILE_SELECTION_MODE_INVALID // it is is a valid
                // value
                && getDialogType() == JFileChooser.OPEN_DIALOG) // this
                // workflow is valid only for
                // open
                // dialog
        {
            NSOpenPanel dialog = (NSOpenPanel) getDialog();
            NSAutoreleasePool autoreleasePool = null;
            if (isRequireExplicitCleanup()) {
                autoreleasePool = NSAutoreleasePool.alloc();
                autoreleasePool.init();
            }
            if (fileSelectionMode == JFileChooser.FILES_ONLY) {
                dialog.setCanChooseFiles(true);
                dialog.setCanChooseDirectories(false);
            } else if (fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) {
                dialog.setCanChooseFiles(false);
                dialog.setCanChooseDirectories(true);
            } else if (fileSelectionMode == JFileChooser.FILES_AND_DIRECTORIES) {
                dialog.setCanChooseFiles(true);
                dialog.setCanChooseDirectories(true);

            }
            if (autoreleasePool != null && isRequireExplicitCleanup()) {
                autoreleasePool.drain();
            }
        }
    }

    /**
     * {@inheritDoc }
     */
    public void addActionListener(ActionListener l) {
        actionListeners.add(l);
    }

    /**
     * {@inheritDoc }
     */
    public int showDialog(Component parent, String approveButtonText)
            throws HeadlessException {
        return showDialog(approveButtonText);
    }

    /**
     * Opens Dialog with specified title
     *
     * @param approveButtonText buttons text
     * @return result of the dialog see {@link JFileChooser} public constants to
     *         parse result
     */
    private int showDialog(final String approveButtonText) {

        final int[] result = new int[1];
        result[0] = JFileChooser.ERROR_OPTION; // initially we assigning invalid value

        // All panel work runs synchronously on the Cocoa message loop. That thread has no implicit
        // pool here, so one is created for the whole run and drained at the end.
        AwtMacMessageLoop.getInstance().invokeAndWait(new Runnable() {

            public void run() {
                NSAutoreleasePool autoreleasePool = NSAutoreleasePool.alloc();
                autoreleasePool.init();
                passDialogParametersToNSPanel(approveButtonText);
                _isShowing = true;
                // runModal returns 1 for OK and 0 for Cancel. Any other value leaves ERROR_OPTION
                // in place, and then no listener is notified.
                long returnValue = getDialog().runModal().getValue();
                _isShowing = false;
                if (returnValue == 1) {
                    // Files are read before the panel is released, because dumpDialog drops the
                    // native object they come from.
                    refreshFiles();
                    result[0] = JFileChooser.APPROVE_OPTION;
                } else if (returnValue == 0) {
                    result[0] = JFileChooser.CANCEL_OPTION;
                }
                // Cache the last directory to be able later to replace default
                // value by it (this simulates JFileChooser behavior)
                getCurrentDirectory();
                // Release the native panel; a new one is created for the next show
                dumpDialog();
                autoreleasePool.drain();
            }
        });
        // Listeners are notified after invokeAndWait returns, on the caller's thread, not on the
        // message loop.
        if (result[0] == JFileChooser.APPROVE_OPTION) {
            notifyListeners("ApproveSelection");
        } else if (result[0] == JFileChooser.CANCEL_OPTION) {
            notifyListeners("CancelSelection");
        }
        return result[0];
    }

    /**
     * Set up button title
     *
     * @param approveButtonText Button title
     */
    private void setApproveButtonTextToNSPanel(String approveButtonText) {
        // A null or empty text keeps the panel's default button label; show open and show save
        // always pass null.
        if (approveButtonText != null && approveButtonText.length() != 0) // approve button text is specified
        {
            getDialog().setPrompt(approveButtonText);
        }
    }

    /**
     * Reads the selected files from the native dialog.
     */
    private void refreshFiles() {
        // The list is cleared first, so a failed or empty read leaves no stale selection behind.
        _files.clear();
        NSAutoreleasePool autoreleasePool = null;
        if (isRequireExplicitCleanup()) {
            autoreleasePool = NSAutoreleasePool.alloc();
            autoreleasePool.init();
        }
        if (getDialogType() == JFileChooser.OPEN_DIALOG) {
            if (MINOR_OS_VERSION < SNOW_LEOPARD_MINOR_OS_VERSION) {
                NSArray files = new NSArray(((NSOpenPanel) getDialog()).filenames());
                long filesCount = files.count().getValue();
                // Indexes are passed as UInt16, so only the first 65536 entries can be addressed.
                for (int i = 0; i < filesCount; i++) {


                    NSString folderName = new NSString(files.objectAtIndex(
                            new UInt16(i)));
                    _files.add(new File(folderName.cString().getValue()));
                }
            } else {
                Pointer.Void pointerToArrayOfURLs = ((NSOpenPanel) getDialog()).URLs();
                NSArray arrayOfURLs = new NSArray(pointerToArrayOfURLs);
                long urlsCount = arrayOfURLs.count().getValue();
                for (int i = 0; i < urlsCount; i++) {
                    Pointer.Void pointerToURL = arrayOfURLs.objectAtIndex(new UInt16(i));
                    final File fileFromNsUrl = getFileFromNsUrl(pointerToURL);
                    // Entries whose URL path is empty are skipped instead of being added as null.
                    if (fileFromNsUrl != null) {
                        _files.add(fileFromNsUrl);
                    }
                }
            }
        } else {
            if (MINOR_OS_VERSION < SNOW_LEOPARD_MINOR_OS_VERSION) {
                Pointer.Void pointerToFileName = getDialog().filename();
                File fileFromNsString = getFileFromNsString(pointerToFileName);
                if (fileFromNsString != null) {
                    _files.add(fileFromNsString);
                }
            } else {
                Pointer.Void pointerToFileUrl = getDialog().URL();
                File fileFromNsUrl = getFileFromNsUrl(pointerToFileUrl);
                if (fileFromNsUrl != null) {
                    _files.add(fileFromNsUrl);
                }
            }
        }
        if (autoreleasePool != null && isRequireExplicitCleanup()) {
            autoreleasePool.drain();
        }
    }

    /**
     * Application specific. Passes all required information into NSPanel.
     *
     * @param approveButtonText text for approve button
     */
    private void passDialogParametersToNSPanel(String approveButtonText) {
        NSSavePanel nsSavePanel = getDialog();
        setApproveButtonTextToNSPanel(approveButtonText);
        setFileSelectionModeToNSPanel(_fileSelectionMode);
        setCurrentDirectoryToNSPanel(_currentDirectory);
        // These two options are applied only up to 10.6.
        if (MINOR_OS_VERSION <= SNOW_LEOPARD_MINOR_OS_VERSION) {
            nsSavePanel.setAllowsOtherFileTypes(true);
            nsSavePanel.setExtensionHidden(false);
        }
        setDialogTitleToNSPanel(_dialogTitle);
        setMultipleSelectionEnabledToNSPanel(_allowMultipleSelection);
        // Only the first remembered file is pre-filled into the name field.
        if (!_files.isEmpty()) {
            setSelectedFileToNSPanel(_files.get(0));
        }
        setDialogTitleToNSPanel(_dialogTitle);
    }

    /**
     * Getter for translation passes property values to the native Obj-C method
     *
     * @return dialog type. See {@link JFileChooser}
     */
    private int getDialogType() {
        return _dialogType;
    }

    /**
     * Getter for translation passes property values to the native Obj-C method
     *
     * @return true if dialog must be capable of multiple selection, else false
     */
    private boolean isAllowMultipleSelection() {
        return _allowMultipleSelection;
    }

    /**
     * Getter for translation passes property values to the native Obj-C method
     *
     * @return fileSelectionMode mode of the selected files. see
     *         {@link JFileChooser} for this parameters range of acceptable
     *         values
     */
    private int getFileSelectionMode() {
        return _fileSelectionMode;
    }

    /**
     * Getter for translation passes property values to the native Obj-C method
     *
     * @return title of the dialog
     */
    private String getDialogTitle() {
        return _dialogTitle;
    }

    /**
     * {@inheritDoc }
     */
    public int showOpenDialog(Component parent) throws HeadlessException {
        setDialogType(JFileChooser.OPEN_DIALOG);
        return showDialog(null);
    }

    /**
     * {@inheritDoc }
     */
    public int showSaveDialog(Component parent) throws HeadlessException {
        setDialogType(JFileChooser.SAVE_DIALOG);
        return showDialog(null);
    }

    /**
     * {@inheritDoc }
     */
    public File getSelectedFile() {
        File result = null;
        // The selection is reread only while a panel exists. After showDialog has released the
        // panel, the files read at approval are kept.
        if (_dialog != null) {
            refreshFiles();
        }
        if (_files.size() > 0) {
            result = _files.get(0);
        }
        return result;
    }

    /**
     * {@inheritDoc }
     */
    public void setSelectedFile(File file) {
        String newFilePath = extractDirectoryName(file);
        File currentDirectory = getCurrentDirectory();
        String currentFilePath = null;
        if (currentDirectory != null) {
            currentFilePath = currentDirectory.getAbsolutePath();
        }
        // The directory is changed only when it differs from the file's parent.
        // setCurrentDirectory throws if that parent does not exist.
        if (!newFilePath.equals(currentFilePath)) {
            setCurrentDirectory(new File(newFilePath));
        }
        _files.clear();
        _files.add(file);
        if (_dialog != null) {
            setSelectedFileToNSPanel(file);
        }
    }

    /**
     * Sets name of file that user could save to native object
     *
     * @param file name of file to be set as default
     */
    private void setSelectedFileToNSPanel(File file) {
        NSAutoreleasePool autoreleasePool = null;
        if (isRequireExplicitCleanup()) {
            autoreleasePool = NSAutoreleasePool.alloc();
            autoreleasePool.init();
        }

        // The name field can only be set from 10.6 on. Earlier systems get no preselected name.
        if (MINOR_OS_VERSION >= SNOW_LEOPARD_MINOR_OS_VERSION) {
            NSString fileNameNSString = new NSString(file.getName());
            getDialog().setNameFieldStringValue(fileNameNSString);
        }

        if (autoreleasePool != null && isRequireExplicitCleanup()) {
            autoreleasePool.drain();
        }
    }

    /**
     * {@inheritDoc }
     */
    public File[] getSelectedFiles() {
        // Returns every selected file, or an empty array when nothing is selected.
        File[] result = new File[0];
        File[] resultFiles = this._files.toArray(result);
        if (_files.size() > 0) {
            result = resultFiles;
        }
        return result;
    }

    /**
     * Extracts the directory path from the provided file object
     *
     * @param file Abstract pathname
     * @return The path of the directory containing the file
     */
    private String extractDirectoryName(File file) {
        String directoryName = "/";
        StringBuffer buffer = new StringBuffer(file.getAbsolutePath());
        // The directory is the absolute path cut just before the last occurrence of the name, e.g.
        // "/a/b/c.txt" gives "/a/b". A file directly under root gives length 0, hence "/". A name
        // that also appears later in the path cuts at the wrong place.
        int directoryNameLength = buffer.lastIndexOf(file.getName()) - 1; // exclude latest "/"
        buffer.delete(directoryNameLength, buffer.length());
        if (directoryNameLength != 0) {
            directoryName = buffer.toString();
        }
        return directoryName;
    }

    /**
     * Helps to pass notifications about changes in FileChooser to any
     * registered observers
     *
     * @param command - represents an action
     */
    private void notifyListeners(String command) {

        ActionEvent actionEvent = new ActionEvent(this,
                ActionEvent.ACTION_PERFORMED, command);
        Iterator iterator = this.actionListeners.iterator();
        while (iterator.hasNext()) {
            ((ActionListener) iterator.next()).actionPerformed(actionEvent);
        }
    }

    /**
     * Notifies listeners later on the message loop thread
     *
     * @param command Preference change notification command
     */
    private void notifyListenersAsynchronously(final String command) {
        AwtMacMessageLoop.getInstance().invokeLater(new Runnable() {

            public void run() {
                notifyListeners(command);
            }
        });
    }

    /**
     * Creates dialog and initially configure panel with standard options.
     *
     * @return dialog, ready for the settings and showing
     */
    private NSSavePanel getDialog() {
        // Creates the panel lazily for the current type and retains it, so it outlives the
        // autorelease pool. dumpDialog releases it again.
        if (_dialog == null) {
            NSAutoreleasePool autoreleasePool = null;
            if (isRequireExplicitCleanup()) {
                autoreleasePool = NSAutoreleasePool.alloc();
                autoreleasePool.init();
            }
            // Only the open and save types reach here, because setDialogType rejects all others;
            // any other value would leave the panel null.
            switch (getDialogType()) {
                case JFileChooser.OPEN_DIALOG:
                    _dialog = new NSOpenPanel();
                    break;
                case JFileChooser.SAVE_DIALOG:
                    _dialog = new NSSavePanel();
                    break;
            }
            _dialog.retain();
            if (autoreleasePool != null && isRequireExplicitCleanup()) {
                autoreleasePool.drain();
            }
        }
        return _dialog;
    }

    /**
     * Sets file view component. Have no idea how can be implemented FileView
     * interface using native libraries
     */
    public void setFileView(FileView fileView) {
    }

    /**
     * Sets file filter for dialog. Have no idea how can be implemented
     * FileFilter interface using native libraries
     *
     * @param filter FileFilter instance
     */
    public void setFileFilter(FileFilter filter) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


}
