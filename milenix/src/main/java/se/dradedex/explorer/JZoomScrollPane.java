package se.dradedex.explorer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

import se.dradedex.util.GraphicsUtilities;

/**
 * A scroll pane with a zoom bar added in the lower right part of the viewport.
 */
public class JZoomScrollPane extends JScrollPane {
	/**
	 * Constant used to provide an empty border that is transparent.
	 */
	private static final Border NO_BORDER = BorderFactory.createEmptyBorder(); // used ty make a trasparent border
	/**
	 * Constant used to determine the zoom level. The value of this constant can be changed.
	 */
	private static final int ZOOM_STEP = 20; // can be changed for different steps of zooming
	/**
	 * This is the place where the scaled image is place. It could also be said that this
	 * is the place that is listed to.
	 */
	private final JZoomBackgroundPanel imagePanel = new JZoomBackgroundPanel(); // panel to place the image
	/**
	 * This is the zoombar and the zoomed image that is places as a control panel on the level
	 * of the viewport as component inside the scrollpane.
	 */
	private final JZoomControlPanel zoomControlPanel = new JZoomControlPanel(); // panel to place the control panel on top of the layout "cake"
	/**
	 * This is the image that will be scaled and showed inside the scrollpane.
	 */
	private BufferedImage img = null; // the image
	/**
	 * This is the dimension fixed by the scrollpane the image will stretch to
	 * if is small enough (not larger then the original size).
	 */
	private Dimension screen; // the size of the screen when the image has the size of the viewport
	/**
	 * This is the original dimension of the image.
	 */
	private Dimension orig; // the original image size
	/**
	 * This is the dimension of the image being showed on the screen. If the image
	 * is larger than the screen dimension.
	 */
	private Dimension now; // the current image size
	/**
	 * This is the maximum dimension the image can be scaled to. It can be the dimension
	 * specified by the user or the dimension of the original image.
	 */
	private Dimension max; // the maximum image size to be set by the user
	/**
	 * This is the border used for the image.
	 */
	private Border border; // the border to be used by the image
	/**
	 * This is used as a reference point when dragging the image around.
	 */
	private Point plantPoint; // a point to be used when moving the image around the screen
	/**
	 * This boolean tells if the image is landscape or portrait.
	 */
	private boolean landscape; // false if portrait, true if landscape
	/**
	 * This is the factor used by the zoom bar to tells the zoom level of the image.
	 */
	private int zoomFactor; // the percent factor of the zoom
	/**
	 * This is the width of the image showed on the screen.
	 */
	private int imagePanelw; // the width of the image being showed on the screen
	/**
	 * This is the height of the image that is showed on the screen.
	 */
	private int imagePanelh; // the height of the image being showed on the screen
	
	/**
	 * Creates a new scroll panel with no image to show.
	 */
	public JZoomScrollPane() {
		setViewportView(imagePanel);
		// The 4 pixels leave room for the scroll pane border. Right after construction the size is
		// still zero, so screen starts at -4 x -4 until setSize or an ancestor resize sets it.
		screen = new Dimension(getWidth()-4,getHeight()-4);
		now = (Dimension)screen.clone();
		imagePanelw = now.width;
		imagePanelh = now.height;
		// The wheel is used for zooming only, so it must not scroll the view as well.
		setWheelScrollingEnabled(false); // disable mouse wheel scrolling
		initListeners(); // initialize all listeners
	}
	
	/**
	 * Sets the view of the image back to fit all current dimensions set.
	 */
	public void reset() {
		now = (Dimension)screen.clone();
		calculateZoomFactor(now);
		imagePanelw = now.width;
		imagePanelh = now.height;
		imagePanel.activateAfterScaleCalculations();
		if(!now.equals(imagePanel.getPreferredSize())) {
			imagePanel.setPreferredSize(now);
			imagePanel.setSize(now);
		}
		zoomControlPanel.updateZoomBar(0); // will always be zero
		zoomControlPanel.repaintControlPanel();
		repaint();
	}
	
