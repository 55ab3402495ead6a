/*
 * A menu view of a RecentProjectFiles list that rebuilds itself whenever the list reports a
 * change. get, add and replace calls are passed straight to that list. Each file becomes a menu
 * item, the first three get the shortcuts 1 to 3, and a "Clear list" item follows when the list is
 * not empty. Clicking a file item passes the event on to registered FileListMenuListeners, which
 * are kept in a copy-on-write Vector.
 */
package se.dradedex.milenix;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Simple class to add a menu with last opened files.
 *
 * Fires an event when a menu item is selected.
 *
 */
public class JFileListMenu extends JMenu implements ActionListener, RecentProjectFiles.Listener
{
    /**
     * Replaced, never changed in place, by add and remove, so a loop in fireFileSelected works on
     * a fixed snapshot.
     */
    private transient Vector<FileListMenuListener> fileListMenuListeners;
    private final RecentProjectFiles recentFiles;

    public JFileListMenu(RecentProjectFiles recentFiles)
    {
        this.recentFiles = recentFiles;

        // Registering here lets structureChanged and projectFileRenamed rebuild the menu whenever
        // the list changes.
        recentFiles.addListener(this);

        rebuildMenu();
    }

    public List<File> getFiles()
    {
        return recentFiles.getFiles();
    }

    public void replaceFile(File oldFile, File newFile)
    {
        recentFiles.replaceFile(oldFile, newFile);
    }

    public void addFile(File file)
    {
        recentFiles.addFile(file);
    }

    protected void rebuildMenu()
    {
        removeAll();

        List<File> files = recentFiles.getFiles();
        int i = 0;

        for (File f : files)
        {
            String view = f.getAbsolutePath();
            // A project stored as "milenix-settings.jap" inside a folder is shown by the folder's
            // path instead.
            if (f.getName().equals("milenix-settings.jap"))
            {
                view = f.getParentFile().getAbsolutePath();
            }
            JMenuItem item = new JFileMenuItem(view, f);

            if (i < 3)
            {
                // Digit key codes are consecutive, so i = 0, 1 and 2 give the shortcut plus 1, 2
                // and 3.
                item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1 + i, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            }

            item.addActionListener(this);
            add(item);

            i++;
        }

        // The Clear item is added only when at least one file is listed.
        if (files.size() > 0)
        {
            JMenuItem item = new JMenuItem("<< " + Msg.get("ui.clearList") + " >>");

            item.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    recentFiles.clear();
                }
            });

            add(item);
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        // The event's source is the clicked JFileMenuItem; listeners receive it unchanged.
        fireFileSelected(e);
    }

    public synchronized void removeFileListMenuListener(FileListMenuListener l)
    {
        if ((fileListMenuListeners != null) &&
            fileListMenuListeners.contains(l))
        {
            // Changes a copy and then swaps it in, so a fire loop already running keeps its old
            // Vector.
            Vector v = (Vector)fileListMenuListeners.clone();
            v.removeElement(l);
            fileListMenuListeners = v;
        }
    }

    public synchronized void addFileListMenuListener(FileListMenuListener l)
    {
        // Starts with room for 2 listeners; adding a listener that is already present changes
        // nothing.
        Vector v = (fileListMenuListeners == null) ?
        new Vector<FileListMenuListener>(2) : (Vector)fileListMenuListeners.clone();

        if (!v.contains(l))
        {
            v.addElement(l);
            fileListMenuListeners = v;
        }
    }

    protected void fireFileSelected(ActionEvent e)
    {
        if (fileListMenuListeners != null)
        {
            // The loop reads the field once, so adds or removes made during delivery apply only to
            // later events.
            for (FileListMenuListener l : fileListMenuListeners)
            {
                l.fileSelected(e);
            }
        }
    }

    public void structureChanged(RecentProjectFiles list)
    {
        rebuildMenu();
    }

    public void projectFileRenamed(RecentProjectFiles list, File oldName, File newName)
    {
        rebuildMenu();
    }
}
