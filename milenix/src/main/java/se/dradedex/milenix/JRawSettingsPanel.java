/*
 * Edits RAW decoding parameters for the selected album object and shows itself as a custom
 * edit-panel tab only while that object is a readable RAW image. The controls are bound to a
 * RAWImageReadParam model through BeanBinder. Any control change copies the controls into the
 * model, stores it under "imageReadParam" in the object's properties, saves, puts it on the
 * explorer's RAW-settings clipboard and reloads the edit panel. A dark red dot appears whenever
 * the model differs from the engine's default. setAlbumObject must run before any control change,
 * because the change handler and reset actions dereference ao.
 */
package se.dradedex.milenix;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.milenix.jlibraw.Gamma;
import net.milenix.jlibraw.OutputColorSpace;
import net.milenix.jlibraw.RAWImageReadParam;
import net.milenix.jlibraw.WBPresets;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.JMultilingualComboBox;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JWideSpinner;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.StateMonitor;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.annotations.Bound;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

@Bound(value="rawParam")
public class JRawSettingsPanel extends JPanel implements EditListener, JComponentHolder {

  private AlbumObject ao;
  /**
   * True while this panel is added as a tab, so that adding and removing happen once per
   * transition.
   */
  private boolean showing = false;

  PluginContext context;

  /**
   * Replaced on every setAlbumObject call; starts as a fresh parameter object.
   */
  RAWImageReadParam model = new RAWImageReadParam();

  @Text(value="raw.whiteBalance")
  JLabel whiteBalanceLabel = new JLabel();
  JComboBox<WBPresets> whiteBalance = new JMultilingualComboBox(WBPresets.values());

  JCheckBox exposureCorrect = new JCheckBox();
  @Text(value="raw.exposureCorrection")
  JLabel exposureCorrectionLabel = new JLabel();
  /**
   * Range is -3 to 2 in thirds; previous and next values are rounded to the nearest third so
   * repeated steps do not drift.
   */
  JSpinner exposureShift = new JWideSpinner(
      new SpinnerNumberModel(0d, -3d, 2d, 1d/3) {
        @Override
        public Object getPreviousValue() {
          // Example: from 2/3, 2/3 - 1/3 rounds via round(1.0)/3 to exactly 1/3; at the minimum
          // -3, -10/3 is below it, so the current value is returned and the spinner stays put.
          double nv = (double)getValue()-1d/3d;
          nv = Math.round(nv*3)/3d;
          return ((Comparable)getMinimum()).compareTo(nv) <= 0 ? nv : getValue();
        }
        @Override
        public Object getNextValue() {
          double nv = (double)getValue()+1d/3d;
          // Example: at the maximum 2, 2 + 1/3 gives round(7)/3 = 7/3, which exceeds 2, so the
          // value stays at 2.
          nv = Math.round(nv*3)/3d;
          return ((Comparable)getMaximum()).compareTo(nv) >= 0 ? nv : getValue();
        }
  }, 24);
  @Text(value="raw.exposureShiftUnit")
  JLabel exposureShiftUnit = new JLabel();
  @Text(value="raw.exposurePreserveHighlights")
  JLabel exposurePreserveHighlightsLabel = new JLabel();
  JSpinner exposurePreserveHighlights = new JWideSpinner(new SpinnerNumberModel(0d, 0d, 1d, .1d));

  @Text(value="raw.brightness")
  JLabel brightnessLabel = new JLabel();
  JSpinner brightness = new JSpinner(new SpinnerNumberModel(1d, .01d, 10d, .1d));

  @Text(value="raw.gamma")
  JLabel gammaLabel = new JLabel();
  JComboBox gamma = new JMultilingualComboBox(Gamma.values());

  @Text(value="raw.outputColorSpace")
  JLabel outputColorSpaceLabel = new JLabel();
  JComboBox outputColorSpace = new JMultilingualComboBox(OutputColorSpace.values());

  @ToolTipText(value="raw.changesMade")
  JDot changedIndicator = new JDot(Color.red.darker());

