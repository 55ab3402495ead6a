package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import se.dradedex.util.IO;

/*
 * Contains a list of the most recently opened project files.
 */
public class RecentProjectFiles {
	/**
	 * Created on first getInstance() call.
	 */
	private static RecentProjectFiles theInstance;

	private File 			storeFile;
	private ArrayList<File> files; //List of MRU files
	private int 			maxFiles = 25;

	private transient Vector<Listener> listeners;
	/**
	 * Set only in init. When no store file exists it stays 0, while even an empty list hashes to
	 * 1, so the first shutdown writes the file.
	 */
	private int loadedHashCode;


	public static RecentProjectFiles getInstance() {
		if(theInstance == null) {
		    theInstance = new RecentProjectFiles(convertConfigFile("recent-projects.txt", ".milenix-recent-projects.properties"));
		}
		return theInstance;
	}

    private RecentProjectFiles(File storeFile) {
        this.storeFile = storeFile;

        init();
    }

    /**
     * Migrates the old properties file only when the new file does not exist yet. Conversion
     * errors leave no new file.
     */
    private static File convertConfigFile(String newName, String oldName) {
        File oldFile = new File(System.getProperty("user.home"), oldName);
        File newFile = new File(MiniConfig.getMiniConfig().configDir, newName);

        MiniConfig.getMiniConfig().configDir.mkdir();
        
        if(!newFile.exists() && oldFile.exists()) {
            try {
                ArrayList<File> files = new ArrayList<File>();
                
                //convert format
                Properties props = new Properties();
                FileInputStream fis = new FileInputStream(oldFile);
                props.load(fis);
                fis.close();
                
                int i = 1;
                while(true) {
                    // Keys run File1, File2 and so on. The first missing number ends the list.
                    String name = props.getProperty("File" + i);
                    if(name == null) {
                        break;
                    }
                    files.add(new File(name));
                    ++i;
                }
                save(files, newFile);
            } catch(IOException ex) { //Errors are ignored
            }
        }
        
        return newFile;
    }

	/*
	 * Get the list of most recently opened files.
	 */
	public List<File> getFiles() {
		// Returns the live list, not a copy.
		return files;
	}

	/*
	 * Initialize MRU list.
	 */
	private void init() {
		files = new ArrayList<File>();
		
		BufferedReader reader = null;
		try {
		    // One absolute path per line, in UTF-8.
		    reader = new BufferedReader(new InputStreamReader(new FileInputStream(storeFile), "UTF-8"));
            String line;
            while((line = reader.readLine()) != null) {
                files.add(new File(line));
            }
            reader.close();
			loadedHashCode = files.hashCode();
		} catch (FileNotFoundException ex) {
		    //Perfectly normal when first run
		} catch (IOException e) {
			// Only a missing file is tolerated. Other read errors propagate.
			throw new RuntimeException(e);
        } finally {
            IO.close(reader);
		}

		// Add shutdown hook which will save the MRU list on
		// shutdown if the list has been changed
		Runtime.getRuntime().addShutdownHook(new Thread() {
		    public void run() {
		    	save();
		    }
		});
	}

    /**
     * Replace one project file with another,
     * without any intervening structureChanged
     * notification.
     */
	public void replaceFile(File oldFile, File newFile) {
		// Only the first matching entry is replaced. Listeners get projectFileRenamed instead of
		// structureChanged, and the list is saved immediately.
		for(int i = 0; i < files.size(); ++i) {
			File f = files.get(i);
			if(f.equals(oldFile)) {
				files.set(i, newFile);
				break;
			}
		}
		fireProjectFileRenamed(oldFile, newFile);
		save();
	}

    /** 
     * Save the list of most recent files, but only if it has changed
     * -- this saves us from saving the list on shutdown when nothing
     * has changed.
     */
    public boolean save() { 
		// Changes are detected by hash only, so a changed list with an equal hash is not written.
		if(files.hashCode() == loadedHashCode)
			return false;
		save(this.files, this.storeFile);
		return true;
	}

	/*
	 * Saves the MRU list to a dest-file.
	 */
    private static void save(ArrayList<File> files, File dest) {
        StringBuilder buf = new StringBuilder();
        try {
            for(File f : files) {
                buf.append(f.getAbsolutePath());
                // CRLF endings; readLine in init accepts them.
                buf.append("\r\n");
            }
            IO.writeTextFile(buf.toString(), dest, "UTF-8");
        } catch(IOException ex) {
            System.err.println(ex); //Disc might be full or similar...
        }
	}

	/*
	 * Register that a file has been opened.
	 */
	public void addFile(File file) {
		// Moves an existing entry to the front instead of duplicating it. At most one entry is
		// over the cap, so removing index maxFiles drops the 26th.
		files.remove(file);
		files.add(0, file);
		if(files.size() > maxFiles) {
			files.remove(maxFiles);
		}
		fireStructureChanged();
	}

	public void removeFile(File file) {
		// Not saved here. save() or the shutdown hook writes it.
		files.remove(file);
		fireStructureChanged();
	}

	public void clear() {
		files.clear();
		fireStructureChanged();
	}	
	
	/**
	 * Removes a listener that will be notified when
	 * the set of recent files changes.
	 */
	public synchronized void removeListener(Listener l) {
		// Copy-on-write: the vector is replaced, never changed in place. A listener that removes
		// itself while events fire does not disturb the loop over the old vector.
		if((listeners == null) ||
				!listeners.contains(l)) {
			return;
		} else {
			Vector v = (Vector) listeners.clone();
			v.removeElement(l);
			listeners = v;
		}
	}

	/**
	 * Adds a listener that will be notified when
	 * the set of recent files changes.
	 */
	public synchronized void addListener(Listener l) {
		Vector v = (listeners == null) ? new Vector(2) : (Vector) listeners.clone();
		if(!v.contains(l)) {
			v.addElement(l);
			listeners = v;
		}
	}
	
	/**
	 * Not synchronized. The copy-on-write listener vector keeps the iteration consistent.
	 */
	protected void fireStructureChanged() {
		if(listeners != null) {
			for(Listener l : listeners) {
			    l.structureChanged(this);
			}
		}
	}
	
	protected void fireProjectFileRenamed(File oldName, File newName) {
		if(listeners != null) {
			for(Listener l : listeners) {
			    l.projectFileRenamed(this, oldName, newName);
			}
		}
	}
	
	public interface Listener {		
		/**
		 * Called when the structure has been changed,
		 * including a file being added, removed or the
		 * whole set of data being replaced.
		 */
		public void structureChanged(RecentProjectFiles source);

		/**
		 * Called when a project file has been renamed.
		 */
		public void projectFileRenamed(RecentProjectFiles source, File oldName, File newName);
	}
}