	/**
	 * Removes the current image and reset the available sizes.
	 */
	public void clearImage() {
		if(img != null) {
			img = null;
			orig = null;
			now = (Dimension)screen.clone();
			max = null;
			imagePanelw = 0;
			imagePanelh = 0;
			zoomFactor = 0;
			imagePanel.setImage(img);
			zoomControlPanel.setImageVisible(false);
		}
	}
	
	/**
	 * Returns the current image. The image is the scaled image showed on the screen.
	 * 
	 * @return the current image
	 */
	public BufferedImage getImage() {
		return img;
	}
	
	/**
	 * Returns the background panel containing the image placed on a scroll pane.
	 * 
	 * @return the background panel used by the scrollpane
	 */
	public JZoomBackgroundPanel getImagePanel() {
		return imagePanel;
	}
	
	/**
	 * Returns the size of the control panel being used to control the zoom of the image.
	 * 
	 * @return the size of the control panel showing part of the image and the zoom bar
	 */
	public Dimension getControlPanelSize() {
		return zoomControlPanel.getSize();
	}
	
	/**
	 * Sets the background color of the control panel (except the zoom bar) and the panel behind it.
	 * 
	 * @param color color used for the two background panels
	 */
	public void setBackgroundColor(Color color) {
		zoomControlPanel.setBackgroundColor(color);
		imagePanel.setBackground(color);
		update();
	}
	
	/**
	 * Sets the location of the control panel and makes it revalidate it self.
	 * 
	 * @param p the new location of the panel
	 */
	public void setControlPanelLocation(Point p) {
		zoomControlPanel.setLocation(p);
		zoomControlPanel.revalidate();
	}
	
	/**
	 * Returns part of the main scroll panel containing the control panel i.e the zoom bar
	 * and the control image.
	 * 
	 * @return the control panel of the main scroll panel containing the control image and zoom bar
	 */
	public JZoomControlPanel getControlPanel() {
		return zoomControlPanel;
	}
	
	/**
	 * Sets this scroll pane to display a new image that will stetch to the size of
	 * the current scroll pane if the image is smaller.
	 * 
	 * @param img the new image this scroll pane will show
	 */
	public void setImage(BufferedImage img) {
		// Dropping a shown image first resets the view to the screen size.
		if(img == null && this.img != null) {
			reset();
		}
		if(img != null) {
			// The image is redrawn into the color model of the graphics configuration. The copy is
			// created opaque, so any alpha channel is dropped.
			if(!img.getColorModel().equals(getGraphicsConfiguration().getColorModel())) { // check if image is of the same kind as the graphic configuration
				BufferedImage bi = getGraphicsConfiguration().createCompatibleImage(img.getWidth(),img.getHeight(),BufferedImage.OPAQUE); // create image of the compatible type
		        Graphics2D g2D = bi.createGraphics(); // create a new graphics to paint in to
		        g2D.drawImage(img,0,0,null); // paint the image to the new image
		        g2D.dispose(); // dispose the graphics
		        img = bi; // use the new image
			}
			orig = new Dimension(img.getWidth(),img.getHeight());
			// A square image counts as landscape, so its width drives the zoom.
			landscape = (orig.width >= orig.height);
		}	
		this.img = img; // set image
		// The control panel is shown only while an image is set.
		if(img == null) {
			zoomControlPanel.setImage(null);
			zoomControlPanel.setVisible(false);
		} else {
			zoomControlPanel.setVisible(true);
		}
		update();
	}
	
	/**
	 * Sets the image that will be displayes by the image panel without changing the
	 * zoom factor or any load-related data.
	 * 
	 * @param img the new image to display in background panel
	 */
	public void setImageKeepZoom(BufferedImage img) {
		// A null image is ignored here and the current one stays.
		if(img != null) {
			orig = new Dimension(img.getWidth(),img.getHeight());
			this.img = img;
			imagePanel.setImage(img);
		}
	}
	
