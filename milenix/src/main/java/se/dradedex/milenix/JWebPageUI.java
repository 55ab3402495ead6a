/*
 * Binds a plugin panel's controls to the current album object's properties. Switching objects
 * saves the UI into the old object, restores the controls to their first-captured values, then
 * loads the new object's properties. While the loadingUI flag is set, saveUI does nothing, so
 * changes caused by loading never write half-loaded values back.
 */
package se.dradedex.milenix;

import java.util.Map;

import se.dradedex.component.ControlPanel;
import se.dradedex.util.PropertyBinder;

public class JWebPageUI extends ControlPanel implements EditListener2, MileNixPlugin {

	protected MileNixContext context;
	protected PluginContext pc;
	private Map initiatedValues;
	protected AlbumObject currentAO;

	@Override
	public void init(PluginContext context) {
		this.context = context.getMileNixContext();
		this.pc = context;
		setOpaque(false);
	}

	@Override
	public void setAlbumObject(AlbumObject ao) {
		saveUI();
		currentAO = ao;
		loadUI();
	}

	private void initUI() {
		// The first call takes a snapshot of the controls' initial values. Later calls restore
		// that snapshot, so a value the new object lacks does not carry over from the previous
		// object.
		if (initiatedValues == null) {
			initiatedValues = PropertyBinder.getProperties(this);
		} else {
			PropertyBinder.syncUI(initiatedValues, this);
		}
	}

	private boolean loadingUI = false;

	protected boolean isLoadingUI() {
		return loadingUI;
	}

	protected void loadUI() {
		try {
			loadingUI = true;
			initUI();
			if (currentAO != null) {
				AlbumObjectProperties props = currentAO.getProperties();
				props.loadUI(this);
			}
		} finally {
			loadingUI = false;
		}
	}

	protected void init() {
		loadUI();
	}

	protected void saveUI() {
		if (currentAO == null || loadingUI) {
			return;
		}
		AlbumObjectProperties props = currentAO.getProperties();
		props.saveUI(this);
	}

	@Override
	public boolean onExit() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void saveState() {
		saveUI();
	}
}
