/*
 * Shows a modal dialog where the user picks how many images go on each page, which text goes under
 * each image and the page format, then prints the chosen album images as a grid through the Java
 * printing API. The print action builds a queue from the selected objects, or from the current
 * folder when nothing is selected, opens a progress monitor and starts PrinterJob.print on its own
 * thread. The printing system then calls print once or more for each page; print lays out the grid
 * and hands each cell to printTile. printTile loads and filters the image, measures its label with
 * TextBox and draws both. The settings come from user preferences and are written back when the
 * dialog closes.
 */
package net.milenix.jprint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ProgressMonitor;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.StateMonitor;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumImage;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.ParameterException;
import se.dradedex.milenix.PluginContext;
import se.dradedex.tags.ElementException;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.Replacer;

/**
 * Prints a contact sheet for the images in the album.
 */
@SuppressWarnings("serial")
public class JPrintDialog extends JDialog implements Printable {

  static final int menuShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

  private static final Icon bigIcon = Icons.get("printer", 40);

  /**
   * Preferences node for this class's package; it holds the orientation, the layout name and the
   * three checkbox states between sessions.
   */
  private final Preferences prefs = Preferences.userNodeForPackage(getClass());

  /**
   * Images in the order they fill the page grid, row by row; rebuilt on each confirmed print and
   * read by print and the progress monitor.
   */
  private List<AlbumObject> printQueue;

  private PluginContext context;

  // The gap between the images
  private int gap = 12;

  /**
   * On first run, with nothing stored, filenames start on and captions and dimensions start off.
   */
  JCheckBox showFilenames = new JCheckBox(Msg.get("print.showFilenames"), prefs.getBoolean("showFilenames", true));

  JCheckBox showCaptions = new JCheckBox(Msg.get("print.showCaptions"), prefs.getBoolean("showCaptions", false));

  JCheckBox showDimensions = new JCheckBox(Msg.get("print.showDimensions"), prefs.getBoolean("showDimensions", false));

  /**
   * Holds every layout; the renderer set in init swaps the rows and columns shown in each label
   * when the page is portrait.
   */
  JComboBox<PageLayout> pageLayout = new JComboBox<>(PageLayout.values());

  JPageLayout pageLayoutIndicator;

  PrinterJob printJob;

  AlbumBean engine;

  PageFormat pageFormat;

  ProgressMonitor progressMonitor;

  /**
   * Filled in the constructor to turn line-break tags into newlines and drop bold tags; getText
   * then strips any remaining tags with a regex.
   */
  private Replacer stripHtml = new Replacer();

  /**
   * Walks the folder depth first and skips objects that are not included; it descends into
   * subfolders and appends objects with a displayable image to printQueue. printQueue must already
   * exist.
   */
  private void addFolder(AlbumObject folder) {
    for (AlbumObject ao : folder.getChildren()) {
      if (ao.isIncluded() == false) {
        continue;
      }
      if (ao.isFolder()) {
        addFolder(ao);
      }
      else if (ao.hasDisplayableImage()) {
        printQueue.add(ao);
      }
    }
  }

  public JPrintDialog(MileNixContext context) {
    super(context.getFrame(), Msg.get("print.print"), true);

    // The newlines matter because TextBox starts a new line at each '\n' in a caption.
    stripHtml.add("<br>", "\n");
    stripHtml.add("<BR>", "\n");
    stripHtml.add("<b>", "");
    stripHtml.add("</b>", "");

    // Must be set before init, which reads the engine from this context.
    this.context = context.getPluginContext();
    init();
  }

  private void setPageFormat(PageFormat pf) {
    this.pageFormat = pf;
  }