	/**
	 * Sets the image that will be displayes by the image panel without changing the
	 * zoom factor or any load-related data.
	 * 
	 * @param img the new image to display in background panel
	 */
	public void setImageKeepZoom(Image img) {
		if(!(img instanceof BufferedImage)) { // if not BufferedImage, create BufferedImage and paint img to it.
			BufferedImage bi = getGraphicsConfiguration().createCompatibleImage(img.getWidth(null),img.getHeight(null),BufferedImage.OPAQUE); // create image of the compatible type
	        Graphics2D g2D = bi.createGraphics(); // create a new graphics to paint in to
	        g2D.drawImage(img,0,0,null); // paint the image to the new image
	        g2D.dispose(); // dispose the graphics
			setImageKeepZoom(bi);	
		} else {
			setImageKeepZoom((BufferedImage)img);
		}
	}
	
	/**
	 * Sets the border to be used for the background panel.
	 * 
	 * @param border the border to set around the background panel
	 */
	public void setImageBorder(Border border) {
		this.border = border;
		imagePanel.setBorder(border);
	}
	
	/**
	 * Sets the maximum size the image can be scaled up to.
	 * 
	 * @param max the maximum dimension for the image
	 */
	public void setMaxDimension(Dimension max) {
		this.max = max;
	}
	
	/**
	 * Stretches the current image to the specified dimension.
	 * 
	 * @param dim the new size for the image
	 */
	public void stretchImage(Dimension dim) {
		img = GraphicsUtilities.getFasterScaledInstance(img,dim.width,dim.height,RenderingHints.VALUE_INTERPOLATION_BILINEAR,true); // scale image
		imagePanel.setImage(img);
	}
	
	/**
	 * Set the size of the scrollpane.
	 * It will also set the screen size minus the border of the scrollpane.
	 * 
	 *@param size the new dimension of the scrollpane
	 */
	public void setSize(Dimension size) {
		// The screen size is kept 4 pixels smaller than the pane, as in the constructor.
		super.setSize(size);
		screen = new Dimension(size.width-4,size.height-4);
	}
	
	/**
	 * Initialize all listeners.
	 */
	private void initListeners() {
		addHierarchyBoundsListener(new HierarchyBoundsAdapter() { // listen if the scrollpane has been resized
			public void ancestorResized(HierarchyEvent e) {
				// The parent's size is used, not the size of this pane.
				Dimension contSize = getParent().getSize();
				screen = new Dimension(contSize.width-4,contSize.height-4);
				imagePanel.activateAfterScaleCalculations();
			}
		});
		getHorizontalScrollBar().addAdjustmentListener(new AdjustmentListener() { // listen to changes in the horisontel scrollbar
			public void adjustmentValueChanged(AdjustmentEvent e) {
				updateControlPanel(getViewport().getViewRect()); // update control panel
			}
		});
		getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener(){ // listen to changes in the vertical scrollbar
			public void adjustmentValueChanged(AdjustmentEvent e) {
				updateControlPanel(getViewport().getViewRect()); // update control panel
			}
		});	
		PropertyChangeListener pcl = new PropertyChangeListener() { // listen for incoming change requests
			public void propertyChange(PropertyChangeEvent pc) {
				String property = pc.getPropertyName(); // get name of the property
				if("zoomByPercent".equals(property))
					zoomByPercent(((Integer)pc.getNewValue()).intValue()); // zoom by the factor
				else if("zoomToMin".equals(property))
					zoomToMin(); // zoom to the minimum size
				else if("zoomToMax".equals(property))
					zoomToMax(); // zoom to the maximum size
				else if("zoomBySteps".equals(property)) {
					zoomBySteps(((Integer)pc.getNewValue()).intValue()); // zoom by the step of the property
				} else if("moveViewportFromCP".equals(property)) {
					moveViewportFromCP((Point)pc.getNewValue());
				}
			}
		};
		zoomControlPanel.addPropertyChangeListener(pcl); // add listener form zoom bar listening
		
