/*
 * A view whose transformer keeps objects matching a Groovy expression typed into a
 * syntax-highlighted editor. The editor text reaches the transformer only through uiChanged, which
 * runs on focus loss, before a size check, and through the leave hook that AbstractView runs on
 * save or when editing ends. Picking a sample from the combo box replaces the editor text. The
 * size check runs the transformer over viewSource on a background thread and reports the child
 * count back on the AWT thread.
 */
package net.milenix.views;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import net.milenix.undo.EditGroup;
import net.milenix.undo.UndoableGroupEdit;
import net.miginfocom.swing.MigLayout;

import org.fife.ui.rtextarea.RTextScrollPane;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JSmartSyntaxTextArea;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.ScriptLanguage;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.structure.CustomFilterTransformer;
import se.dradedex.util.Debug;
import se.dradedex.util.NameValue;

public class CustomFilterView extends AbstractView<CustomFilterTransformer> {
	private static final ImageIcon icon = (ImageIcon) Icons.get("view custom", 192);
	private transient MileNixExplorer context;

	public CustomFilterView() {
		super(new CustomFilterTransformer());
	}

	/**
	 * A new panel is built on every call, so the editor is refilled from the current expression.
	 * The panel also registers its own leave hook, replacing any earlier one.
	 */
	@Override
	public JComponent getUserInterfaceComponent(ViewAlbumObject viewObject, MileNixExplorer context) {
		this.context = context;
		return new UI();
	}

	@Override
	public String getName() {
		return Msg.get("view.customFilter");
	}

	@Override
	public ImageIcon getIcon() {
		return icon;
	}

	private class UI extends ControlPanel {

		/**
		 * Each entry pairs a display name with script text. The first entry is the prompt shown
		 * before anything is chosen.
		 */
		JComboBox<NameValue<String>> samplesCombo = new JComboBox<>(new NameValue[]{
				new NameValue<>(Msg.get("select"), ""),
				new NameValue<>("All", "true"),
				new NameValue<>("None", "false"),
				new NameValue<>("Top rated", "obj.rating >= 4 // Top rated"),
				new NameValue<>("Red flagged", "obj.flag == Flag.Select // Red flagged" +
						"\n//obj.flag == Flag.NoFlag // Unflagged" +
						"\n// obj.flag == Flag.Second // Yellow flagged" +
						"\n// obj.flag == Flag.Review // Blue flagged" +
						"\n// obj.flag == Flag.Approved // Green flagged"),
				new NameValue<>("Videos", "obj.category == Category.video"),
				new NameValue<>("Media", "obj.category == Category.video || obj.category == Category.audio"),
				new NameValue<>("Tagged 'John'", "\"John\" in obj.keywordSet"),
				new NameValue<>("Tagged 'John' and 'Sally'", "\"John\" in obj.keywordSet && \"Sally\" in obj.keywordSet"),
				new NameValue<>("Tagged 'John' or 'Sally'", "\"John\" in obj.keywordSet || \"Sally\" in obj.keywordSet"),
				new NameValue<>("Commented", "obj.comment.length() > 0"),
				new NameValue<>("Portrait images", "obj.imageInfo?.height > obj.imageInfo?.width"),
				new NameValue<>("Has audio clip", "obj.attachments.isPresent(Attachments.Type.AUDIO)"),
				new NameValue<>("Nikon shots", "obj.vars.cameraMake?.toUpperCase()?.startsWith(\"NIKON\")"),
				new NameValue<>("Macro lens", "obj.vars.focalLength == \"150mm\" // Macro lens"),
				new NameValue<>("Summer time", "import java.time.*;" +
						"\nLocalDate date = Instant.ofEpochMilli(obj.cameraDate)" +
						"\n                .atZone(ZoneId.systemDefault())" +
						"\n                .toLocalDate();" +
						"\n" +
						"\n        int month = date.getMonthValue();" +
						"\n        return month >= 6 && month <= 8; // June (6) to August (8)")
		});

		JLabel expressionLabel = new JLabel(Msg.get("ui.groovyExpression") + ":");
		JSmartSyntaxTextArea console = new JSmartSyntaxTextArea();
		RTextScrollPane scroller = new RTextScrollPane(console, true);
		JLabel sizeLabel = new JLabel();
		JLinkLabel apiDocs = new JLinkLabel("https://docs.example/api/se/dradedex/milenix/AlbumObject.html",
				Msg.get("ui.apiDocumentation"));
		/**
		 * The button stays disabled while a count runs. Both the success path and the failure path
		 * enable it again.
		 */
		Action checkSizeAction = new AbstractAction(Msg.get("ui.checkSize")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The editor text is copied into the transformer first, since otherwise it is only
				// synced on focus loss.
				uiChanged(); // Make sure we get the most recent script
				setEnabled(false);
				sizeLabel.setText(Msg.get("ui.calculatingSize") + "...");
				sizeLabel.setVisible(true);
				var edit = new UndoableGroupEdit(Msg.get("ui.groovyExpression"));
				// supplyAsync with no executor runs on the common fork-join pool. The EditGroup is
				// closed when transform returns or throws.
				CompletableFuture.supplyAsync(() -> { // Do the heavy work somewhere else
					try (var group = new EditGroup(Msg.get("ui.groovyExpression"))) {
						// The reported size is the number of direct children of the transformed
						// viewSource, not a recursive count.
						return transformer.transform(viewSource).getChildren().size();
					}
				}).thenAcceptAsync(result -> MileNixUtilities.runOnAWT(() -> { // Back on AWT
					setEnabled(true);
					sizeLabel.setText(Msg.get("ui.nMatchingObjects", result));
				})).exceptionally(t -> { // Catch exceptions
					MileNixUtilities.runOnAWT(() -> { // Back on AWT
						sizeLabel.setText("");
						setEnabled(true);
						Debug.showErrorDialog(UI.this, t.getCause());
					});
					return null;
				});
			}
		};

		public UI() {
			setLayout(new MigLayout("wrap", "[grow]"));

			// A selection overwrites the editor text outright; nothing is merged.
			samplesCombo.addActionListener(ae -> console.setText(((NameValue<String>) samplesCombo.getSelectedItem()).value));
			// Twenty rows fit all sixteen samples without scrolling.
			samplesCombo.setMaximumRowCount(20);

			console.setColumns(36);
			console.setRows(10);
			console.setSyntaxEditingStyle(ScriptLanguage.GROOVY.getMimeType());
			console.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					uiChanged();
				}
			});

			// The wrap layout has one column. "split 3" puts the expression label, the samples
			// label and the combo box on one row.
			add(expressionLabel, "split 3, grow");
			add(new JLabel(Msg.get("ui.samples")));
			add(samplesCombo);
			add(scroller, "grow");
			add(new JButton(checkSizeAction), "split 3");
			add(sizeLabel, "grow");
			add(apiDocs);

			// Loads the stored expression into the editor.
			console.setText(transformer.getFilterExpression());

			// Without this hook, text still in the editor when saving would never reach the
			// transformer.
			onLeaveEdit(this::uiChanged);
		}

		private void uiChanged() {
			transformer.setFilterExpression(console.getText());
		}
	}


}
