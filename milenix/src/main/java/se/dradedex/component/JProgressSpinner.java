package se.dradedex.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * A spinning wheel telling that work is going on. Nested work is counted: the wheel spins from the
 * first workStarted until the matching last workDone. When idle it paints nothing, and a hidden
 * spinner is not even visible while idle.
 */
public class JProgressSpinner extends JComponent {

	private static final int SPOKES = 12;

	private final int size;
	private boolean spinning;
	private boolean hidden;
	private int workCount;
	private int phase;

	private final Timer timer = new Timer(80, e -> {
		phase = (phase + 1) % SPOKES;
		repaint();
	});

	private ObservableValue<Boolean> model;
	private final ChangeListener<Boolean> modelListener = (obs, oldValue, newValue) -> setSpinning(Boolean.TRUE.equals(newValue));

	public JProgressSpinner() {
		this(16);
	}

	public JProgressSpinner(int size) {
		this(size, false);
	}

	public JProgressSpinner(int size, boolean spinningNow) {
		this.size = size;
		setOpaque(false);
		setSpinning(spinningNow);
	}

	/**
	 * Spins while the given value is true.
	 */
	public JProgressSpinner(ObservableValue<Boolean> model) {
		this();
		setModel(model);
	}

	/**
	 * Spins while the given value is true. Replaces any earlier model.
	 */
	public void setModel(ObservableValue<Boolean> model) {
		if (this.model != null) {
			this.model.removeListener(modelListener);
		}
		this.model = model;
		if (model != null) {
			model.addListener(modelListener);
			setSpinning(Boolean.TRUE.equals(model.getValue()));
		}
	}

	public synchronized void workStarted() {
		workCount++;
		setSpinning(true);
	}

	public synchronized void workDone() {
		if (workCount > 0) {
			workCount--;
		}
		setSpinning(workCount > 0);
	}

	public boolean isSpinning() {
		return spinning;
	}

	/**
	 * May be called from any thread.
	 */
	public void setSpinning(boolean spinning) {
		this.spinning = spinning;
		if (SwingUtilities.isEventDispatchThread()) {
			update();
		} else {
			SwingUtilities.invokeLater(this::update);
		}
	}

	/**
	 * A hidden spinner is invisible while it is idle.
	 */
	public void setHidden(boolean hidden) {
		boolean wasHidden = this.hidden;
		this.hidden = hidden;
		if (wasHidden && !hidden) {
			setVisible(true);
		}
		setSpinning(spinning);
	}

	private void update() {
		if (spinning && isDisplayable()) {
			timer.start();
		} else {
			timer.stop();
		}
		if (hidden) {
			setVisible(spinning);
		}
		repaint();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		update();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		timer.stop();
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		return new Dimension(size, size);
	}

	@Override
	public Dimension getMinimumSize() {
		if (isMinimumSizeSet()) {
			return super.getMinimumSize();
		}
		return getPreferredSize();
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (!spinning) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int s = Math.min(getWidth(), getHeight());
		g2.translate(getWidth() / 2.0, getHeight() / 2.0);
		g2.setStroke(new BasicStroke(Math.max(1.5f, s / 10f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		Color c = UIManager.getColor("Label.foreground");
		if (c == null) {
			c = Color.darkGray;
		}
		double inner = s * 0.22;
		double outer = s * 0.45;
		for (int i = 0; i < SPOKES; i++) {
			// The spoke at the current phase is darkest, the ones behind it fade out.
			int age = (phase - i + SPOKES) % SPOKES;
			int alpha = 255 - age * 200 / SPOKES;
			g2.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
			double a = 2 * Math.PI * i / SPOKES;
			double sin = Math.sin(a);
			double cos = Math.cos(a);
			g2.drawLine((int) Math.round(sin * inner), (int) Math.round(-cos * inner), (int) Math.round(sin * outer),
					(int) Math.round(-cos * outer));
		}
		g2.dispose();
	}
}