		MouseAdapter ma = new MouseAdapter() { // listen for mouse movement for this scrollpane (dragging and wheel)
			public void mouseWheelMoved(MouseWheelEvent e) {
				if(img != null) zoomBySteps(e.getWheelRotation()); // zoom by the number of wheel steps
			}
			public void mousePressed(MouseEvent e) {
				// Dragging is only armed when the image is not shown at the screen size.
				if(img!= null && !now.equals(screen)) { // if image currently being showed is not the size of the viewport
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); // set hand cursor while dragging
					plantPoint = e.getPoint(); // get the current point of the mouse
				}
			}
			public void mouseReleased(MouseEvent e) {
				if(img!= null) { // if an image is shown
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); // set default cursor again
					getViewport().revalidate();
					getViewport().repaint();
				}
			}
			public void mouseDragged(MouseEvent e) {
				if(img!= null && !now.equals(screen)) { // if image currently being showed is not the size of the viewport
					moveViewport(e); // move the viewport and it's content
				}
			}
			public void mouseClicked(MouseEvent e) {
				if(img != null && e.getClickCount()==2) {
					// A double click toggles between maximum and minimum. When no maximum is set,
					// the real maximum falls back to the original or screen size.
					if(now.equals(getRealMax()))
						zoomToMin();
					else
						zoomToMax();
				}
			}
		};
		getViewport().addMouseMotionListener(ma); // add listener for mouse dragging
		getViewport().addMouseWheelListener(ma); // add listener for mouse wheel movements
		getViewport().addMouseListener(ma); // add listener for mouse presses and clicks
		zoomControlPanel.addKeyListener(new KeyAdapter() { // listen for key input
			public void keyTyped(KeyEvent e) { // if a key is typed
				// Any key typed in the control panel fires "load" with no values.
				firePropertyChange("load",null,null);
			}
		});
	}
	
	/**
	 * Sets the image to fit the screen according to previous zoom values.
	 */
	private void update() {
		// This needs now to be set, because it reads its width and height.
		imagePanelw = now.width;
		imagePanelh = now.height;
		// The panel keeps the screen size, not the current zoomed size.
		imagePanel.setPreferredSize(screen);
		imagePanel.setImage(img);
	}
	
	/**
	 * Calculates the current zoom percentage of the image size used and
	 * the size of the viewport.
	 * 
	 * @param newDim the new size to be used for making the calculations.
	 */
	private void calculateZoomFactor(Dimension newDim) {
		if(orig != null) {
			Dimension dimMin = getRealMin();
			Dimension dimMax = getRealMax();
			if(landscape) {
				// The zoom factor is the position between minimum and maximum, rounded to a whole
				// percent. With a minimum width of 800, a maximum of 2000 and a new width of 1400,
				// the result is 600 / 1200 * 100 + 0.5, giving 50.
				zoomFactor = (int)((double)(newDim.width-dimMin.width) / (dimMax.width-dimMin.width) * 100 + 0.5);
			} else {
				zoomFactor = (int)((double)(newDim.height-dimMin.height) / (dimMax.height-dimMin.height) * 100 + 0.5);
			}
		}
	}
	
	/**
	 * Calculates the scale of the given size relative to the original image, using the
	 * width for landscape images and the height for portrait images.
	 * 
	 * @param newDim the new size of the viewport (calculation will be made from it)
	 * @return the new zoom value
	 */
	private double calculateDependentZoomFactor(Dimension newDim) {
		if(landscape) {
			// The scale is relative to the original side. An original width of 4000 and a new
			// width of 1000 give 0.25.
			return (1d/orig.width)*newDim.width;
		} else {
			return (1d/orig.height)*newDim.height;
		}
	}
	
	/**
	 * Zooms to the minimum size allowed for the current image and viewport.
	 */
	public void zoomToMin() {
		zoomToDimension(getRealMin());
	}
	
	/**
	 * Zooms to the maximum size possible for the current image and the specified
	 * maximum size of the image. If no maximumn size has been specified, it will
	 * be equal to the size of the original size of the image.
	 */
	private void zoomToMax() {
		zoomToDimension(getRealMax());
	}
	
	/**
	 * Zooms by a number of wheel steps. A negative rotation zooms in and a positive
	 * rotation zooms out. The rotation is multiplied with a constant to get the size
	 * change of the image, keeping the aspect ratio of the original image.
	 * 
	 * @param wheelRotation the number of wheel steps
	 */
	private void zoomBySteps(int wheelRotation) {
		Dimension newDim = new Dimension();
		double zoom;
		Dimension panelSize = imagePanel.getSize();
		if(landscape) {
			// A negative wheel rotation grows the image by ZOOM_STEP pixels per notch. For
			// example, a width of 800 with a rotation of -2 becomes 840.
			int newSize = panelSize.width + ZOOM_STEP * (-wheelRotation);
			newDim.setSize(newSize ,panelSize.height);
			// The other side is derived from the original aspect ratio. For a 4000 x 3000 image
			// and a new width of 840, the zoom is 0.21 and the height 630.
			zoom = calculateDependentZoomFactor(newDim);
			newDim.setSize(newDim.width, orig.height * zoom);
		} else {
			int newSize = panelSize.height + ZOOM_STEP * (-wheelRotation);
			newDim.setSize(panelSize.width, newSize);
			zoom = calculateDependentZoomFactor(newDim);
			newDim.setSize(orig.width * zoom, newDim.height);
		}
		zoomToDimension(newDim);
	}
	
	/**
	 * Zooms the image to a specified percentage between min and max.
	 * 
	 * @param percent the percentage to zoom to
	 */
	private void zoomByPercent(int percent) {
		Dimension dimMin = getRealMin();
		Dimension dimMax = getRealMax();
		Dimension newDim = new Dimension();
		double zoom;
		if(landscape) {
			// The percent maps linearly between the real minimum and maximum. With 800 and 2000,
			// 25 percent gives 800 + 1200 / 100 * 25 = 1100.
			int newSize = (int)(dimMin.width + (dimMax.width-dimMin.width) / 100d * percent);
			newDim.setSize(newSize,imagePanelh);
			zoom = calculateDependentZoomFactor(newDim);
			newDim.setSize(newDim.width, orig.height * zoom);
		} else {
			int newSize = (int)(dimMin.height + (dimMax.height-dimMin.height) / 100d * percent);
			newDim.setSize(imagePanelw, newSize);
			zoom = calculateDependentZoomFactor(newDim);
			newDim.setSize(orig.width * zoom, newDim.height);
		}
		zoomToDimension(newDim);
	}
	
	/**
	 * Zoom the image to a certain new size. This is the main method for zooming.
	 * 
	 * @param newDim the new size of the viewport
	 */
	private void zoomToDimension(Dimension newDim) {
		Dimension dimMin = getRealMin();
		Dimension dimMax = getRealMax();
		Dimension oldSize = getViewport().getPreferredSize();
		Rectangle view = getViewport().getViewRect();
		// Requests outside the range are clamped to the real minimum or maximum. The image border
		// is shown only at the minimum size and removed everywhere else.
		if(landscape && (newDim.width <= dimMin.width)) {
			newDim = (Dimension)dimMin.clone();
			imagePanel.setBorder(border);
		} else if(landscape && (newDim.width >= dimMax.width)) {
			newDim = (Dimension)dimMax.clone();
			imagePanel.setBorder(NO_BORDER);
		} else if(!landscape && (newDim.height <= dimMin.height)) {
			newDim = (Dimension)dimMin.clone();
			imagePanel.setBorder(border);
		} else if(!landscape && (newDim.height >= dimMax.height)) {
			newDim = (Dimension)dimMax.clone();
			imagePanel.setBorder(NO_BORDER);
		} else {
			imagePanel.setBorder(NO_BORDER);
		}
		// Listeners get the clamped size before now is updated.
		firePropertyChange("zoomstatus",null,newDim);
		// A copy is stored because getRealMin and getRealMax return the orig, screen or max object
		// itself.
		now = (Dimension)newDim.clone();
		calculateZoomFactor(now);
		// imagePanelw and imagePanelh must hold the new size before borderHandler runs, or the
		// view would be clamped against the old size.
		imagePanelw = now.width;
		imagePanelh = now.height;
		// The view centre keeps its relative position across the zoom. For example, with an old
		// width of 800, view.x 100 and view.width 400, the centre 300 lies at 0.375; at a new
		// width of 1600 it lies at 600, so view.x becomes 600 - 200 = 400.
		view.x = (int)((1d/oldSize.width)*(view.x+view.width/2)*imagePanelw-view.width/2 + 0.5); // calculate viewport location
		view.y = (int)((1d/oldSize.height)*(view.y+view.height/2)*imagePanelh-view.height/2 + 0.5); // calculate viewport location
		imagePanel.activateAfterScaleCalculations();
		imagePanel.setPreferredSize(now);
		// The panel is set as the view again after its preferred size changes, before the view
		// position is applied.
		setViewportView(imagePanel);
		view = borderHandler(view);
		getViewport().setViewPosition(new Point(view.x, view.y)); // set the location of the viewport
		updateControlPanel(view);
	}
	
	/**
	 * This method moves the image on the viewport when the user is dragging the
	 * mouse around on the screen.
	 */
	private void moveViewport(MouseEvent e) {
		Rectangle view = getViewport().getViewRect();
		Point mousePos = e.getPoint(); // the location of the mouse
		// translatePoint changes the event itself, so the raw position is saved first. Moving
		// plantPoint to it makes every drag event apply only the step since the last one.
		e.translatePoint(-plantPoint.x,-plantPoint.y); // calculate the change of location of the mouse
		Point mouseChange = e.getPoint();
		plantPoint = mousePos;
		// Subtracting the mouse change makes the image follow the cursor. A change of (10, -5)
		// moves the view 10 left and 5 down.
		view.x = view.x - mouseChange.x;
		view.y = view.y - mouseChange.y;
		view = borderHandler(view);
		getViewport().setViewPosition(new Point(view.x, view.y));
		updateControlPanel(view);
	}
	
	/*
	 * This is called when the view of the image on the viewport is moved around
	 * to make sure it does not go outside the current image size.
	 */
	private Rectangle borderHandler(Rectangle view) {
    	// The right and bottom edges are clamped before the left and top ones. When the image is
    	// smaller than the view, x and y therefore end at 0, not negative.
    	if(view.x + view.width > imagePanelw) // make sure image does not slide off screen
    		view.x = imagePanelw - view.width;
    	if(view.y + view.height > imagePanelh) // make sure image does not slide off screen
    		view.y = imagePanelh - view.height;
    	if(view.x < 0) // make sure image does not slide off screen
    		view.x = 0;
    	if(view.y < 0) // make sure image does not slide off screen
    		view.y = 0;
    	return view;
	}
	
	/*
	 * Sets the view of the image on the control panel. Since the control panel
	 * has a grid layout, the weight is adjust and it decides how much of the image
	 * in the control panel is visible.
	 */
	private void updateControlPanel(Rectangle view) {
		// When the image fits the screen on its main side, the thumbnail is hidden and the weights
		// describe a centred, fully visible view.
		if(now.equals(screen) || (landscape && now.width < screen.width) || (!landscape && now.height < screen.height)) {
	    	zoomControlPanel.setWeightX(0.5F); // set correct Xweight to the image
	    	zoomControlPanel.setWeightY(0.5F); // set correct Yweight to the image
	    	zoomControlPanel.setWeightWidth(1F); // set correct width weight to the image
	    	zoomControlPanel.setWeightHeight(1F); // set correct height weight to the image
	    	zoomControlPanel.setImageVisible(false);
	    } else {
	    	// The weights are fractions of the image. With imagePanelw 1600, view.x 400 and
	    	// view.width 400, the centre weight is 600 / 1600 = 0.375 and the width weight 0.25.
	    	zoomControlPanel.setWeightX((1f/imagePanelw)*(view.x+view.width/2)); // set correct Xweight to the image
	    	zoomControlPanel.setWeightY((1f/imagePanelh)*(view.y+view.height/2)); // set correct Yweight to the image
	    	zoomControlPanel.setWeightWidth((1f/imagePanelw)*view.width); // set correct width weight to the image
	    	zoomControlPanel.setWeightHeight((1f/imagePanelh)*view.height); // set correct height weight to the image
	    	if(!zoomControlPanel.isImageVisible())
	    		zoomControlPanel.setImageVisible(true);
	    }
    	zoomControlPanel.updateZoomBar(zoomFactor);
	    zoomControlPanel.repaintControlPanel();
	}
	
	/**
	 * If mouse is moved from the control panel, this method is called in order to move the viewport.
	 * The dragging motion is converted into movement of the viewport of the screen.
	 */
	private void moveViewportFromCP(Point controlPanelChange) {
		// Control panel changes arrive in thumbnail coordinates, not pane coordinates.
		Rectangle controlPanelView = zoomControlPanel.getImagePanel().getViewBounds();
		Rectangle paneView = getViewport().getViewRect();
		Point mouseChange = new Point();
		float factor;
		if(landscape) {
			// The factor converts movement on the control panel thumbnail into pane pixels. A pane
			// view 400 wide over a thumbnail view 50 wide gives 8, so a 3 pixel drag moves 24
			// pixels.
			factor = ((float)paneView.width / controlPanelView.width);
		} else {
			factor = ((float)paneView.height / controlPanelView.height);
		}
		mouseChange.x = (int)(controlPanelChange.x * factor + 0.5f);
		mouseChange.y = (int)(controlPanelChange.y * factor + 0.5f);
		paneView.x = paneView.x + mouseChange.x;
		paneView.y = paneView.y + mouseChange.y;
		paneView = borderHandler(paneView);
		getViewport().setViewPosition(new Point(paneView.x, paneView.y));
		updateControlPanel(paneView);
	}
	
	
	/**
	 * This is to get the minimum dimensions allowed for the image with the current dimension of
	 * the viewport. If the original image is smaller then the current size of the viewport,
	 * this dimension will be the size of the original image.
	 * 
	 * @return the minimumn dimensions of the image
	 */
	private Dimension getRealMin() {
		// Both sides are compared here, for portrait images as well as landscape ones. The
		// returned object is the field itself, not a copy.
		if(orig.width <= screen.width && orig.height <= screen.height) {
			return orig;
		} else {
			return screen;
		}
	}
	
	/**
	 * If the maximumn dimension has been set by the user, this dimension is used to get
	 * the maximum dimensions of the image. If not, the dimension of the original image
	 * will be used instead. But if the original image dimension is already smaller then
	 * the size of the viewport, the latter will be used instead.
	 * 
	 * @return the maximum dimension of the image
	 */
	private Dimension getRealMax() {
		// A user supplied maximum replaces the original and screen sizes entirely.
		if(max != null) { // get user supplied maximum size
			return max;
		} else {
			if(orig.width >= screen.width || orig.height >= screen.height)
				return orig;
			else
				return screen;
		}
	}
	
	/**
	 * Sets if the control panel is visisble or not.
	 * 
	 * @param visible makes the control panel visible if true
	 */
	public void setControlPanelVisible(boolean visible) {
		zoomControlPanel.setImageVisible(visible);
		// The zoom bar goes back to zero whatever the visibility.
		zoomControlPanel.updateZoomBar(0); // reset zoom bar
		repaint();
	}
	
}
