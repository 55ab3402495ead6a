package net.milenix.views;

import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.EditListener;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.structure.Transformer;
import se.dradedex.util.ContextHelp;

/**
 * Default implementation of View, basically encapsulating a Transformer.
 *
 * @param <T> The transformer supplied by this view.
 */
abstract class AbstractView<T extends Transformer> implements View {
	/**
	 * Transient fields hold edit-session state only; the transformer alone is persisted with the
	 * view.
	 */
	protected transient Runnable onLeaveEdit; // Take care of this when leaving the interface.
	protected T transformer;
	/**
	 * Snapshot taken when the edit UI opens; cancel and the undo step both restore from it, and it
	 * stays null until getUserInterface has been called.
	 */
	protected transient T oldTransformer;
	protected transient AlbumObject viewSource;
	private transient AlbumObject viewObject;

	/**
	 * Subclasses must call this with their particular Transformer instance.
	 * @param transformer The particular Transformer instance supplied by this View.
	 */
	AbstractView(T transformer) {
		this.transformer = transformer;
	}

	/**
	 * A code block that will be run when leaving the edit interface, used by subclasses that need to update
	 * the transformer object.
	 * @param r The code block to run.
	 */
	protected void onLeaveEdit(Runnable r) {
		onLeaveEdit = r;
	}

	@Override
	public T getTransformer() {
		return transformer;
	}

	public void setTransformer(T transformer) {
		this.transformer = transformer;
	}

	/**
	 * Runs the pending leave-edit hook first so the transformer holds the latest UI values before
	 * the view is stored under "view" and saved.
	 */
	@Override
	public void saveTo(AlbumObject ao) {
		if (onLeaveEdit != null) {
			onLeaveEdit.run();
		}
		AlbumObjectProperties props = ao.getProperties();
		props.put("view", this);
		props.save();
	}

	@Override
	public JComponent getUserInterface(final ViewAlbumObject viewObject, final MileNixExplorer context) {
		// Copies rather than keeping a reference, so later edits to the live transformer cannot
		// alter the snapshot used by cancel and undo.
		this.oldTransformer = (T) transformer.copy();
		// With no view object, the explorer's current folder becomes the source the transformer is
		// applied to.
		this.viewSource = viewObject != null? viewObject.getViewSource() : context.getCurrentFolder();
		this.viewObject = viewObject;
		return new UI(viewObject, context);
	}

	@Override
	public void cancelEdit() {
		// Restores a copy, not the snapshot itself, so a second edit after cancel cannot mutate
		// the snapshot.
		if (oldTransformer != null) {
			setTransformer((T) oldTransformer.copy());
		}
	}

	/**
	 * Default body is an empty panel; subclasses override it to supply their controls.
	 */
	protected JComponent getUserInterfaceComponent(final ViewAlbumObject viewObject, final MileNixExplorer context) {
		return new JPanel();
	}

	private class UI extends JPanel implements EditListener {

		/**
		 * Built when UI is constructed, so it shows viewSource as set just before in
		 * getUserInterface.
		 */
		JLabel sourceLabel = new JLabel(Msg.get("info.source") + ": " + viewSource);

		public UI(final ViewAlbumObject viewObject, final MileNixExplorer context) {
			sourceLabel.setToolTipText(Msg.get("info.sourceToolTip"));
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8), new TitledBorder(AbstractView.this.getName())));
			setLayout(new MigLayout("wrap", "[grow]", "[grow][]"));
			ContextHelp.getInstance().add(this, "https://docs.example/help/en/Views");
			add(getUserInterfaceComponent(viewObject, context), "grow");
			add(sourceLabel, "grow");
		}

		/**
		 * Order matters: properties are persisted before invalidating and refreshing the icon, and
		 * listeners are notified last.
		 */
		private void save() {
			viewObject.getProperties().save();
			viewObject.invalidate();
			try {
				viewObject.updateRepresentingIcon();
			} catch (IOException ex) {
				ex.printStackTrace(System.err);
			}
			viewObject.fireModelChanged();
		}

		@Override
		public void setAlbumObject(final AlbumObject ao) {
			// A null album object means the edit interface is being left; only then are changes
			// committed.
			if (ao == null) {
				if (onLeaveEdit != null) {
					onLeaveEdit.run();
				}
				// Equality is checked only after the leave hook has pushed UI values into the
				// transformer; unchanged views create no save and no undo entry. Without a view
				// object there is nothing to save to; the change stays in the transformer.
				if (viewObject != null && !transformer.equals(oldTransformer)) {
					save();
					// Fresh copies keep undo and redo states fixed even if the live transformer is
					// edited again later.
					final T oldTrans = (T) oldTransformer.copy();
					final T newTrans = (T) transformer.copy();
					viewObject.getFactory().getUndoNotifier().undoableEditHappened(this, Msg.get("ui.editView"),
							() -> {
                                setTransformer((T) oldTrans.copy());
                                System.out.println("Undoing to " + oldTrans);
                                save();
                            },
							() -> {
                                setTransformer((T) newTrans.copy());
                                System.out.println("Redoing to " + newTrans);
                                save();
                            }
					);
				}
			}
		}

	}
}
