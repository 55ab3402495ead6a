package se.dradedex.component;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

/**
 * A label, for status bars, that can show temporary messages over its text. pushText shows a
 * message, and popText of that message shows again what was there before it: the message pushed
 * earlier, or else the latest text given to setText.
 */
public class JStackLabel extends JLabel {

	private final List<String> stack = new ArrayList<>();

	private String text = "";

	public JStackLabel() {
		super("");
	}

	@Override
	public void setText(String text) {
		if (stack == null) { // called from the JLabel constructor
			super.setText(text);
			return;
		}
		synchronized (stack) {
			this.text = text;
			if (!stack.isEmpty()) {
				return;
			}
		}
		super.setText(text);
	}

	public void pushText(String message) {
		synchronized (stack) {
			stack.add(message);
		}
		super.setText(message);
	}

	public void popText(String message) {
		String shown;
		synchronized (stack) {
			int i = stack.lastIndexOf(message);
			if (i >= 0) {
				stack.remove(i);
			}
			shown = stack.isEmpty() ? text : stack.get(stack.size() - 1);
		}
		super.setText(shown);
	}
}
