package se.dradedex.component;

import java.awt.Insets;

import javax.swing.Action;

/**
 * One page of a JWizard. The wizard reads the header once, in addStep, and asks the other hooks
 * again on every button update.
 */
public class JWizardStep extends ControlPanel {

    String header;

    public JWizardStep() {
        this("");
    }

    public JWizardStep(String header) {
        setHeader(header);
        // The cast requires the ControlPanel layout to be a RiverLayout, or it throws
        // ClassCastException. The extra inset adds 10 pixels at the bottom.
        RiverLayout rl = (RiverLayout) getLayout();
        rl.setExtraInsets(new Insets(0, 0, 10, 0));
        setOpaque(false);
    }

    public String getHeader() {
        return header;
    }

    /**
     * Set the header caption, to be displayed at the top of the wizard step
     */
    public void setHeader(String newHeader) {
        // A change made after the step was added to a wizard does not update the label already
        // built there.
        header = newHeader;
    }

    /**
     * Override this to replace the default controller buttons: return an
     * array of actions to be shown as buttons, or return null to get the
     * default back, next, finish, ok and cancel buttons.
     * The array can also accept CompoundAction instances.
     */
    public Action[] getActions() {
        return null;
    }

    /**
     * Return which action, if any, should be the default button upon display.
     * Only used for actions returned from getActions().
     */
    public Action getDefaultAction() {
        return null;
    }

    /**
     * Called to tell whether the user is allowed to go to the next
     * wizard step. The default behaviour is to allow the next step.
     * Override this to stop next.
     */
    public boolean allowNext() {
        // On the last step this also decides whether Finish and Ok are enabled.
        return true;
    }

    /**
     * Called when this step is displayed in the wizard.
     * Default behaviour is to do nothing.
     */
    public void onShow() {
    }

    /**
     * Called when this step is hidden in the wizard.
     * Default behaviour is to do nothing.
     */
    public void onHide() {
    }
}