  @Text(value="ui.setAsDefault")
  Action setAsDefaultAction = new AbstractAction() {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Copies the controls into the model first, so the default taken from it reflects what is on
      // screen; afterwards the model equals the default and the indicator hides.
      BeanBinder.setProperties(model,JRawSettingsPanel.this);
      context.getMileNixContext().getEngine().setRawParam((RAWImageReadParam)model.clone());
      updateChangesIndicator();
      // Each descendant's icon is refreshed; an IOException is printed and the loop moves on to
      // the next object.
      context.getRootFolder().getDescendants().forEach(ao-> {
        try {
          ((AlbumObjectImpl)ao).updateRepresentingIcon();
        }
        catch (IOException ex) {
          ex.printStackTrace(System.err);
        }
      });
    }
  };
  @Text(value="ui.useDefaultSettings")
  Action useDefaultSettings = new AbstractAction() {
    @Override
    public void actionPerformed(ActionEvent e) {
      AlbumObjectProperties props = ao.getProperties();
      // With the key gone, setAlbumObject falls back to a clone of the engine default.
      props.remove("imageReadParam");
      props.save(false);
      setAlbumObject(ao);
      context.getEditPanel().reload();
    }
  };
  @Text(value="ui.useInitialSettings")
  Action useInitialSettings = new AbstractAction() {
    @Override
    public void actionPerformed(ActionEvent e) {
      AlbumObjectProperties props = ao.getProperties();
      RAWImageReadParam initial = new RAWImageReadParam();
      RAWImageReadParam def = context.getMileNixContext().getEngine().getRawParam();
      // If fresh parameters already equal the default, removing the key gives an equal result;
      // otherwise the fresh parameters are stored explicitly.
      if (initial.equals(def)) {
        props.remove("imageReadParam");
      }
      else {
        props.put("imageReadParam",initial);
      }
      props.save(false);
      setAlbumObject(ao);
      context.getEditPanel().reload();
    }
  };

  @Text(value="ui.setAsDefault")
  @ToolTipText(value="raw.setAsDefaultToolTip")
  JButton setAsDefaultButton = new JButton(setAsDefaultAction);

  @Text(value="ui.reset")
  JMenuButton resetButton = new JMenuButton();

  JProgressSpinner spinner;

  public JRawSettingsPanel(PluginContext context) {
    this.context = context;
    init();
  }

  private boolean isRawImage(AlbumObject ao) {
    try {
      // Any IOException while checking the file or image info counts as not RAW.
      return ao.getFile().exists() && ao.getCategory()==Category.image && ao.getImageInfo().isRaw();
    }
    catch (IOException ex) {
      return false;
    }
  }

  @Override
  public void setAlbumObject(AlbumObject ao) {
    this.ao = ao;
    // && binds tighter, so this is ao==null or (not RAW and tab showing); null returns here before
    // ao is dereferenced, even when the tab is hidden.
    if (ao==null || !isRawImage(ao) && showing){
      context.getEditPanel().removeCustomTab(this);
      showing = false;
      return;
    }
    if (isRawImage(ao) && !showing) {
      context.getEditPanel().addCustomTab(Msg.get("edit.rawTitle"), this);
      showing = true;
    }
    // The stored parameters, or a clone of the engine default when none are stored.
    model = ao.getProperties().get("imageReadParam", (RAWImageReadParam)context.getMileNixContext().getEngine().getRawParam().clone());
    // onChange checks BeanBinder.isSynchingUI, so control updates made while binding here are not
    // written back.
    BeanBinder.getProperties(model,this);
    updateChangesIndicator();
  }


  private void init() {

    context.getEditPanel().addEditListener(this);

    Msg.maintainTranslated(this);

    setOpaque(true);
    setBackground(MileNixColor.text);

    putClientProperty("expanded",Boolean.TRUE);
    putClientProperty("priority","high");

    setLayout(new RiverLayout(4, 2));

    // The reset menu offers both actions: default settings and initial settings.
    resetButton.addActions(useDefaultSettings, useInitialSettings);

    spinner = new JProgressSpinner(context.getEditPanel().imageLoadingProperty());

    // The checkbox's selection enables or disables the shift spinner and its unit label.
    ComponentUtilities.whenSelectedEnable(exposureCorrect,exposureShift,exposureShiftUnit);

    // RiverLayout constraints: "br" starts a new line and "p" starts a new paragraph.
    add(whiteBalanceLabel);
    add("br left",whiteBalance);
    add(changedIndicator);
    add(spinner);

    add("p",exposureCorrectionLabel);
    add("br",exposureCorrect);
    add(exposureShift);
    add(exposureShiftUnit);

    add("p",exposurePreserveHighlightsLabel);
    add("br",exposurePreserveHighlights);

    add("p",gammaLabel);
    add("br",gamma);

    add("p",brightnessLabel);
    add("br",brightness);

    add("p",outputColorSpaceLabel);
    add("br",outputColorSpace);

    add("p", Box.createVerticalStrut(12));
    add("p",setAsDefaultButton);
    add(resetButton);

    new StateMonitor() {
      @Override
      public void onChange() {
        // Skips changes caused by BeanBinder pushing the model into the controls, which would
        // otherwise save and reload on every object switch.
        if (!BeanBinder.isSynchingUI()) {
          BeanBinder.setProperties(model, JRawSettingsPanel.this);
          AlbumObjectProperties props = ao.getProperties();
          props.put("imageReadParam",model);
          props.save(false);
          context.getMileNixContext().getExplorer().setRAWSettingsClipboard(model);

          // Reload before updating the indicator so the image reflects the newly saved parameters.
          context.getEditPanel().reload();
          updateChangesIndicator();
        }
      }
    }.add(whiteBalance).
      add(exposureCorrect).
      add(exposureShift).
      add(exposurePreserveHighlights).
      add(brightness).
      add(gamma).
      add(outputColorSpace);

  }

  /**
   * Paints a filled oval inside the insets, half transparent when disabled.
   */
  private static class JDot extends JLabel {
    private Color color = Color.black;
    private int size = 14;
    public JDot() {
    }
    public JDot(Color color) {
      this.color = color;
    }
    @Override
    public Dimension getPreferredSize() {
      Insets in = getInsets();
      // Example: size 14 with insets of 2 on every side gives 18 by 18.
      return new Dimension(size + in.left + in.right, size + in.top + in.bottom);
    }
    @Override
    protected void paintComponent(Graphics graphics) {
      super.paintComponent(graphics);
      Graphics2D g = (Graphics2D)graphics;
      if (!isEnabled()) {
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f));
      }
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      int cw = getWidth();
      int ch = getHeight();
      Insets in = getInsets();
      int width = cw - in.left - in.right;
      int height = ch - in.top - in.bottom;
      g.setColor(color);
      // The oval fills whatever area the layout grants, so it stretches if that area is not
      // square.
      g.fillOval(in.left, in.top, width, height);
    }
  }

  private void updateChangesIndicator() {
    // The dot shows exactly when the model is not equal to the engine's current default.
    RAWImageReadParam def = context.getMileNixContext().getEngine().getRawParam();
    changedIndicator.setVisible(!model.equals(def));
  }

}
