/*
 * Builds the Swing actions for the image editor's toolbar: undo and redo, plus one action for each
 * filter plugin class named by FilterPluginList, each created by reflection. Undo and redo first
 * hand the current image to the panel's filter manager, then step its history, save the filters
 * and redraw. The filter actions are split into a tool array and an effect array at the gamma
 * filter. setEnabled switches every action together.
 */
package se.dradedex.explorer;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.milenix.ActionTracker;
import se.dradedex.milenix.FilterPluginList;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Main;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.StringUtil;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Actions for the toolbar.
 */
public class ImageToolActions {
	private final JEditPanel context;
	
	public ImageToolActions(JEditPanel context) {
		this.context = context;
		init();
	}

	public Action[] toolActions;
	public Action[] effectActions = new Action[0];

	@Text("edit.undo")
	@ToolTipText("edit.undoToolTip")
	@Shortcut("cmd Z")
	public Action undoAction = new AbstractAction(null, Icons.small("undo")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Nothing happens when the filter list is empty, so the action can only change an
			// image that already has filters.
			if (context.filterManager.hasFiltersInList()) {
				try {
					context.setImageInFilter();
					context.filterManager.undo();
					context.saveFilters();
					context.updateImage(false);
					// Passing true makes undo and redo enabled only when the filter manager
					// reports a step left in that direction.
					setUndoRedoEnabled(true);
					context.requestFocusInWindow();
				} catch (IOException ex) {
					Debug.showErrorDialog(context, ex);
				}
			}
		}
	};

	@Text("edit.redo")
	@ToolTipText("edit.redoToolTip")
	@Shortcut("cmd shift Z")
	public Action redoAction = new AbstractAction(null, Icons.small("redo")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (context.filterManager.hasFiltersInList()) {
				try {
					context.setImageInFilter();
					context.filterManager.redo();
					context.saveFilters();
					context.updateImage(false);
					setUndoRedoEnabled(true);
					context.requestFocusInWindow();
				} catch (IOException ex) {
					Debug.showErrorDialog(context, ex);
				}
			}
		}
	};

	private void init() {
		Msg.maintainTranslated(this);
		FilterPluginList plugins = FilterPluginList.getInstance();
		List<String> filters = plugins.getFilterClasses();
		List<Action> toolList = new ArrayList<>();
		List<Action> effectList = new ArrayList<>();
		// Actions go to the tool list up to and including the gamma filter, and to the effect list
		// after it. If that class fails to load, nothing switches and every action stays in the
		// tool list.
		List<Action> target = toolList;
		for (String filter : filters) {
			try {
				target.add(new ActionTracker(new ImageToolAction(filter)));
				if (filter.equals("net.milenix.filters.GammaFilterPlugin")) {
					toolActions = target.toArray(new Action[target.size()]);
					target = effectList;
				}
			} catch (ReflectiveOperationException ex) {
				// A plugin that cannot be created is logged and left out, and the loop goes on
				// with the next one.
				ex.printStackTrace(System.err);
			}
			// This runs on every pass, so after the loop it holds a copy of whichever list target
			// points to last.
			effectActions = target.toArray(new Action[target.size()]);
		}
	}

	public void setEnabled(boolean enabled) {
		setUndoRedoEnabled(enabled);
		for (Action a : toolActions) {
			a.setEnabled(enabled);
		}
		for (Action a : effectActions) {
			a.setEnabled(enabled);
		}
	}
	
	void setUndoRedoEnabled(boolean isImage) {
		undoAction.setEnabled(isImage && context.filterManager.isUndoPossible());
		redoAction.setEnabled(isImage && context.filterManager.isRedoPossible());
	}

	private class ImageToolAction extends AbstractAction {
		private final String filterName;

		public ImageToolAction(String filterName) throws ReflectiveOperationException {
			this.filterName = filterName;
			MileNixImageFilter filter = getFilter();
			// The command is the simple class name without a trailing "Plugin", for example
			// GammaFilterPlugin becomes GammaFilter, and it is also the key for the shortcut
			// lookup.
			String actionCommand = StringUtil.stripSuffix(filter.getClass().getSimpleName(), "Plugin");
			putValue(ACTION_COMMAND_KEY, actionCommand);
			String shortcut = Msg.getShortcut(actionCommand);
			if (shortcut != null && shortcut.length() > 0) {
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(shortcut));
			}
			putValue(NAME, filter.getProperties().getShortName());
			putValue(SMALL_ICON, filter.getProperties().getIcon());
			if (filter.getProperties().getDescription() != null && !filter.getProperties().getDescription().isEmpty()) {
				putValue(SHORT_DESCRIPTION, filter.getProperties().getDescription());
			}
		}

		private MileNixImageFilter getFilter() throws ReflectiveOperationException {
			ClassLoader cl = Main.getMileNixClassLoader();
			// Each call needs a public no-argument constructor and returns a fresh instance from
			// the application class loader.
			return (MileNixImageFilter) cl.loadClass(filterName).getConstructor().newInstance();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				MileNixImageFilter filter = getFilter();
				if (!context.context.isEditMode()) {
					// Outside edit mode, propertiesAction runs first. useFilter is then queued on
					// the event thread, so it runs only after this event has been handled.
					context.context.propertiesAction.actionPerformed(null);
					SwingUtilities.invokeLater(() -> context.useFilter(filter));
				} else {
					context.useFilter(filter);
				}
			} catch (ReflectiveOperationException ex) {
				Debug.showErrorDialog(context, ex);
			}
		}
	}
}
