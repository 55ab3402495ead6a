package se.dradedex.milenix;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.event.MileNixListener;
import se.dradedex.util.BeanBinderException;

/**
 * Stand-in window that only keeps the skin UI; all other operations do nothing.
 */
public class MileNixFakeFrame implements MileNixWindow {

	/**
	 * The only state kept; every other window operation is a no-op.
	 */
	private ControlPanel ui;
	
	@Override
	public void setSkinUI(ControlPanel ui) {
		this.ui = ui;
	}

	@Override
	public ControlPanel getSkinUI() {
		return ui;
	}

	@Override
	public void pack() {
		// Will do nothing in the fake frame
	}

	/**
	 * No UI fields to copy, so the engine keeps its current values and no BeanBinderException is
	 * thrown here.
	 */
	@Override
	public void ui2Engine() throws BeanBinderException {
		// Will do nothing in the fake frame
	}

	@Override
	public void addMileNixListener(MileNixListener listener) {
		// Will do nothing in the fake frame
	}

}
