package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import se.dradedex.util.Platform;

/**
 * Dialog that shows JWizardStep panels one at a time in a CardLayout. stepIndex and the visible
 * card must always move together, because the buttons and the title are worked out from stepIndex
 * alone.
 */
public class JWizard extends JDialog {

    // The title of this wizard
    protected String title = "";
    protected LinkedList steps = new LinkedList();
    /**
     * Index into steps of the card being shown. backAction and nextAction change it right after
     * moving cardLayout by one card.
     */
    protected int stepIndex = 0;
    JPanel content = new JPanel();
    BorderLayout contentPaneLayout = new BorderLayout();
    BorderLayout contentLayout = new BorderLayout();
    JLabel imageLabel = new JLabel();
    protected JPanel buttonPanel = new JPanel();
    FlowLayout buttonLayout = new FlowLayout();
    public Action backAction = new AbstractAction("Back") {
        public void actionPerformed(ActionEvent e) {
            // The outgoing step hears onHide before the card changes. The incoming step hears
            // onShow only after update() has rebuilt the buttons for it.
            currentStep().onHide();
            cardLayout.previous(stepPanel);
            stepIndex--;
            update();
            currentStep().onShow();
        }
    };
    public Action nextAction = new AbstractAction("Next") {
        public void actionPerformed(ActionEvent e) {
            // Same order as Back. Next is enabled only when a later step exists, so the index
            // stays in range.
            currentStep().onHide();
            cardLayout.next(stepPanel);
            stepIndex++;
            update();
            currentStep().onShow();
        }
    };
    public Action okAction = new AbstractAction("Ok") {
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
            dispose();
        }
    };
    public Action finishAction = new AbstractAction("Finish") {
        public void actionPerformed(ActionEvent e) {
            onFinish();
        }
    };
    public Action cancelAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
            dispose();
        }
    };
    protected JButton cancelButton = new JButton(cancelAction);
    protected JButton okButton = new JButton(okAction);
    protected JButton finishButton = new JButton(finishAction);
    protected JButton nextButton = new JButton(nextAction);
    protected JButton backButton = new JButton(backAction);
    Border contentBorder;
    JBackgroundPanel stepPanel = new JBackgroundPanel();
    CardLayout cardLayout = new CardLayout();

    /**
     * Constructor, creates the wizard with a specified title, which also shows
     * the current step number once more than one step has been added.<br>
     * Back, next, finish, ok and cancel controls are added to the wizard
     * control bar; back, next and finish are hidden unless there are several steps.<br>
     * The modal property determines if this dialog should be modal or not.
     */
    public JWizard(JFrame owner, String title, boolean modal, ImageIcon image) {
        super(owner, title, modal);
        this.title = title;
        imageLabel.setIcon(image);
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Constructor, creates the wizard with a specified title, which also shows
     * the current step number once more than one step has been added.<br>
     * Back, next, finish, ok and cancel controls are added to the wizard
     * control bar; back, next and finish are hidden unless there are several steps.<br>
     * The modal property determines if this dialog should be modal or not.
     */
    public JWizard(JDialog owner, String title, boolean modal, ImageIcon image) {
        super(owner, title, modal);
        this.title = title;
        imageLabel.setIcon(image);
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Call to show or hide the dialog. Will show the current step when visible
     * and hide it when not.
     */
    public void setVisible(boolean show) {
        // For a modal dialog, super.setVisible(true) returns only once the dialog is hidden again.
        // At least one step must have been added, because currentStep() is null otherwise.
        if (show == true) {
            currentStep().onShow();
            super.setVisible(show);
        } else {
            super.setVisible(show);
            currentStep().onHide();
            // The wizard's own onHide hook runs after the current step's hook.
            onHide();
        }
    }

    /**  
     * Called if the finish button on the wizard is called. Hides the dialog.
     * Override this if you would like to perform any specific tasks before exiting.
     */
    public void onFinish() {
        // Goes through setVisible(false), so both onHide hooks run. Unlike Ok and Cancel, this
        // does not dispose the dialog.
        setVisible(false);
    }

    public void onHide() {
    }

    public void setBackgroundImage(Image bg) {
        this.stepPanel.setBackgroundImage(bg);
    }

    void jbInit() throws Exception {
        // Add ability to close with ESC
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JComponent pane = this.getLayeredPane();
        AbstractAction closeAction = new AbstractAction("close") {
            public void actionPerformed(ActionEvent e) {
                // Escape goes through cancelAction, so it closes exactly as the Cancel button
                // does. The null event is not read by that action.
                cancelAction.actionPerformed(null);
            }
        };

        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has the focus.
        pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        contentBorder = BorderFactory.createEmptyBorder(12, 12, 0, 12);
        this.getContentPane().setLayout(contentPaneLayout);
        content.setLayout(contentLayout);
        content.setOpaque(false);
        content.setBorder(contentBorder);
        stepPanel.setLayout(cardLayout);
        stepPanel.setOpaque(false);
        backAction.setEnabled(false);
        getContentPane().add(content, BorderLayout.CENTER);
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.setOpaque(false);
        buttonLayout.setAlignment(FlowLayout.RIGHT);
        // On Mac there is no etched separator, only a 6 pixel gap below the buttons.
        if (Platform.isMac()) {
            buttonPanel.setBorder(new EmptyBorder(0, 0, 6, 0));
        } else {
            buttonPanel.setBorder(new NorthEtchedBorder());
        }
        JPanel imagePanel = new JPanel(new BorderLayout());
        imagePanel.setOpaque(false);
        // The outer empty border leaves 9 pixels below and 12 to the right of the image. The inner
        // line is black at alpha 50 of 255, a faint outline.
        imagePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 9, 12), BorderFactory.createLineBorder(new Color(0, 0, 0, 50))));
        // The near-white filler takes the space above the image, which keeps the image at the
        // bottom of the column.
        JLabel filler = new JLabel();
        filler.setBackground(new Color(254, 254, 254));
        filler.setOpaque(true);
        imagePanel.add(filler, BorderLayout.CENTER);
        imagePanel.add(imageLabel, BorderLayout.SOUTH);
        content.add(imagePanel, BorderLayout.WEST);
        content.add(buttonPanel, BorderLayout.SOUTH);
        content.add(stepPanel, BorderLayout.CENTER);
    }

    /**
     * Set if it's possible to exit the wizard. This enables or disables
     * the finish and ok actions.
     */
    public void allowFinish(boolean allow) {
        finishAction.setEnabled(allow);
        okAction.setEnabled(allow);
    }

    /**
     * Add a step panel to the wizard.
     */
    public void addStep(JWizardStep step) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        JLabel headerLabel = new JLabel(step.getHeader());
        headerLabel.setBorder(new EmptyBorder(0, 0, 6, 0));
        Font existingFont = headerLabel.getFont();
        Font boldFont = existingFont.deriveFont(Font.BOLD);
        // canDisplayUpTo gives -1 when the bold font can draw the whole header. Only then is bold
        // applied; otherwise the header keeps the regular font.
        int problemIndex = boldFont.canDisplayUpTo(step.getHeader());
        if (problemIndex == -1 || problemIndex == step.getHeader().length()) {
            headerLabel.setFont(boldFont);
        }
        panel.add(headerLabel, BorderLayout.NORTH);
        panel.add(step, BorderLayout.CENTER);
        // Every card gets the same name "", so cards are reached only by order through first, next
        // and previous.
        stepPanel.add(panel, "");
        steps.addLast(step);
        // Each added step rewinds the view to the first card.
        cardLayout.first(stepPanel);
        update();
    }

    /**
     * Updates the state of the control buttons to reflect the current step
     * status (eg, if you are on the first step then the back button should
     * be disabled).
     */
    protected void update() {
        // The buttons are rebuilt on every update. A step that returns its own actions replaces
        // the default buttons completely.
        buttonPanel.removeAll();
        Action[] actions = currentStep().getActions();
        if (actions == null) {
            buttonPanel.add(backButton);
            buttonPanel.add(nextButton);
            buttonPanel.add(finishButton);
            // Mac order puts Cancel before Ok; elsewhere Ok comes before Cancel.
            if (Platform.isMac()) {
                buttonPanel.add(cancelButton);
                buttonPanel.add(okButton);
            } else {
                buttonPanel.add(okButton);
                buttonPanel.add(cancelButton);
            }
        } else {
            Action defaultAction = currentStep().getDefaultAction();
            for (int i = 0; i < actions.length; i++) {
                JButton button;
                if (actions[i] instanceof CompoundAction) {
                    button = new JPopupButton(actions[i]);
                    for (Action a : ((CompoundAction) actions[i]).getSubActions()) {
                        ((JPopupButton) button).add(a);
                    }
                } else {
                    button = new JIconButton(actions[i]);
                }
                if (Platform.isMac()) {
                    // On Mac, custom buttons show text only.
                    button.setIcon(null);
                }
                buttonPanel.add(button);
                if (actions[i] == defaultAction) {
                    // The default button changes only when one of the custom actions matches. A
                    // null default action leaves the root pane's default as it was.
                    getRootPane().setDefaultButton(button);
                }
            }
        }
        buttonPanel.repaint();
        // With 3 steps at index 2, Back is on, Next is off, and Finish and Ok follow allowNext().
        // At index 0, Back is off.
        backAction.setEnabled(stepIndex > 0);
        nextAction.setEnabled(stepIndex < steps.size() - 1 && currentStep().allowNext());
        allowFinish(stepIndex == steps.size() - 1 && currentStep().allowNext());
        // A single step shows only Ok and Cancel. Several steps show Back, Next, Finish and
        // Cancel.
        finishButton.setVisible(steps.size() > 1);
        okButton.setVisible(steps.size() == 1);
        backButton.setVisible(steps.size() > 1);
        nextButton.setVisible(steps.size() > 1);
        updateTitle();
    }

    /**
     * Update the window title to reflect the appropriate step index/total.
     */
    protected void updateTitle() {
        if (steps.size() > 1) {
            // For example, title "Setup" at index 1 of 3 gives "Setup - Step 2 of 3".
            setTitle(title + " - Step " + (stepIndex + 1) + " of " + steps.size());
        } else {
            setTitle(title);
        }
    }

    public JWizardStep currentStep() {
        // Returns null when there are no steps; callers in this class use the result unchecked.
        if (stepIndex >= steps.size()) {
            return null;
        }
        return (JWizardStep) steps.get(stepIndex);
    }
}
