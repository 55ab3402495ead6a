/*
 * Unpacks skin archives, zip files whose top-level folders are each one skin, into a skins
 * directory. An install first reads the archive bytes from a file, or downloads them from a URL on
 * a SwingWorker. It then lists the top-level folders and lets the user untick any of them in a
 * confirm dialog; unticked names join the shared ignore set. A second thread passes over the bytes
 * twice: once to count entries for the progress monitor, and once in doInstallSkin to write them
 * out, rejecting any entry that would land outside the skins directory. Unless the archive name
 * ends in .patch.jaskin, an existing folder of the same skin is recycled before its first entry is
 * written.
 */
package se.dradedex.milenix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jdesktop.swingworker.SwingWorker;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

/**
 * Installs new skins
 */
public class SkinManager {

    /**
     * Archive extension; a name ending in ".patch" plus this marks a patch that is laid over an
     * installed skin instead of replacing it.
     */
    public static final String MILENIX_SKIN_TYPE = ".jaskin";
    /**
     * Number of names put in ignoreDirs at construction, so that later additions can be counted as
     * skins the user unticked.
     */
    private int initiallyIgnoredCount;

    /**
     * Folder names whose entries are skipped on listing and on install. The set starts with two
     * names and grows through addIgnoreDir; the instance initializer records the starting size.
     */
    private Set<String> ignoreDirs = new HashSet<String>() {
        {
            add("__MACOSX");
            add(".svn");
            initiallyIgnoredCount = size();
        }
    };

    /**
     * When null, doInstallSkin reports no progress and cannot be cancelled.
     */
    private ProgressMonitor progressMonitor;

    private MileNixFrame window = MileNixContext.getInstance().getFrame();

