package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import se.dradedex.component.JPlainButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.WrappableJLabel;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;
import se.dradedex.util.Stopwatch;

/**
 * Copies a file or folders recursively to a target folder.
 */
public class FileCopier {

  public static enum CopyDecision {
    UNDECIDED,
    COPY,
    SKIP
  }

  private static MileNixFileFilter mileNixFilter = new MileNixFileFilter();

  private JFrame parentWindow;
  private JCopyDialog dialog;
  private boolean aborted;
  private boolean done;
  private boolean allowDuplicates = false;
  private boolean deleteExisting = true;
  private List<File> copiedFiles = new ArrayList<File>();

  /** Items total */
  private int items;

  /** Bytes already processed */
  private long processedBytes; // Bytes processed so far

  /** Bytes total (needed for progress bar) */
  private long totalBytes;

  /** Timer, used for estimating time */
  private Stopwatch timer = new Stopwatch();

  // Non-null while a copy is in progress
  private Recorder recorder;
  private CopyDecision copyDecision;
  /** The decision each run starts with; UNDECIDED asks the user about files copied before. */
  private CopyDecision initialCopyDecision = CopyDecision.UNDECIDED;
  /** The files of folders that are copied; null copies all of them. */
  private FileFilter fileFilter = mileNixFilter;
  private int millisToPopup = 1500;

  private Thread copierThread;


  public FileCopier(JFrame window) {
    parentWindow = window;
    dialog = new JCopyDialog(window, Msg.get("ui.copy"));
  }

