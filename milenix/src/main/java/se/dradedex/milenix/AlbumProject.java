package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * This class represents a MileNix project
 */
public class AlbumProject {

    /**
     * Flavor representing a drag&drop of projects
     */
    public static final DataFlavor ALBUM_PROJECT_FLAVOR = new DataFlavor(AlbumProject.class, "Album project");
    /**
     * Size of the project icons in project lists
     */
    public static Dimension iconSize = new Dimension(32, 32);
    private static final AtomicInteger projectCount = new AtomicInteger();

    private File projectFile;
    private Properties props;
    private AlbumObject root;
    private final int addedCount = projectCount.getAndIncrement();
    private int work;
    private boolean loadingIcon;

    Icon icon;
    /**
     * The error of the last task (making, uploading) run on the project, null when it succeeded
     */
    public final AtomicReference<Throwable> lastExceptionProperty = new AtomicReference<Throwable>();

    /**
     * @param projectFile The project file to create project from
     * @throws IOException If file is not a project file
     */
    public AlbumProject(File projectFile) throws IOException {
        this(projectFile, MileNixContext.getInstance().getAlbumObjectfactory());
    }

    /**
     * @param projectFile The project file to create project from
     * @param factory The album object factory to use for constructing project
     * @throws IOException If file is not a project file
     */
    public AlbumProject(File projectFile, AlbumObjectFactory factory) throws IOException {
        this.projectFile = projectFile;
        String directory = getProperties().getProperty("directory");
        if (directory == null) {
            throw new IOException("Project file " + projectFile + " doesn't point to a valid mileNix project");
        }
        File imageDir = new File(directory);
        root = factory.createInstance(imageDir);
    }

    /**
     * Creates a new AlbumProject
     * @param projectFile File object to the project.
     * If the project file is null, defaultProjectFile from MileNixFrame will be used instead.
     * @param root the root albumobject
     */
    public AlbumProject(File projectFile, AlbumObject root){
        if(projectFile == null)
            projectFile = MileNixFrame.defaultProjectFile;
        this.projectFile = projectFile;
        this.root = projectFile != null ? root : null;
    }

    /**
     * @return A Properties object from the project
     */
    Properties getProperties() throws IOException {
        // Only do this when needed
        if (props == null) {
            props = MileNixUtilities.importProject(projectFile);
        }
        return props;
    }

    /**
     * @param reload read the project file again instead of using what was read before
     * @return A Properties object from the project, empty when the project file can't be read
     */
    public Properties getProperties(boolean reload) {
        if (reload) {
            props = null;
        }
        try {
            return getProperties();
        } catch (IOException ex) {
            return new Properties();
        }
    }

    /**
     * @return The root folder for this project
     */
    public AlbumObject getRootFolder() {
        return root;
    }

    @Override
    public boolean equals(Object obj){
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        final AlbumProject other = (AlbumProject)obj;
        // compare file
        if(projectFile != other.projectFile &&
            (projectFile == null || !projectFile.equals(other.projectFile)))
            return false;
        return true;
    }

    @Override
    public int hashCode(){
        int hash = 3;
        hash = 29 * hash + (projectFile != null ? projectFile.hashCode() : 0);
        return hash;
    }

    /**
    * The name of the project, i.e. the name of the root folder.
    * @return a name for the project
    */
    public String getName(){
        if(projectFile == null)
            return "New project";
        return projectFile.getParentFile().getName();
    }

    /**
    * A longer name of the project, i.e. the name of the root folder and the file name of the 
    * project file in the .milenix folder (if any).
    * @return a name for the project
    */
    public String getLongName(){
        if(projectFile == null)
            return "New project";
        File parent = projectFile.getParentFile();
        String longName = "";
        String projectFileName = "";
        if(!projectFile.getName().equals("milenix-settings.jap"))
            projectFileName = File.separatorChar + projectFile.getName();
        if(parent.getParentFile() == null)
            longName += parent.getName() + projectFileName; 
        else
            longName += parent.getParentFile().getName() + File.separatorChar + parent.getName() + projectFileName; 
        return longName;
    }

    /**
     * @return when the project file was last saved, i.e. the project last used
     */
    public long getLastModified() {
        return projectFile != null ? projectFile.lastModified() : 0;
    }

    /**
     * @return the order in which the project objects were created; lists built in order keep it
     */
    public int getAddedCount() {
        return addedCount;
    }

    /**
     * @return the index page of the made album, or null if the project has no output folder
     */
    public File getIndexFile() throws IOException {
        Properties p = getProperties();
        String outputDirectory = p.getProperty("outputDirectory");
        if (outputDirectory == null) {
            return null;
        }
        File outputDir = new File(outputDirectory);
        if (!outputDir.isAbsolute()) {
            // A relative output folder is resolved against the image folder, as the engine does
            outputDir = new File(p.getProperty("directory"), outputDirectory);
        }
        return new File(outputDir, p.getProperty("indexPageName", "index") + p.getProperty("pageExtension", ".html"));
    }

    /**
     * A task on the project starts; calls pair with workDone.
     */
    public synchronized void workStarted() {
        work++;
    }

    public synchronized void workDone() {
        if (work > 0) {
            work--;
        }
    }

    /**
     * Hands the project icon (the root folder's icon in iconSize) to the consumer, together with
     * whether it was already loaded. An icon not loaded yet is loaded in the background and handed
     * over on the event thread; nothing is handed over if there is none.
     */
    public void forIcon(BiConsumer<Icon, Boolean> consumer) {
        if (icon != null) {
            consumer.accept(icon, true);
            return;
        }
        synchronized (this) {
            if (loadingIcon || root == null) {
                return;
            }
            loadingIcon = true;
        }
        new Thread(() -> {
            Icon loaded = null;
            try {
                loaded = root.getRepresentingIcon(iconSize, false);
            } catch (IOException | RuntimeException ex) {
            }
            final Icon result = loaded;
            SwingUtilities.invokeLater(() -> {
                icon = result;
                if (result != null) {
                    consumer.accept(result, false);
                }
            });
        }, "Project icon loader").start();
    }

    /**
     * @return the projectFile
     */
    public File getProjectFile() {
        return projectFile;
    }

    public void setProjectFile(File projectFile) {
        this.projectFile = projectFile;
    }

    /**
     * @param root the root folder for this project
     */
    public void setRootFolder(AlbumObject root) {
        this.root = root;
    }

    /**
     * @return a description of the project
     */
    @Override
    public String toString() {
        return "Album project {" + (projectFile != null ? projectFile.getAbsolutePath() : getName()) + "}";
    }

}
