package se.dradedex.milenix;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.media.Media;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.milenix.util.Parameters;

import se.dradedex.util.Debug;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.MediaUtil;
import se.dradedex.util.Orientation;
import se.dradedex.util.Platform;
import se.dradedex.util.Replacer;

/**
 * Video processing.
 */
public class VideoProcessor {

    protected ProgressMonitor monitor;
    
    boolean isFitting(File file) {
        try {
            String ext = IO.extensionOf(file);
            if (!ext.toLowerCase().equals("mp4")) {
                return false;
            }
            // The height is known only once the media has been loaded
            Media media = MediaUtil.loadMedia(file);
            int height = media.getHeight();
            return height <= getVideoResolution().getHeight();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Info extracted from the process of creating a thumbnail from a video
     */
    public static class VideoInfo {
        /**
         * The orientation of the video
         */
        public Orientation orientation;
        /**
         * The duration of the video
         */
        public TimeCode duration;
        /**
         * The frame rate of the video
         */
        Integer fps;
        /**
         * The dimension of the thumbnail image file
         */
        Dimension dim;

        public VideoInfo(Orientation orientation, TimeCode duration, Integer fps, Dimension dim) {
            this.orientation = orientation;
            this.duration = duration;
            this.fps = fps;
            this.dim = dim;
        }
    }

    protected boolean allowPrompting= true;
    
    /**
     * Whether to use video or not
     */
    private static boolean enabled = true;
    
    /**
     * The quality of the video as a percentage 0-100
     */
    protected int videoQuality = 50;
    
    /**
     * The resolution to use for video processing.
     * 
     */
    protected VideoResolution videoResolution = VideoResolution.p720;

    
    /**
     * The command line parameters to use when converting videos, or an empty list for the default settings.
     */
    protected Parameters videoParameters;
    
    /**
     * Whether the processing is aborted or not
     */
    private boolean aborted = false;

    /**
     * Progress information for monitoring video processing
     */
    public static class ProgressInfo {
        /**Milliseconds of video processed*/
        final long currentMillis;
        /**Number of milliseconds in video*/
        final long durationMillis;
        /**Textual speed as returned by ffmpeg*/
        final String speed;

        public ProgressInfo(long currentMillis, long durationMillis, String speed) {
            this.currentMillis = currentMillis;
            this.durationMillis = durationMillis;
            this.speed = speed;
        }
    }

    /**
     * Interface for receiving progress information while processing videos.
     */
    public interface ProgressMonitor {
        /**
         * Invoked with regular intervals during video processing.
         * @param info The progress information
         */
        void progress(ProgressInfo info);
    }

    /**
     * Set the interface to receive progress information
     * @param monitor The monitor or null
     */
    public void setProgressMonitor(ProgressMonitor monitor) {
        this.monitor = monitor;
    }


    /**
     * Creating a default VideoProcessor.
     * Should subclass override all operations
     */
    private VideoProcessor() {}

    /**
     * Returning either a VideoProcessor specifically strapped to run and access ffmpeg,
     * or a default VideoProcessor that basically doesn't support any operation  
     * @param engine Access to album information 
     * @return An engine that supports video processing 
     */
    public static VideoProcessor createInstance(AlbumBean engine) {
        return Config.getConfig().isVideoSupported() && enabled ? new FfmpegVideoProcessor(engine) : new VideoProcessor();
    }

    /**
     * Query whether the VideoProcessor should be used for video allowed at all
     * @return Whether the VideoProcessor should be used for video allowed at all
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Set whether the VideoProcessor should be used for video allowed at all
     * @param enabled Whether the VideoProcessor should be used for video allowed at all
     */
    public static void setEnabled(boolean enabled) {
        VideoProcessor.enabled = enabled;
    }





    /**
     * Return if this processor supports a file format or not
     * @param inputVideo The video file to check
     * @return Return if this processor supports a file format or not
     */
    public boolean isFormatSupported(File inputVideo) {
        return isFormatSupported(IO.extensionOf(inputVideo));
    }

    /**
     * Return if this processor supports the format given by ext or not
     * @param ext The extension the video will have
     * @return Return if this processor supports a file format or not
     */
    public boolean isFormatSupported(String ext) {
        return false;
    }

    /**
     * Allows determining if a processor is currently processing files
     * @return true if a processor is currently processing files
     */
    public boolean isProcessing() {
        return false;
    }
    
    /**
     * The command line parameters to use when converting videos.
     * @return The parameters, never null, or an empty parameter list for the defaults
     */
    public Parameters getVideoParameters() {
        if (this.videoParameters == null) {
            this.videoParameters = new Parameters();
        }
        return this.videoParameters;
    }
    
    /**
     * The command line parameters to use when converting videos.
     * @param videoParameters The parameters, never null, or an empty parameter list for the defaults 
     */
    public void setVideoParameters(Parameters videoParameters) {
        this.videoParameters = videoParameters;
    }

    /**
     * Returns an MD5 hash of
     * {@link #getVideoParameters()}
     * @return an MD5 hash of
     * {@link #getVideoParameters()} to determine whether video files need to be re-processed
     */
    public String getVideoSettingsHash() {
        // Not supported by this implementation
        return "";
    }

    /**
     * The quality of the video as a percentage 0-100
     * @return The quality of the video as a percentage 0-100
     */
    public int getVideoQuality() {
        return videoQuality;
    }

    
    /**
     * The quality of the video as a percentage 0-100
     * @param videoQuality The quality of the video as a percentage 0-100
     */
    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    /**
     * The resolution to use for video processing.
     * 
     * @return The resolution to use for video processing.
     * 
     */
    public VideoResolution getVideoResolution() {
        return videoResolution;
    }

    /**
     * The resolution to use for video processing.
     * 
     * @param videoResolution The resolution to use for video processing.
     * 
     */
    public void setVideoResolution(VideoResolution videoResolution) {
        this.videoResolution = videoResolution;
    }
    
    /**
     * Get the file to create or that has been created for a video file
     * Callable with non-existent video files.
     * @param inputVideo The input video to find output file for
     * @param outputDir The output directory
     * @return the file to create or that has been created for a video file
     */
    public File getOutputVideoFile(File inputVideo, File outputDir) {
        return new File(outputDir,  inputVideo.getName());
    }

    /**
     * Return the output name for a video file name. 
     * @param inputName The input name to find output for
     * @return the output name for a video file name. 
     */
    public String getOutputName(String inputName) {
        return IO.baseName(inputName) + ".mp4";
    }
    
    /**
     * Get the file to create for a video file
     * @param inputVideo The input video to find output file for
     * @param outputDir The output directory Where the output video file is created
     * @return the file to create for a video file
     */
    public File getOldOutputVideoFile(File inputVideo, File outputDir) {
        return new File(outputDir,  IO.baseName(inputVideo) + ".mp4");
    }
    
    /**
     * Process a given file and write processed file to the given local directory.
     * Files are processed according to {@link #getVideoParameters()}
     * May be called concurrent with another processVideo
     * @param inputVideo the video to process
     * @param orientation the orientation of the resulting video
     * @param outputDir The output directory 
     * @return the processed video output file 
     * @throws IOException if something goes wrong
     * @throws OperationAbortedException if operation has been aborted
     *
     */
    public File processVideo(File inputVideo, Orientation orientation, File outputDir) throws IOException,  OperationAbortedException {
        // Not supported by this implementation
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Process a given file and write processed file to the given local directory.
     * Files are processed according to getVideoParameters()
     * May be called concurrent with another processVideo
     * @param inputVideo the video to process
     * @param orientation the orientation of the resulting video
     * @param clipStart The start of the clip in the video, or null to start at the beginning
     * @param clipLength The length of the clip in the video, or null for whole video
     * @param outputDir The output directory 
     * @return the processed video output file 
     * @throws IOException if something goes wrong
     * @throws OperationAbortedException if operation has been aborted
     *
     *
     */
    public File processVideo(File inputVideo, Orientation orientation, TimeCode clipStart, TimeCode clipLength, File outputDir) throws IOException,  OperationAbortedException {
        // Not supported by this implementation
        throw new UnsupportedOperationException("Not supported yet.");
    }
   
    
    /**
     * Creates a thumbnail image from a the given video file.
     * May be called concurrent with another processVideo
     * 
     * @param inputVideo The video file to produce the thumbnail from
     * @param outputFile The image file to create as thumbnail 
     * @return Orientation and duration of video and dimension of thumbnail image file
     * @throws IOException if something goes wrong
     * @throws OperationAbortedException if operation has been aborted
     */
    public VideoInfo createThumbnailFile(File inputVideo, File outputFile) throws IOException,  OperationAbortedException {
        return createThumbnailFile(inputVideo, outputFile, 1);
    }

    /**
     * Creates a thumbnail image from a the given video file.
     * May be called concurrent with another processVideo
     * 
     * @param inputVideo The video file to produce the thumbnail from
     * @param outputFile The image file to create as thumbnail 
     * @param secsFromStart The second in the video to extract the thumbnail image from
     * @return Orientation and duration of video and dimension of thumbnail image file
     * @throws IOException if something goes wrong
     * @throws OperationAbortedException if operation has been aborted
     */
    public VideoInfo createThumbnailFile(File inputVideo, File outputFile, int secsFromStart) throws IOException,  OperationAbortedException {
        // Not supported by this implementation
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Creates a thumbnail image from a the given video file.
     * May be called concurrent with another processVideo
     * 
     * @param inputVideo The video file to produce the thumbnail from
     * @param outputFile The image file to create as thumbnail 
     * @param timeFromStart The time from start of the video to extract the thumbnail image from
     * @return Orientation and duration of video and dimension of thumbnail image file
     * @throws IOException if something goes wrong
     * @throws OperationAbortedException if operation has been aborted
     */
    public VideoInfo createThumbnailFile(File inputVideo, File outputFile, TimeCode timeFromStart) throws IOException,  OperationAbortedException {
        // Not supported by this implementation
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Abort the rendering (or any others in process) of videos if running at the moment.
     */
    public void abortProcessing() {
        this.aborted = true;
    }

    /**
     * Reset the flag that {@link #abortProcessing()} sets,
     * so that all files will be processed again
     */
    public void resetAbortedState() {
        this.aborted = false;
    }

    /**
     * Allows checking a operation has been aborted
     * @return If an operation has been aborted using {@link #abortProcessing()}
     */
    public boolean isAborted() {
        return aborted;
    }

    /**
     * Whether this video processor should prompt for acceptance of
     * additional download.
     *
     * @return Whether this video processor should prompt for acceptance of
     * additional download.
     */
    public boolean isAllowPrompting() {
        return allowPrompting;
    }

    /**
     * Whether this video processor should prompt for acceptance of
     * additional download.
     *
     * @param allowPrompting Whether this video processor should prompt for acceptance of
     *                       additional download.
     */
    public void setAllowPrompting(boolean allowPrompting) {
        this.allowPrompting = allowPrompting;
    }
    

    /**
     * VideoProcessor that uses ffmpeg for video processing
     *
     */
    static class FfmpegVideoProcessor extends VideoProcessor {
    
        private AlbumBean engine;
        
        
        private Process process;
        
        
        private static final int MIN_KEYFRAME_INTERVAL = 15; // In seconds

        
        UserDecision userDecision;
        

        public FfmpegVideoProcessor(AlbumBean engine) {
            this.engine = engine;
        }

        @Override
        public boolean isFormatSupported(String ext) {
            if (!isEnabled()) {
                return false;
            }
            boolean supported = Config.getConfig().getSupportedVideoFormats().contains(ext.toLowerCase());
            // Make sure ffmpeg's installed
            return supported && isExecutableInstalled();
        }

        @Override
        public boolean isProcessing() {
            return process!=null;
        }
        
        @Override
        public void abortProcessing() {
            super.abortProcessing();
            if (process!=null) {
                process.destroy();
            }
        }

        @Override
        public String getOutputName(String inputName) {
            return getVideoResolution()==VideoResolution.noProcessing ? inputName : IO.baseName(inputName)+".mp4";
        }

        @Override
        public File getOutputVideoFile(File inputVideo, File outputDir) {
            if (getVideoResolution()==VideoResolution.noProcessing) {
                return new File(new File(outputDir, engine.getCloseupDirectory()),inputVideo.getName());
            } else {
                return new File(new File(outputDir, engine.getCloseupDirectory()),IO.baseName(inputVideo)+".mp4");
            }
        }
    
        private Orientation getOrientationFromOutput(String output) {
            Iterator<String> lines = output.lines().iterator();
            while (lines.hasNext()) {
                String[] tokens = lines.next().split(":");
                if (tokens.length==2 && tokens[0].trim().equals("rotate")) {
                    int degrees = Integer.parseInt(tokens[1].trim());
                    Orientation orientation;
                    switch (degrees) {
                        case 0:
                            orientation = Orientation.normal;
                            break;
                        case 90:
                            orientation = Orientation.left;
                            break;
                        case 180:
                            orientation = Orientation.upsideDown;
                            break;
                        case 270:
                            orientation = Orientation.right;
                            break;
                        default:
                            orientation = null;
                            break;
                    }
                    return orientation;
                }
            }
            return null;
        }
        
        
        private TimeCode getDurationFromOutput(String output) {
            //  Duration: 00:00:26.20,
            Iterator<String> lines = output.lines().iterator();
            try {
                while (lines.hasNext()) {
                    String line = lines.next().trim();
                    if (line.startsWith("Duration:")) {
                        return new TimeCode(line.substring("Duration:".length()));
                    }
                }
            } catch (IllegalArgumentException ex) {
                System.err.println(ex);
            }
            return null;
        }
        
        private Integer getFPSFromOutput(String output) {
            Iterator<String> lines = output.lines().iterator();
            try {
                while (lines.hasNext()) {
                    String line = lines.next().trim();
                    if (line.startsWith("Stream") && line.contains("fps")) {
                        /* Stream #0:0(und): Video: h264 (Main) (avc1 / 0x31637661), yuv420p, 640x360, 349 kb/s, 24 fps, 24 tbr, 24 tbn, 48 tbc (default) */
                        int fpsIndex = line.indexOf("fps");
                        int start;
                        for (start = fpsIndex-1; start >0; start--) {
                            char c = line.charAt(start);
                            if (!(Character.isWhitespace(c) || Character.isDigit(c) || c == '.')) {
                                break;
                            }
                        }
                        // Frame rates may be fractional, such as 29.97
                        return (int) Math.round(Double.parseDouble(line.substring(start + 1, fpsIndex).trim()));
                    }
                }
            } catch (NumberFormatException ex) {
                System.err.println(ex);
            }
            return null;
        }
        
        private static String skipParenthesis(String s) {
            StringBuilder buf = new StringBuilder();
            
            int level = 0;
            for (char c : s.toCharArray()) {
                if (c=='(') {
                    level++;
                } else if (c==')') {
                    level--;
                }
                if (level<=0) {
                    buf.append(c);
                }
            }
            return buf.toString();
        }
        
        @Override
        public VideoProcessor.VideoInfo createThumbnailFile(File inputVideo, File outputFile, int secsFromStart) throws IOException,  OperationAbortedException {
            return createThumbnailFile(inputVideo, outputFile, new TimeCode(secsFromStart));
        }
        
        @Override
        public synchronized VideoProcessor.VideoInfo createThumbnailFile(File inputVideo, File outputFile, TimeCode timeFromStart) throws IOException {
            try {
                return doCreateThumbnailFile(inputVideo, outputFile, timeFromStart);
            } catch (IOException ex) {
                // Retry from the start of the video
                return doCreateThumbnailFile(inputVideo, outputFile, new TimeCode(0));
            }
        }
        
        private VideoProcessor.VideoInfo doCreateThumbnailFile(File inputVideo, File outputFile, TimeCode timeFromStart) throws IOException {
            if (timeFromStart==null) {
                timeFromStart = new TimeCode(1);
            }
            File targetFile = new File(outputFile.getParentFile(), IO.baseName(outputFile)+".jpg");
            // Always write to a temp file first
            File tmpFile = File.createTempFile("videoslide-", ".jpg");
            tmpFile.delete();
            File exe = getExecutable();
            List<String> args = new ArrayList<>();
            args.add(exe.getAbsolutePath());
            if (timeFromStart.getSecs()>MIN_KEYFRAME_INTERVAL) {
                // Seek close to the position before opening the input, then seek the rest accurately
                args.add("-ss");
                TimeCode earlier = new TimeCode(timeFromStart.getSecs()-MIN_KEYFRAME_INTERVAL);
                args.add(earlier.toString());
                timeFromStart.setSecs(timeFromStart.getSecs()-earlier.getSecs());
            }
            args.add("-i");
            args.add(inputVideo.getAbsolutePath());
            args.add("-vf"); 
            // Set sample aspect ratio to 1
            args.add("scale=iw*sar:ih");
            args.add("-an");
            args.add("-ss");
            args.add(timeFromStart.toString()); 
            args.add("-vframes");
            args.add("1");
            args.add(tmpFile.getAbsolutePath());
            Debug.log("Executing " + toCommandLine(args));
            Process process = new ProcessBuilder().command(args).start();
            AsyncStreamReader stdOutReader = new AsyncStreamReader(process.getInputStream(), null, "StdOut");
            AsyncStreamReader stdErrReader = new AsyncStreamReader(process.getErrorStream(), null, "StdErr");
            
            try {
                stdOutReader.start();
                stdErrReader.start();
                process.waitFor();
                stdOutReader.join();
                stdErrReader.join();
                
                if (process.exitValue() != 0) {
                    throw new IOException("Error during video thumbnail creation for " + inputVideo
                            +".\nffmpeg process terminated abnormally with code " + process.exitValue() + ":\n"
                            + stdErrReader.getBuffer());
                } else if (!tmpFile.exists()) {
                    throw new IOException("Error during video thumbnail creation for " + inputVideo
                            +".\nffmpeg process reports: " + stdErrReader.getErrorLine());
                } else {
                    IO.copyFile(tmpFile, targetFile, true);
                    tmpFile.delete();
                    Tracer.getInstance().trace("processed video thumbnail");
                }
                Orientation o = getOrientationFromOutput(stdErrReader.getBuffer());
                Integer fps = getFPSFromOutput(stdErrReader.getBuffer());
                TimeCode duration = getDurationFromOutput(stdErrReader.getBuffer());
                if (o == null) {
                    o = Orientation.normal;
                }
                Dimension dim = getDimensionFromOutputFile(targetFile);
                return new VideoInfo(o, duration, fps, dim);
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            } finally {
                stdOutReader.abort();
                stdErrReader.abort();
            }
        }
        
        /**
         * The command line parameters to use when converting videos
         * @return The parameters, never null, or an empty parameter list for the defaults 
         */
        @Override
        public Parameters getVideoParameters() {
            Parameters vp = this.videoParameters;
            if (vp==null) {
                vp = this.videoParameters = new Parameters();
                vp.add("-y", "");
                
                vp.add("-i", "$inputPath");

                if (videoResolution!=VideoResolution.original) {
                    vp.add("-vf",
                            // Denoise
                            "hqdn3d=1.5:1.5:6:6,"
                            // libx264 requires that width and height are divisible by 2, so we set them to twice the calculated ratio.
                            + "scale=min(iw\\,trunc(iw*min($videoWidth/iw\\,$videoHeight/ih)*0.5)*2):min(ih\\,trunc(ih*min($videoWidth/iw\\,$videoHeight/ih)*0.5)*2),"
                            // Sharpen
                            + "unsharp=3:3:1.0:3:3:0.0,"
                            // Reproduce any rotation explicitly
                            + "$normalizeOrientation");
                } else {
                    // Keep original size
                    vp.add("-vf",
                            "$normalizeOrientation");
                }
                vp.add("-ss", "$clipStart");
                vp.add("-t", "$clipLength");
                vp.add("-threads", "0");
                vp.add("-b:a", "96k");
                vp.add("-ac", "2");
                vp.add("-ar", "44100");
                vp.add("-vcodec", "libx264");
                vp.add("-crf", "$videoQuality");
                // Remove rotate metadata, since rotation is applied by the filter
                vp.add("-metadata:s:v:0", "rotate=0");
                // Place the moov atom at the front of the file
                vp.add("-movflags", "faststart");
                vp.add("-pix_fmt", "yuv420p");

                vp.add("$outputPath", "");
            }
            return vp;
        }
        
        /**
         * The command line parameters to use when converting videos.
         * @param videoParameters The parameters, never null, or an empty parameter list for the defaults
         */
        @Override
        public void setVideoParameters(Parameters videoParameters) {
            if (videoParameters!=null && videoParameters.isEmpty()) {
                videoParameters=null;
            }
            this.videoParameters = videoParameters;
            if (videoParameters!=null && "libvo_aacenc".equals(videoParameters.get("-acodec"))) {
                videoParameters.remove("-acodec");
            }
        }

        @Override
        public File processVideo(File inputVideo, Orientation orientation, File outputDir) throws IOException,  OperationAbortedException {
            return processVideo(inputVideo, orientation, null, null, outputDir);
        }
        
        @Override
        public File processVideo(File inputVideo, Orientation orientation, TimeCode clipStart, TimeCode clipLength, File outputDir) throws IOException,  OperationAbortedException {
            File outputVideo = getOutputVideoFile(inputVideo, outputDir);
            outputVideo.getParentFile().mkdir();
            if (getVideoResolution()==VideoResolution.noProcessing) {
                IO.copyFile(inputVideo, outputVideo, !engine.isAppendImages(), Config.getConfig().isUseHardLinks());
                return outputVideo;
            }
            // Only allow one encoding process at a time
            synchronized (FfmpegVideoProcessor.class) {
                if (isAborted()) {
                    throw new OperationAbortedException();
                }
                if (outputVideo.equals(inputVideo)) {
                    System.err.println("Skipping processing of " + inputVideo.getName()+". Processing would overwrite original video. Don't output to image directory.");
                    return outputVideo;
                }
                outputVideo.delete();
                File exe = getExecutable();
                List<String> args = prepareArguments(exe, inputVideo, orientation, clipStart, clipLength, outputVideo);
                Debug.log("Executing " + toCommandLine(args));
                process = new ProcessBuilder().command(args).start();
                Process myProcess = process;
                
                AsyncStreamReader stdOutReader = new AsyncStreamReader(process.getInputStream(), clipLength, "StdOut");
                AsyncStreamReader stdErrReader = new AsyncStreamReader(process.getErrorStream(), clipLength, "StdErr");
                stdErrReader.setMonitor(monitor);
                try {
                    stdOutReader.start();
                    stdErrReader.start();
                    myProcess.waitFor();
                    stdErrReader.join();
                    
                    if (myProcess.exitValue() != 0) {
                        outputVideo.delete();
                        if ( ! stdErrReader.isAborted() && ! isAborted()) {
                            System.err.println("Error during ffmpeg video processing:\n"+stdErrReader.getBuffer());
                            throw new IOException("Error during video creation. Please review video settings. " +
                                    "\nffmpeg process terminated abnormally with code " +
                                    process.exitValue() + ":\n" + stdErrReader.getErrorLine());
                        }
                    }
                    if (stdErrReader.isAborted() || isAborted()) {
                        throw new OperationAbortedException();
                    }
                    Tracer.getInstance().trace("processed video");
                } catch (InterruptedException ex) {
                    ex.printStackTrace(System.out);
                    throw new IOException(ex);
                } finally {
                    process = null;
                    stdOutReader.abort();
                    stdErrReader.abort();
                }
            }
            return outputVideo;
        }

        /**
         * Returns an MD5 hash of
         * {@link #getVideoParameters()}
         * @return an MD5 hash of
         * {@link #getVideoParameters()} to determine whether video files need to be re-processed
         */
        @Override
        public String getVideoSettingsHash() {
            return DigestUtil.md5(getVideoParametersAsString());
        }
        
        private String getVideoParametersAsString() {
            return toCommandLine(prepareArguments(null, null, Orientation.normal, null, null, null));
        }
        
        private static String toCommandLine(List<String> args) {
            return String.join(" ", args);
        }

        /**
         * Get command line arguments for ffmpeg
         * @param executable Null to skip the executable (resulting in a parameter-only string)
         * @param inputVideo The input video
         * @param orientation The orientation of the output video
         * @param clipStart The time in the input video to start at
         * @param clipLength The duration of the video, or null for whole video
         * @param outputVideo The output video to create
         * @return Command line arguments for ffmpeg
         */
        private List<String> prepareArguments(File executable, File inputVideo, Orientation orientation,
                                              TimeCode clipStart, TimeCode clipLength, File outputVideo) {
            String inputPath = "";
            String outputPath ="";

            List<String> args = new ArrayList<>();
            Replacer r = new Replacer();

            if (inputVideo!=null && outputVideo!=null) {
                inputPath = inputVideo.getAbsolutePath();
                outputPath =outputVideo.getAbsolutePath();
                r.add("$fileName", inputVideo.getName());
                r.add("$label", IO.baseName(inputVideo));
                r.add("$inputDirectory", inputVideo.getParentFile().getAbsolutePath());
                r.add("$outputDirectory", outputVideo.getParentFile().getAbsolutePath());
            }
            r.add("$projectPath", engine.getDirectory());
            r.add("$inputPath", inputPath);
            r.add("$outputPath", outputPath);
            r.add("$videoQuality", ""+(40 - 24 * videoQuality / 100)); 
            boolean rotated = orientation == Orientation.left || orientation == Orientation.right;
            r.add("$videoWidth", ""+(rotated ? videoResolution.getHeight() : videoResolution.getWidth()));
            r.add("$videoHeight", ""+(rotated ? videoResolution.getWidth() : videoResolution.getHeight()));
            r.add("$normalizeOrientation", normalize(orientation));
            r.add("$clipStart", clipStart!=null ? clipStart.toString() : "");
            r.add("$clipLength", clipLength!=null ? clipLength.toString() : "");
            if (executable!=null) {
                args.add(executable.getAbsolutePath());
            }
            Parameters params = getVideoParameters();
            boolean codecPresent = params.containsKey("-acodec");
            for (Map.Entry<String,String> e : params) {
                String key = r.replace(e.getKey()).trim();
                String value = r.replace(e.getValue()).trim();
                if ("-vf".equals(key) || "-ss".equals(key) || "-t".equals(key)) {
                    // Don't pass these options without a value
                    if (value.length() == 0) {
                        continue;
                    }
                    // Remove a trailing comma left by an empty filter
                    if (value.endsWith(",")) {
                        value = value.substring(0, value.length()-1);
                    }
                }
                if (key.length()>0) {
                    args.add(key);
                }
                if (value.length()>0) {
                    args.add(value);
                }
                // Parameter-only string: add the default audio codec unless one is given
                if (executable==null) {
                    if ( ! codecPresent && key.equals("-threads")) {
                        args.add("-acodec");
                        args.add("libvo_aacenc");
                    }
                }
            }
            return args;
        }
        
        /** 
         * Get the ffmpeg filter that turns a video with the given orientation into normal orientation
         *
         * @param orientation The orientation of the video
         * @return The filter, or an empty string if none is needed
         */
        private String normalize(Orientation orientation) {
            String s;
            switch (orientation) {
                case left:
                    s = "transpose=1";
                    break;
                case right:
                    s = "transpose=2";
                    break;
                case upsideDown:
                    s = "hflip,vflip";
                    break;
                default:
                    s = "";
                    break;
            }
            return s;
        }

        private Dimension getDimensionFromOutputFile(File imageFile) throws IOException {
            FileFilters.BasicImageInfo ii = FileFilters.getBasicImageInfo(imageFile);
            return ii.getSize();
        }
        

        static enum UserDecision {closed, disabled, add}

        private File getExecutable() throws IOException, OperationAbortedException, DisabledException {
            File exe = new File(MiniConfig.getMiniConfig().configDir, "bin/" + 
                    (Platform.isWindows() ? "ffmpeg.exe" : "ffmpeg"));
            if ( ! exe.exists()) {
                synchronized (FfmpegVideoProcessor.class) {
                    if ( ! exe.exists()) {
                        final MileNixFrame window = MileNixContext.getInstance().getFrame();
                        if (window == null || !isAllowPrompting()) {
                            throw new OperationAbortedException();
                        }
                        try {
                            Runnable r = () -> {
                                int res = JOptionPane.showOptionDialog(window, Msg.get("ui.videoSupportInfo"),
                                        Msg.get("prefs.videoSupport"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                                        null, new Object[]{Msg.get("add"), Msg.get("ui.disable")}, Msg.get("add"));
                                switch (res) {
                                    case JOptionPane.CLOSED_OPTION:
                                        userDecision = UserDecision.closed;
                                        break;
                                    case JOptionPane.YES_OPTION:
                                        userDecision = UserDecision.add;
                                        break;
                                    case JOptionPane.NO_OPTION:
                                        userDecision = UserDecision.disabled;
                                        setEnabled(false);
                                        window.preferencesWindow.videoSupported.setSelected(false);
                                        window.preferencesWindow.savePreferences();
                                        JOptionPane.showMessageDialog(window, Msg.get("ui.videoSupportDisabledInfo"),
                                                Msg.get("prefs.videoSupport"), JOptionPane.INFORMATION_MESSAGE);
                                        break;
                                }
                            };
                            if (SwingUtilities.isEventDispatchThread()) {
                                r.run();
                            } else {
                                // Not on the event dispatch thread: assume that video support is wanted
                                userDecision = UserDecision.add;
                            }
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                        switch (userDecision) {
                            case closed:
                                // Neither add nor disable - abort
                                setEnabled(false);
                                throw new OperationAbortedException();
                            case disabled:
                                throw new DisabledException();
                            case add:
                                String statusText = Msg.get("ui.downloadingVideoSupport", "downloads.example");
                                System.out.println(statusText);
                                exe.getParentFile().mkdir();
                                if (SwingUtilities.isEventDispatchThread()) {
                                    SlowOperation so = new SlowOperation() {
                                        @Override
                                        public void operation() throws Throwable {
                                            downloadExecutable(exe);
                                        }

                                        @Override
                                        public void abort() {
                                            interrupt();
                                            dialog.setVisible(false);
                                        }
                                    };
                                    try {
                                        so.launch(window, Msg.get("ui.downloadingVideoSupport", "downloads.example"),
                                                Msg.get("prefs.videoSupport"));
                                    } catch (Throwable ex) {
                                        if (ex instanceof IOException) {
                                            throw (IOException) ex;
                                        }
                                        throw new RuntimeException(ex);
                                    }
                                } else {
                                    if (window != null) {
                                        window.progressSpinner.workStarted();
                                        window.statusBar.pushText(statusText);
                                    }
                                    try {
                                        downloadExecutable(exe);
                                        SwingUtilities.invokeLater(() -> window.albumExplorer.refreshAction.actionPerformed(null)); // refresh
                                    } finally {
                                        if (window != null) {
                                            window.progressSpinner.workDone();
                                            window.statusBar.popText(statusText);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
            }
            return exe;
        }
        
        private void downloadExecutable(File exe) throws IOException {
            try {
                IO.downloadZipFile(getExecutableURL("ffmpeg.zip"), exe.getParentFile());
            } catch (IOException ex) {
                try {
                    IO.downloadFile(getExecutableURL(Platform.isWindows() ? "ffmpeg.exe" : "ffmpeg"), exe.getParentFile());
                } catch (IOException fallbackEx) {
                    exe.delete();
                    throw fallbackEx;
                }
            }
            if (exe.length() < 5 * 1024 * 1024) {
                exe.delete();
                throw new IOException("Problem downloading video support from downloads.example. Please try again later");
            }
            exe.setExecutable(true);
        }

        private URL getExecutableURL(String fileName) {
            String os = System.getProperty("os.name");
            String arch = System.getProperty("os.arch");
            StringTokenizer tokens = new StringTokenizer(os);
            os = tokens.nextToken(); // Only use first word, i.e. "Windows" from "Windows Vista"
            try {
                return new URL(MileNixSite.getInstance().getBinariesUrl() + "/" + os + "/" + arch + "/" + fileName);
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
        }
        
        private boolean isExecutableInstalled() {
            try {
                getExecutable();
                return true;
            } catch (IOException ex) {
                setEnabled(false);
                Debug.showErrorDialog(null, ex);
                ex.printStackTrace(System.err);
            }  catch (OperationAbortedException ex) {
                // Ignore
            } catch (VideoProcessor.DisabledException e) {
                // Ignore
            }
            return false;
        }
    }
    
    
    @SuppressWarnings("serial")
    private static class DisabledException extends RuntimeException {
        
    }

    /* Class to handle StdOut and StdErr streams of a Process */
    private static class AsyncStreamReader extends Thread {

        private StringWriter buffer;  // The stream output
        String lastLine;
        private TimeCode clipLength;
        private InputStream inputStream;
        private String threadId;
        private boolean aborted =  false;
        private ProgressMonitor monitor;
        private Pattern pattern = Pattern.compile("(\\w+)=\\s*([^\\s]+)");

        public ProgressMonitor getMonitor() {
            return monitor;
        }

        public void setMonitor(ProgressMonitor monitor) {
            this.monitor = monitor;
        }

        /**
         * Constructor
         *
         * @param inputStream     The input stream to read from
         */
        public AsyncStreamReader(InputStream inputStream, TimeCode clipLength, String threadId) {
            super(threadId);
            this.inputStream = inputStream;
            this.clipLength = clipLength;
            this.buffer = new StringWriter();
            this.threadId = threadId;
        }

        public String getBuffer() {
            return buffer.toString();
        }

        /**
         * Get the last line read from the stream.
         *
         * @return The last line read from the stream.
         */
        public String getErrorLine() {
            return lastLine;
        }
        
        @Override
        public void run() {
            try {
                readCommandOutput();
            } catch (OperationAbortedException ex) {
                aborted = true;
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
                System.err.println("Could not read command output: "+ex);
            }
        }

        /**
         * Read the given process' stdout or stderr
         *
         * @throws IOException If something goes wrong
         */
        private void readCommandOutput() throws IOException {
            long progressMillis = 0;
            PrintWriter out;
            try (BufferedReader bufOut = new BufferedReader(new InputStreamReader(inputStream))) {
                out = new PrintWriter(buffer);
                String line = null;
                long durationMillis = -1;
                while ( ! aborted && (line = bufOut.readLine()) != null) {
                    lastLine = line;
                    out.println(line);
                    Debug.log(line);

                    // Try to monitor progress
                    line = line.trim();
                    if (line.startsWith("Duration:") && durationMillis == -1) {
                        durationMillis = toMillis(line.split(" |,")[1]);
                    }
                    // A clip length overrides the reported duration
                    if (clipLength!=null) {
                        durationMillis = clipLength.asMillis();
                    }
                    //  frame=   13 fps=0.0 q=29.0 size=       0kB time=0.43 bitrate=   1.0kbits/s dup=511 drop=0
                    if (line.startsWith("frame=")) {
                        try {
                            Map<String, String> map = new HashMap<>();
                            Matcher matcher = pattern.matcher(line);
                            while (matcher.find()) {
                                String key = matcher.group(1);
                                String value = matcher.group(2);
                                map.put(key, value);
                            }
                            long time = toMillis(map.get("time"));
                            if (time>0) {
                                progressMillis = time;
                            }
                            if (monitor != null) {
                                if (progressMillis > durationMillis) {
                                    progressMillis = durationMillis;
                                }
                                String speed = map.get("speed");
                                if ("N/A".equals(speed)) {
                                    speed=null;
                                }
                                monitor.progress(new ProgressInfo(progressMillis, durationMillis, speed));
                            }
                        } catch (NumberFormatException ex) {
                            System.err.println("Can't parse ffmpeg status line: "+line);
                        }
                    }
                }

            }
            out.close();
        }

        /**
         * Turn "00:01:02.08" into 60000+2000+80
         *
         * @param hhmmssdd The time as hours:minutes:seconds, or "N/A"
         * @return The time in milliseconds, or -1 for "N/A"
         */
        private long toMillis(String hhmmssdd) {
            if ("N/A".equals(hhmmssdd)) {
                return -1;
            }
            StringTokenizer tokens = new StringTokenizer(hhmmssdd, ":");
            long millis = 3600 * 1000 * Integer.parseInt(tokens.nextToken());
            millis += 60 * 1000 * Integer.parseInt(tokens.nextToken());
            millis += (long) (1000 * Float.parseFloat(tokens.nextToken()));
            return millis;
        }

        public boolean isAborted() {
            return aborted;
        }
        
        public void abort() {
            aborted = true;
        }
    }
}