  /**
   * Runs the copy on a daemon thread and waits up to 1.5 s for it to finish. The modal progress
   * dialog is shown only if the copy is still running, and setVisible blocks until the finished
   * copier has it hidden on the event thread.
   */
  public List<File> copyFiles(final List<File> files, final AlbumObject dest) {
    done = false;
    copierThread = new Thread("copier") {
      public void run() {
        // The recorder is created per run and set back to null when the run ends. Only a
        // RealRecorder reads or writes the copied-files record.
        recorder = Config.getConfig().isRememberCopiedFiles() ? new RealRecorder() : new DummyRecorder();
        copyDecision = initialCopyDecision;
        try {
          doCopyFiles(files, dest);
        }
        catch (OperationAbortedException ex) {
          // Also a cancel in the re-copy confirmation counts as an abort
          aborted = true;
        }
        catch (Exception ex) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              Debug.showFriendlyErrorDialog(parentWindow, ex);
            }
          });
        }
        finally {
          try {
            recorder.close();
          } catch (IOException ex) {
            System.err.println(ex);
          }
          recorder = null;
        }

        // Hiding the dialog lets the caller's modal setVisible return. Setting done and notifying
        // under the lock wakes a caller still inside wait(1500).
        synchronized (FileCopier.this) {
          done = true;
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              if (done)
                dialog.setVisible(false);
            }
          });
          FileCopier.this.notify();
        }
      }
    };
    copierThread.setDaemon(true);
    copierThread.start();

    synchronized (this) {
      try {
        // If the copier finishes or notifies within this time, no progress dialog is shown.
        if (millisToPopup > 0)
          wait(millisToPopup);
      }
      catch (InterruptedException ex) {
      }
    }

    if (!done) {
      dialog.pack();
      dialog.setLocationRelativeTo(parentWindow);
      dialog.setVisible(true);
    }

    return copiedFiles;
  }

  private void doCopyFiles(List<File> files, AlbumObject destFolder) throws IOException, OperationAbortedException {
    copiedFiles = new ArrayList<File>();
    aborted = false;
    items = 0;
    processedBytes = 0;
    totalBytes = 0;
    timer.reset();

    File dest = destFolder.getFile();
    dialog.setHeader(Msg.get("ui.calculatingSize")+"...");
    // This also counts items, so the header below must be set after it.
    totalBytes = calculateTotalSize(files);
    dialog.setHeader(Msg.get("ui.copyingItems", items, dest.getName()));

    timer.start();

    for (File f : files) {
      if (okToCopy(f)) {
        AlbumObject existingChild = destFolder.getChild(f.getName());
        if (existingChild != null) {
          // With duplicates allowed, an existing plain file is deleted first if deleteExisting is
          // set. An existing folder is kept and copied into.
          if (!allowDuplicates)
            throw new IOException(Msg.get("edit.objectAlreadyExists", f.getName()));
          if (!existingChild.isFolder() && deleteExisting) {
            try {
              existingChild.delete();
            }
            catch (PermissionException ex) {
              // Will never happen since
              // existingChild is not a folder
              throw new RuntimeException(ex);
            }
          }
        }

        if (f.isDirectory()) {
          // Don't copy folder onto itself!
          if (!f.equals(destFolder.getFile()) && !IO.isSubdirectoryOf(destFolder.getFile(), f)) {
            copiedFiles.add(new File(dest, f.getName()));
            copyDir(f, dest);
          }
          else {
            throw new IOException(Msg.get("ui.invalidFolderCopyError", f.getName()));
          }
        }
        else {
          doCopyPlainFile(f, dest);
          copiedFiles.add(new File(dest, f.getName()));
        }
      }
      else {
        // File was skipped. Account for it in
        // progress when estimating time left.
        processedBytes += f.length();
      }
    }
  }

  private void copyDir(File src, File dest) throws IOException {
    File dir = new File(dest, src.getName());
    // The mkdir result is not checked; a folder that already exists is simply copied into.
    dir.mkdir();
    File[] files = src.listFiles(fileFilter);
    // listFiles returns null on an I/O error, and the folder is then left empty.
    if (files == null)
      return;
    for (File f : files)
      if (f.isDirectory()) {
        copyDir(f, dir);
      }
      else
        copyPlainFile(f, dir);
  }

  /**
   * Returns true if we should copy the specified file.
   * Will only return <code>false</code> if we're in
   * recopy mode and the user decides to not copy it.
   * Will always return <code>true</code> if we're not
   * recopying.
   */
  private boolean okToCopy(File src) {
    // A stored COPY or SKIP decision applies to the rest of this run only. copyDecision is reset
    // for each run.
    if (recorder.isAlreadyCopied(src)) {
      CopyDecision decision = copyDecision;
      if (copyDecision == CopyDecision.UNDECIDED) {
        synchronized (this) {
          // Wakes the caller so the progress dialog, which owns the confirmation dialog, is shown.
          FileCopier.this.notify();
        }
        JReCopyConfirmationDialog confirmDialog = new JReCopyConfirmationDialog(dialog, Msg.get("ui.copy"), src);
        // Modal, so this blocks the copier thread until a button is pressed or the dialog is
        // closed.
        confirmDialog.setVisible(true);
        if (confirmDialog.buttonPressed == confirmDialog.copyButton)
          decision = CopyDecision.COPY;
        else if (confirmDialog.buttonPressed == confirmDialog.dontCopyButton)
          decision = CopyDecision.SKIP;
        else
          throw new OperationAbortedException();
        // Should it be applied for all remaining files?
        if (confirmDialog.applyToAll.isSelected())
          copyDecision = decision;
      }

      return decision == CopyDecision.COPY;
    } else
      return true;
  }

  /**
   * Tries to copy the specified plain file to the specified directory.
   * @return true if the file was copied.
   */
  private boolean copyPlainFile(File src, File dest) throws IOException {
    if (okToCopy(src)) {
      doCopyPlainFile(src, dest);
      return true;
    }
    else {
      // Skipped. Update progress.
      processedBytes += src.length();
      return false;
    }
  }

  private void doCopyPlainFile(File src, File dest) throws IOException {
    // The abort flag is checked between files, so a file already being copied is finished first.
    if (aborted)
      throw new OperationAbortedException();

    IO.copyFile(src, dest);
    recorder.copiedOk(src);
    processedBytes += src.length();

    // Check for an existing thumbnail file for the plain file,
    // if that's the case, copy the thumbnail too.
    if (!FileFilters.isFileSupported(src)) {
      File thumbFile = IO.thumbFile(src);
      if (thumbFile.exists()) {
        IO.copyFile(thumbFile, dest);
      }
    }

    // Swing components are updated on the event dispatch thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        updateProgress();
      }
    });
  }

  /**
   * Only sets a flag. The copier stops at its next file or folder check.
   */
  public void abort() {
    aborted = true;
  }

  public boolean isAllowDuplicates() {
    return allowDuplicates;
  }

  public void setAllowDuplicates(boolean allowDuplicates) {
    this.allowDuplicates = allowDuplicates;
  }

  public boolean isDeleteExisting() {
    return deleteExisting;
  }

  public void setDeleteExisting(boolean b) {
    this.deleteExisting = b;
  }

  /**
   * Sets how long a copy may run before the progress dialog shows (1500 ms by default; 0 shows it
   * at once).
   */
  public void setMillisToPopup(int millis) {
    millisToPopup = millis;
  }

  /**
   * Sets the filter for the files of copied folders; <code>null</code> copies every file. By
   * default only the files that mileNix handles are copied.
   */
  public void setFileFilter(FileFilter filter) {
    fileFilter = filter;
  }

  /**
   * Sets what to do with files copied before: COPY or SKIP them, or ask (UNDECIDED, the default).
   */
  public void setCopyDecision(CopyDecision decision) {
    initialCopyDecision = decision;
  }

  /**
   * Sets the title of the progress dialog.
   */
  public void setTitle(String title) {
    dialog.setTitle(title);
  }

  /**
   * Indicates if the last copy was aborted by the user.
   */
  public boolean isAborted() {
    return aborted;
  }


  // -- Private methods --

  private long calculateTotalSize(List<File> files) {
    long size = 0;
    for (File f : files) {
      items++;
      size += f.isDirectory() ? calculateDirSize(f) : f.length();
    }
    return size;
  }

  private long calculateDirSize(File dir) {
    long size = 0;
    if (aborted)
      throw new OperationAbortedException();
    File[] files = dir.listFiles(fileFilter);
    if (files != null)
      for (File f : files) {
        items++;
        if (f.isDirectory())
          size += calculateDirSize(f);
        else
          size += f.length();
      }
    return size;
  }


  /**
   * Files that will be copied by mileNix
   */
  private static class MileNixFileFilter implements FileFilter {
    public boolean accept(File f) {
      // Directories are always accepted so that recursion reaches the supported files inside them.
      return f.isDirectory()
          || FileFilters.isFileSupported(f)
          || FileFilters.hasIcon(f);
    }
  }
  
  public void updateProgress() {
    // Compute percent done and estimated time
    if (totalBytes > 0)
      dialog.setPercentDone((int)(100*processedBytes/totalBytes));

    String timeLeftString = "";
    long elapsed = timer.getMillis();
    // No estimate is shown during the first 3 s. For example, 6000 ms elapsed with 25 of 100 bytes
    // done gives 24000 ms total and 18 s left.
    if (elapsed > 3000 && processedBytes > 0) {
      long totalMillis = (totalBytes*elapsed)/processedBytes;
      int secsLeft = (int)(totalMillis-elapsed)/1000;
      // Never shows less than 1 second left.
      if (secsLeft < 1)
        secsLeft = 1;
      timeLeftString = " - " + formatTimeLeft(secsLeft);
    }

    dialog.lowerLabel.setText(
        Msg.get("progress.processingInfo2",
            DataSizeFormatter.format(processedBytes),
            DataSizeFormatter.format(totalBytes)) + timeLeftString);
  }

  private static String formatTimeLeft(int secsLeft) {
    int value;
    String unit;
    // The tests are strict, so 3600 s shows as 60 minutes, 7200 s as 2 hours, and 90 s as 1
    // minute.
    if (secsLeft > 3600) {
      value = secsLeft/3600;
      unit = value > 1 ? "ui.hours" : "ui.hour";
    }
    else if (secsLeft > 60) {
      value = secsLeft/60;
      unit = value > 1 ? "ui.minutes" : "ui.minute";
    }
    else {
      value = secsLeft;
      unit = value > 1 ? "ui.seconds" : "ui.second";
    }

    return Msg.get("ui.timeEstimate", value, Msg.get(unit));
  }

  private class JCopyDialog extends JDialog {
    JLabel upperLabel = new JLabel();
    JLabel icon = new JLabel(Icons.getIcon("large.documents"));
    JProgressBar progressBar = new JProgressBar(0, 100);
    JButton abortButton = new JPlainButton(Icons.getIcon("small.abort"),
        Icons.getIcon("small.abort1"));
    JLabel lowerLabel = new JLabel(" ");

    public JCopyDialog(JFrame owner, String title) {
      super(owner, title, true);
      init();
    }

    private void init() {
      this.setResizable(false);
      // Closing the window aborts the copy without hiding the dialog itself; the copier thread
      // hides it when it ends.
      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          abort();
        }
      });
      abortButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JCopyDialog.this.setVisible(false);
          abort();
        }
      });

      if (Platform.isMac()) {
        setSmallerFont(upperLabel);
        setSmallerFont(lowerLabel);
      }

      JPanel outer = new JPanel(new BorderLayout(8, 0));
      outer.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 2));
      setContentPane(outer);
      outer.add(icon, BorderLayout.WEST);

      JPanel content = new JPanel(new RiverLayout());
      outer.add(content, BorderLayout.CENTER);
      content.add("hfill", upperLabel);
      content.add("br hfill", progressBar);
      content.add("", abortButton);
      content.add("br hfill", lowerLabel);

      setMinimumSize(new Dimension(400, 1));
    }

    public void setHeader(String s) {
      upperLabel.setText(s);
    }

    public void setPercentDone(int percent) {
      progressBar.setValue(percent);
    }

    private void setSmallerFont(JComponent comp) {
      Font f = comp.getFont();
      comp.setFont(f.deriveFont(f.getSize2D()-1));
    }
  }

  class DummyRecorder implements Recorder {
    public boolean isAlreadyCopied(File f) {
      return false;
    }

    public void copiedOk(File f) {
    }

    public void close() throws IOException {
    }
  }

  /**
   * Records which files have been copied.
   */
  class RealRecorder implements Recorder {

    private Set<String> db;
    private File dbFile;

    private final static String DB_FILE_NAME = "milenix-copied-files.db";

    public boolean isAlreadyCopied(File f) {
      // The set is loaded once per recorder, from the first DCIM folder seen.
      File dcimFolder = getDCIMParent(f);
      if (dcimFolder != null) {
        ensureInitiated(dcimFolder);
        return db.contains(keyOf(f));
      } else
        return false;
    }

    public void copiedOk(File f) {
      File dcimFolder = getDCIMParent(f);
      if (dcimFolder != null) {
        ensureInitiated(dcimFolder);
        db.add(keyOf(f));
      }
    }

    public void close() throws IOException {
       // Nothing is written if no tracked file was seen during the run.
       if (db != null && dbFile != null) {
        ObjectOutputStream oos = null;
        try {
          oos = new ObjectOutputStream(
              new BufferedOutputStream(
                  new FileOutputStream(dbFile)));
          oos.writeObject(db);
        }
        finally {
          if (oos != null)
            oos.close();
        }
      }
    }

    private void ensureInitiated(File dcimFolder) {
      try {

        if (db == null) {
          // Try to read contents from db file
          dbFile = new File(dcimFolder.getParentFile(), DB_FILE_NAME);
          if (dbFile.exists()) {
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(dbFile)) {
              @Override
              protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // Only HashSet and String may be deserialized, which is all that the stored set
                // holds. Any other class fails with InvalidClassException.
                if (!HashSet.class.getName().equals(name) && !String.class.getName().equals(name))
                  throw new InvalidClassException(name, "Unexpected class in " + DB_FILE_NAME);
                return super.resolveClass(desc);
              }
            };
            try {
              db = (Set<String>) ois.readObject();
            }
            finally {
              ois.close();
            }
          }
          else {
            db = new HashSet<String>();
          }
        }
      } catch (ClassNotFoundException ex) {
        throw new RuntimeException(ex);
      } catch (IOException ex) {
        // A read error is printed, and the copy continues with an empty record.
        System.err.println(ex);
        if (db == null)
          db = new HashSet<String>();
      }

    }

    /**
     * The key uses just the parent folder name and the file name, so "card/DCIM/100/IMG_1.JPG"
     * gives "100/IMG_1.JPG".
     */
    private String keyOf(File f) {
      return f.getParentFile().getName() + "/" + f.getName();
    }

    private File getDCIMParent(File f) {
      // The search starts at the parent, so a file named DCIM is never its own DCIM folder.
      f = f.getParentFile();
      while (f != null && !"DCIM".equals(f.getName()))
        f = f.getParentFile();
      return f;
    }
  }

  /**
   * Dialog that shows a confirmation dialog for a particular file
   * that has already been copied once.
   */
  public static class JReCopyConfirmationDialog extends JDialog implements ActionListener {
    JLabel upperLabel = new JLabel();
    JLabel icon = new JLabel(Icons.getIcon("large.documents-warning"));
    WrappableJLabel message;
    JCheckBox applyToAll = new JCheckBox(Msg.get("ui.applyToAll"));
    JButton dontCopyButton = new JButton(Msg.get("ui.dontCopy"));
    JButton stopButton = new JButton(Msg.get("ui.stop"));
    JButton copyButton = new JButton(Msg.get("ui.copy"));
    File file;
    /**
     * Starts as stopButton, so closing the window without pressing a button counts as Stop.
     */
    JButton buttonPressed = stopButton;

    public JReCopyConfirmationDialog(JDialog owner, String title, File file) {
      super(owner, title, true);
      this.file = file;
      init();
    }

    private void init() {
      this.setResizable(false);
      message = new WrappableJLabel(Msg.get("ui.fileAlreadyCopiedWarning", file.getName()));
      message.setPreferredWidth(340);

      if (Platform.isMac()) {
        setSmallerFont(message);
        setSmallerFont(applyToAll);
        setSmallerFont(dontCopyButton);
        setSmallerFont(stopButton);
        setSmallerFont(copyButton);
      }

      dontCopyButton.addActionListener(this);
      stopButton.addActionListener(this);
      copyButton.addActionListener(this);
      // Pressing Enter skips the file.
      getRootPane().setDefaultButton(dontCopyButton);

      JPanel outer = new JPanel(new BorderLayout(8, 0));
      outer.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 2));
      setContentPane(outer);
      outer.add(icon, BorderLayout.WEST);

      JPanel messagePanel = new JPanel(new BorderLayout());
      messagePanel.setBorder(BorderFactory.createEmptyBorder(0,12,12,0));      
      messagePanel.add(message, BorderLayout.CENTER);
      outer.add(messagePanel, BorderLayout.CENTER);

      JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 4));
      outer.add(buttonBar, BorderLayout.SOUTH);

      buttonBar.add(applyToAll);
      buttonBar.add(Box.createHorizontalGlue());
      buttonBar.add(dontCopyButton);
      buttonBar.add(stopButton);
      buttonBar.add(copyButton);

      setMinimumSize(new Dimension(420, 1));
      pack();
      setLocationRelativeTo(getOwner());
    }

    private void setSmallerFont(JComponent comp) {
      Font f = comp.getFont();
      comp.setFont(f.deriveFont(f.getSize2D()-1));
    }

    /**
     * Records which button was pressed and hides the dialog, releasing the caller blocked in
     * setVisible.
     */
    public void actionPerformed(ActionEvent e) {
      buttonPressed = (JButton) e.getSource();
      setVisible(false);
    }
  }

  interface Recorder {
    boolean isAlreadyCopied(File f);
    void copiedOk(File f);
    void close() throws IOException;
  }
}
