/*
 * Shows a series of step components stacked in one overlay in a window's layered pane and fades
 * them in one at a time. The install method puts the overlay on the drag layer sized to the
 * window; once animate is set, painting starts a cycle that fades in the current step, hides it
 * and moves to the next, wrapping to the first. A hierarchy listener on the reference comp resets
 * to the first step and shows the overlay only while that comp is showing. With repeat off, the
 * overlay removes itself after one step's cycle.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;

import net.milenix.util.Animator;

/**
 * An overlay showing workflow steps stacked on top of each other. The steps
 * are faded in one after another while the reference comp is showing.
 */
public class JWorkFlow extends JComponent {
	
	// The reference comp where the wf might be showing
	JComponent refComp;
	private Animator.Control animControl;
	private boolean animate = false;
	private int currentIndex = 0;
	private boolean repeat = true;
	private ComponentAdapter resizeListener;
	private Window resizeWindow;

	public JWorkFlow(JComponent refComp) {
		this.refComp = refComp;
		setLayout(new OverlayLayout(this));
		refComp.addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
				// The showing state of refComp has changed
				// Start with the first comp
				currentIndex = 0;
				setVisible(refComp.isShowing());
			}
		});
	}
	
	/**
	 * Every child must be a JWorkFlowStep, as added through addStep, because of the cast.
	 */
	private JWorkFlowStep getCurrentStep() {
		return (JWorkFlowStep) getComponent(currentIndex);
	}

	public Stream<JWorkFlowStep> steps() {
		return Stream.of(getComponents()).map(e -> (JWorkFlowStep) e);
	}
	
	public void addStep(JWorkFlowStep step) {
		add(step);
	}

	public boolean isAnimate() {
		return animate;
	}

	public void setAnimate(boolean animate) {
		this.animate = animate;
		repaint();
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}
	
	/**
	 * Aborts any running cycle and resets all steps to hidden and transparent; a new cycle starts
	 * only when both the overlay and the reference comp are showing.
	 */
	private void animate() {
		if (animControl != null) {
			animControl.abort();
		}
		steps().forEach(step -> step.setAlpha(0));
		steps().forEach(step -> step.setVisible(false));

		if (isShowing() && refComp.isShowing()) {
			animControl = Animator.getInstance().playFor(1000, (ctrl) -> {
				if (isVisible() && refComp.isShowing()) {
					JWorkFlowStep step = getCurrentStep();
					if (!step.isVisible()) {
						step.setVisible(true);
					}
					// Ease-out alpha 1-(1-t)^2: at t = 0.5 it is 1-0.25 = 0.75.
					step.setAlpha(1-(1-ctrl.getCurrentTimeNormalized())*(1-ctrl.getCurrentTimeNormalized()));
					Rectangle bounds = step.getRealBounds();
					bounds.grow(3, 3);
					step.repaint(bounds);
				} else {
					// Stop the animation
					ctrl.abort();
				}
			}).setCycleCount(1).setAutoReverse(true);
			animControl.onDone(() -> {
				getCurrentStep().setVisible(false);
				// Wraps to 0 after the last step, e.g. with three steps index 2 goes back to 0.
				currentIndex = (currentIndex < getComponentCount() - 1) ? currentIndex + 1 : 0;
				if (repeat) {
					animate();
				} else {
					uninstall();
					refComp.repaint();
				}
			});
		}
	}
	
	/**
	 * Restarts the cycle whenever it was aborted, such as after the reference comp stopped
	 * showing, as long as animate is still set; setAnimate repaints to trigger this.
	 */
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		// Start the animation if it isn't running
		if (animate && (animControl == null || animControl.isAborted())) {
			animate();
		}				
	}


	public void install(Window window) {
		setBounds(SwingUtilities.getLocalBounds(window));
		// The resize listener is removed again by uninstall.
		resizeListener = new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				setBounds(SwingUtilities.getLocalBounds(window));
			}
		};
		window.addComponentListener(resizeListener);
		resizeWindow = window;
		getLayeredPane(window).add(this, JLayeredPane.DRAG_LAYER);
		getLayeredPane(window).validate();
	}
	
	/**
	 * The window is looked up from the reference comp; getLayeredPane throws for a window that is
	 * null or neither a JFrame nor a JDialog.
	 */
	public void uninstall() {
		Window window = SwingUtilities.getWindowAncestor(refComp);
		if (resizeWindow != null) {
			resizeWindow.removeComponentListener(resizeListener);
			resizeWindow = null;
		}
		getLayeredPane(window).remove(this);
		getLayeredPane(window).validate();
	}
	
	static JLayeredPane getLayeredPane(Window window) {
		if (window instanceof JFrame) {
			return ((JFrame)window).getLayeredPane();
		} else if (window instanceof JDialog) {
			return ((JDialog)window).getLayeredPane();
		}
		throw new IllegalArgumentException("window not of Swing type");
	}
}
