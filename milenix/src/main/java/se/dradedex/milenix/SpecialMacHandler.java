/*
 * Hooks the application into the macOS application menu through the com.apple.eawt listener API.
 * It sets Mac look-and-feel system properties, enables the About and Preferences items, and routes
 * these, reopen and quit events to the main frame. Open-file events that arrive close together are
 * gathered by a FileQueue thread; once no file has come for 100 ms, the batch goes to
 * handleFileOpen. That method waits on another thread until MileNix.initialized is set. Then, on
 * the event thread, it installs a skin, installs a plugin or adds the files to the frame, judged
 * by the first file's extension.
 */
package se.dradedex.milenix;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class SpecialMacHandler implements ApplicationListener {

    private static int counter = 1;
    /**
     * The queue collecting the current batch, or null between batches; it is guarded by this
     * handler's lock.
     */
    private FileQueue fileQueue;

    public SpecialMacHandler() {
        SpecialMacHandler.setSystemProperties();
        SpecialMacHandler.registerAsApplicationListener(this);

    }

    private static void registerAsApplicationListener(ApplicationListener l) {
        Application app = Application.getApplication();
        app.addApplicationListener(l);
        app.addPreferencesMenuItem();
        app.setEnabledAboutMenu(true);
        app.setEnabledPreferencesMenu(true);
    }

    private static void setSystemProperties() {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "mileNix");
        System.setProperty("apple.awt.antialiasing", "on");
        System.setProperty("apple.awt.interpolation", "bilinear");
        System.setProperty("com.apple.eawt.CocoaComponent.CompatibilityMode", "false");
        System.setProperty("apple.awt.graphics.UseQuartz", "true");
        System.setProperty("apple.awt.draggableWindowBackground", "false");

    }

    @Override
    public void handleOpenApplication(ApplicationEvent applicationEvent) {

    }

    @Override
    public void handleReOpenApplication(ApplicationEvent applicationEvent) {
        // Makes the main frame visible and returns it to normal state from iconified or maximized;
        // does nothing before the frame exists.
        JFrame f = MileNix.mainFrame;
        if (f == null) {
            return;
        }
        if (!f.isVisible()) {
            f.setVisible(true);
        }
        if (f.getExtendedState() != JFrame.NORMAL) {
            f.setExtendedState(JFrame.NORMAL);
        }
    }

    @Override
    public synchronized void handleOpenFile(ApplicationEvent applicationEvent) {
        System.out.println("handleOpenFile");
        // The first file of a batch starts a new queue. The handler waits until the queue thread
        // sets synch, so that thread is inside its wait loop before any file is added.
        if (fileQueue == null) {
            fileQueue = new FileQueue();
            fileQueue.start();
            synchronized (fileQueue) {
                while (true) {
                    try {
                        if (fileQueue.synch) {
                            break;
                        }
                        fileQueue.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        fileQueue.addFile(new File(applicationEvent.getFilename()));
        applicationEvent.setHandled(true);
    }

    @Override
    public void handleAbout(ApplicationEvent applicationEvent) {
        applicationEvent.setHandled(true);
        MileNix.mainFrame.showAboutBox();
    }

    @Override
    public void handlePreferences(ApplicationEvent applicationEvent) {
        applicationEvent.setHandled(true);
        MileNix.mainFrame.actions.showPreferencesWindowAction.actionPerformed(null);
    }

    @Override
    public void handlePrintFile(ApplicationEvent applicationEvent) {
        System.out.println("handlePrintFile");

    }

    @Override
    public void handleQuit(ApplicationEvent applicationEvent) {
        // Exits at once when no frame is showing and PluginManager.onExit allows it; otherwise the
        // frame's own exit path decides.
        if ((MileNix.mainFrame == null || !MileNix.mainFrame.isVisible())
                && PluginManager.onExit()) {
            System.exit(0);
        }
        if (MileNix.mainFrame != null) {
            MileNix.mainFrame.doExit();
        }
    }

    /**
     * Runs on a new thread, because ensureGuiStarted polls and would otherwise block the caller.
     */
    private void handleFileOpen(final List<File> files) {
        new Thread() {

            @Override
            public void run() {
                ensureGuiStarted();
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        // Only the first file's extension is checked: a skin or plugin archive
                        // installs that one file, and anything else adds the whole list.
                        if (files.get(0).getName().endsWith(".jaskin")) {
                            new SkinManager().installSkin(files.get(0));
                        } else if (files.get(0).getName().endsWith(".jaext")) {
                            PluginManager.installPlugin(files.get(0));
                        } else {
                            MileNixContext.getInstance().getFrame().addFiles(files);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Polls every 100 ms until MileNix.initialized is set; an interrupt is printed and polling
     * goes on.
     */
    private void ensureGuiStarted() {
        while (true) {
            if (MileNix.initialized) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    // Queue the open-file calls to allow for multiple selects
    class FileQueue extends Thread {

        LinkedList<File> files = new LinkedList<File>();
        boolean synch = false;

        @Override
        public void run() {
            // Sets synch and wakes handleOpenFile, then waits 100 ms. Each addFile interrupts that
            // wait, which starts it again, so the batch closes 100 ms after the last file.
            synchronized (this) {
                synch = true;
                notify();
                while (true) {
                    try {
                        wait(100);
                        break;
                    } catch (InterruptedException ex) {
                    }
                }
            }
            // Takes the handler's lock and then the queue's, the same order as handleOpenFile,
            // which then calls addFile. A concurrent open-file call therefore either joins this
            // batch first or starts a new queue after fileQueue is cleared.
            synchronized (SpecialMacHandler.this) {
                synchronized (this) {
                    fileQueue = null;
                    handleFileOpen(files);
                }
            }
        }

        public synchronized void addFile(File f) {
            files.add(f);
            // The interrupt restarts the queue's 100 ms wait.
            interrupt();
        }
    }
}
