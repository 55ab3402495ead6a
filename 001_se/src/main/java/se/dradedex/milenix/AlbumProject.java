package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.Icon;

/**
 * This class represents a MileNix project
 */
public class AlbumProject {

    private File projectFile;
    private Properties props;
    private AlbumObject root;

    Icon icon;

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
        return "Album project {" + projectFile.getAbsolutePath() + "}";
    }

}
