package se.dradedex.component.windows;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.WString;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileView;

import se.dradedex.component.FileChooser;
import se.dradedex.component.windows.jna.Comdlg32;

/**
 * A File Chooser based on a JNA wrapper around the Open File dialog of the
 * Windows API.
 */
public class WindowsFileChooser implements FileChooser {

	protected File[] selectedFiles;

	protected File currentDirectory;

	protected ArrayList<FileNameExtensionFilter> filters = new ArrayList<>();

	protected boolean multiSelectionEnabled;

	private final List actionListeners = new ArrayList();

	private int dialogType = JFileChooser.OPEN_DIALOG;

	private boolean isApproved;

	public WindowsFileChooser() {
		super();
	}

	@Override
	public void setDialogType(int dialogType) {
		this.dialogType = dialogType;
	}

	public boolean isMultiSelectionEnabled() {
		return multiSelectionEnabled;
	}

	@Override
	public void setMultiSelectionEnabled(boolean b) {
		multiSelectionEnabled = b;
	}

	@Override
	public void setFileSelectionMode(int mode) {
		// This is always FILES_ONLY
	}

	@Override
	public void addActionListener(ActionListener l) {
		actionListeners.add(l);
	}

	@Override
	public void setFileView(FileView fileView) {
		// Not implemented in Windows
	}

	@Override
	public void setFileFilter(FileFilter filter) {
		if (!(filter instanceof FileNameExtensionFilter))
			throw new IllegalArgumentException(
					"filter is not a FileNameExtensionFilter");
		filters.add((FileNameExtensionFilter)filter);
	}

	@Override
	public int showOpenDialog(Component parent) {
		setDialogType(JFileChooser.OPEN_DIALOG);
		return showDialog(parent, null);
	}

	@Override
	public int showDialog(Component parent, String approveButtonText)
			throws HeadlessException {
		Window win;
		if (parent instanceof Window) {
			win = (Window)parent;
		} else {
			win = SwingUtilities.windowForComponent(parent);
		}
		boolean ok = showDialog(win,
				dialogType == JFileChooser.OPEN_DIALOG || dialogType == JFileChooser.CUSTOM_DIALOG);
		if (ok) {
			notifyListeners(JFileChooser.APPROVE_SELECTION);
			return JFileChooser.APPROVE_OPTION;
		} else {
			notifyListeners(JFileChooser.CANCEL_SELECTION);
			return JFileChooser.CANCEL_OPTION;
		}
	}

	@Override
	public int showSaveDialog(Component parent) throws HeadlessException {
		setDialogType(JFileChooser.SAVE_DIALOG);
		return showDialog(parent, null);
	}

	@Override
	public File[] getSelectedFiles() {
		return selectedFiles;
	}

	@Override
	public void setCurrentDirectory(File currentDirectory) {
		if (currentDirectory != null)
			this.currentDirectory = currentDirectory.isDirectory()
					? currentDirectory
					: currentDirectory.getParentFile();
		else
			this.currentDirectory = null;
	}

	@Override
	public File getCurrentDirectory() {
		return currentDirectory;
	}

	@Override
	public void setSelectedFile(File file) {
		selectedFiles = new File[]{file};
	}

	@Override
	public File getSelectedFile() {
		return (selectedFiles != null) ? selectedFiles[0] : null;
	}

	@Override
	public void setDialogTitle(String title) {
		// No title possible for windows file chooser
	}

	private void notifyListeners(String command) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		for (Iterator i = actionListeners.iterator(); i.hasNext();) {
			ActionListener actionListener = (ActionListener)i.next();
			actionListener.actionPerformed(actionEvent);
		}
	}

	boolean showDialog(final Window window, final boolean open) {
		selectedFiles = null;
		isApproved = false;

		if (window == null) {
			throw new NullPointerException("Passing null window");
		}

		// Show native file chooser in another thread so we don't hang the
		// main thread.
		Toolkit tk = Toolkit.getDefaultToolkit();
		EventQueue eq = tk.getSystemEventQueue();
		loop = eq.createSecondaryLoop();
		Thread bgThread = new Thread("File chooser thread") {
			@Override
			public void run() {
				try {
					final Comdlg32.OpenFileName params = new Comdlg32.OpenFileName();
					// OFN_ENABLESIZING | OFN_EXPLORER | OFN_NOCHANGEDIR | OFN_HIDEREADONLY,
					// plus OFN_ALLOWMULTISELECT when enabled
					params.Flags = 0x88000c
							| ((multiSelectionEnabled ? 0x200 : 0));

					params.hwndOwner = Native.getWindowPointer(window);
					final int bufferLength = 260000;
					final int bufferSize = 1040001; // in bytes, with room for a null terminator
					params.lpstrFile = new Memory(bufferSize);
					params.lpstrFile.clear(bufferSize);
					params.nMaxFile = bufferLength;
					if (currentDirectory != null)
						params.lpstrInitialDir = new WString(currentDirectory.getAbsolutePath());

					if (filters.size() > 0) {
						params.lpstrFilter = new WString(buildFilterString());
						params.nFilterIndex = 1;
					}

					boolean approved;
					if (open) {
						approved = Comdlg32.GetOpenFileNameW(params);
					} else {
						approved = Comdlg32.GetSaveFileNameW(params);
					}

					if (approved) {
						byte[] bytes = params.lpstrFile.getByteArray(0,
								bufferSize);
						try {
							String[] names = toStringArray(new String(bytes,
									"UTF-16LE"));
							// only one file selected?
							if (names.length == 1) {
								selectedFiles = new File[]{new File(names[0])};
							} else {
								File dir = new File(names[0]);
								selectedFiles = new File[names.length - 1];
								for (int i = 1; i < names.length; i++)
									selectedFiles[i - 1] = new File(dir, names[i]);
							}
							currentDirectory = selectedFiles[0].getParentFile();
						} catch (UnsupportedEncodingException ex) {
							throw new RuntimeException(ex);
						}

					} else {
						int errCode = Comdlg32.CommDlgExtendedError();
						if (errCode != 0)
							throw new RuntimeException(
									"GetOpenFileName failed with error "
											+ errCode);
					}
					isApproved = approved;
				} finally {
					loop.exit();
				}
			}

			// Parse the string containing names, returning array of the names
			private String[] toStringArray(String string) {
				ArrayList<String> list = new ArrayList<>();
				StringTokenizer tokens = new StringTokenizer(string, "\0");
				while (tokens.hasMoreTokens()) {
					String token = tokens.nextToken();
					if (token.length() == 1 && token.charAt(0) == '\uFFFD')
						break;
					list.add(token);
				}
				return list.toArray(new String[list.size()]);
			}
		};
		bgThread.start();
		loop.enter();
		return isApproved;
	}

	private String buildFilterString() {
		// All selected labels must be separated by \u0000 between
		StringBuilder filterStr = new StringBuilder();
		for (FileNameExtensionFilter filter : filters) {
			String label = filter.getDescription();
			filterStr.append(label).append('\0');
			String[] extensions = filter.getExtensions();
			for (String ext : extensions) {
				filterStr.append("*.").append(ext).append(';');
			}
			filterStr.deleteCharAt(filterStr.length() - 1); // remove last ;
			filterStr.append('\0');
		}
		filterStr.append('\0');
		return filterStr.toString();
	}

	private SecondaryLoop loop;

}
