package se.dradedex.component;

import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A rating slider to a maximum number of value using some icons.
 *
 */
public class JRatingSlider extends JPanel {
  private final static ImageIcon greyStarIcon = new ImageIcon(JRatingSlider.class.getResource("images/star_grey.png"));
  private final static ImageIcon yellowStarIcon = new ImageIcon(JRatingSlider.class.getResource("images/star_yellow.png"));
  /**
   * Number of stars; the labels array is sized from this once in init, so changing it later would
   * break the loops that index the labels.
   */
  private int maxValue = 5;
  private int value = 0;
  private int lastValue = value;
  private JLabel[] labels;
  /**
   * The icons of stars beyond and within the value.
   */
  private Icon offIcon = greyStarIcon;
  private Icon onIcon = yellowStarIcon;
  private final static int MARGIN = 5;

  private volatile Vector<ChangeListener> changeListeners;

  public JRatingSlider() {
    super();
    init();
  }

  public JRatingSlider(int maxValue) {
    this.maxValue = maxValue;
    init();
  }

  public JRatingSlider(int maxValue, Icon offIcon, Icon onIcon) {
    this.maxValue = maxValue;
    this.offIcon = offIcon;
    this.onIcon = onIcon;
    init();
  }

  public int getValue() {
    return value;
  }

  public void setValue(int value) {
    this.value = value;
    if (value < 0)
      value = 0;
    if (value > maxValue)
      value = maxValue;
    // Stars with an index below value are yellow, e.g. value 3 of 5 lights labels 0 to 2 and greys
    // 3 and 4.
    for (int i = 0; i < maxValue; i++)
      labels[i].setIcon(i < value ? onIcon : offIcon);
  }

  /**
   * Change the value if different and notifies listeners if that
   * happened.
   */
  public void changeValue(int value) {
    // Listeners are notified only when the value actually differs.
    if (this.value != value) {
      setValue(value);
      fireStateChanged();
    }
  }

  // ---------------------------------
  // ---- Handle the listeners -------
  // ---------------------------------

  public void addChangeListener(ChangeListener cl) {
    if (changeListeners == null)
      changeListeners = new Vector<ChangeListener>();
    changeListeners.add(cl);
  }

  public void removeChangeListner(ChangeListener cl) {
    if (changeListeners != null)
      changeListeners.remove(cl);
  }

  protected void fireStateChanged() {
    if (changeListeners == null)
      return;
    ChangeEvent ce = new ChangeEvent(this);
    for (ChangeListener cl : changeListeners)
      cl.stateChanged(ce);
  }

  // ---------------------------------
  // ----- Handling the stars --------
  // ---------------------------------

  private void init() {
    setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    setOpaque(false);
    setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
    // The panel holds exactly maxValue star labels, built once here.
    labels = new JLabel[maxValue];
    for (int i = 0; i < maxValue; i++) {
      labels[i] = new JLabel(offIcon);
      add(labels[i]);
    }
    // Paints the initial value so the icons match it from the start.
    setValue(value);

    // Only notify listeners on mouse release, not while dragging
    addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent e) {
      }

      public void mousePressed(MouseEvent e) {
        // Remember the value at press so the release fires one change event only if the click or
        // drag moved it.
        lastValue = value;
      }

      public void mouseReleased(MouseEvent e) {
        mouseAt(e.getPoint());
        if (value != lastValue)
          fireStateChanged();
      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mouseExited(MouseEvent e) {
      }
    });

    addMouseMotionListener(new MouseMotionListener() {
      public void mouseDragged(MouseEvent e) {
        // Dragging updates the stars live but never notifies; notification waits for
        // mouseReleased.
        mouseAt(e.getPoint());
      }

      public void mouseMoved(MouseEvent e) {
      }
    });
  }

  /**
   * A mouse was clicked on at a coordinate. Change
   * to that state.
   */
  private void mouseAt(Point p) {
    // Left of the first star's margin means zero stars.
    if (p.x < MARGIN){
      // mouse to left ouside star rating
      setValue(0);
      return;
    }
    // look from the right to the effected star
    for (int i = maxValue; i > 0; i--) {
      if (p.x - MARGIN >= labels[i - 1].getLocation().x) {
        // if we have reached a label that is to the
        // left of the mouse position we are set
        setValue(i);
        return;
      }
    }
  }
}
