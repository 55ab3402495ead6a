/*
 * Shows one album object's image in a zoomable scroll pane, with a fading overlay of controls on
 * top: rating stars, navigation buttons, flag, folder-thumbnail, exclude and delete buttons,
 * camera info and a zoom control. setAO swaps the displayed object. It moves this panel's
 * property-change listener from the old object to the new one, looks up the object's position in
 * the review mode's thumb strip and refreshes every control. propertyChange then keeps the
 * controls in step when the object's properties or inclusion change, or when the folder's
 * representing object changes. Keyboard shortcuts registered in init and the overlay buttons both
 * go through the same Action objects. Navigation and deletion are handed to the thumb strip, which
 * owns the ordering.
 */
package net.milenix.review;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.event.ChangeEvent;

import net.milenix.component.JImageComponent;
import net.milenix.component.JZoomControlPanel;
import net.milenix.component.JZoomScrollPane;

import se.dradedex.component.JFadePanel;
import se.dradedex.component.JGlassButton;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JRatingSlider;
import se.dradedex.component.RiverLayout;
import se.dradedex.explorer.MileNixObject;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumSynchronizer;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Registered as a listener both on the displayed album object and on the current folder, so
 * propertyChange must handle events from both sources.
 */
final class JCloseupPanel extends JLayeredPane implements PropertyChangeListener {
	
	/**
	 * Loaded once and shared by every instance for the centered exclude marker.
	 */
	private static final Icon excludeIcon = Icons.get("exclude-64", 64);
	
	/**
	 * The inclusion state is read from the field at paint time, so toggling inclusion only needs a
	 * repaint. For example, the 64px icon in a 400x300 pane is drawn at (168, 118).
	 */
	JZoomScrollPane imageScrollPane = new JZoomScrollPane() {
		@Override
		protected void paintChildren(Graphics g) {
			super.paintChildren(g);
			if (ao != null) {
				if (!ao.isIncluded()) {
					// Overlay the exclude marker centered on excluded images
					Dimension dim = new Dimension(excludeIcon.getIconWidth(), excludeIcon.getIconHeight());
					excludeIcon.paintIcon(this, g, (getWidth()-dim.width)/2, (getHeight()-dim.height)/2);
				}
			}
		}
	};
	
	/**
	 * Field initializers run in textual order, so the scroll pane must be declared above this
	 * line.
	 */
	JImageComponent imageComp = imageScrollPane.getImageComponent();

	JFadePanel glassPanel = new JFadePanel();

	{
		// Runs after imageComp has been assigned by the initializer above it.
		imageComp.setScaleToMaxSize(true);
	}
	
	@ToolTipText("edit.rating")
	JRatingSlider rating = new JRatingSlider(5, Icons.get("star-0-30", 36), Icons.get("star-1-30", 36));
	
