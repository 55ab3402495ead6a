/*
 * Provides a dialog panel that creates a web location entry in an album folder. The user types a
 * target URI, and a background worker resolves it. A second worker loads a representing image from
 * an image URL or file, resolved against the folder. Both update actions toggle: pressing while
 * their worker runs cancels it, otherwise they start a new worker, show a spinner and relabel the
 * button to cancel. Results land in shared fields (targetURI, imageURL, image, title,
 * description), and changes are reported to a single listener, which openDialog uses to enable OK.
 * OK writes the location file and creates the album object at insertIndex.
 */
package se.dradedex.milenix;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JFileSelector;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.net.MyAuthenticator;
import se.dradedex.util.Debug;

public class JWebLocationEditPanel extends ControlPanel {

	/**
	 * Each worker is kept so that a second press of the same action can cancel it. A null or
	 * finished worker means a new one may start.
	 */
	SwingWorker updateTargetWorker;
	SwingWorker updateImageWorker;
	/**
	 * Written by both workers off the event thread, then read in done(), getImage and
	 * isValidWebLocation.
	 */
	private BufferedImage image;
	private AlbumObject currentFolder;
	private int insertIndex;

	private Action updateTargetURIAction = new AbstractAction(Msg.get("edit.update")) {

		@Override
		public void actionPerformed(ActionEvent e) {
			// While the previous worker is still running, the press cancels it with interruption
			// instead of starting a second one.
			if (updateTargetWorker != null && !updateTargetWorker.isDone()) {
				updateTargetWorker.cancel(true);
			} else {
				updateTargetWorker = new SwingWorker<WebLocation, Void>() {
					@Override
					protected WebLocation doInBackground() throws Exception {
						String old = JWebLocationEditPanel.this.targetURI;
						URI u = getURI(targetURIField);
						WebLocation wl = new WebLocation(u);
						String resolved = wl.assertResolved().toASCIIString();
						// invokeAndWait blocks the worker until the field text and the change
						// event are handled on the event thread. Only then does the image lookup
						// start.
						SwingUtilities.invokeAndWait(() -> {
							setTargetURI(resolved);
							if (changeListener != null && !old.equals(resolved)) {
								changeListener.propertyChange(new PropertyChangeEvent(JWebLocationEditPanel.this, "targetURL", old, resolved));
							}
						});
						// A relative URI, such as text with no scheme, skips the lookup, so image
						// keeps whatever value it had before.
						if (u.isAbsolute()) {
							image = wl.findRepresentingImage();
						}
						return wl;
					}

					@Override
					protected void done() {
						try {
							JWebLocationEditPanel.this.targetURISpinner.workDone();
							putValue(NAME, Msg.get("edit.update"));
							// get() rethrows a failure of doInBackground as ExecutionException and
							// a cancel as CancellationException, which the catches below separate.
							WebLocation wl = get();
							title = wl.getTitle();
							description = wl.getDescription();
							// The page's image is adopted only when the image field is empty, so a
							// URL the user typed is never overwritten. It then runs the image
							// action as if its button were pressed.
							if (wl.getImageUrl() != null && imageURLField.getText().length() == 0) {
								imageURLField.setText(wl.getImageUrl().toExternalForm());
								updateImageURLAction.actionPerformed(e);
							}
						} catch (CancellationException ignore) {
						} catch (InterruptedException ignore) {
						} catch (ExecutionException ex) {
							// A failed resolve still fires an event, with null values, so the
							// dialog re-checks whether OK may be enabled.
							if (changeListener != null) {
								changeListener.propertyChange(new PropertyChangeEvent(JWebLocationEditPanel.this, "targetURL", null, null));
							}
							Debug.showErrorDialog(JWebLocationEditPanel.this, ex.getCause());
						}
					}
				};
				JWebLocationEditPanel.this.targetURISpinner.workStarted();
				putValue(NAME, Msg.get("cancel"));
				updateTargetWorker.execute();
			}
		}
	};
	private Action updateImageURLAction = new AbstractAction(Msg.get("edit.update")) {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (updateImageWorker != null && !updateImageWorker.isDone()) {
				updateImageWorker.cancel(true);
			} else {
				updateImageWorker = new SwingWorker<BufferedImage, Void>() {
					@Override
					protected BufferedImage doInBackground() throws Exception {
						// Cleared first so that a read that throws leaves image null, not the
						// previous picture, and the dialog then disables OK.
						image = null;
						// The image text is resolved against the folder, and getURL supplies the
						// target, or null when the target is relative or unparseable.
						image = WebLocation.readImage(toURL(imageURLField.getText()), getURL());
						return image;
					}

					@Override
					protected void done() {
						// done() never calls get(), so a failed or cancelled run simply shows
						// whatever image holds at that moment.
						JWebLocationEditPanel.this.imageURLSpinner.workDone();
						putValue(NAME, Msg.get("edit.update"));
						JWebLocationEditPanel.this.imagePanel.setBackgroundImage(image);
						if (changeListener != null) {
							changeListener.propertyChange(new PropertyChangeEvent(JWebLocationEditPanel.this, "image", null, null));
						}
						// imageURL is committed only here, after a run, so the imageURI event
						// compares the last committed text with the current field text.
						String oldImageURI = imageURL;
						imageURL = imageURLField.getText();
						if (changeListener != null && !oldImageURI.equals(imageURL)) {
							changeListener.propertyChange(new PropertyChangeEvent(JWebLocationEditPanel.this, "imageURI", oldImageURI, imageURL));
						}
					}
				};
				JWebLocationEditPanel.this.imageURLSpinner.workStarted();
				putValue(NAME, Msg.get("cancel"));
				updateImageWorker.execute();
			}
		}
	};

	/**
	 * URI.resolve keeps absolute text as it is and resolves relative text under the folder, so
	 * "pics/a.jpg" becomes a file URL inside currentFolder's directory.
	 */
	private URL toURL(String uri) throws MalformedURLException {
		URI base = currentFolder.getFile().toURI();
		return  base.resolve(uri).toURL();
	}

	private PropertyChangeListener changeListener;
	/**
	 * Empty rather than null, because the workers call equals on the old values.
	 */
	private String targetURI = "";
	private String imageURL = "";
	private String title = "";
	private String description = "";
	/**
	 * On focus, an empty field is prefilled with the scheme and selected. Typing a full URL then
	 * replaces the prefix.
	 */
	private JSmartTextField targetURIField = new JSmartTextField(20) {
		{
			addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {
					if(getText().length()==0) {
						setText("http://");
						selectAll();
					}
				}

				@Override
				public void focusLost(FocusEvent e) {
				}
			});
		}
	};
	private JSmartTextField imageURLField = new JSmartTextField(20);
	private JFileSelector imageFileSelector = new JFileSelector(imageURLField);
	private JButton updateTargetURIButton = new JButton(updateTargetURIAction);
	private JButton imageURLButton = new JButton(updateImageURLAction);
	private JProgressSpinner targetURISpinner = new JProgressSpinner();
	private JProgressSpinner imageURLSpinner = new JProgressSpinner();
	private JBackgroundPanel imagePanel = new JBackgroundPanel();

	public String getTargetURI() {
		return targetURI;
	}

	/**
	 * Both setters store the value and show it in the field without firing a change event. The
	 * target worker also calls setTargetURI, through invokeAndWait.
	 */
	public void setTargetURI(String targetURI) {
		this.targetURI = targetURI;
		targetURIField.setText(targetURI);
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
		imageURLField.setText(imageURL);
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
		imagePanel.setBackgroundImage(image);
	}

	public void onChange(PropertyChangeListener listener) {
		this.changeListener = listener;
	}

	/**
	 * Returns null for relative or unparseable target text. This becomes the second argument to
	 * WebLocation.readImage.
	 */
	private URL getURL() {
		try {
			URI u = getURI(targetURIField);
			return u.isAbsolute() ? u.toURL() : null;
		} catch (MalformedURLException | URISyntaxException ex) {
			return null;
		}
	}

	// Spaces are encoded since URI does not accept them unescaped.
	private URI getURI(JTextField tf) throws URISyntaxException {
		String text = tf.getText();
		return new URI(text.replace(" ", "%20"));
	}

	private void init() {
		// Sets the process-wide default authenticator for as long as the dialog is open. Both
		// dialog actions reset it to null.
		Authenticator.setDefault(new MyAuthenticator(this));
		add(new JLabel(Msg.get("ui.targetURL")));
		add("tab hfill", targetURIField);
		add(updateTargetURIButton);
		add(targetURISpinner);
		add("br", new JLabel(Msg.get("ui.imageURL")));
		add("tab hfill", imageURLField);
		add(imageFileSelector);
		add(imageURLButton);
		add(imageURLSpinner);
		add("p hfill vfill", imagePanel);

		imageFileSelector.setURLFormat(true);
		// currentFolder must be non-null here and in toURL, since both dereference its file.
		imageFileSelector.setCurrentDirectory(currentFolder.getFile());
		// Picking a file starts the image action with a null event.
		imageFileSelector.addActionListener(ae -> updateImageURLAction.actionPerformed(null));

		imagePanel.setBorder(MileNixBorders.createImageBorder());
		imagePanel.setPreferredSize(new Dimension(500, 350));
		validate();
		targetURISpinner.setHidden(true);
		imageURLSpinner.setHidden(true);
		// Pressing Enter in either field runs the same toggle as that field's button.
		targetURIField.addActionListener(updateTargetURIAction);
		imageURLField.addActionListener(updateImageURLAction);
	}

	public JWebLocationEditPanel(AlbumObject currentFolder, int insertIndex) {
		this.currentFolder = currentFolder;
		this.insertIndex = insertIndex;
		init();
	}

	/**
	 * Requires non-blank target text and a loaded image. Title and description are not needed.
	 */
	boolean isValidWebLocation() {
		return targetURIField.getText().trim().length() > 0 && image != null;
	}

	public static void openDialog(Window parent, AlbumObject currentFolder, int insertIndex) {
		// The dialog is document-modal, so the setVisible(true) at the end blocks until OK or
		// Cancel hides it.
		JSmartDialog dialog = new JSmartDialog(parent, Msg.get("edit.webLocation"), Dialog.ModalityType.DOCUMENT_MODAL);
		final JWebLocationEditPanel panel = new JWebLocationEditPanel(currentFolder, insertIndex);
		dialog.add(panel);
		dialog.pack();
		Action cancelAction = new AbstractAction(Msg.get("cancel")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				Authenticator.setDefault(null);
				dialog.setVisible(false);
			}
		};
		Action okAction = new AbstractAction(Msg.get("ok")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				Authenticator.setDefault(null);
				dialog.setVisible(false);
				try {
					// Built from the field text as it stands, which the resolve step replaced with
					// the resolved form if the user didn't edit it afterwards.
					WebLocation wl = new WebLocation(panel.targetURIField.getText());
					File webLocFile = new File(currentFolder.getFile(), wl.getFileName());
					wl.writeToFile(webLocFile);
					AlbumObject ao = currentFolder.getFactory().createInstance(webLocFile, currentFolder);
					currentFolder.add(insertIndex, ao);
					
					ao.setTitle(panel.title);
					ao.setComment(panel.description);
					// The imageURI property and the icon are stored only when an image was loaded.
					if(panel.getImage()!=null) {
						AlbumObjectProperties props = ao.getProperties();
						props.put("imageURI", panel.imageURLField.getText());
						props.save();
						ao.setRepresentingIcon(panel.getImage(), true);
					}
					
					// A single model change is fired after the object is added and edited.
					currentFolder.fireModelChanged();
				} catch (URISyntaxException ex) {
					// Errors are only logged, because the dialog is already hidden at this point.
					Logger.getLogger(JWebLocationEditPanel.class.getName()).log(Level.SEVERE, null, ex);
				} catch (IOException ex) {
					Logger.getLogger(JWebLocationEditPanel.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		};
		// OK stays disabled until the first change event reports a valid state.
		okAction.setEnabled(false);
		panel.onChange((PropertyChangeEvent evt) -> {
			okAction.setEnabled(panel.isValidWebLocation());
		});
		dialog.registerActions(okAction, cancelAction);
		dialog.getRootPane().setDefaultButton(null);
		dialog.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentShown(ComponentEvent e) {
				// Focusing the target field when the dialog appears triggers the scheme prefill.
				panel.targetURIField.requestFocusInWindow();
			}
		});
		dialog.setVisible(true);
	}
}
