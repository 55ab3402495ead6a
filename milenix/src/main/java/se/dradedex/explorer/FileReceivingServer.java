/*
 * Runs an embedded Jetty HTTP server behind a non-modal dialog, so files posted from another
 * device on the local network land in the folder currently open in the explorer. Showing the
 * dialog starts the server, hands the upload URL to the centre component and announces the service
 * over Zeroconf. Hiding it schedules the server to stop, and the service to be unannounced, after
 * five minutes. GET requests to /send return an HTML upload page with localized text filled in.
 * POST requests stream each multipart file to disk and update the progress bar on the Swing event
 * thread.
 */
package se.dradedex.explorer;

import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import net.milenix.component.JQRComponent;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import se.dradedex.component.JNotification;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.WrappableJLabel;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.JNewProjectDialog;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Sounds;
import se.dradedex.milenix.Tracer;
import se.dradedex.net.NetUtil;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.MyJSONObject;
import se.dradedex.util.Replacer;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.Stopwatch;

import xyz.gianlu.zeroconf.Service;
import xyz.gianlu.zeroconf.Zeroconf;

public class FileReceivingServer extends JSmartDialog {

    /**
     * Created by the first call to show and never cleared in this class, so the server, port and
     * Zeroconf setup are reused each time the dialog opens.
     */
    private static FileReceivingServer instance;
    private Server server;
    /**
     * Picked once in the constructor; the server, the advertised URL and the Zeroconf service all
     * use this same value.
     */
    private int port;
    private final MileNixExplorer explorer;
    JLabel message = new WrappableJLabel(Msg.get("ui.addFromPhoneMessage"));
    JQRComponent qrComp = new JQRComponent();
    JProgressBar progressBar = new JProgressBar();
    Zeroconf zeroconf = new Zeroconf();
    Service service;
    /**
     * Pending task that stops the server after inactivity; it is set to null whenever the dialog
     * is shown again.
     */
    ScheduledFuture stopFuture;
    /**
     * Set only after the interfaces were added, so later showings neither add them again nor
     * register a second shutdown hook; if adding failed it stays false and the next showing
     * retries.
     */
    private boolean interfacesAdded;


    /**
     * Inner class so it can reach the dialog's progress bar, stop timer and explorer; Jetty calls
     * it on its own threads, which is why progress bar changes are passed to invokeLater.
     */
    class FileReceivingServlet extends HttpServlet {

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            // Requests that are not multipart are ignored and no body is written, since getParts
            // below needs multipart content.
            String contentType = req.getContentType();
            if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
                return;
            }
            JNotification note = new JNotification(Msg.get("ui.receivingFiles") + "...", JNotification.Type.INFO);
            note.setExpiration(6);
            note.setPriority(JNotification.Priority.HIGH);
            explorer.parent.showNotification(note);