	/**
	 * cmdBackspace uses the toolkit's menu shortcut mask, which is Command on macOS and Ctrl
	 * elsewhere.
	 */
	final KeyStroke
		escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
		t = KeyStroke.getKeyStroke(KeyEvent.VK_T, 0),
		f = KeyStroke.getKeyStroke(KeyEvent.VK_F, 0),
		delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
		backspace = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0),
		cmdBackspace = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
		home = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
		end = KeyStroke.getKeyStroke(KeyEvent.VK_END, 0);
	
	static final KeyStroke space = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);
	static final KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
	
	@ToolTipText("slideshow.folderThumbToolTip")
	public Action toggleFolderThumbAction = new AbstractAction() {
		{
			putValue(ACCELERATOR_KEY, t);
			putValue(SMALL_ICON, Icons.get("favorite-0-30"));
		}
		@Override
		public void actionPerformed(ActionEvent evt) {
			setAsFolderThumbnail();
		}
	};

	@ToolTipText("slideshow.flagToolTip")
	public Action toggleFlagAction = new AbstractAction() {
		{
			putValue(ACCELERATOR_KEY, f);
			putValue(SMALL_ICON, Flag.NoFlag.getIcon(30, true, java.awt.Color.lightGray));
		}
		@Override
		public void actionPerformed(ActionEvent evt) {
			cycleFlag();
		}
	};

	@ToolTipText("slideshow.excludeToolTip")
	public Action toggleIncludeAction = new AbstractAction() {
		{
			putValue(SMALL_ICON, Icons.get("exclude-0-30"));
		}
		@Override
		public void actionPerformed(ActionEvent evt) {
			// When excluding, the synchronizer deletes the object first. If that throws,
			// setIncluded is never reached and the object stays included.
			boolean include = !ao.isIncluded();
			AlbumSynchronizer sync = new AlbumSynchronizer(reviewMode.context.parent.engine);
			try {
				if (!include) {
					sync.delete(ao);
				}
				ao.setIncluded(include);
			} catch (RuntimeException ex) {
				Debug.showFriendlyErrorDialog(JCloseupPanel.this, ex);
			}
		}
	};
	
	@ToolTipText("slideshow.deleteToolTip")
	public Action deleteAction = new AbstractAction() {
		{
			// Only the tooltip accelerator differs by platform; init binds Delete, Backspace and
			// the shortcut Backspace to the same action.
			putValue(ACCELERATOR_KEY, Platform.isMac() ? cmdBackspace : delete);
			putValue(SMALL_ICON, Icons.get("delete-30"));
		}
		@Override
		public void actionPerformed(ActionEvent evt) {
			// Passes this panel so the thumb strip can tell which closeup requested the deletion.
			if (ao != null) reviewMode.thumbStrip.deleteImage(JCloseupPanel.this);
		}
	};

	@ToolTipText("slideshow.singleModeToolTip")
	public Action singleModeAction = new AbstractAction() {
		{
			putValue(SMALL_ICON, Icons.get("compare-mode-single", 30));
		}
		@Override
		public void actionPerformed(ActionEvent evt) {
			singleView();
		}
	};
	
	@ToolTipText("review.leaveTooltip")
	public Action quitSlideShowAction = new AbstractAction() {
		{
			putValue(SMALL_ICON, Icons.get("explore-white", 30));
		}
		@Override
		public void actionPerformed(ActionEvent evt) {
			reviewMode.quitAction.actionPerformed(evt);
		}
	};

	@ToolTipText("slideshow.firstImageToolTip")
	public Action firstImageAction = new AbstractAction() {
		{
			putValue(ACCELERATOR_KEY, home);
			putValue(SMALL_ICON, Icons.get("first-30"));
		}
		@Override
		public void actionPerformed(ActionEvent evt) {
			reviewMode.thumbStrip.goTo(0, evt);
		}
	};

	@ToolTipText("slideshow.previousImageToolTip")
	public Action previousImageAction = new AbstractAction() {
		{
			putValue(SMALL_ICON, Icons.get("previous-30"));
		}
		@Override
		public void actionPerformed(ActionEvent evt) {
			// At the ends of the strip, previous and next are kept from stepping out of range only
			// by updateButtonStates disabling them in single mode.
			reviewMode.thumbStrip.goTo(index-1, evt);
		}
	};

	@ToolTipText("slideshow.nextImageToolTip")
	public Action nextImageAction = new AbstractAction() {
		{
			putValue(SMALL_ICON, Icons.get("next-30"));
		}
		@Override
		public void actionPerformed(ActionEvent evt) {
			reviewMode.thumbStrip.goTo(index+1, evt);
		}
	};

	@ToolTipText("slideshow.lastImageToolTip")
	public Action lastImageAction = new AbstractAction() {
		{
			putValue(ACCELERATOR_KEY, end);
			putValue(SMALL_ICON, Icons.get("last-30"));
		}
		@Override
		public void actionPerformed(ActionEvent evt) {
			// Targets the last thumb, e.g. index 9 when the strip holds 10 components.
			reviewMode.thumbStrip.goTo(reviewMode.thumbStrip.getComponentCount()-1, evt);
		}
	};

	/**
	 * These initializers reference the Action fields, so the actions must be declared above them.
	 */
	JButton
		firstButton = createGlassButton(firstImageAction),
		previousButton = createGlassButton(previousImageAction),
		singleModeButton = createGlassButton(singleModeAction),
		quitButton = createGlassButton(quitSlideShowAction),
		nextButton = createGlassButton(nextImageAction),
		lastButton = createGlassButton(lastImageAction),
		folderthumb = createGlassButton(toggleFolderThumbAction),
		flag = createGlassButton(toggleFlagAction),
		exclude = createGlassButton(toggleIncludeAction),
		deleteB = createGlassButton(deleteAction);
	
	JProgressSpinner spinner = new JProgressSpinner(38);
	
	JCameraInfoPanel infoPanel = new JCameraInfoPanel();

	private final ReviewMode reviewMode;

	/**
	 * Current AlbumObject being displayed.
	 */
	private AlbumObject ao;
	
	/**
	 * Index of the current AlbumObject being displayed.
	 */
	int index;
	
	/**
	 * reviewMode must be assigned before init, which reads its context and its home/end/page
	 * actions. setAO comes last because it refreshes controls that init wires up.
	 */
	JCloseupPanel(ReviewMode reviewMode, AlbumObject ao) {
		this.reviewMode = reviewMode;
		init();
		Msg.setTexts(this);
		setAO(ao);
	}

	AlbumObject getAO() {
		return ao;
	}
	
	void setAO(AlbumObject ao) {
		// The listener swap and the visual refresh happen only when the identity changes. Button
		// states are updated on every call, so a grid-size change is picked up even for the same
		// object.
		if (ao != this.ao) {
			if (this.ao != null) this.ao.removePropertyChangeListener(this);
			if (ao != null) {
				ao.addPropertyChangeListener(this);
				// The index is taken from the thumb strip; a null object resets it to 0.
				index = reviewMode.thumbStrip.indexOf(ao);
			} else {
				index = 0;
			}
			this.ao = ao;
			// An empty panel cannot take focus, so it receives none of the key bindings below.
			setFocusable(ao != null);
			updateVisuals();
		}
		updateButtonStates();
	}
	
	void updateButtonStates() {
		// In multi-image grids only the single-mode button shows; in single mode the navigation
		// set shows instead. With 10 thumbs and index 9, next and last are disabled; with index 0,
		// first and previous are.
		final boolean singleMode = reviewMode.closeupGrid.getGridSize() == 1;
		singleModeButton.setVisible(!singleMode);
		firstButton.setVisible(singleMode);
		previousButton.setVisible(singleMode);
		quitButton.setVisible(singleMode);
		nextButton.setVisible(singleMode);
		lastButton.setVisible(singleMode);
		if (singleMode) {
			firstImageAction.setEnabled(index > 0);
			previousImageAction.setEnabled(index > 0);
			nextImageAction.setEnabled(index < (reviewMode.thumbStrip.getComponentCount()-1));
			lastImageAction.setEnabled(index < (reviewMode.thumbStrip.getComponentCount()-1));
		}
	}

	private void updateVisuals() {
		try {
			infoPanel.setAO(ao);
			if (ao != null) {
				// Negative ratings are clamped to 0, so they show as zero stars.
				updateRating(Math.max(ao.getRating(), 0));
				updateFlag(ao.getFlag());
				updateHeart();
				updateInclude();
				// The lambda reads the ao field when it runs, not when it is created.
				imageComp.setImageProvider(suggestedDim -> ao.loadImage(true, suggestedDim, true));
				// A cached slide is set synchronously; otherwise it is fetched off the cache
				// asynchronously and the spinner tracks the work.
				if (reviewMode.slideCache.contains(ao)) {
					imageComp.setImage(reviewMode.slideCache.getImage(ao), ao.getSize(true));
				} else {
					imageComp.setImageAsync(dim -> reviewMode.slideCache.getImage(ao), ao.getSize(true));
				}
			} else {
				imageComp.setImage(null);
				imageComp.setImageProvider(null);
			}
		} catch (IOException ex) {
			// Load failures are only printed; the component keeps whatever image it had.
			ex.printStackTrace(System.err);
		}
	}
	
	/**
	 * Make the current album object the only selected one
	 */
	private void singleView() {
		if (ao != null) {
			MileNixObject jao = reviewMode.thumbStrip.getMileNixObject(ao);
			// Every displayed object is expected to have a thumb-strip entry; a missing one is
			// reported as an unchecked exception.
			if (jao == null) {
				throw new RuntimeException("jao null");
			}
			reviewMode.thumbStrip.selectionModel.selectSingle(jao);
		}
	}
	
	void init() {
		
		// Controls start dimmed and undim only while this panel holds focus.
		glassPanel.setDimmed(true);
		
		addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				glassPanel.setDimmed(false);
			}
			@Override
			public void focusLost(FocusEvent e) {
				glassPanel.setDimmed(true);
			}
		});
		
		MouseAdapter ma = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only meta, alt and shift are excluded from the modifier check, so a
				// ctrl-double-click still switches to single view.
				if (e.getClickCount() == 2 && (e.getModifiersEx() & (InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)) == 0) {
					singleView();
				}
			}
			@Override
			public void mouseMoved(MouseEvent e) {
				// Hovering moves keyboard focus to the panel under the mouse, so shortcuts act on
				// the image the user is looking at.
				if (!isFocusOwner()) requestFocusInWindow();
			}
			@Override
			public void mouseEntered(MouseEvent e) {
				requestFocusInWindow();
			}
		};
		
		imageScrollPane.setBorder(BorderFactory.createLineBorder(Color.black, 1));
		imageScrollPane.getViewport().addMouseMotionListener(ma);
		imageScrollPane.getViewport().addMouseListener(ma);
		
		InputMap im = getInputMap();
		ActionMap am = getActionMap();
		// Digits 0 to 5 set the star rating and 6 to 9 set specific flags. These are
		// typed-character strokes, not key-code strokes.
		im.put(KeyStroke.getKeyStroke('0'), "unrated");
		im.put(KeyStroke.getKeyStroke('1'), "1rated");
		im.put(KeyStroke.getKeyStroke('2'), "2rated");
		im.put(KeyStroke.getKeyStroke('3'), "3rated");
		im.put(KeyStroke.getKeyStroke('4'), "4rated");
		im.put(KeyStroke.getKeyStroke('5'), "5rated");
		im.put(KeyStroke.getKeyStroke('6'), "select");
		im.put(KeyStroke.getKeyStroke('7'), "second");
		im.put(KeyStroke.getKeyStroke('8'), "approved");
		im.put(KeyStroke.getKeyStroke('9'), "review");
		im.put(f, "toggleFlag");
		im.put(t, "toggleFolderThumbnail");
		im.put(KeyStroke.getKeyStroke('-'), "toggleIncluded");
		im.put(delete, "delete");
		im.put(backspace, "delete");
		im.put(cmdBackspace, "delete");
		im.put(space, "singleImage");
		am.put("unrated", new LambdaAction<>(() -> setRating(0)));
		am.put("1rated", new LambdaAction<>(() -> setRating(1)));
		am.put("2rated", new LambdaAction<>(() -> setRating(2)));
		am.put("3rated", new LambdaAction<>(() -> setRating(3)));
		am.put("4rated", new LambdaAction<>(() -> setRating(4)));
		am.put("5rated", new LambdaAction<>(() -> setRating(5)));
		am.put("select", new LambdaAction<>(() -> setFlag(Flag.Select)));
		am.put("second", new LambdaAction<>(() -> setFlag(Flag.Second)));
		am.put("approved", new LambdaAction<>(() -> setFlag(Flag.Approved)));
		am.put("review", new LambdaAction<>(() -> setFlag(Flag.Review)));
		am.put("toggleFlag", toggleFlagAction);
		am.put("toggleFolderThumbnail", toggleFolderThumbAction);
		am.put("toggleIncluded", toggleIncludeAction);
		am.put("delete", deleteAction);
		am.put("singleImage", singleModeAction);
		

		// Shift+Home and Shift+End jump to the first and last image. Plain Home, End and the page
		// keys are bound to the review mode's own actions instead.
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_DOWN_MASK), "first");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_DOWN_MASK), "last");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK), "previous");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK), "next");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "previous");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "next");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "pageUp");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "pageDown");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "home");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "end");
		am.put("first", firstImageAction);
		am.put("last", lastImageAction);
		am.put("previous", previousImageAction);
		am.put("next", nextImageAction);
		am.put("home", reviewMode.homeAction);
		am.put("end", reviewMode.endAction);
		am.put("pageUp", reviewMode.pageUpAction);
		am.put("pageDown", reviewMode.pageDownAction);
		
		// Every slider change, including one made by updateRating, is written back to the current
		// object. Failures show a friendly error dialog.
		rating.addChangeListener((ChangeEvent evt) -> {
			try {
				ao.setRating(rating.getValue());
			} catch (RuntimeException ex) {
				Debug.showFriendlyErrorDialog(JCloseupPanel.this, ex);
			}
		});
		
		// The spinner follows the image component's working state during async loads.
		spinner.setModel(imageComp.workingProperty);
		
		// OverlayLayout stacks the overlay and the image scroll pane in the same bounds.
		setLayout(new OverlayLayout(this));
		JPanel starPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		starPanel.setOpaque(false);
		starPanel.add(rating);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setAlignmentY(Component.CENTER_ALIGNMENT);
		buttonPanel.setOpaque(false);
		buttonPanel.add(firstButton);
		buttonPanel.add(previousButton);
		buttonPanel.add(singleModeButton);
		buttonPanel.add(quitButton);
		buttonPanel.add(nextButton);
		buttonPanel.add(lastButton);
		buttonPanel.add(spinner);
		
		JPanel eastPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		eastPanel.setOpaque(false);
		eastPanel.add(folderthumb);
		eastPanel.add(flag);
		eastPanel.add(exclude);
		eastPanel.add(deleteB);
		
		glassPanel.setOpaque(false);
		imageScrollPane.getHorizontalScrollBar().getPreferredSize();
		imageScrollPane.getVerticalScrollBar().getPreferredSize();
		// The insets keep the overlay controls clear of the pane's edges.
		glassPanel.setBorder(BorderFactory.createEmptyBorder(16, 28, 16, 28));
		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.setOpaque(false);
		northPanel.add(rating, BorderLayout.WEST);
		northPanel.add(buttonPanel, BorderLayout.CENTER);
		northPanel.add(eastPanel, BorderLayout.EAST);
		glassPanel.add(northPanel, BorderLayout.NORTH);
		
		JPanel southPanel = new JPanel(new RiverLayout(0,0));
		southPanel.setOpaque(false);
		southPanel.add("vbottom", infoPanel);
		southPanel.add("hfill", Box.createHorizontalGlue());
		JZoomControlPanel zoomControl = new JZoomControlPanel(imageScrollPane);
		southPanel.add(zoomControl);
		glassPanel.add(southPanel, BorderLayout.SOUTH);
		
		// PALETTE_LAYER sits above DEFAULT_LAYER, so the controls paint over the image.
		add(glassPanel, PALETTE_LAYER);
		add(imageScrollPane, DEFAULT_LAYER);
		
		// The overlay stays hidden until handleGlassPanelVisibility shows it.
		glassPanel.setVisible(false);
		
		// Only the folder current at construction time is observed for representingAlbumObject
		// changes.
		reviewMode.context.getCurrentFolder().addPropertyChangeListener("representingAlbumObject", this);
	}
	
	private void cycleFlag() {
		try {
			Flag f = ao.getFlag();
			int ordinal = f.ordinal();
			// Steps to the next flag and wraps after the last. With five flags, ordinal 4 goes
			// back to 0.
			f = Flag.values()[ordinal + 1 == Flag.values().length ? 0 : ordinal + 1]; 
			ao.setFlag(f);
		} catch (RuntimeException ex) {
			Debug.showFriendlyErrorDialog(this, ex);
		}
	}
	
	/**
	 * Toggles whether this object represents its parent folder. The heart icon updates through the
	 * resulting property-change event, not here.
	 */
	private void setAsFolderThumbnail() {
		AlbumObject currentFolder = ao.getParent();
		if (ao == currentFolder.getRepresentingAlbumObject()) {
			currentFolder.setRepresentingAlbumObject(null);
		} else {
			currentFolder.setRepresentingAlbumObject(ao);
		}
	}
	
	private void updateRating(int rating) {
		this.rating.setValue(rating);
	}
	
	private void updateFlag(Flag flag) {
		toggleFlagAction.putValue(Action.SMALL_ICON, flag.getIcon(30, true, java.awt.Color.lightGray));
		// The tooltip combines the flag's text with the localized generic flag tooltip.
		toggleFlagAction.putValue(Action.SHORT_DESCRIPTION, flag.toString() + " / " + Msg.get("slideshow.flagToolTip"));
	}
	
	private void updateInclude() {
		if (ao.isIncluded()) {
			toggleIncludeAction.putValue(Action.SMALL_ICON, Icons.get("exclude-0-30"));
		} else {
			toggleIncludeAction.putValue(Action.SMALL_ICON, Icons.get("exclude-1-30"));
		}
	}
	
	private void updateHeart() {
		if (ao != null) {
			// The filled heart shows only when this object is its parent's representing object.
			if (ao.getParent().getRepresentingAlbumObject() == ao) {
				toggleFolderThumbAction.putValue(Action.SMALL_ICON, Icons.get("favorite-1-30"));
			} else {
				toggleFolderThumbAction.putValue(Action.SMALL_ICON, Icons.get("favorite-0-30"));
			}
		}
	}
	
	JGlassButton createGlassButton(Action action) {
		JGlassButton button = new JGlassButton(action);
		button.setBorderRadius(8);
		button.setBorderOpacity(0.15f);
		// The empty border gives every glass button the same 4px padding around its icon.
		button.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		return button;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// "properties" refreshes both the rating and the flag. "included" also repaints the scroll
		// pane so the exclude marker appears or disappears. Other property names are ignored.
		switch (evt.getPropertyName()) {
		case "properties":
			updateRating(Math.max(getAO().getRating(), 0));
			updateFlag(getAO().getFlag());
			break;
		case "included":
			imageScrollPane.repaint();
			updateInclude();
			break;
		case "representingAlbumObject":
			updateHeart();
			break;
		}
	}
	
	void handleGlassPanelVisibility(boolean show) {
		// The overlay never shows on a panel with no object, whatever the caller asks.
		glassPanel.setVisible(show && ao != null);
	}

	/**
	 * Key-triggered rating changes are ignored when no object is shown, and they use the plain
	 * error dialog rather than the friendly one.
	 */
	private void setRating(int rating) {
		if (this.ao != null) {
			try {
				this.ao.setRating(rating);
			} catch (RuntimeException ex) {
				Debug.showErrorDialog(this, ex);
			}
		}
	}
	
	/**
	 * Like setRating, this is a no-op without an object and sets the flag directly rather than
	 * cycling it.
	 */
	private void setFlag(Flag flag) {
		if (this.ao != null) {
			try {
				this.ao.setFlag(flag);
			} catch (RuntimeException ex) {
				Debug.showErrorDialog(this, ex);
			}
		}
	}
}
