package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.dradedex.component.WrappableJLabel;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;

/**
 * Implements the editing component for captions. 
 */
class CaptionEditor extends MileNixObject.LabelEditor {
  /** Key stroke that ends caption editing */
  private static KeyStroke enterStroke
    = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
  /** Key stroke for inserting line breaks in caption */
  private static KeyStroke altEnterStroke
    = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK); 
  /**
   * Shift+Enter, like Alt+Enter, inserts a line break instead of ending the edit.
   */
  private static KeyStroke shiftEnterStroke
      = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK);

  /** The editors album object */
  private AlbumObject ao;
  /** Indicates whether an edit is in progress */
  private boolean editing;
  /** The label displaying the caption */
  private WrappableJLabel label = new WrappableJLabel();
  /** The area for caption editing */ 
  private JTextArea captionArea;
  /** The last preferred dimension of the caption area */ 
  Dimension lastCaptionAreaDimension = new Dimension(0, 0);
  /** This scroll pane holds the caption area while editing */
  private JScrollPane scrollPane
    = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_NEVER,
    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
  /** The currently desired color of non-selected texts */
  private Color deselectedTextColor = SystemColor.textText;
  
  /** Cleans up when removed */
  public void removeNotify() {
    super.removeNotify();
    // Detach the caption area from the scroll pane
    remove(scrollPane);
    scrollPane.setViewportView(null);
  }  

  /** Restores the scroll pane and caption area when added again */
  public void addNotify() {
    super.addNotify();
    if (scrollPane.getParent() != this) {
      add(scrollPane, BorderLayout.SOUTH);
    }
    if (captionArea != null) {
      scrollPane.setViewportView(captionArea);
    }
  }

  /**
   * Creates a caption editor for the specified MileNixObject.
   * @param jao the MileNixObject that this editor edits a caption
   */
  public CaptionEditor(MileNixObject jao) {
    super(jao);
    this.ao = jao.ao;
    init();
  }

  /**
   * The caption area is built lazily on the first edit. Its listeners and key bindings are
   * installed only once.
   */
  private JTextArea getCaptionArea() {
    if (captionArea == null) {
        captionArea = new JTextArea(2, 10) {
          {
            // Tab is handled here so it moves focus instead of typing a tab character into the
            // caption.
            addKeyListener(new KeyAdapter() {
              public void keyPressed(KeyEvent event) {
                // Make tab-key traverse focus
                if (event.getKeyCode() == KeyEvent.VK_TAB 
                  || event.getKeyChar() == KeyEvent.VK_TAB) {
                  MileNixObject.tabCycling = true;
                  if (event.isShiftDown()) {
                    // Shift+Tab goes to the owning MileNixObject, and Tab moves forward from the
                    // caption area.
                    jao.transferFocusBackward();
                  } else {
                    captionArea.transferFocus();
                  }
                  event.consume();
                }
              }
            });
          }
          
          // Returning true stops Swing from using Tab and Shift+Tab as focus traversal keys, so
          // the key listener above receives them.
          public boolean isManagingFocus() {
            return true;
          }
        };

        captionArea.addFocusListener(new FocusListener() {
          public void focusGained(FocusEvent e) {
          }

          // Leaving the caption area commits the edit, just like Enter does.
          public void focusLost(FocusEvent e) {
            setEditing(false);
          }
          
        });
        captionArea.addKeyListener(new KeyAdapter() {
          public void keyPressed(KeyEvent ke) {
            if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
              // Restores the stored comment first, so the commit in setEditing(false) finds no
              // change and saves nothing.
              captionArea.setText(ao.getComment());
              setEditing(false);
            }
          }
        });
        captionArea.setFont(label.getFont());
        captionArea.setText(label.getText());
        captionArea.setLineWrap(true);
        captionArea.setWrapStyleWord(true);
        // Every text change resizes the scroll pane, so the editor grows and shrinks with the
        // number of lines.
        captionArea.getDocument().addDocumentListener(new DocumentListener() {
          public void insertUpdate(DocumentEvent e) {
            updateCaptionAreaSize();
          }

          public void removeUpdate(DocumentEvent e) {
            updateCaptionAreaSize();
          }

          public void changedUpdate(DocumentEvent e) {
            updateCaptionAreaSize();
          }
        });
        
        final Action myEnterAction = new AbstractAction() {
          public void actionPerformed(ActionEvent ae) {
            setEditing(false);
          }
        };
        // Alt+Enter and Shift+Enter insert line breaks, Enter ends editing
        InputMap im = captionArea.getInputMap();
        // Reads the action bound to plain Enter before Enter is rebound below. This lets Alt+Enter
        // and Shift+Enter keep the line-break behaviour, and reversing this order would lose it.
        Object enterActionKeyName = im.get(enterStroke);
        im.put(altEnterStroke, enterActionKeyName);
        im.put(shiftEnterStroke, enterActionKeyName);
        im.put(enterStroke, myEnterAction);
        scrollPane.setViewportView(captionArea);
      }
      return captionArea;
  }

  /**
   * Initializes the components of this editor.
   */
  private void init() {
    this.refresh();
    
    label.setFont(labelFont);
    label.setOpaque(true);
    label.setHorizontalAlignment(SwingConstants.CENTER);
    // The label is fixed to the icon width, so captions wrap at the thumbnail width.
    label.setPreferredWidth(jao.context.iconBounds.width);

    Insets in = new Insets(0,0,0,0);
    Border originalScrollBorder = scrollPane.getBorder();
    // The label gets empty insets equal to the scroll pane border, so the text does not shift when
    // the editor swaps the label for the scroll pane.
    if (originalScrollBorder != null) {
      in = originalScrollBorder.getBorderInsets(scrollPane);
      Border emptyBorder = BorderFactory.createEmptyBorder(
              in.top, in.left, in.bottom, in.right);
      label.setBorder(emptyBorder);
    }

    setLayout(new BorderLayout());
    setOpaque(false);

    add(label, BorderLayout.NORTH);
    // Only one of the label and the scroll pane is visible at a time. The scroll pane is shown
    // only while editing.
    scrollPane.setVisible(false);
    add(scrollPane, BorderLayout.SOUTH);
    jao.addMouseListener(new MouseAdapter() {
      public void mouseEntered(MouseEvent e) {
        // The prompt appears only on a plain hover over an object with an empty caption.
        // mouseExited restores the normal text through refresh.
        if (e.getButton() == MouseEvent.NOBUTTON 
           && ao.getComment().length() == 0) {
          label.setText(Msg.get("ui.addCaption"));
        }
      }

      public void mouseExited(MouseEvent e) {
        refresh();
      }
    });
    
  }

  /**
   * The scroll pane is resized and revalidated only when the caption's preferred size has actually
   * changed.
   */
  private void updateCaptionAreaSize() {
    Dimension dim = captionArea.getPreferredSize();
    if (!dim.equals(lastCaptionAreaDimension)) {
      lastCaptionAreaDimension = dim;
      Insets in = new Insets(0,0,0,0);
      Border originalScrollBorder = scrollPane.getBorder();
      if (originalScrollBorder != null) {
        in = originalScrollBorder.getBorderInsets(scrollPane);
      }
      // The size is fetched again instead of padding dim, which was stored above for the next
      // comparison.
      dim = captionArea.getPreferredSize();
      dim.width += in.left + in.right;
      dim.height += in.top + in.bottom;
      scrollPane.setPreferredSize(dim);
      CaptionEditor.this.revalidate();
    }
  }

  /**
   * Sets the state of this object to edit or not.
   * @param editing if true this object enters the state of editing a
   * caption
   */
  void setEditing(boolean editing) {
    // Repeated calls are ignored. Enter moves focus away, which then fires focusLost, so without
    // this check a single edit would be committed twice.
    if (this.editing == editing) {
      return;
    }
    this.editing = editing;
    // Focus is handed back to the album object before the caption area it sits on is hidden.
    if (captionArea != null && captionArea.hasFocus()) {
      jao.requestFocusInWindow();
    }
    scrollPane.setVisible(editing);
    label.setVisible(!editing);
    if (editing) {
      this.getCaptionArea();
      // The text is reloaded from the stored comment on every edit, not only when the area is
      // created.
      captionArea.setText(ao.getComment());
      validate();
      repaint();
      captionArea.requestFocusInWindow();
      updateCaptionAreaSize();
    } else {
      // The comment is written only if the text changed. The IOException is rethrown unchecked
      // because this method is called from listeners that cannot throw checked exceptions.
      String newCaption = captionArea.getText();
      if (!newCaption.equals(ao.getComment())) {
        Tracer.getInstance().trace("caption edited", "location:explorer");
        try {
          ao.setComment(newCaption);
        } catch (IOException ex) {
          throw new RuntimeException(ex);
        }
      }
      refresh();
      validate();
      repaint();
    }
  }

  /**
   * Refreshes the display of the label
   */
  void refresh() {
    String comment = ao.getComment();
    // An empty caption shows the object name in the inactive text colour as a placeholder.
    if ("".equals(comment)) {
      deselectedTextColor = SystemColor.textInactiveText;
      label.setText(ao.getName());
    } else {
      deselectedTextColor = SystemColor.textText;
      label.setText(ao.getComment());
    }
    // While the object is selected, the highlight text colour overrides the placeholder colour.
    label.setForeground(jao.isSelected() 
        ? SystemColor.textHighlightText : deselectedTextColor);
  }

  /** Determines whether this object is currently in edit mode */
  boolean isEditing() {
    return editing;
  }

  void setSelected(boolean selected) {
    if (selected) {
      label.setForeground(SystemColor.textHighlightText);
      label.setBackground(SystemColor.textHighlight);
    } else {
      // Uses the colour last chosen by refresh, so a placeholder stays dimmed after it is
      // deselected.
      label.setForeground(deselectedTextColor);
      label.setBackground(SystemColor.text);
    }
  }

}
