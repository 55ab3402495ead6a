/*
 * Builds and runs a dialog that reports on one album project. It shows where the project file is
 * and when it changed, the size and count of the source images, the size of the generated local
 * album, and the location and size of the published album. The constructor calls init, which lays
 * out four collapsible panels, picks an account and then calls startWorkers to launch background
 * SwingWorkers. When an account is found, PathFinderWorker connects the shared uploadBean and
 * resolves the remote path. Only if the album exists there does it start RemoteSpaceCalculator,
 * which reads the pathFinder field that PathFinderWorker sets. Closing the dialog cancels the size
 * workers, and the delete actions call startWorkers again when they finish.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import net.milenix.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFile;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingworker.SwingWorker;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JProgressSpinner;

@SuppressWarnings("serial")
public class MileNixInfo extends JDialog {
	
	/**
	 * One formatter is shared by all instances and is used only by lastModified, which init calls
	 * while building the panels.
	 */
	static DateFormat dateFormatter = SimpleDateFormat.getDateTimeInstance();

	File		albumDir;
	JCollapsiblePanel generalPanel = new JPackingCollapsiblePanel(Msg.get("ui.mainPanel"), new MigLayout("insets 8, wrap 2", "[label][left]"));
	JCollapsiblePanel imagesPanel = new JPackingCollapsiblePanel(Msg.get("ui.imagesLabel"), new MigLayout("insets 8, wrap 2", "[label][left]"));
	JCollapsiblePanel localPanel = new JPackingCollapsiblePanel(Msg.get("ui.localAlbum"), new MigLayout("insets 8, wrap 2", "[label][left]"));
	JCollapsiblePanel publishedPanel = new JPackingCollapsiblePanel(Msg.get("ui.publishedAlbum"), new MigLayout("insets 8, wrap 2", "[label][left]"));
	JLabel  objectsSize = new JLabel();
	JLabel	localAlbumSize = new JLabel();
	JLabel  publishedAlbumSize = new JLabel();
	JLinkLabel	projectLocation = new JLinkLabel();
	JLinkLabel	imageLocation = new JLinkLabel();
	JLinkLabel	localAlbumLocation = new JLinkLabel();
	JLinkLabel	publishedLocation = new JLinkLabel();
	/**
	 * startWorkers replaces these worker fields each time it runs, and onClose cancels whichever
	 * instances are current at that moment.
	 */
	ObjectsCalculator objectsCalculator;
	LocalSpaceCalculator localSpaceCalculator;
	PathFinderWorker pathFinderWorker;
	RemoteSpaceCalculator remoteSpaceCalculator;
	
	JProgressSpinner objectsSpinner = new JProgressSpinner(16, true);
	JProgressSpinner localAlbumSpinner = new JProgressSpinner(16, true);
	JProgressSpinner remoteSpaceSpinner = new JProgressSpinner(16);
	JProgressSpinner publishedLocationSpinner = new JProgressSpinner(16);
	
	JButton deleteLocalAlbumButton;
		
	JButton deletePublishedAlbumButton;
	
	MileNixContext context;
	AlbumBean	engine;
	AlbumProject project;
	AccountProfile account;
	UploadBean	uploadBean;
	/**
	 * PathFinderWorker.done sets this on the event thread, and
	 * RemoteSpaceCalculator.doInBackground reads it later; that calculator is only executed after
	 * the field has been set.
	 */
	UploadBean.PathFinder pathFinder;
	/**
	 * The pattern keeps at most two decimals and drops trailing zeros, so 1.50 MB is shown as 1.5
	 * and 3.00 MB as 3.
	 */
	private DecimalFormat twoDec = new DecimalFormat("0.##");
	private JLabel	icon = new JLabel();
	
	private Action deleteLocalAlbumAction;
	private Action deletePublishedAlbumAction;
	
	public MileNixInfo(MileNixContext context, AlbumProject project) {
		super(context.getFrame(), Msg.get("ui.albumInfoTitle", project.getLongName()));
		this.context = context;
		engine = context.getEngine();
		this.project = project;
		try {
			// If the icon lookup throws IOException, the exception is ignored and the dialog opens
			// without an icon.
			AlbumObject rep = project.getRootFolder().getRepresentingAlbumObject(true);
			if (rep != null)
				icon.setIcon(rep.getRepresentingIcon(new Dimension(32,32),true, false));
		}
		catch (IOException e)
		{			
		}
		init();
	}
	
	/**
	 * cancel(true) interrupts the worker threads, and the recursive walks also check isCancelled
	 * once per folder. Each done method then returns early after hiding its spinner.
	 */
	private void onClose() {
		if (objectsCalculator != null) {
			objectsCalculator.cancel(true);
		}
		if (localSpaceCalculator != null) {
			localSpaceCalculator.cancel(true);
		}
		if (remoteSpaceCalculator != null) {
			remoteSpaceCalculator.cancel(true);
		}		
	}

	private void init() {
				
		// This listener is passed to the manager's delete actions. Any property event whose new
		// value is DONE re-runs startWorkers, so the sizes and delete buttons reflect what the
		// deletion left behind.
		final PropertyChangeListener reworkWhenDone = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                	startWorkers();
                }
            }
        };
        
        // The manager's delete actions take an extra listener argument, which is how the dialog
        // learns that a deletion has finished.
        final MileNixManager manager = context.getFrame().albumExplorer.albumManager; 
        
		deleteLocalAlbumAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				manager.deleteLocalAlbumAction.actionPerformed(e, reworkWhenDone);
			}
		};
		
		deletePublishedAlbumAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				manager.deletePublishedAlbumAction.actionPerformed(e, reworkWhenDone);
			}
		};

		// The label shows the project file's path, but clicking it opens the folder that contains
		// the file.
		final File projectDir = project.getProjectFile().getParentFile();
		final File imageDir = project.getRootFolder().getFile(); 
		
		projectLocation.setText(project.getProjectFile().getAbsolutePath());
		projectLocation.setURL(project.getProjectFile().getAbsolutePath());
		projectLocation.setToolTipText(Msg.get("edit.showInFilesystem"));
		projectLocation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					BrowserLauncher.openLocal(projectDir);
				}
				catch (IOException ex)
				{
					System.err.println(ex.toString());
				}
			}
		});				

		imageLocation.setText(imageDir.getAbsolutePath());
		imageLocation.setURL(imageDir.getAbsolutePath());
		imageLocation.setToolTipText(Msg.get("edit.showInFilesystem"));
		imageLocation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					BrowserLauncher.openLocal(imageDir);
				}
				catch (IOException ex)
				{
					System.err.println(ex.toString());
				}
			}
		});				

		// albumDir is assigned only here, and startWorkers reads it again on every refresh.
		albumDir = engine.getInterpretedOutputDirectory();
		
		localAlbumLocation.setText(albumDir.getAbsolutePath());
		
		// The entry page is the index page name plus the page extension in the output folder; for
		// example, "index" and ".html" give albumDir/index.html.
		final File indexFile = new File(albumDir, engine.getIndexPageName() + engine.getPageExtension());
		
		localAlbumLocation.setURL(indexFile.getAbsolutePath());
		localAlbumLocation.setToolTipText(Msg.get("ui.openInBrowser"));
		localAlbumLocation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					BrowserLauncher.openLocal(indexFile);
				}
				catch (IOException ex)
				{
					System.err.println(ex.toString());
				}
			}
		});				

		
		deleteLocalAlbumButton = new JPlainButton(deleteLocalAlbumAction, false);
		deleteLocalAlbumButton.setIcon(Icons.getIcon("small.delete"));
		// The tooltip reuses the display name of the manager's action, so the two stay in step.
		deleteLocalAlbumButton.setToolTipText((String) manager.deleteLocalAlbumAction.getValue(Action.NAME));
		
		deletePublishedAlbumButton = new JPlainButton(deletePublishedAlbumAction, false);
		deletePublishedAlbumButton.setIcon(Icons.getIcon("small.delete"));
		deletePublishedAlbumButton.setToolTipText((String) manager.deletePublishedAlbumAction.getValue(Action.NAME));
						
		// windowClosing fires only when the user closes the window; DISPOSE_ON_CLOSE then disposes
		// the dialog after the workers have been cancelled.
		addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
            	onClose();
            }
		});
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e)
            {
                switch (e.getKeyCode())
                {
                    case KeyEvent.VK_ESCAPE:
                    	// Escape hides the dialog rather than disposing it, and it cancels the
                    	// workers in the same way as closing.
                    	setVisible(false);
                    	onClose();
                        break;
                        
                    default:
                        break;
                }
            }
        });
				
		// Lay out all the components
		
		setLayout(new MigLayout("insets 0, fillx, wrap 1"));
		
		generalPanel.add(new JLabel(Msg.get("ui.location")+":"));
		generalPanel.add(projectLocation);
		generalPanel.add(new JLabel(Msg.get("ui.changed")+":"));
		generalPanel.add(new JLabel(lastModified(project.getProjectFile())));
		
		imagesPanel.add(new JLabel(Msg.get("ui.size")+":"));
		// "split 2" puts the size text and its spinner in one cell of the value column. Further
		// down, "split 3" does the same for the location, the delete button and the spinner.
		imagesPanel.add(objectsSize, "split 2");
		imagesPanel.add(objectsSpinner);
		imagesPanel.add(new JLabel(Msg.get("ui.location")+":"));
		imagesPanel.add(imageLocation);
		imagesPanel.add(new JLabel(Msg.get("ui.changed")+":"));
		// The images' changed time comes from albumfiles.txt in the image folder, and it is blank
		// when that file is absent.
		File albumFilesFile = new File(imageDir, "albumfiles.txt");
		imagesPanel.add(new JLabel(lastModified(albumFilesFile)));
		
		localPanel.add(new JLabel(Msg.get("ui.size")+":"));
		localPanel.add(localAlbumSize, "split 2");
		localPanel.add(localAlbumSpinner);
		localPanel.add(new JLabel(Msg.get("ui.location")+":"));
		localPanel.add(localAlbumLocation, "split 2");
		localPanel.add(deleteLocalAlbumButton);
		localPanel.add(new JLabel(Msg.get("ui.changed")+":"));
		localPanel.add(new JLabel(lastModified(albumDir)));

		publishedPanel.add(new JLabel(Msg.get("ui.size")+":"));
		publishedPanel.add(publishedAlbumSize, "split 2");
		publishedPanel.add(remoteSpaceSpinner);
		publishedPanel.add(new JLabel(Msg.get("ui.location")+":"));
		publishedPanel.add(publishedLocation, "split 3");
		publishedPanel.add(deletePublishedAlbumButton);
		publishedPanel.add(publishedLocationSpinner);
		
		add(generalPanel, "growx");
		add(imagesPanel, "growx");
		add(localPanel, "growx");		
		add(publishedPanel, "growx");
		// setExpanded can fire "expanded", and JPackingCollapsiblePanel repacks the dialog on that
		// event.
		imagesPanel.setExpanded(true);
		localPanel.setExpanded(true);
		publishedPanel.setExpanded(true);
		
		// The account is chosen in this order: the root folder's accountProfileName property, then
		// the engine's profile name, then getFirstMyjalbumAccount. If all three yield null, the
		// published panel says not published and startWorkers never contacts the server.
		String accountProfileName = (String) project.getRootFolder().getProperties().get("accountProfileName");
		if (accountProfileName == null) {
			accountProfileName = engine.getAccountProfileName();
		}
		
		account = AccountManager.getInstance().findAccountByName(accountProfileName);

		if (account == null) {
			account = AccountManager.getInstance().getFirstMyjalbumAccount();
		}
		
		if (account == null) {
			publishedLocation.setText(Msg.get("ui.notPublished"));
			publishedLocationSpinner.setVisible(false);
		}		
		
		uploadBean = new UploadBean();
		
		// pack gives the dialog an initial size before any results arrive, and the size workers
		// call pack again once their text is set.
		pack();
		
		startWorkers();
		
	}

	/**
	 * Runs from init and again after each deletion finishes. A SwingWorker runs only once, so
	 * fresh instances are created on every call. The delete buttons and the remote spinner are
	 * reset first, so stale results stay hidden until the workers report.
	 */
	private void startWorkers() {
		deleteLocalAlbumButton.setVisible(albumDir.exists());
		deletePublishedAlbumButton.setVisible(false);
		remoteSpaceSpinner.setVisible(false);
		if (account != null) {
			pathFinderWorker = new PathFinderWorker();
			// The remote calculator is created here but not executed. Creating it early gives
			// onClose something to cancel before PathFinderWorker decides whether to start it.
			remoteSpaceCalculator = new RemoteSpaceCalculator();
			publishedLocationSpinner.setSpinning(true);
			pathFinderWorker.execute();
		}			
		
		objectsCalculator = new ObjectsCalculator(project.getRootFolder());
		localSpaceCalculator = new LocalSpaceCalculator(albumDir);
		
		objectsCalculator.execute();
		localAlbumSpinner.setSpinning(true);
		localSpaceCalculator.execute();
	}

	protected String formatAsMB(long bytes)
	{
		// Divides by 1024 twice; for example, 2,359,296 bytes give 2.25 and 5,242,880 bytes give
		// 5.
		return twoDec.format(((double) bytes) / 1024.0 / 1024.0);
	}
	
	protected String lastModified(File f)
	{
		// A missing file yields an empty string, so the "changed" value appears blank rather than
		// showing a 1970 date.
		if (f.exists())
			return dateFormatter.format(new Date(f.lastModified()));
		return "";
	}	

	/**
	 * Repacks the whole dialog whenever a panel expands or collapses, so the window grows or
	 * shrinks to fit.
	 */
	class JPackingCollapsiblePanel extends JCollapsiblePanel implements PropertyChangeListener {

		public JPackingCollapsiblePanel(String title, LayoutManager layout) {
			super(title, layout);
			addPropertyChangeListener("expanded", this);
		}

		public void propertyChange(PropertyChangeEvent evt) {
			pack();
		}
		
	}
	
	/**
	 * Walks the album object tree and skips excluded objects together with everything under them.
	 * Included folders count toward nObjects, but only non-folder objects add file bytes.
	 */
	class ObjectsCalculator extends SwingWorker<Long, Object> {

		private AlbumObject root;

		private long size = 0;
		private long nObjects = 0;
		
		public ObjectsCalculator(AlbumObject root)
		{
			this.root = root;
		}
		
        /**
         * Example: a root holding two included images of 100 and 200 bytes plus an included folder
         * with one 50-byte image ends with nObjects 4 and size 350. The InterruptedException
         * thrown on cancel is caught by SwingWorker.
         */
        private void processFolder(AlbumObject folder) throws InterruptedException {
        	if (isCancelled()) {
				throw new InterruptedException();
			}
        	for (AlbumObject ao : folder.getChildren()) {
        		if (!ao.isIncluded())
        			continue;
        		nObjects++;
        		if (ao.isFolder()) {
        			processFolder(ao);
        		} else {
        			size += ao.getFile().length();
        		}
        	}
        }

        @Override
        protected Long doInBackground() throws Exception {
        	processFolder(root);
        	// nObjects is not part of the returned value; done reads it directly after the
        	// background run has finished.
        	return Long.valueOf(size);
        }

        @Override
        protected void done() {
        	// The spinner is hidden before the cancel check so that it also disappears when the
        	// work was cancelled.
        	objectsSpinner.setVisible(false);
            try {
                if (isCancelled())
                    return;
                // get() does not block here because done runs only after doInBackground has ended.
                objectsSize.setText(Msg.get("ui.sizeObjects", formatAsMB(get()), nObjects));
                pack();
            } catch(InterruptedException e) {
                throw new RuntimeException(e);
            }
            catch(ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
    }

	/**
	 * Sums the sizes of every file under the album output folder and counts its files and
	 * subfolders; the root folder itself is not counted. A missing folder gives 0 bytes, 0 files
	 * and 0 folders.
	 */
	class LocalSpaceCalculator extends SwingWorker<Long, Object> {

		private File albumRootDir;

		private long size = 0;
		private long nFiles = 0;
		private long nFolders = 0;
		
		public LocalSpaceCalculator(File albumRootDir)
		{
			this.albumRootDir = albumRootDir;
		}
		
        /**
         * Example: a root holding a.html of 1,000 bytes and a folder slides containing b.jpg of
         * 3,000 bytes gives nFiles 2, nFolders 1 and size 4,000.
         */
        private void processDir(File dir) throws InterruptedException {
        	if (isCancelled()) {
				throw new InterruptedException();
			}
        	File[] files = dir.listFiles();
        	// Unreadable directories yield no listing
        	if (files == null)
        		return;
        	for (File f : files) {
        		if (f.isDirectory()) {
        			nFolders++;
        			processDir(f);
        		} else {
        			nFiles++;
        			size += f.length();
        		}
        	}
        }

        @Override
        protected Long doInBackground() throws Exception {
            if (albumRootDir.exists()) {
            	processDir(albumRootDir);
            }
        	return Long.valueOf(size);
        }

        @Override
        protected void done() {
			localAlbumSpinner.setVisible(false);
            try {
                if (isCancelled())
                    return;
                localAlbumSize.setText(Msg.get("ui.sizeFilesFolders", formatAsMB(get()), nFiles, nFolders));
                // The delete button is shown again only when the folder exists, because
                // startWorkers hid it if the folder was missing at refresh time.
                if (albumRootDir.exists())
                	deleteLocalAlbumButton.setVisible(true);
                pack();
            } catch(InterruptedException e) {
                throw new RuntimeException(e);
            }
            catch(ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
    }
	
	/**
	 * Lists the existing remote album files through the uploadBean that PathFinderWorker
	 * connected. Any exception is printed and turned into a null result, which done shows as not
	 * published.
	 */
	class RemoteSpaceCalculator extends SwingWorker<String, Object> {

		int nFiles;

		@Override
		protected String doInBackground() throws Exception {
			try {
				Set<RemoteFile> files =
						uploadBean.getExistingAlbumFiles(pathFinder.getResolvedRemoteDirectory());
				long totalSize = UploadBean.getTotalSize(files, 1);
				nFiles = files.size();
				return formatAsMB(totalSize);
			} catch (Exception ex) {
				System.err.println(ex);
			}
			return null;
		}

		@Override
		protected void done() {
			// This worker is the last user of the connection once the album exists, so done closes
			// it, even after a cancel.
			remoteSpaceSpinner.setSpinning(false);
			remoteSpaceSpinner.setVisible(false);
			// Disconnects whether or not the run was cancelled.
			uploadBean.disconnect();
			if (isCancelled())
				return;
            try {
            	String size = get();
            	if (size != null) {
            		publishedAlbumSize.setText(Msg.get("ui.sizeFiles", size, nFiles));
	            } else {
	            	publishedAlbumSize.setText("");
	            	publishedLocation.setText(Msg.get("ui.notPublished"));
	            }
            } catch(InterruptedException e) {
                throw new RuntimeException(e);
            }
			catch(ExecutionException e) {
                throw new RuntimeException(e);
            }
		}
	
	}   
	
	/**
	 * Connects the shared uploadBean and resolves the remote paths for the project. done then
	 * chooses one of three outcomes: no web folder configured, album not on the server, or album
	 * present. When the album is present, the open connection is handed to RemoteSpaceCalculator;
	 * the other outcomes disconnect here.
	 */
	class PathFinderWorker extends SwingWorker<UploadBean.PathFinder, Object> {

		@Override
		protected UploadBean.PathFinder doInBackground() throws Exception {
			uploadBean.setAccountProperties(account);
            uploadBean.connect();
            return uploadBean.getPathFinder(project.getRootFolder(), engine);
		}

		@Override
		protected void done() {
			publishedLocationSpinner.setSpinning(false);
			publishedLocationSpinner.setVisible(false);
            try {
            	// Stored in the field before the remote calculator is executed, because that
            	// calculator's background thread reads it.
            	pathFinder = get();
                String url = pathFinder.getResolvedAlbumURL();
    			if (url == null) {
    				publishedLocation.setText(Msg.get("publish.NoWebDirectorySelected"));
    				publishedLocation.setURL(null);
    				uploadBean.disconnect();
    			} else {
    				try {
	    				// albumExists queries the server and can throw either of the two
	    				// exceptions caught below; both are logged and the connection is closed.
	    				if (!pathFinder.albumExists()) {
	    					publishedLocation.setText(Msg.get("ui.notPublished"));
	    					publishedLocation.setURL(null);
	    					uploadBean.disconnect();
	    				} else {    					    					
	    					publishedLocation.setText(url);
	    					publishedLocation.setURL(url);
	    					publishedLocation.setToolTipText(Msg.get("ui.openInBrowser"));
	    					deletePublishedAlbumButton.setVisible(true);
	    					remoteSpaceSpinner.setVisible(true);
	    					remoteSpaceSpinner.setSpinning(true);
	    					// A calculator that onClose cancelled before it started is not
	    					// executed, so the connection is closed here instead.
	    					if (remoteSpaceCalculator.isCancelled())
	    						uploadBean.disconnect();
	    					else
	    						remoteSpaceCalculator.execute();
	    				}
    				} catch (IOException ex) {
						Logger.getLogger(MileNixInfo.class.getName()).log(Level.SEVERE, null, ex);
						uploadBean.disconnect();
					} catch (RemoteFSException ex) {
						Logger.getLogger(MileNixInfo.class.getName()).log(Level.SEVERE, null, ex);
						uploadBean.disconnect();
                    }
				}
            } catch(InterruptedException e) {
                throw new RuntimeException(e);
            }
			catch(ExecutionException e) {
				// A failure while connecting or resolving the paths is logged and shown as not
				// published.
				Logger.getLogger(MileNixInfo.class.getName()).log(Level.SEVERE, null, e);
				publishedLocation.setText(Msg.get("ui.notPublished"));
            }
		}
	
	}
	
}
