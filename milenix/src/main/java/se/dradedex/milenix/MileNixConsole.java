package se.dradedex.milenix;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;
import se.dradedex.util.BeanBinder;

/**
 * Runs MileNix from the command line, without any user interface.
 * 
 * The class parses the command line arguments and sets them on the album engine. It then makes
 * the album, uploads it or runs a tool script, and reports progress through the console by
 * listening to AlbumBean and transfer events.
 */
public class MileNixConsole implements AlbumBeanListener, TransferListener {
  AlbumBean engine = new AlbumBean();
  UploadBean uploadBean = new UploadBean();
  MileNixContext context = MileNixContext.getInstance();

  public MileNixConsole(Properties props) throws Exception {
    engine.addAlbumBeanListener(this);
    System.out.println(Msg.get("console.startupInfo", AlbumBean.getInternalVersion()));

    // Register the engine and object factory with the context
    context.setEngine(engine);
    AlbumObjectFactory factory = new AlbumObjectFactory(engine);
    MileNixContext.getInstance().setAlbumObjectfactory(factory);

    // Help lists every engine and upload bean property with its default, plus options that are not
    // bean properties. The class, userVariables and skinVariables keys are left out of the
    // listing.
    if (props.containsKey("help") || props.containsKey("?")) {
      // Help was requested
      Properties defs = BeanBinder.getProperties(engine, true);
      BeanBinder.getProperties(uploadBean, defs);
      defs.setProperty("projectFile", "");
      defs.setProperty("programDirectory", Config.getConfig().progDir.toString());
      defs.setProperty("skinsDirectory", Config.getConfig().skinsDir.toString());
      defs.setProperty("runTool", "");
      defs.setProperty("uploadAll", "");
      defs.setProperty("smartUpload", "");

      System.out.println("\n" + Msg.get("console.helpInfo"));
      Iterator it = defs.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry e = (Map.Entry) it.next();
        if (!e.getKey().equals("class") && !e.getKey().equals("userVariables")
            && !e.getKey().equals("skinVariables")) {
          System.out.println("-" + e.getKey() + " " + e.getValue());
        }
      }
      System.out.println(Msg.get("console.userVariableInfo"));
      System.out.println(Msg.get("console.requiredArgumentsInfo"));
    } else {
      // If projectFile is set, we get default properties from there
      if (props.containsKey("projectFile")) {
        File projectFile = new File(props.getProperty("projectFile"));
        Properties fileProps = MileNixUtilities.importProject(projectFile);
        String accountProfileName = fileProps.getProperty("accountProfileName");
        if (accountProfileName != null) {
          // The project names an account profile; take its settings
          AccountProfile account = AccountManager.getInstance().findAccountByName(accountProfileName);
          if (account != null) {
            // The named account's settings are written into fileProps over the project's values
            // for the same keys.
            BeanBinder.getProperties(account, fileProps);
          }
        }
        // Override properties with command line params
        fileProps.putAll(props);
        // And set it all
        props = fileProps;
      }

      // If skin is defined, it must be set first
      String skin = props.getProperty("skin");
      // The skin is removed after it is set, so setProperties does not apply it a second time.
      if (skin != null) {
        engine.setSkin(skin);
        props.remove("skin");
      }

      // Set the properties we received from command-line
      engine.setProperties(props);

      // Perform the requested operation
      String toolName = props.getProperty("runTool");
      // Only one operation runs, checked in this order: runTool first, then upload, then album
      // generation.
      if (toolName != null) {
        engine.init();
        engine.processBeanShellFile(new File(toolName));
      } else if (props.containsKey("uploadAll") || props.containsKey("smartUpload")) {
        BeanBinder.setProperties(uploadBean, props);
        System.out.println("Connecting to " + uploadBean.getFtpServer() + " - " + uploadBean.getFtpUser());
        // uploadAll requests a full update; smartUpload alone passes false.
        uploadAlbum(props.containsKey("uploadAll"));
      } else {
        // Only the presence of appendImages matters, not its value.
        if (props.containsKey("appendImages")) {
          engine.makeAlbum();
        } else {
          engine.smartMakeAlbum();
        }
        System.out.println(Msg.get("console.albumCreationInfo") + " " + engine.getOutputDirectory());
      }
    }

  }

  /**
   * Runs MileNix without any graphical user interface.
   */
  public static void main(String[] args) throws Exception {
    Properties commandLineProperties = BeanBinder.parseArgsOptions(args);
    try {
      new MileNixConsole(commandLineProperties);
    } catch (NotADirectoryException ex) {
      // A missing image folder is reported with the engine's message, without a stack trace
      System.err.println(ex.getMessage());
      System.exit(1);
    }
  }

  private void uploadAlbum(boolean fullUpdate) throws Exception {
    uploadBean.addTransferListener(this);
    uploadBean.connect();
    try {
      uploadBean.uploadAlbum(context, fullUpdate);
    } finally {
      uploadBean.disconnect();
    }
  }

  public void imageProcessingStarted(AlbumBeanEvent e) {
    // imageNum 0 marks the start of a directory. processedFiles is zero-based, so the third of 10
    // files prints "(3/10)".
    if (e.imageNum == 0) {
      System.out.println("\n" + Msg.get("console.processingInfo", e.directory, engine.getOutputDirectory()));
      System.out.println(e.msg);
    } else {
      // print rather than println, so the progress dots and the done message follow on the same
      // line.
      System.out.print(Msg.get("console.FileInfo") + " " + e.msg + " (" + (e.processedFiles + 1) + "/" + e.totalFiles + ") ");
    }
  }

  public void imageProcessingFinished(AlbumBeanEvent e) {
    System.out.println(Msg.get("console.processingDoneInfo"));
  }

  public void fileProcessingStarted(ProgressEvent e) {
    if (e.processed == 0) {
      System.out.println("\n" + Msg.get("console.processingInfo", e.directory, uploadBean.getFtpServer()));
      System.out.println(e.msg);
    } else {
      System.out.print(Msg.get("console.FileInfo") + " " + e.msg + " (" + e.processed + "/" + e.total + ") ");
    }
  }

  public void fileProcessingFinished(ProgressEvent e) {
    System.out.println(Msg.get("console.processingDoneInfo"));
  }

  public void errorOccured(Throwable t, File f) {
    System.err.println(Msg.get("console.errorProcessingInfo", f, t.toString()));
  }

  public void fileProcessingProgress(ProgressEvent e) {
    // One dot per progress event, on the line opened by the file info.
    System.out.print(".");
  }
}