  private Action closeAction = new AbstractAction(Msg.get("ui.close")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Saves the settings so the next dialog opens with the same choices, then hides the dialog
      // without disposing it.
      prefs.putInt("pageOrientation", pageFormat.getOrientation());
      prefs.put("pageLayout", getPageLayout().name());
      prefs.putBoolean("showFilenames", showFilenames.isSelected());
      prefs.putBoolean("showCaptions", showCaptions.isSelected());
      prefs.putBoolean("showDimensions", showDimensions.isSelected());
      setVisible(false);
    }
  };

  private Action pageSetupAction = new AbstractAction(Msg.get("print.pageSetup") + "...") {
    @Override
    public void actionPerformed(ActionEvent e) {
      // pageDialog returns the passed format unchanged if the user cancels. Orientation affects
      // both the preview and the rows-by-columns labels, so both are refreshed.
      setPageFormat(printJob.pageDialog(pageFormat));
      pageLayoutIndicator.setPageFormat(pageFormat);
      pageLayout.repaint();
    }
  };

  private Action printAction = new AbstractAction(Msg.get("print.print") + "...") {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Registers this dialog as the Printable with the current format before the system print
      // dialog is shown.
      printJob.setPrintable(JPrintDialog.this, pageFormat);
      if (printJob.printDialog()) {

        AlbumObject[] sel;
        printQueue = new ArrayList<AlbumObject>();
        sel = JPrintDialog.this.context.getSelectedAlbumObjects();

        printJob.setJobName(JPrintDialog.this.context.getCurrentFolder().getName());
        // With no selection the whole current folder is printed; otherwise each selected object is
        // filtered as in addFolder. The job keeps the folder name unless exactly one object is
        // selected.
        if (sel.length == 0) {
          addFolder(JPrintDialog.this.context.getCurrentFolder());
        }
        else {
          for (AlbumObject ao : sel) {
            if (ao.isIncluded() == false) {
              continue;
            }
            if (ao.isFolder()) {
              addFolder(ao);
            }
            else if (ao.hasDisplayableImage()) {
              printQueue.add(ao);
            }
          }
          if (sel.length == 1) {
            printJob.setJobName(sel[0].getName());
          }
        }

        // The range runs from 0 to the queue size; print reports each cell's zero-based image
        // index as progress.
        progressMonitor = new ProgressMonitor(JPrintDialog.this, Msg.get("print.printing") + "...", null, 0, printQueue.size());
        pass = 1;

        // Printing runs off the event dispatch thread so the dialog and the progress monitor stay
        // responsive; a PrinterException is shown in an error dialog from this thread.
        new Thread("Print thread") {
          @Override
          public void run() {
            try {
              printJob.print();
            } catch (PrinterException pe) {
              Debug.showFriendlyErrorDialog(JPrintDialog.this, pe);
            }
          }
        }.start();
      }
    }
  };

  private void init() {
    // An engine init failure is rethrown unchecked, so constructing the dialog fails.
    engine = context.getMileNixContext().getEngine();
    try {
      engine.init();
    } catch (IOException | ParameterException | ElementException | OperationAbortedException ex) {
      throw new RuntimeException(ex);
    }

    printJob = PrinterJob.getPrinterJob();
    pageFormat = printJob.defaultPage();
    // Landscape unless an orientation was stored.
    pageFormat.setOrientation(prefs.getInt("pageOrientation", PageFormat.LANDSCAPE));

    // Wraps the default renderer to keep its look but replace the text with toString(orientation).
    // The orientation is read from pageFormat at paint time, so the labels follow later page setup
    // changes.
    ListCellRenderer renderer = pageLayout.getRenderer();
    pageLayout.setRenderer((list, value, index, isSelected, cellHasFocus) -> {
        JLabel label = (JLabel)renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        label.setText(value.toString(pageFormat.getOrientation()));
        return label;
    });
    // Restored by enum constant name, with twelve as the default; a stored name matching no
    // constant makes valueOf throw.
    pageLayout.setSelectedItem(PageLayout.valueOf(prefs.get("pageLayout", "twelve")));

    pageLayoutIndicator = new JPageLayout(pageFormat, getPageLayout(), gap);
    pageLayoutIndicator.setToolTipText(Msg.get("print.pageLayout"));

    // Registers the combo box with a StateMonitor whose onChange pushes the selected layout to the
    // preview.
    new StateMonitor() {
      public void onChange() {
        pageLayoutIndicator.setPageLayout(getPageLayout());
      }
    }.add(pageLayout).done();

    // Layout
    Container content = getContentPane();
    content.setLayout(new BorderLayout());

    KeyStroke ks = KeyStroke.getKeyStroke(
        KeyEvent.VK_ESCAPE, 0);

    // Binding Escape on the layered pane with WHEN_IN_FOCUSED_WINDOW makes it fire wherever the
    // focus is; it saves the settings just as the close button does.
    JComponent pane = getLayeredPane();
    pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

    JPanel contentPanel = new JPanel(new BorderLayout());
    setContentPane(contentPanel);
    contentPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 4, 8));

    ControlPanel controls = new ControlPanel();
    controls.add(new JLabel(Msg.get("print.imagesPerPage")));
    controls.add("tab", pageLayout);
    controls.add("br", showFilenames);
    controls.add("br", showCaptions);
    controls.add("br", showDimensions);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    buttonPanel.add(new JButton(pageSetupAction));
    JButton printButton = new JButton(printAction);
    buttonPanel.add(printButton);

    contentPanel.add(controls, BorderLayout.CENTER);
    contentPanel.add(new JLabel(bigIcon), BorderLayout.WEST);
    contentPanel.add(pageLayoutIndicator, BorderLayout.EAST);
    contentPanel.add(buttonPanel, BorderLayout.SOUTH);

    // Enter starts printing.
    getRootPane().setDefaultButton(printButton);

    setResizable(false);

    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // The window close button takes the same path as Escape, so the settings are saved either
        // way.
        closeAction.actionPerformed(null);
      }
    });

    pack();
  }

  private PageLayout getPageLayout() {
    return (PageLayout)pageLayout.getSelectedItem();
  }

  /**
   * Together with pass, counts how many times the printing system has requested the same page; the
   * count is shown in the progress note.
   */
  private int lastPageIndex = -1;

  private int pass = 1;

  @Override
  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
    // Layouts are defined for landscape, and portrait swaps them; for example twelve, 4 columns by
    // 3 rows, becomes 3 columns by 4 rows.
    int rows = getPageLayout().getRows();
    int cols = getPageLayout().getCols();
    if (pageFormat.getOrientation() == PageFormat.PORTRAIT) {
      int t = rows;
      rows = cols;
      cols = t;
    }
    int imagesPerPage = rows * cols;
    // Cancelling in the monitor cancels the job and reports that no page exists.
    if (progressMonitor.isCanceled()) {
      System.out.println("Cancelling print");
      printJob.cancel();
      return NO_SUCH_PAGE;
    }

    if (pageIndex == lastPageIndex) {
      pass++;
    }
    else {
      lastPageIndex = pageIndex;
      pass = 1;
    }
    // Rounds up: 13 images at 12 per page give 2 pages, and the second holds one image.
    int totalPages = (int)Math.ceil((double)printQueue.size() / imagesPerPage);

    // Answering NO_SUCH_PAGE past the last page ends the job, so the monitor is closed here.
    if (pageIndex >= totalPages) {
      progressMonitor.close();
      return NO_SUCH_PAGE;
    }

    Graphics2D g = (Graphics2D)graphics;

    progressMonitor.setNote(Msg.get("print.printProgress", pageIndex + 1, totalPages, pass));

    AffineTransform transform = g.getTransform();

    // Places the tiles relative to the imageable area rather than the paper edge; the saved
    // transform is restored before returning.
    g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
    Dimension printable = new Dimension(
        (int)pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight());

    // Each tile gets an even share of the imageable size minus the gaps between tiles; for example
    // a width of 720 with 4 columns and a gap of 12 gives (720 - 36) / 4 = 171.
    Dimension tile = new Dimension(
        (printable.width - gap * (cols - 1)) / cols,
        (printable.height - gap * (rows - 1)) / rows);

    // Page N starts at image N times imagesPerPage.
    int startIndex = pageIndex * imagesPerPage;

    try {
      for (int row = 0; row < rows; row++) {
        for (int col = 0; col < cols; col++) {
          int imageNum = startIndex + row * cols + col;
          // On a last page that is not full, an index past the end of the queue throws
          // IndexOutOfBoundsException and the outer catch ends the loop, leaving the remaining
          // cells blank.
          AlbumObject ao = printQueue.get(imageNum);
          AffineTransform oldTransform = g.getTransform();
          // Tile origins fall at col / cols of the width; with 720 and 4 columns they are at 0,
          // 180, 360 and 540, while each tile is 171 wide.
          g.translate((double) printable.width * col / cols,
              (double) printable.height * row / rows);
          Shape oldClip = g.getClip();
          // The clip keeps the image and the label inside the tile; the clip and the transform are
          // restored after each tile.
          g.setClip(0, 0, tile.width, tile.height);
          // An image that can't be read leaves its own tile blank; the rest of the page still prints.
          try {
            printTile(g, ao, tile);
          } catch (IOException ex) {
            ex.printStackTrace(System.err);
          }
          g.setClip(oldClip);
          g.setTransform(oldTransform);

          progressMonitor.setProgress(imageNum);
        }
      }
    } catch (IndexOutOfBoundsException e) {
      // I en del fall har vi inte sidor som passar perfekt med
      // bilderna (så klart).
    }

    g.setTransform(transform);

    return PAGE_EXISTS;
  }

  /**
   * Joins the filename and the caption with " | " and appends the dimensions in parentheses, for
   * example "a.jpg | Beach (800x600)". Returns null when there is no text, and printTile then
   * draws no label. If the image info cannot be read, only the dimensions are left out.
   */
  private String getText(AlbumObject ao) {
    List<String> texts = new ArrayList<String>();
    if (showFilenames.isSelected()) {
      texts.add(ao.getName());
    }
    if (showCaptions.isSelected()) {
      // Known tags are replaced first, then any other tag is removed by a non-greedy regex; an
      // empty caption is not added.
      String comment = stripHtml.replace(ao.getComment()).replaceAll("\\<.*?\\>", "");
      if (comment.length() > 0) {
        texts.add(comment);
      }
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < texts.size(); i++) {
      if (i > 0) {
        sb.append(" | ");
      }
      sb.append(texts.get(i));
    }

    if (showDimensions.isSelected()) {
      try {
        FileFilters.BasicImageInfo ii = ao.getImageInfo();
        Dimension dim = new Dimension(ii.width, ii.height);
        if (sb.length() > 0) {
          sb.append(" ");
        }
        sb.append("(").append(dim.width).append("x").append(dim.height).append(")");
      } catch (IOException e) {
      }
    }

    if (sb.length() > 0) {
      return sb.toString();
    }
    return null;
  }

  /**
   * An image that already fits is returned as is, so images are never scaled up. Otherwise both
   * sides are divided by the larger ratio and rounded, which keeps the aspect ratio. For example,
   * 800x600 into 171x100 gives ratios 4.68 and 6.0, so 6 is used, giving 133x100.
   */
  static Dimension getScaledSize(Dimension imageDim, Dimension boundingBox) {
    if (imageDim.width <= boundingBox.width && imageDim.height <= boundingBox.height) {
      return imageDim;
    }
    double widthScale = (double) imageDim.width / boundingBox.width;
    double heightScale = (double) imageDim.height / boundingBox.height;
    double maxScale = Math.max(widthScale, heightScale);

    return new Dimension(
        (int) ((double) imageDim.width / maxScale + 0.5),
        (int) ((double) imageDim.height / maxScale + 0.5));
  }

  private void printTile(Graphics2D g, AlbumObject ao, Dimension tile) throws IOException {
    // Requests the image at twice the tile size in each dimension.
    BufferedImage image = (BufferedImage)ao.loadImage(true, new Dimension(tile.width*2, tile.height*2));
    AlbumImage ai = new AlbumImage(image, engine);

    try {
      // Applies the engine's filters in stage 1 and then stage 2; any failure is logged and the
      // tile is left blank.
      ai = ai.applyFilters(1);
      ai = ai.applyFilters(2);
      image = (BufferedImage)ai.getImage();
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
      return;
    }

    Dimension originalDim = new Dimension(image.getWidth(), image.getHeight());

    Dimension imageBox = (Dimension)tile.clone();

    // The font shrinks as the column count grows: 3 columns give 16 - 4 = 12 points and 6 columns
    // give 16 - 9 = 7. It uses the landscape column count even in portrait.
    Font f = new Font("Dialog", Font.PLAIN, 16 - (int)(1.5 * getPageLayout().getCols()));
    g.setFont(f);

    String label = getText(ao);

    TextBox textBox = new TextBox(label, g);

    // The label is measured at the full tile width, and its height is taken from the image box so
    // the image and the text together fit in the tile.
    Dimension tb = textBox.getSize(tile.width);

    imageBox.height -= tb.getHeight();

    Dimension imageDim = getScaledSize(originalDim, imageBox);

    float yoff = 0;
    // Centres the image horizontally in the tile and aligns it to the top.
    float xoff = (tile.width - imageDim.width) / 2;

    if (label != null) {
      g.setColor(Color.black);
      // Starts the label directly under the image, offset so the measured text block is centred
      // under it.
      textBox.draw(xoff + (imageDim.width - tb.width)/2, yoff + imageDim.height, tile.width);
    }
    g.drawImage(image, (int)xoff, (int)yoff, imageDim.width, imageDim.height, null);
  }
}
