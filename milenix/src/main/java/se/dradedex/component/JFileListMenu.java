/*
 * Keeps a most-recent-first list of file names, shows one menu item per name plus a clear item,
 * and passes item clicks on to registered listeners. The list is read from a properties file when
 * the menu is built. A shutdown hook writes the list back only if its hash code differs from the
 * one taken at load. Listener vectors are replaced on every add and remove, so firing walks a
 * snapshot without locking.
 */
package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import se.dradedex.milenix.FileListMenuListener;

/**
 A trivial swing menu component for creating a list of recently 
 opened files
 */
public class JFileListMenu extends JMenu 
                           implements ActionListener {
  private final String CLEAR_LIST = "<< Clear list >>";
  /** the name of the properties file the list of files is stored in from time to time */
  private File storeFile;
  /** Listeners */
  private transient Vector fileListMenuListeners;
  private String label;
  private Vector names;
  private int maxFiles = 8;
  private int loadedHashCode; // hashcode of names when it was loaded

  public JFileListMenu(File file) {
  	super();
  	storeFile = file;
  	init();
  }
  
  public JFileListMenu() {
  	super();
  	storeFile = new File(System.getProperty("java.home"), "RecentFileList.cfg");
    init();
  }
  
  public void actionPerformed(final ActionEvent e) {
    fireFileSelected(e);
  }
  
  public synchronized void addFileListMenuListener(final FileListMenuListener l) {
    // Copy-on-write: a new vector replaces the old one, so a fireFileSelected loop already holding
    // the old reference is not disturbed. A listener already present is not added twice.
    Vector v = fileListMenuListeners == null ? new Vector(2): (Vector)fileListMenuListeners.clone();
    if (!v.contains(l)) {
      v.addElement(l);
      fileListMenuListeners = v;
    }
  }
  
  /**
   * Removing the name before inserting it at the front keeps duplicates out. With eight names,
   * adding a new ninth one gives size nine, and the entry at index 8, the oldest, is dropped.
   */
  public void addFileName(final String fileName) {
    names.remove(fileName);
    names.add(0, fileName);
    if (names.size() > maxFiles) {
		  names.removeElementAt(maxFiles);
    }
  	rebuildMenu();
  }
  
  protected void fireFileSelected(final ActionEvent e) {
    if (fileListMenuListeners != null) {
      Vector listeners = fileListMenuListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((FileListMenuListener)listeners.elementAt(i)).fileSelected(e);
      }
    }
  }
  
  private void init() {
    names = new Vector();
    Properties props = new Properties();
    FileInputStream fis;
    int i = 1;

  	try {
  		fis = new FileInputStream(storeFile);
      try {
        props.load(fis);
      } finally {
        fis.close();
      }
      // Reads keys File1, File2 and so on, and stops at the first missing number, so names after a
      // gap are ignored.
      while (true) {
        String name = props.getProperty("File" + i);
        if (name == null) break;
        names.add(name);
        i++;
      }
  		loadedHashCode = names.hashCode();
  		rebuildMenu();
    } catch (IOException e) {
      loadedHashCode = names.hashCode();
  	}
    // Each instance registers its own hook, so the list is saved at JVM exit without callers
    // invoking save.
    Runtime.getRuntime().addShutdownHook(new Thread() {
        public void run() {
          save();
        }
      });
  }
    
  protected void rebuildMenu() {
    this.removeAll();
    JMenuItem item;
    for (int i = 0; i < names.size(); i++) {
	  	// The item text is the file name, which Swing also uses as the action command that
	  	// listeners receive.
	  	item = new JMenuItem((String)names.get(i));
  	  item.addActionListener(this);
      this.add(item);
    }
    // The clear item only empties the list and rebuilds the menu. It is not reported to file
    // listeners, and the empty list is written at the next save.
    if (names.size() > 0) {
      item = new JMenuItem(CLEAR_LIST);
      item.addActionListener(new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
          names.removeAllElements();
          rebuildMenu();
        }
      });
      this.add(item);
    }
  }
  
  public synchronized void removeFileListMenuListener(final FileListMenuListener l) {
    if (fileListMenuListeners == null || !fileListMenuListeners.contains(l)) {
      return;
    } else {
      final Vector v = (Vector)fileListMenuListeners.clone();
      v.removeElement(l);
      fileListMenuListeners = v;
    }
  }
  
  public boolean save() {
  	// Returns false without writing when the hash matches the one taken at load.
  	if (names.hashCode() == loadedHashCode)
      return false;
      
  	Properties props = new Properties();
  	FileOutputStream fos;
  	try {
      fos = new FileOutputStream(storeFile);
      String name;
      for (int i = 0; i < names.size(); i++) {
          name = (String)names.get(i);
          props.setProperty("File" + (i + 1), name);
      }

      try {
        props.store(fos, "Recent file list");
      } finally {
        fos.close();
      }
      return true;
    } catch (IOException ex) {
      System.err.println(ex.getMessage());
    }
  	return false;
  }
  
}
