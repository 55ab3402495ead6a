package se.dradedex.explorer;

import java.awt.Color;
import java.awt.SystemColor;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.component.CenterLayout;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.annotations.Text;

/**
 * Shows a welcome message prompting the user to drop or add images. 
 */
public class JWelcomePanel extends JPanel {
	/**
	 * Name for card layout.
	 */
	public static final String NAME = "welcomePanel";
	private MileNixExplorer context;

	JPanel promptPanel = new JPanel();
	@Text("ui.dropPrompt") JLabel dropPrompt = new JLabel();
	@Text("ui.clickPrompt") JLabel clickPrompt = new JLabel();
	/**
	 * The action will forward to addAction in MileNixActions, so anything handled correctly there
	 * will be handled correctly also when clicking on this button.
	 */
	@Text("ui.addPhotos") Action addAction = new AbstractAction(null, Icons.getIcon("big.addImages")) {
		public void actionPerformed(ActionEvent e) {
			// Forwards to the shared add action, so this button behaves the same as the main add
			// command.
			context.parent.actions.addAction.actionPerformed(e);
		}
	};
	JButton addButton = new JButton(addAction);
	
	/**
	 * Default constructor.
	 * @param context the parent explorer.
	 */
	public JWelcomePanel(MileNixExplorer context) {
		this.context = context;
		init();
	}
	
	private void init() {
		Msg.maintainTranslated(this);
		setLayout(new CenterLayout());
		setBackground(SystemColor.text);
		dropPrompt.setFont(dropPrompt.getFont().deriveFont(20f));
		dropPrompt.setForeground(Color.darkGray);
		// The size is taken from dropPrompt's font, so clickPrompt also gets that font family at
		// 14 points.
		clickPrompt.setFont(dropPrompt.getFont().deriveFont(14f));
		clickPrompt.setForeground(Color.darkGray);
		promptPanel.setLayout(new RiverLayout());
		promptPanel.setOpaque(false);
		promptPanel.add(dropPrompt);
		promptPanel.add("p center", clickPrompt);
		promptPanel.add(addButton);
		add(promptPanel);
		validate();
		// Dropping files on the panel uses the explorer's drop handling, just as dropping onto the
		// explorer itself does.
		setDropTarget(new DropTarget(this, context.explorer));
	}
}