    public void setProgressMonitor(ProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    /**
     * Any entry with a folder segment equal to dir is skipped from then on; installSkin calls this
     * for each skin the user unticks.
     */
    public void addIgnoreDir(String dir) {
        ignoreDirs.add(dir);
    }

    /**
     * Segment match: a path is skipped if any ignored name equals one of its folder names, not only
     * its root folder.
     */
    private boolean isIgnored(String path) {
        Iterator it = ignoreDirs.iterator();
        while (it.hasNext()) {
            String ignoreDir = (String) it.next();
            // For "Foo/.svn/entries" the segments are Foo, .svn and entries, so the .svn rule
            // matches.
            for (String seg : path.split("/")) {
                if (seg.equals(ignoreDir)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes each entry that is not ignored into skinsDir and returns the first skin folder met,
     * or null if every entry was ignored. entryCount only sizes the progress monitor. The stream
     * is closed in every case, and files already written stay when an exception or a cancel ends
     * the loop early.
     */
    String doInstallSkin(String fileName, ZipInputStream zin, int entryCount, File skinsDir) throws ZipException, IOException {
        boolean isPatch = fileName.endsWith(".patch" + MILENIX_SKIN_TYPE);
        try {
            if (progressMonitor != null) {
                progressMonitor.setMinimum(1);
                progressMonitor.setMaximum(entryCount);
            }
            File destDir = skinsDir;
            String currentPath = null;
            String skinName = null;
            // Counts from 1, ignored entries included, to match the monitor's range of 1 to
            // entryCount.
            int counter = 1;
            // Skin folders already handled in this run, so a folder is recycled at most once even
            // when its entries are not contiguous.
            Set<File> visitedRoots = new HashSet<File>();
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                String p = pathOf(e);
                // rootOf throws NoValidSkinException for a file at the archive's top level, which
                // ends the install.
                if (!isIgnored(p) && !isIgnored(rootOf(e))) {
                    // Folder work runs only when the parent path changes; an entry in the same
                    // folder as the last one reuses destDir.
                    if (!p.equals(currentPath)) {
                        currentPath = p;
                        String rootName = rootOf(e);
                        if (skinName == null) {
                            skinName = rootName;
                        }
                        // For a top-level folder entry such as "Foo/", the parent path is empty,
                        // so destDir resolves to skinsDir itself.
                        destDir = new File(skinsDir, currentPath);
                        File skinDir = new File(skinsDir, rootName);
                        // isWithin never accepts skinsDir itself, so the equality test lets the
                        // empty-path case through. A name like "../x/" still fails, because its
                        // root ".." resolves outside skinsDir.
                        if (!isWithin(skinsDir, skinDir)
                                || (!isWithin(skinsDir, destDir) && !destDir.getCanonicalFile().equals(skinsDir.getCanonicalFile()))) {
                            throw new ZipException("Invalid entry name: " + e.getName());
                        }
                        // A patch keeps the installed folder and overwrites files inside it; a
                        // full install first passes an existing folder of the same name to
                        // IO.recycle.
                        if (!isPatch && !visitedRoots.contains(skinDir)) {
                            if (skinDir.exists()) {
                                IO.recycle(skinDir);
                            }
                            visitedRoots.add(skinDir);
                        }
                        // Creates the whole parent chain, since an archive need not list a folder
                        // entry before the files inside it.
                        destDir.mkdirs();
                    }
                    // Checked per entry as well, because a last name part of ".." resolves to the
                    // parent of a folder that passed the checks above.
                    File destFile = new File(destDir, nameOf(e));
                    if (!isWithin(skinsDir, destFile)) {
                        throw new ZipException("Invalid entry name: " + e.getName());
                    }
                    if (e.isDirectory()) {
                        if (!isIgnored(nameOf(e))) {
                            destFile.mkdir();
                        }
                    } else {
                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destFile));
                        try {
                            // zin.read returns -1 at the end of the current entry, not of the
                            // archive, so this copies exactly one entry.
                            while (true) {
                                byte[] buffer = new byte[65536];
                                int bytesRead = zin.read(buffer);
                                if (bytesRead == -1) {
                                    break;
                                }
                                out.write(buffer, 0, bytesRead);
                            }
                        } finally {
                            // closeEntry runs even when a write fails, and out is still closed
                            // afterwards.
                            zin.closeEntry();
                            out.close();
                        }
                    }
                    // getTime gives -1 when the entry carries no time; the file then keeps its
                    // write time.
                    if (e.getTime() != -1) {
                        destFile.setLastModified(e.getTime());
                    }
                }
                if (progressMonitor != null) {
                    progressMonitor.setProgress(counter);
                    // A cancel stops after the current entry, and the first skin name is still
                    // returned.
                    if (progressMonitor.isCanceled()) {
                        return skinName;
                    }
                }
                counter++;
            }
            return skinName;
        } finally {
            zin.close();
        }
    }

    /**
     * Compares canonical paths with a trailing separator. With base /skins, the file /skins/Foo is
     * inside, but /skins2/Foo and /skins itself are not; the canonical forms resolve "..".
     */
    private boolean isWithin(File base, File f) throws IOException {
        String b = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }

    /**
     * Consumes and closes the stream it is given. A ZipInputStream reads only forward, so
     * installSkin counts on one stream and installs from a second stream over the same bytes.
     */
    private int getEntryCount(ZipInputStream zin) throws IOException {
        int counter = 0;
        try {
            /*
             * Get count of elements first, to use with progressBar monitor
             */
            while (zin.getNextEntry() != null) {
                counter++;
            }
            return counter;
        } finally {
            zin.close();
        }
    }

    /**
     * Downloads skinUrl into memory off the event thread, then installs it from done() into the
     * configured skins directory. name is passed on as the archive name, so it also decides patch
     * mode. A failure with FileNotFoundException shows the skin-not-found message; any other
     * failure shows the error dialog.
     */
    public void installSkin(final String name, final URL skinUrl, final Runnable afterInstallAction) {
        new SwingWorker<byte[], Object>() {

            void grabFile(URL url, OutputStream out) throws IOException {
                BufferedInputStream in = new BufferedInputStream(url.openStream());
                try {
                    BufferedOutputStream bout = new BufferedOutputStream(out, 0xffff);
                    byte data[] = new byte[0xffff];
                    int x = 0;
                    while ((x = in.read(data, 0, 0xffff)) >= 0) {
                        bout.write(data, 0, x);
                    }
                    // Closing bout flushes its last buffered bytes into out before the array is
                    // taken.
                    bout.close();
                } finally {
                    in.close();
                }
            }

            @Override
            protected byte[] doInBackground() throws Exception {
                window.progressSpinner.workStarted();
                window.statusBar.pushText("Downloading skin");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                grabFile(skinUrl, baos);
                return baos.toByteArray();
            }

            @Override
            protected void done() {
                window.progressSpinner.workDone();
                window.statusBar.popText("Downloading skin");
                try {
                    // get() rethrows a download failure wrapped in ExecutionException, which is
                    // handled below.
                    installSkin(name, get(), Config.getConfig().chainedSkinsDir.getDirectory(), afterInstallAction);
                } catch (InterruptedException ex) {
                    // Should not happen
                } catch (ExecutionException ex) {
                    if (ex.getCause() instanceof FileNotFoundException) {
                        JOptionPane.showMessageDialog(window, Msg.get("ui.skinNotFoundError", name), Msg.get("sm.skinManagerTitle"),
                                JOptionPane.ERROR_MESSAGE);
                    } else {
                        Debug.showErrorDialog(window, ex.getCause());
                    }
                }
            }
        }.execute();
    }

    public void installSkin(File skinFile) {
        Config config = Config.getConfig();
        installSkin(skinFile, config.chainedSkinsDir.getDirectory());
    }

    public void installSkin(File skinFile, File skinsDir) {
        try {
            installSkin(skinFile.getName(), IO.readBytes(skinFile), skinsDir, null);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null, ex.getMessage(), Msg.get("sm.skinManagerTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Runs on the caller's thread up to the confirm dialog, then hands the writing to a new
     * thread. Failures are shown as dialogs, never thrown. These include an archive with a file at
     * its top level, or with no skin folder at all.
     */
    public void installSkin(final String fileName, final byte[] zipBytes, final File skinsDir, final Runnable afterInstallAction) {
        try {
            skinsDir.mkdirs();
            // listSkins returns a TreeSet, so the check boxes appear in name order.
            final Set skins = listSkins(new ZipInputStream(new ByteArrayInputStream(zipBytes)));
            Object[] skinNames = skins.toArray();
            JCheckBox[] selections = new JCheckBox[skinNames.length];
            ControlPanel skinPanel = new ControlPanel();
            ((RiverLayout) skinPanel.getLayout()).setHgap(0);
            skinPanel.add(new JLabel(Msg.get("sm.skinInstallerInfo")));
            for (int i = 0; i < skinNames.length; i++) {
                String skinName = skinNames[i].toString();
                selections[i] = new JCheckBox(skinName, true);
                skinPanel.add("br", selections[i]);
            }

            int answer = JOptionPane.showConfirmDialog(null, skinPanel, Msg.get("sm.skinManagerTitle"), JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) {
                return;
            }

            for (int i = 0; i < selections.length; i++) {
                if (!selections[i].isSelected()) {
                    addIgnoreDir(selections[i].getText());
                }
            }

            UIManager.put("ProgressMonitor.progressText", Msg.get("sm.skinManagerTitle"));
            final ProgressMonitor pm = new ProgressMonitor(null, Msg.get("sm.installingSkinInfo") + "...", null, 1, 1);
            setProgressMonitor(pm);
            Thread installThread = new Thread("Skin install thread") {

                @Override
                public void run() {
                    try {
                        // The getEntryCount argument is evaluated first, on its own stream, so the
                        // count is known before any file is written.
                        final String skinName = doInstallSkin(fileName, new ZipInputStream(new ByteArrayInputStream(zipBytes)), getEntryCount(new ZipInputStream(
                                new ByteArrayInputStream(zipBytes))), skinsDir);
                        // No success message when the user cancelled or unticked every skin. For
                        // example, with the two starting names and skins {A, B} both unticked, 4 -
                        // 2 >= 2.
                        if (pm.isCanceled() || ignoreDirs.size() - initiallyIgnoredCount >= skins.size()) {
                            return;
                        }
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(null, Msg.get("sm.skinInstalledInfo"), Msg.get("sm.skinManagerTitle"), JOptionPane.INFORMATION_MESSAGE);
                                // skinName is null when every entry was ignored; the skin list is
                                // then left alone.
                                if (window != null && skinName != null) {
                                    window.mainSettingsPanel.scanSkins();
                                    window.mainSettingsPanel.skin.setSelectedItem(skinName);
                                }
                                if (afterInstallAction != null) {
                                    afterInstallAction.run();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(null, ex.getMessage(), Msg.get("sm.skinManagerTitle"), JOptionPane.ERROR_MESSAGE);
                    }
                }
            };
            // A non-daemon thread keeps the JVM running until the install ends.
            installThread.setDaemon(false);
            installThread.start();
        } catch (NoValidSkinException ex) {
            JOptionPane.showMessageDialog(null, Msg.get("sm.notAValidSkinFileError"), Msg.get("sm.skinManagerTitle"), JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, ex.getMessage(), Msg.get("sm.skinManagerTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * "Foo/img/a.png" gives "Foo/img", and "Foo/" gives the empty string.
     */
    private String pathOf(ZipEntry e) {
        String s = e.getName();
        if (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        int i = s.lastIndexOf('/');
        if (i == -1) {
            return "";
        } else {
            return s.substring(0, i);
        }
    }

    /**
     * "Foo/img/a.png" gives "a.png", and "Foo/img/" gives "img".
     */
    private String nameOf(ZipEntry e) {
        String s = e.getName();
        if (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        int i = s.lastIndexOf('/');
        if (i == -1) {
            return s;
        } else {
            return s.substring(i + 1);
        }
    }

    /**
     * Gathers the distinct top-level folder names that are not in ignoreDirs, then closes the
     * stream. Throws NoValidSkinException when none are left, or through rootOf when a file sits
     * at the top level.
     */
    public Set listSkins(ZipInputStream zin) throws NoValidSkinException, ZipException, IOException {
        Set names = new TreeSet();
        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
            String rootName = rootOf(e);
            if (ignoreDirs.contains(rootName)) {
                continue;
            }
            names.add(rootName);
        }
        zin.close();
        if (names.isEmpty()) {
            throw new NoValidSkinException();
        }
        return names;
    }

    /**
     * "Foo/img/a.png" and "Foo/" both give "Foo"; a top-level file such as "readme.txt" belongs to
     * no skin and throws.
     */
    private String rootOf(ZipEntry e) throws NoValidSkinException {
        String s = e.getName();
        if (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        int i = s.indexOf('/');
        if (i == -1) {
            if (e.isDirectory()) {
                return s;
            } else {
                throw new NoValidSkinException();
            }
        } else {
            return s.substring(0, i);
        }
    }
}