            File targetFile = null;
            try {
                // A transfer that arrives after the dialog was hidden pushes the stop another five
                // minutes out; while the dialog is visible stopFuture is null and nothing is
                // rescheduled.
                if (stopFuture != null) {
                    rescheduleStop();
                }
                Sounds.play("Blow.aiff");
                SwingUtilities.invokeLater(() -> {
                    progressBar.setIndeterminate(true);
                    progressBar.setString(Msg.get("ui.receivingFiles"));
                });
                resp.setContentType("application/json");
                File targetDir = explorer.getCurrentFolder().getFile();
                // A folder whose file has an empty name is redirected to IO.IMPORT_DIR; the
                // identity check against IMPORT_DIR further down depends on this exact assignment.
                if ("".equals(targetDir.getName())) {
                    // Selected folder is My Albums
                    IO.IMPORT_DIR.mkdirs();
                    targetDir = IO.IMPORT_DIR;
                }
                // i counts files written and fileCount is the sender's announced total; the
                // default of 10 shows in progress text only if no fileCount field comes before the
                // files.
                int i = 0;
                int fileCount = 10;
                // One 256 KB buffer is reused for every file in the request.
                byte[] buf = new byte[256*1024];
                Stopwatch sw = new Stopwatch().start();
                long totalBytes = 0;
                // Parts are handled in request order: form fields have no submitted file name, and
                // among them only fileCount is read.
                for (Part part: req.getParts()) {
                    String fieldName = part.getName();
                    if (part.getSubmittedFileName() == null) {
                        if ("fileCount".equals(fieldName)) {
                            try (InputStream in = part.getInputStream()) {
                                // The value is trimmed and parsed as a decimal integer;
                                // non-numeric text throws NumberFormatException, which the
                                // RuntimeException handler below logs and rethrows.
                                fileCount = Integer.parseInt(new String(in.readAllBytes(), Charset.forName("UTF-8")).trim());
                            }
                            int finalFileCount = fileCount;
                            SwingUtilities.invokeLater(() -> {
                                progressBar.setIndeterminate(false);
                                progressBar.setMaximum(finalFileCount);
                            });
                            Tracer.getInstance().trace("receiving files from phone", "fileCount:" + fileCount);
                        }
                        continue;
                    }
                    String fileName = part.getSubmittedFileName();
                    // File parts with an empty submitted name are skipped and not counted.
                    if (!"".equals(fileName) && fileName != null) {
                        // Passes i + 1 and the total, so the third file of 5 is reported with 3
                        // and 5.
                        String fileMsg = Msg.get("ui.receivingFile", i + 1, fileCount);
                        SwingUtilities.invokeLater(() -> progressBar.setString(fileMsg));
                        // Keep only the last path element so files stay inside the target folder
                        targetFile = new File(targetDir, new File(fileName).getName());
                        // An existing file of the same name in the target folder is overwritten;
                        // each chunk read is also added to totalBytes for the rate figure.
                        try (InputStream in = part.getInputStream(); BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(targetFile))) {
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                os.write(buf, 0, n);
                                totalBytes += n;
                            }
                        }
                        i++;
                        // Copied to a final local because i keeps changing after the lambda is
                        // queued.
                        int received = i;
                        SwingUtilities.invokeLater(() -> progressBar.setValue(received));
                    }
                }
                sw.stop();
                // The JSON reply gives the number of files actually written, which can differ from
                // the announced fileCount.
                resp.setStatus(HttpServletResponse.SC_OK);
                MyJSONObject json = new MyJSONObject();
                json.put("status", "ok");
                json.put("fileCount", i);
                json.toJson(resp.getWriter());
                if (i > 0) {
                    // The rate divides total bytes by elapsed seconds; for example 10,485,760
                    // bytes in 4 seconds prints as 10.0 MB and 2.5 MB/s.
                    System.out.println(Msg.get("ui.receivedNFilesTimed",
                            i,
                            new DataAmount(totalBytes),
                            Config.getConfig().getDateFormatter().format(new Date()),
                            sw,
                            new DataAmount(totalBytes / sw.getSecs()) + "/s"));
                    Sounds.play("Ping.aiff");
                    String okMessage = Msg.get("ui.receivedNFiles", i,
                            Config.getConfig().getDateFormatter().format(new Date()));
                    note = new JNotification(okMessage, JNotification.Type.INFO);
                    note.setExpiration(6);
                    note.setPriority(JNotification.Priority.HIGH);
                    explorer.parent.showNotification(note);
                    // A reference comparison is enough because targetDir was assigned
                    // IO.IMPORT_DIR itself above; another File with the same path would not match.
                    if (targetDir == IO.IMPORT_DIR) {
                        // Files have been stored in the Import folder:
                        // Start new-project dialog
                        SwingUtilities.invokeLater(() -> {
                            JNewProjectDialog newProjectDialog = new JNewProjectDialog(explorer.parent);
                            // Runs on the event thread; the dialog is given every file now in the
                            // import folder, including any left there from earlier transfers.
                            String albumNameSuggestion = findAlbumNameSuggestion();
                            newProjectDialog.setAlbumName(albumNameSuggestion);
                            newProjectDialog.setFiles(Arrays.asList(IO.IMPORT_DIR.listFiles()), 2);
                            explorer.parent.show(newProjectDialog);
                        });
                    }
                }
                // The close is scheduled even when no file was received, unless the keep-open
                // option of the component is set.
                if (!qrComp.isKeepOpen()) {
                    // Close dialog in 2 seconds
                    MileNixUtilities.schedule(() -> {
                        FileReceivingServer.this.setVisible(false);
                    }, 2, TimeUnit.SECONDS);
                }
            } catch (EOFException ex) {
                // Reports the last file started, or "unknown file" if none was; this exception is
                // not rethrown.
                String name = targetFile != null ? targetFile.getName() : "unknown file";
                Debug.showErrorDialog(FileReceivingServer.this.explorer, "Transfer aborted for " + name, ex);
            } catch (IOException | ServletException | RuntimeException ex) {
                ex.printStackTrace(System.err);
                throw ex;
            }
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            resp.setContentType("text/html");
            resp.setStatus(HttpServletResponse.SC_OK);
            // Build replacement map including keys from Msg starting with "afp."
            Replacer r = new Replacer();
            SmartResourceBundle rb = Msg.getResourceBundle();
            for (String key: rb.getKeys()) {
                if (key.startsWith("afp.")) {
                    // substring(4) drops the four-character afp. prefix, so the key afp.title
                    // fills the placeholder ${title}.
                    r.add("${" + key.substring(4) + "}", rb.getString(key));
                }
            }
            // The template is read from the program directory as UTF-8 on every request and
            // streamed through the replacer into the response.
            try (Reader reader = new FileReader(new File(Config.getConfig().progDir, "system/fileupload.html"), Charset.forName("UTF8"))) {
                r.processStreams(reader, resp.getWriter());
            }
        }

        /**
         * Pattern "MMM d" gives the default locale's abbreviated month and the unpadded day after
         * the localized phone label; IO.ensureUnique checks this name against the My Albums
         * folder, and only the name of the returned file is used.
         */
        private String findAlbumNameSuggestion() {
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MMM d", Locale.getDefault());
            String suggestedName = Msg.get("ui.myPhone") + " " + fmt.format(LocalDate.now());
            File myAlbumsDir = new File(Config.getConfig().getMyAlbumsLocation());
            return IO.ensureUnique(myAlbumsDir, suggestedName).getName();
        }

    }

    Action closeAction = new AbstractAction(Msg.get("close")) {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Goes through setVisible, so closing schedules the stop rather than stopping the
            // server at once.
            FileReceivingServer.this.setVisible(false);
        }
    };


    /**
     * Replaces any pending stop with a new one five minutes out; cancel(true) may interrupt a stop
     * that is already running.
     */
    private void rescheduleStop() {
        if (stopFuture != null) {
            stopFuture.cancel(true);
        }
        stopFuture = MileNixUtilities.schedule(() -> {
            server.stop();
            System.out.println("File transfer server stopped due to inactivity");
            // service is assigned by the announcing thread, so it can still be null here if that
            // thread has not got that far.
            if (service != null) {
                zeroconf.unannounce(service);
            }
            return null;
        }, 5, TimeUnit.MINUTES);
    }


    @Override
    public void setVisible(boolean visible) {
        // The super call comes first so the dialog appears before network setup; any exception
        // after it, including a failed server start, is shown in an error dialog instead of being
        // thrown.
        super.setVisible(visible);
        try {
        if (visible) {
            if (stopFuture != null) {
                // Dialog shown again: Cancel the pending stop
                stopFuture.cancel(true);
                stopFuture = null;
            }
            // Clears progress left over from a previous transfer.
            progressBar.setValue(0);
            progressBar.setString("");
            progressBar.setIndeterminate(false);
            if (!interfacesAdded) {
                try {
                    zeroconf
                        .setUseIpv4(true)
                        .setUseIpv6(false)
                        .addAllNetworkInterfaces();

                    // Closes zeroconf on JVM exit; it is registered once, together with the
                    // interfaces.
                    Runtime.getRuntime().addShutdownHook(new Thread(zeroconf::close));
                    interfacesAdded = true;
                }
                catch (IOException ex) {
                    Debug.showErrorDialog(explorer, ex);
                }
            }
            // The server may still be running from an earlier showing whose stop was cancelled;
            // then the URL and announcement are left as they were.
            if (!server.isRunning()) {
                server.start();
                System.out.println("File transfer server listening on port " + port);
                // Uses the local host address and the chosen port, so port 8090 gives a URL ending
                // in :8090/send.
                URL u = new URL("http", NetUtil.getLocalHostAddress(), port, "/send");
                qrComp.setUrl(u.toExternalForm());

                // Suppress log messages from the Zeroconf logger
                LogManager.getLogManager().getLogger("xyz.gianlu.zeroconf.Zeroconf").setLevel(Level.WARNING);

                // The announcement runs on a separate thread; its Service is kept only for the
                // later unannounce.
                new Thread(() -> {
                    // Announce the service in a background thread
                    service = new Service("mileNix", "http", port)
                        .putText("url", u.toExternalForm());
                    zeroconf.announce(service);
                }).start();
            }
            pack();
        }
        else {
            // Hiding does not stop the server at once; uploads still work for five more minutes.
            rescheduleStop();
        }
        }
        catch (Exception ex) {
            Debug.showErrorDialog(this, ex);
        }
    }

    /**
     * Builds the server but does not start it; the first setVisible(true) does that.
     */
    public FileReceivingServer(MileNixExplorer explorer) {
        super(explorer.parent, Msg.get("ui.addFromPhoneTitle"), false); // Not modal
        this.explorer = explorer;
        // Find free port
        port = NetUtil.getFreeServerPort(8090);
        // The port is fixed here and reused each time this server is started again.
        server = new Server(port);
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/");
        server.setHandler(handler);
        ServletHolder holder = new ServletHolder(new FileReceivingServlet());

        // Configure multipart handling
        String location = System.getProperty("java.io.tmpdir");
        // Each file may be up to 500 MB and the request as a whole has no limit (-1); parts larger
        // than 1 KB are written to the temporary directory instead of being held in memory.
        long maxFileSize = 500*1024*1024;
        long maxRequestSize = -1;
        int fileSizeThreshold = 1024;
        MultipartConfigElement multipartConfig =
            new MultipartConfigElement(location, maxFileSize, maxRequestSize, fileSizeThreshold);
        holder.getRegistration().setMultipartConfig(multipartConfig);

        // GET (upload page) and POST (files) are both served at /send, the path in the advertised
        // URL.
        handler.addServlet(holder, "/send");

        registerActions(closeAction);
        progressBar.setStringPainted(true);
        getContentPane().setLayout(new RiverLayout());
        add("center", qrComp);
        add("br hfill", message);
        add("br left hfill", progressBar);

        ContextHelp help = ContextHelp.getInstance();
        help.installHelpButton(this, ContextHelp.Corner.TOP_RIGHT);
        help.add((JComponent)getContentPane(), "AddFromPhone");

        pack();
    }

    /**
     * Always shows the single shared instance, so the explorer passed on later calls is ignored.
     */
    static void show(MileNixExplorer explorer) {
        Tracer.getInstance().trace("add from phone dialog opened");
        getInstance(explorer).setVisible(true);
    }

    private static FileReceivingServer getInstance(MileNixExplorer explorer) {
        if (instance == null) {
            instance = new FileReceivingServer(explorer);
        }
        return instance;
    }

    /**
     * Formats bytes with one decimal using the default locale: above 1,048,576 bytes in MB,
     * otherwise in KB; 1,572,864 gives 1.5 MB, while exactly 1,048,576 gives 1024.0 KB because the
     * test is strictly greater.
     */
    private static class DataAmount {

        private String kiloUnit = "KB";
        private String megaUnit = "MB";
        private double byteAmount;
        private DecimalFormat oneDec = new DecimalFormat("0.0");

        public DataAmount(double byteAmount) {
            this.byteAmount = byteAmount;
        }

        @Override
        public String toString() {
            if (byteAmount > 1024 * 1024) {
                return formatAsMega(byteAmount) + " " + megaUnit;
            }
            else {
                return formatAsKilo(byteAmount)+ " " + kiloUnit;
            }
        }

        protected String formatAsMega(double value) {
            return oneDec.format(value / 1024 / 1024);
        }

        protected String formatAsKilo(double value) {
            return oneDec.format(value / 1024);
        }
    }
}
