/*
 * Modal panel for one album object's audio attachment: the user can attach a music file, delete
 * it, play it back or record a new clip from the microphone. While the panel is active, a
 * background worker keeps the microphone line open and streams its samples through a VU stream
 * that drives the meter. Pressing record only gives that stream an MP3 output. Stopping closes the
 * line, which ends the blocking write, attaches the MP3 and starts a new listening round. Playback
 * uses a JavaFX media player whose callbacks are passed back to the Swing thread to toggle the
 * other actions, and close() stops both paths and detaches the property listener.
 */
package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.milenix.component.JVUMeter;
import net.milenix.util.MonitoredWorkQueue;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JModalPanel;
import se.dradedex.component.JSmartToggleButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.SmartAction;
import se.dradedex.dnd.FileDropEvent;
import se.dradedex.dnd.FileDropListener;
import se.dradedex.dnd.JFileDropPanel;
import se.dradedex.io.MP3OutputStream;
import se.dradedex.io.SkipBytesOutputStream;
import se.dradedex.io.VUOutputStream;
import se.dradedex.io.WaveRecodingOutputStream;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class JAudioClipPanel extends JModalPanel<MileNixFrame> implements
		FileDropListener {

	private final AlbumObject ao;

	private final Attachments att;

	/**
	 * Recording target, named after the album object's file plus ".mp3" in the attachments
	 * directory; the worker attaches it once a round in which recording was started has ended.
	 */
	private File mp3File;

	private Media media;

	private MediaPlayer mediaPlayer;

	/**
	 * Shared by the chooser and by drag and drop, so a dropped file is taken only if it has one of
	 * these extensions, in any letter case.
	 */
	private final static FileNameExtensionFilter fileFilter = new FileNameExtensionFilter(
			"Music files", "mp3", "m4a", "wav", "aif", "aiff");

	private static FileChooser musicChooser;

	/**
	 * Container type for the live microphone stream; these bytes reach the MP3 encoder only after
	 * record has given the VU stream an output.
	 */
	AudioFileFormat.Type fileType = AudioFileFormat.Type.AU;

	/**
	 * Volatile because the worker thread sets it while stopAction and close() on the Swing thread
	 * stop and clear it; closing it is what ends the worker's blocking write.
	 */
	volatile TargetDataLine line;

	SwingWorker<File, Void> recorder;

	JFileDropPanel contentPanel = new JFileDropPanel(new RiverLayout());

	@Text("ui.record")
	@Icon("16x16/record.svg")
	SmartAction recordAction = new SmartAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The toggle has already flipped, so selected means start recording and unselected
			// means stop through stopAction.
			if (recordButton.isSelected()) {
				playAction.setEnabled(false);
				attachAction.setEnabled(false);
				deleteAction.setEnabled(false);
				try {
					mp3File = new File(att.getAttachmentsDir(true), IO
							.baseName(ao.getFile())
							+ ".mp3");
					mp3File.getParentFile().mkdirs();

					MP3OutputStream mp3Stream = new MP3OutputStream(
							getAudioFormat(), new FileOutputStream(mp3File));

					// Until now the worker's samples only feed the meter; giving the VU stream an
					// output sends the same live samples into the encoder, and the worker later
					// checks for this non-null output to decide whether to attach the file.
					vuStream.setOut(mp3Stream);

					vuMeter.setEnabled(true);

				} catch (FileNotFoundException ex) {
					// Untoggle so the button does not show recording when no file could be opened.
					recordButton.setSelected(false);
					Debug.showErrorDialog(window, ex);
				}
			} else
				stopAction.actionPerformed(e);
		}
	};

	@Text("ui.play")
	@Icon("16x16/start.svg")
	Action playAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (playButton.isSelected()) {
				// Only one player at a time: any earlier player is stopped before a new one
				// replaces it.
				if (mediaPlayer != null)
					mediaPlayer.stop();
				File audioClipFile = att.get(Attachments.Type.AUDIO);
				if (audioClipFile != null && audioClipFile.exists()) {
					String msg = Msg.get("ui.playingName", audioClipFile
							.getName());
					try {
						window.statusBar.pushText(msg);
						MediaPlayer player = new MediaPlayer(new Media(audioClipFile
								.toURI().toString()));
						mediaPlayer = player;
						// JavaFX calls these handlers on its own thread, so each one is moved onto
						// the Swing event thread before it touches actions or the status bar.
						mediaPlayer.setOnPlaying(() -> SwingUtilities.invokeLater(() -> {
							recordAction.setEnabled(false);
							attachAction.setEnabled(false);
							deleteAction.setEnabled(false);
						}));
						mediaPlayer.setOnEndOfMedia(() -> SwingUtilities.invokeLater(() -> {
							playButton.setSelected(false);
							recordAction.setEnabled(true);
							attachAction.setEnabled(true);
							deleteAction.setEnabled(true);
							window.statusBar.popText(msg);
							// Dispose only if no newer player has replaced this one meanwhile;
							// otherwise the player now in use would be torn down.
							if (mediaPlayer == player)
								unloadMedia();
						}));
						mediaPlayer.setOnStopped(() -> SwingUtilities.invokeLater(() -> {
							recordAction.setEnabled(true);
							attachAction.setEnabled(true);
							deleteAction.setEnabled(true);
							window.statusBar.popText(msg);
							if (mediaPlayer == player)
								unloadMedia();
						}));
						mediaPlayer.play();
					} catch (MediaException ex) {
						// Undo the toggle and the pushed status text, since no playback callback
						// will do it.
						playButton.setSelected(false);
						window.statusBar.popText(msg);
						Debug.showErrorDialog(window, ex);
					} catch (RuntimeException ex) {
						playButton.setSelected(false);
						window.statusBar.popText(msg);
						Debug.showErrorDialog(window, ex);
					}
				}
			} else
				stopAction.actionPerformed(e);
		}
	};

	@Text("ui.stop")
	@Icon("16x16/stop.svg")
	Action stopAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			attachAction.setEnabled(true);
			deleteAction.setEnabled(true);
			if (mediaPlayer != null)
				mediaPlayer.stop();
			if (line != null) {
				line.stop();
				line.close();
				line = null;
				vuMeter.setEnabled(false);
			}
		}
	};

	@ToolTipText("ui.attachFile")
	@Icon("16x16/add2.svg")
	Action attachAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			attachAudioClip();
		}
	};

	@ToolTipText("edit.delete")
	@Icon("16x16/delete.svg")
	Action deleteAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			att.set(null, Attachments.Type.AUDIO);
		}
	};

	JButton attachButton = new JButton(attachAction);

	JButton deleteButton = new JButton(deleteAction);

	JSmartToggleButton recordButton = new JSmartToggleButton(recordAction);

	JSmartToggleButton playButton = new JSmartToggleButton(playAction);

	JLabel titleLabel = new JLabel(Msg.get("ui.audioClip"));

	JLabel fileLabel = new JLabel();

	PropertyChangeListener audioClipListener = pce -> updateUIState();

	VUOutputStream vuStream;

	/**
	 * Scaled to the 16-bit sample range, which matches the recording format's sample size.
	 */
	JVUMeter vuMeter = new JVUMeter(Short.MAX_VALUE);

	/**
	 * Written by close() on the Swing thread and read by the worker, so a line opened after
	 * closing is shut at once and done() starts no new round.
	 */
	volatile boolean closed;

	/**
	 * Releases the player's native resources and drops the reference; callers have stopped the
	 * player first, or it has reached its end.
	 */
	private void unloadMedia() {
		if (mediaPlayer != null) {
			mediaPlayer.dispose();
			mediaPlayer = null;
			System.gc();
		}
	}

	public JAudioClipPanel(AlbumObject ao, final MileNixFrame window) {
		super(window);
		this.ao = ao;
		// The cast means this panel only works with AlbumObjectImpl instances.
		att = ((AlbumObjectImpl) ao).getAttachments();
		mp3File = new File(att.getAttachmentsDir(true), IO.baseName(ao
				.getFile())
				+ ".mp3");

		recordButton.setSelectedIcon(Icons.small("record-selected"));
		recordButton.setSelectedText(Msg.get("ui.recording"));
		playButton.setSelectedIcon(Icons.small("stop"));
		playButton.setSelectedText(Msg.get("ui.playing"));

		contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
		contentPanel.addFileDropListener(this);

		Msg.setTexts(this);
		Msg.setIcons(this);

		updateUIState();

		// Removed again in close(), so the album object does not keep a reference to a closed
		// panel.
		ao.addPropertyChangeListener("properties", audioClipListener);

		vuMeter.setEnabled(false);

		contentPanel.add("center", titleLabel);
		contentPanel.add("br hfill", fileLabel);
		contentPanel.add("br left", attachButton);
		contentPanel.add(deleteButton);
		contentPanel.add(recordButton);
		contentPanel.add(playButton);
		contentPanel.add("br center", vuMeter);
		add(contentPanel);

		validate();
	}

	private void updateUIState() {
		File audioClip = att.get(Attachments.Type.AUDIO);
		// A single space keeps the label's height when there is no clip.
		String fileLabelText = audioClip != null ? audioClip.getName() : " ";
		TimeCode audioClipDuration = (TimeCode) ao.getProperties().get(
				"audioClipDuration", null);
		if (audioClipDuration != null)
			fileLabelText += " " + "(" + audioClipDuration.toShortString() + ")";
		fileLabel.setText(fileLabelText);
		// Play and delete depend on an attachment existing; record is left alone because the
		// worker manages it.
		playAction.setEnabled(audioClip != null);
		deleteAction.setEnabled(audioClip != null);
	}

	void activateMike() {
		// Each worker is one listening round that lasts until the line is closed; done() chains
		// the next round, so the microphone stays live for the panel's whole life.
		recorder = new SwingWorker<File, Void>() {

			@Override
			protected File doInBackground() throws Exception {

				AudioFormat format = getAudioFormat();
				DataLine.Info info = new DataLine.Info(TargetDataLine.class,
						format);

				// Fails the worker; done() then disables record and shows this message as its
				// tooltip.
				if (!AudioSystem.isLineSupported(info))
					throw new IllegalStateException(Msg
							.get("ui.noRecordingDeviceAvailable"));

				TargetDataLine mike = (TargetDataLine) AudioSystem.getLine(info);
				// Published before opening, so stopAction or close() can reach the line while it
				// is still being opened.
				line = mike;
				mike.open(format);
				// close() may have run while the line was being fetched and opened; returning here
				// keeps a closed panel from holding the microphone.
				if (closed) {
					mike.close();
					return null;
				}
				mike.start();

				AudioInputStream ais = new AudioInputStream(mike);
				vuStream = new VUOutputStream(format, null);
				vuStream.onRefresh(vu -> vuMeter.setValue(vu.shortValue()));
				try {
					// Blocks until the line is stopped and closed, passing samples through the VU
					// stream the whole time.
					AudioSystem.write(ais, fileType, new SkipBytesOutputStream(
							vuStream, 1024));
				} finally {
					mike.close();
					vuStream.close();
				}
				// The output of vuStream is only set once recording has been
				// started with the record button
				if (vuStream.getOut() != null) {
					File oldClip = att.get(Attachments.Type.AUDIO);
					// Replaces rather than adds: a previous clip under another name is removed
					// first, so only the new recording stays attached.
					if (oldClip != null && !mp3File.equals(oldClip))
						att.set(null, Attachments.Type.AUDIO);
					att.set(mp3File, Attachments.Type.AUDIO);
				}
				return null;
			}

			@Override
			protected void done() {
				// Runs on the Swing thread after each round; clearing recorder and line marks that
				// no round is active.
				playAction.setEnabled(true);
				recorder = null;
				line = null;
				try {
					get();
					if (!closed)
						activateMike(); // Start another recording
				} catch (InterruptedException e) {
				} catch (ExecutionException ex) {
					recordAction.setEnabled(false);
					recordAction.putValue(Action.SHORT_DESCRIPTION, ex
							.getCause().getMessage());
					// Blocking keeps the action disabled, so a missing recording device is
					// reported once and not retried on every round.
					recordAction.setBlocked(true); // Don't do it again
				}
			}
		};
		recorder.execute();
	}

	@Override
	public void activate() {
		super.activate();
		activateMike();
	}

	/**
	 * 16-bit mono at 44,100 Hz gives 2 bytes per frame, so 88,200 bytes per second of sound. The
	 * same format opens the line and configures the MP3 encoder, so these two must stay equal.
	 */
	AudioFormat getAudioFormat() {
		float sampleRate = 44100;
		/*
		 * 8,16
		 */
		int sampleSizeInBits = 16;
		/*
		 * 1,2
		 */
		int channels = 1;
		/*
		 * true,false
		 */
		boolean signed = true;
		/*
		 * true,false
		 */
		boolean bigEndian = true;

		return new AudioFormat(sampleRate, sampleSizeInBits,
				channels, signed, bigEndian);
	}

	public void play() {
		// doClick flips the toggle, so calling this while a clip is playing stops it instead.
		playButton.requestFocusInWindow();
		playButton.doClick();
	}

	@Override
	public void close() {
		// Set first so a worker that is still opening its line sees it and gives up.
		closed = true;
		super.close();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			unloadMedia();
		}
		if (line != null) {
			line.stop();
			line.close();
			line = null;
		}
		ao.removePropertyChangeListener(audioClipListener);
	}

	public void prepareForPlay() {
		playButton.requestFocusInWindow();
	}

	public void prepareForRecord() {
		recordButton.requestFocusInWindow();
	}

	/**
	 * Fields rather than locals, so the queued task and the finally block below share the same
	 * streams.
	 */
	private AudioInputStream ais = null;
	private OutputStream os = null;

	private static boolean isCompressed(File f) {
		// Case-insensitive check, so "song.M4A" counts as compressed and is copied as it is.
		String ext = IO.extensionOf(f).toLowerCase();
		return ext.equals("mp3") || ext.equals("m4a");
	}

	public void attachAudioClip() {
		FileChooser chooser = getMusicChooser();
		if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
			attachAudioClip(chooser.getSelectedFile());
	}

	public void attachAudioClip(File sel) {
		if (sel != null) {
			// With compression on, "take.wav" is stored as "take.mp3"; an mp3 or m4a file, or any
			// file with compression off, keeps its own name.
			File dest = new File(
					att.getAttachmentsDir(true),
					(Config.getConfig().isCompressAudioClips() && !isCompressed(sel)) ? IO
							.baseName(sel) + ".mp3"
							: sel.getName());
			try {
				dest.getParentFile().mkdirs();
				if (Config.getConfig().isCompressAudioClips()
						&& !isCompressed(sel)) {
					MonitoredWorkQueue queue = new MonitoredWorkQueue<>(this,
							Msg.get("ui.compressingAudio"));
					// Sets interrupts off; an abort is instead noticed by the task polling
					// isAborted() after each buffer.
					queue.setAllowInterrupt(false);
					queue.setMessage(sel.getName());
					try {
						// Run first so an unsupported file throws before the output file is
						// opened.
						AudioSystem.getAudioFileFormat(sel);
						ais = AudioSystem.getAudioInputStream(sel);
						AudioFormat inf = ais.getFormat();
						// Same layout as the input but forced to signed PCM, which the recoding
						// stream converts to before the MP3 encoder.
						AudioFormat outf = new AudioFormat(
								AudioFormat.Encoding.PCM_SIGNED, inf
										.getSampleRate(), inf
										.getSampleSizeInBits(), inf
										.getChannels(), inf.getFrameSize(), inf
										.getFrameRate(), inf.isBigEndian(),
								inf.properties());
						os = new WaveRecodingOutputStream(inf, outf,
								new MP3OutputStream(ais.getFormat(),
										new BufferedOutputStream(
												new FileOutputStream(dest))));
						// Progress counts frames, so the maximum is the input's frame length.
						queue.setMaximum((int) ais.getFrameLength());
						queue.submit(() -> {
							byte[] buffer = new byte[256 * 1024];
							int read;
							int currentFrame = 0;
							while ((read = ais.read(buffer)) > 0) {
								os.write(buffer, 0, read);
								// Example: a full 256 KiB read of 16-bit stereo, with 4-byte
								// frames, adds 65,536 frames.
								currentFrame += read
										/ ais.getFormat().getFrameSize();
								queue.setValue(currentFrame);
								if (queue.isAborted())
									throw new OperationAbortedException();
							}
						});
						queue.awaitCompletion();
					} finally {
						// Both streams are closed even if reading or encoding fails, and an
						// aborted run leaves no partial file behind.
						IO.close(ais);
						IO.close(os);
						if (queue.isAborted())
							dest.delete();
					}
					if (!queue.isAborted()) {
						String result = Msg
								.get(
										"ui.compressingResult",
										sel.getName()
												+ " ("
												+ DataSizeFormatter
														.formatBytes(sel
																.length()) + ")",
										dest.getName() + " ("
												+ DataSizeFormatter
														.formatBytes(dest
																.length())
												+ ")");
						window.statusBar.setText(result);
					}
				} else
					IO.copyFile(sel, dest);
				// Attaches only a file that actually exists, so a failed or aborted compression
				// adds nothing.
				if (dest.exists()) {
					File old = att.get(Attachments.Type.AUDIO);
					if (old != null && !dest.equals(old))
						att.set(null, Attachments.Type.AUDIO);
					att.set(dest, Attachments.Type.AUDIO);
				}
			} catch (IOException ex) {
				Debug.showErrorDialog(window, ex);
			} catch (UnsupportedAudioFileException ex) {
				Debug.showErrorDialog(window, ex);
			}
		}
	}

	/**
	 * Created once and shared by all panels, so the last directory used is remembered between
	 * uses.
	 */
	public static FileChooser getMusicChooser() {
		if (musicChooser == null) {
			musicChooser = ChooserFactory.createFileChooser(MileNixContext
					.getInstance().getFrame());
			musicChooser.setFileFilter(fileFilter);

			String myMusicPath = System.getProperty("my.music.path");
			// The starting directory is set only when the chooser has none: the "my.music.path"
			// property if set, else the user's home.
			if (musicChooser.getCurrentDirectory() == null)
				if (myMusicPath != null)
					musicChooser.setCurrentDirectory(new File(myMusicPath));
				else
					musicChooser.setCurrentDirectory(new File(System
							.getProperty("user.home")));
		}
		return musicChooser;
	}

	@Override
	public void filesDropped(FileDropEvent e) {
		// Only the first dropped file is used; folders and other extensions are ignored.
		File f = e.getFirstFile();
		if (f.isFile() && fileFilter.accept(f)) {
			// Stops playback or recording first, so the attachment is not replaced while it is in
			// use.
			stopAction.actionPerformed(null);
			attachAudioClip(f);
		}
	}

}
