package se.dradedex.component;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 *
 * A button panel with rounded toggle buttons.
 * 
 */
public class JRoundedToggleButtonGroup extends JComponent {

   ButtonGroup group = new ButtonGroup();

   public JRoundedToggleButtonGroup(ToggleAction... actions) {
      init(actions);
   }



   // As this is a JComponent instead of a simpler panel, we must override
   // getMaximumSize if we want the button group's height to be fixed.
   @Override
   public Dimension getMaximumSize() {
      return getPreferredSize();
   }

   /**
    * The button panel must be the first child, because getButtonPanel and insertComponent read it
    * as component 0.
    */
   private void init(ToggleAction[] actions) {
      setLayout(new MiddleLayout());
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 2, 0)) {
         // As this is a JPanel, we must override getMaximumSize if we want
         // the buttonPanel's height to be fixed.
         @Override
         public Dimension getMaximumSize() {
            return getPreferredSize();
         }
      };
      add(buttonPanel);
      buttonPanel.setOpaque(false);
      for (ToggleAction action : actions) {
         JToggleButton b = new JRoundedToggleButton(action);
         // The ButtonGroup lets only one toggle be selected at a time.
         group.add(b);
         buttonPanel.add(b);
      }
   }

   public JPanel getButtonPanel() {
      return (JPanel)getComponent(0);
   }

   /**
    * Inserts into the button panel, not into this component. Returns this for chaining.
    */
   public JRoundedToggleButtonGroup insertComponent(JComponent comp, int index) {
      ((JPanel)getComponent(0)).add(comp, index);
      return this;
   }

}
