/*
 * Shows a compact status strip for background tasks, plus a popup that lists each registered task
 * in detail. Each TaskStatus owns its own labels, bar, pause and abort widgets. The strip mirrors
 * one of them, the main task, by sharing its bar and button models and by copying its text
 * whenever listeners on the main task's widgets fire. Tasks are registered with addTask, made
 * eligible as main by startTask, and dropped by removeTask, which then picks a new main task. Most
 * changes to tasks and mainTask are posted through invokeLater or MileNixUtilities.runOnAWT.
 */
package net.milenix.component;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import se.dradedex.component.JPlainButton;
import se.dradedex.component.JPlainToggleButton;
import se.dradedex.component.RiverLayout2;
import se.dradedex.milenix.DataRate;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.Msg;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Platform;
import se.dradedex.util.StringUtil;

public class JProgressManager extends JPanel {
	/**
	 * Passed both to show and to adjustLocation, so the popup's first placement and later
	 * repositioning against referenceComponent agree.
	 */
	static final int TASKS_PANEL_VOFFSET = -16;
	
	/**
	 * The same action instance is placed in the context menus of both the strip and the popup
	 * content.
	 */
	Action abortAllAction = new LambdaAction<>(Msg.get("ui.abortAll"), () -> abortAllTasks());

	/**
	 * Popup that holds each task's own widget instances; adding them here moves them into this
	 * panel, since a Swing component has a single parent.
	 */
	private class JTasksPanel extends JPopupPanel {
		private JPanel content = new JPanel();
		private JScrollPane scroller = new JScrollPane(content, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
			// Adds half the scrollbar width so the content is not squeezed when the bar appears,
			// and caps the height at three quarters of the window; for example, an 800-pixel
			// window limits the popup to 600 pixels, and any taller content scrolls. With no
			// window ancestor, the plain preferred size is used.
			public Dimension getPreferredSize() {
				Dimension ps = super.getPreferredSize();
				Window win = SwingUtilities.getWindowAncestor(this);
				if (win != null) {
					return new Dimension(ps.width + getVerticalScrollBar().getWidth() / 2, Math.min(ps.height, 3 * win.getHeight() / 4));
				} else {
					return ps;
				}
			}
		};

		JTasksPanel() {
			// Empty listeners make the popup itself the target of mouse events over its
			// background, rather than a component beneath it.
			MouseAdapter adapter = new MouseAdapter() {};
			addMouseListener(adapter);
			addMouseMotionListener(adapter);

			addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					// Deferred so that uninstall runs after the focus change has been processed,
					// not from inside it.
					SwingUtilities.invokeLater(() -> uninstall());
				}
			});

			setBorder(BorderFactory.createLineBorder(MileNixColor.controlShadow));
			scroller.setBorder(null);
			scroller.getVerticalScrollBar().setUnitIncrement(16);
			setLayout(new BorderLayout());
			content.setLayout(new MigLayout("insets 8"));
			add(scroller);
			
			JPopupMenu popup = new JPopupMenu();
			popup.add(abortAllAction);
			content.setComponentPopupMenu(popup);
		}

		/**
		 * Lays out one task in three MigLayout rows: the message, then the bar with pause and
		 * abort, then the sub-message with time left. Every task after the first is preceded by a
		 * full-width separator. Holding the tree lock keeps the count check and the adds together.
		 */
		void addTaskToPanel(TaskStatus ts) {
			synchronized (content.getTreeLock()) {
				if (content.getComponentCount() > 0) {
					content.add(MileNixBorders.createSeparator(), "growx, span 2, wrap 0");
				}
				content.add(ts.messageLabel);
				content.add(ts.progressBar, "split 3");
				content.add(ts.pauseButton, "gapafter 0");
				content.add(ts.abortButton, "gapbefore 0, wrap");
				content.add(ts.subMessageLabel, "growx, span 2, split 2");
				content.add(ts.timeLeftLabel, "wrap 0");
				// The tooltip is the message text with every colon removed.
				ts.timeLeftLabel.setToolTipText(Msg.get("progress.estimatedTimeLeftInfo").replaceAll(":", ""));
			}
		}

		/**
		 * Rebuilds the content from tasks in order, then resizes and repositions the popup to fit.
		 * It is used after removals and main-task changes, whereas addTask appends only the new
		 * task.
		 */
		void layoutPanel() {
			synchronized (content.getTreeLock()) {
				content.removeAll();
				for (TaskStatus ts : tasks) {
					addTaskToPanel(ts);
				}
			}
			setSize(getPreferredSize());
			adjustLocation(referenceComponent, 0, TASKS_PANEL_VOFFSET);
			repaint();
		}
		
		@Override
		public void doLayout() {
			super.doLayout();
		}
	}
	
	/**
	 * Registered tasks in insertion order, without duplicates, because addTask checks contains
	 * before appending.
	 */
	private LinkedList<TaskStatus> tasks = new LinkedList<>();
	private JTasksPanel tasksPanel = new JTasksPanel();
	/**
	 * Task mirrored in the strip; when it is null, the strip is hidden.
	 */
	private TaskStatus mainTask;
	private JPanel mainPanel = new JPanel(new RiverLayout2(0, 2));
	private JLabel messageLabel = new JSmallLabel();
	private JProgressBar progressBar = new JProgressBar();
	private JPlainToggleButton pauseButton = createPauseButton();
	private JButton abortButton = createAbortButton();
	private JLabel moreLabel = new JSmallLabel();
	
	/**
	 * Component the popup is positioned against; it defaults to this manager.
	 */
	private JComponent referenceComponent = this;
	
	/**
	 * A click opens the popup. If the popup is already showing, focus is moved off it, so its
	 * focus-lost handler closes it.
	 */
	private MouseListener mouseListener = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
			if (!tasksPanel.isShowing()) {
				showTasksPanel();
			} else {
				tasksPanel.transferFocus();
			}
		}
	};
	
	/**
	 * setMainTask attaches these only to the current main task's widgets, so any change there is
	 * copied into the strip.
	 */
	PropertyChangeListener propertyChangeListener = pce -> updateMainUI();
	ChangeListener changeListener = ce -> updateMainUI();

	public JProgressManager(JFrame frame) {
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		
		setLayout(new BorderLayout());
		mainPanel.add(messageLabel);
		mainPanel.add(Box.createHorizontalStrut(6));
		mainPanel.add(progressBar);
		mainPanel.add(pauseButton);
		mainPanel.add(abortButton);
		mainPanel.add(Box.createHorizontalStrut(4));
		mainPanel.add(moreLabel);
		moreLabel.setVisible(false);
		mainPanel.addMouseListener(mouseListener);
		mainPanel.setToolTipText(Msg.get("ui.clickForDetails"));

		JPopupMenu popup = new JPopupMenu();
		popup.add(abortAllAction);
		mainPanel.setComponentPopupMenu(popup);
		
		add(mainPanel);
		// Stays hidden until setMainTask receives a non-null task.
		mainPanel.setVisible(false);
	}
	
	/**
	 * Iterates over a copy, from last to first, so callbacks that change tasks do not disturb the
	 * loop. A task with an abort callback is left to that callback; any other task is removed
	 * directly.
	 */
	private void abortAllTasks() {
		List<TaskStatus> tmpList = new ArrayList<>(tasks);
		for (int i = tmpList.size() - 1; i >= 0; i--) {
			TaskStatus ts = tmpList.get(i);
			if (ts.onAbort != null) {
				ts.onAbort.run();
			} else {
				removeTask(ts);
			}
		}
	}

	public boolean isShowingTasksPanel() {
		return tasksPanel.isVisible();
	}
	
	/**
	 * Rebuilds and sizes the content before show so the popup opens at its final size, then
	 * validates to lay out the new children.
	 */
	public void showTasksPanel() {
		tasksPanel.layoutPanel();
		Dimension ps = tasksPanel.getPreferredSize();
		tasksPanel.setSize(ps);
		tasksPanel.show(referenceComponent, 0, TASKS_PANEL_VOFFSET);
		tasksPanel.validate();
	}

	public void hideTasksPanel() {
		tasksPanel.setVisible(false);
	}

	/**
	 * Posted to the event thread, so getMainTask still returns the old task until this runs. The
	 * old main task loses its bold message and the listeners; the new one gains both, and the
	 * popup is rebuilt if it is visible.
	 */
	public void setMainTask(TaskStatus ts) {
		SwingUtilities.invokeLater(() -> {
			if (mainTask != null) {
				mainTask.messageLabel.setFont(mainTask.messageLabel.getFont().deriveFont(Font.PLAIN));
				mainTask.messageLabel.removePropertyChangeListener(propertyChangeListener);
				mainTask.subMessageLabel.removePropertyChangeListener(propertyChangeListener);
				mainTask.progressBar.removePropertyChangeListener(propertyChangeListener);
				mainTask.progressBar.removeChangeListener(changeListener);
			}
			mainTask = ts;
			if (mainTask != null) {
				mainTask.messageLabel.setFont(mainTask.messageLabel.getFont().deriveFont(Font.BOLD));
				mainTask.messageLabel.addPropertyChangeListener(propertyChangeListener);
				mainTask.subMessageLabel.addPropertyChangeListener(propertyChangeListener);
				mainTask.progressBar.addPropertyChangeListener(propertyChangeListener);
				mainTask.progressBar.addChangeListener(changeListener);
				// Sharing models means the strip's bar shows the task's value and maximum
				// directly. The strip's pause and abort buttons also act on the task's own models,
				// so pausing from the strip is what isPaused sees.
				progressBar.setModel(mainTask.progressBar.getModel());
				pauseButton.setModel(mainTask.pauseButton.getModel());
				abortButton.setModel(mainTask.abortButton.getModel());
			}
			if (tasksPanel.isVisible()) {
				layoutTasksPanel();
			}
			updateMainUI();
			mainPanel.setVisible(mainTask != null);
		});
	}
	
	public TaskStatus getMainTask() {
		return mainTask;
	}
	
	public JComponent getReferenceComponent() {
		return referenceComponent;
	}

	public void setReferenceComponent(JComponent referenceComponent) {
		this.referenceComponent = referenceComponent;
	}

	/**
	 * Counts the tasks besides one; for example, three tasks give 2. The label is hidden when
	 * there is at most one task.
	 */
	private void updateMoreLabel() {
		moreLabel.setText("(" + Msg.get("ui.nMore", tasks.size() - 1) + "...)");
		moreLabel.setVisible(tasks.size() > 1);
	}
	
	/**
	 * Copies what a shared model cannot carry: the message text, the bar string with its painted
	 * and indeterminate flags, and button visibility.
	 */
	private void updateMainUI() {

		if (mainTask != null) {

			messageLabel.setText(mainTask.messageLabel.getText());

			progressBar.setStringPainted(mainTask.progressBar.isStringPainted());
			// Note that mainTask must keep track of the string
			progressBar.setString(mainTask.barText);
			progressBar.setIndeterminate(mainTask.progressBar.isIndeterminate());
			pauseButton.setVisible(mainTask.pauseButton.isVisible());
			abortButton.setVisible(mainTask.abortButton.isVisible());
		} else {
			mainPanel.setVisible(false);
		}
	}
	
	private void layoutTasksPanel() {
		tasksPanel.layoutPanel();
	}
	
	/**
	 * Progress and control state for one task, together with the widgets that show it. Setters
	 * store plain fields at once and hand widget changes to MileNixUtilities.runOnAWT.
	 */
	public static class TaskStatus {
		private Runnable onPause;
		private Runnable onAbort;
		private boolean started;
		/**
		 * Volatile so that a worker polling isAborted sees a flag set on another thread, such as
		 * by removeTask on the event thread.
		 */
		private volatile boolean aborted;
		private JLabel messageLabel = new JLabel();
		private JLabel subMessageLabel = new JSmallLabel(" ");
		private JLabel timeLeftLabel = new JSmallLabel();
		private JProgressBar progressBar = new JProgressBar();
		/**
		 * Bar string without the extra text; the strip shows only this, while the task's own bar
		 * shows text plus extra text.
		 */
		private String barText;
		private String barExtraText;
		private JPlainToggleButton pauseButton = createPauseButton();
		private JButton abortButton = createAbortButton();
		private DataRate timeLeftEstimator = new DataRate(10);

		public TaskStatus() {
			init();
		}

		/**
		 * Convenience constructor.
		 * @param message	Sets the message for the task, as by setMessage()
		 */
		public TaskStatus(String message) {
			init();
			setMessage(message);
		}
		
		public void setMessage(String message) {
			MileNixUtilities.runOnAWT(() -> messageLabel.setText(message));
		}

		public void setSubMessage(String subMessage) {
			// Passed through StringUtil.limit with 65 to keep the sub-message line short.
			MileNixUtilities.runOnAWT(() -> subMessageLabel.setText(StringUtil.limit(subMessage, 65)));
		}

		public void setIndeterminate(boolean indeterminate) {
			MileNixUtilities.runOnAWT(() -> progressBar.setIndeterminate(indeterminate));
		}

		public void setStringPainted(boolean painted) {
			MileNixUtilities.runOnAWT(() -> progressBar.setStringPainted(painted));
		}

		/**
		 * Runs synchronously so that isStarted is already true when startTask returns, and it
		 * enables the bar and pause button that init disabled. Interruption, or an exception from
		 * the runnable, is rethrown as a RuntimeException.
		 */
		private void start() {
			Runnable r = () -> {
				started = true;
				progressBar.setEnabled(true);
				pauseButton.setEnabled(true);
			};
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				try {
					SwingUtilities.invokeAndWait(r);
				} catch (InterruptedException | InvocationTargetException ex) {
					throw new RuntimeException(ex);
				}
			}
		}
		
		public boolean isStarted() {
			return started;
		}

		public boolean isPaused() {
			return pauseButton.isSelected();
		}
		
		/**
		 * Only sets the flag and clears the pause selection, so the task is not left paused; the
		 * task stays registered until removeTask.
		 */
		public void abort() {
			aborted = true;
			pauseButton.setSelected(false);
		}

		public boolean isAborted() {
			return aborted;
		}

		/**
		 * The listener reads the field when clicked, so the runnable set most recently is the one
		 * that runs.
		 */
		public void onPause(Runnable t) {
			onPause = t;
			pauseButton.addActionListener(ae -> onPause.run());
			pauseButton.setVisible(true);
		}

		/**
		 * When set, abortAllTasks runs it in place of removeTask.
		 */
		public void onAbort(Runnable t) {
			onAbort = t;
			abortButton.addActionListener(ae -> onAbort.run());
			abortButton.setVisible(true);
		}

		/**
		 * Changes only the string; the value and maximum keep their last settings.
		 */
		public void setProgress(String text) {
			barText = text;
			barExtraText = null;
			MileNixUtilities.runOnAWT(() -> progressBar.setString(text));
		}
		
		public void setProgress(String text, int value, int maximum) {
			setProgress(text, null, value, maximum);
		}
		
		/**
		 * The task's bar shows text followed by extraText; for example, "Copying" and " 3/10" show
		 * "Copying 3/10", while barText keeps only "Copying" for the strip.
		 */
		public void setProgress(String text, String extraText, int value, int maximum) {
			String message = extraText != null ? text + extraText : text;
			barText = text;
			barExtraText = extraText;
			MileNixUtilities.runOnAWT(() -> {
				progressBar.setString(message);
				// The maximum is set before the value so that a value above the old maximum is not
				// clamped.
				progressBar.setMaximum(maximum);
				progressBar.setValue(value);
			});
		}

		/**
		 * Keeps the bar and pause disabled until start, and widens the bar to 2.6 times its
		 * default preferred width; for example, 146 pixels becomes (int) 379.6 = 379.
		 */
		private void init() {
			pauseButton.setVisible(false);
			abortButton.setVisible(onAbort != null);
			progressBar.setEnabled(false);
			pauseButton.setEnabled(false);
			progressBar.setStringPainted(true);
			Dimension ps = progressBar.getPreferredSize();
			progressBar.setPreferredSize(new Dimension((int) (ps.width * 2.6), ps.height));
			// Each bar change feeds the new value to the estimator and shows the estimate for the
			// remaining amount, maximum minus value.
			progressBar.addChangeListener(ce -> {
				int value = progressBar.getValue();
				timeLeftEstimator.update(value);
				timeLeftLabel.setText(timeLeftEstimator.estTimeLeft(progressBar.getMaximum() - value));
			});
		}
	}

	/**
	 * Duplicates are ignored. When the popup is showing, only the new task is appended before the
	 * popup is resized and moved. Adding a task does not make it main; startTask does.
	 */
	public void addTask(TaskStatus ts) {
		MileNixUtilities.runOnAWT(() -> {
			if (!tasks.contains(ts)) {
				tasks.addLast(ts);
				updateMoreLabel();
				if (tasksPanel.isShowing()) {
					tasksPanel.addTaskToPanel(ts);
					tasksPanel.setSize(tasksPanel.getPreferredSize());
					tasksPanel.adjustLocation(referenceComponent, 0, TASKS_PANEL_VOFFSET);
					tasksPanel.repaint();
				}
			}
		});
	}

	/**
	 * Marks the task aborted so that isAborted reports true to its worker, removes it, and closes
	 * the popup if no tasks remain or rebuilds it otherwise. If the main task was removed, the
	 * first remaining started task takes over, else the first task, else none, and
	 * setMainTask(null) then hides the strip.
	 */
	public void removeTask(TaskStatus oldTask) {
		SwingUtilities.invokeLater(() -> {
			oldTask.aborted = true;
			tasks.remove(oldTask);
			if (tasks.isEmpty()) {
				tasksPanel.setVisible(false);
			}
			updateMoreLabel();
			if (tasksPanel.isVisible()) {
				layoutTasksPanel();
			}
			if (oldTask == mainTask) {
				TaskStatus next = null;
				for (TaskStatus ts : tasks) {
					if (ts.isStarted()) {
						next = ts;
						break;
					}
				}
				if (next == null && !tasks.isEmpty()) {
					next = tasks.get(0);
				}
				setMainTask(next);
			}
		});
	}

	/**
	 * start blocks until the task is marked started. The task becomes main only if no main task is
	 * set yet.
	 */
	public void startTask(TaskStatus ts) {
		ts.start();
		if (mainTask == null) {
			setMainTask(ts);
		}
	}

	@Override
	public Dimension getMaximumSize() {
		// The progress manager shouldn't grow
		return super.getPreferredSize();
	}
	
	/**
	 * Label with a font one point smaller than the default, or two points smaller on Mac.
	 */
	private static class JSmallLabel extends JLabel {
		public JSmallLabel() {
			init();
		}

		public JSmallLabel(String text) {
			super(text);
			init();
		}
		
		private void init() {
			int amount = Platform.isMac() ? 2 : 1;
			setFont(getFont().deriveFont(getFont().getSize2D() - amount));
		}
		
		private void makeBold() {
			setFont(getFont().deriveFont(Font.BOLD));
		}
	}
	
	/**
	 * Unselected, the button shows pause icons; selected, it shows play icons with a continue
	 * tooltip, so selected means paused, which is what isPaused reports.
	 */
	private static JPlainToggleButton createPauseButton() {
		JPlainToggleButton pauseButton = new JPlainToggleButton(Icons.smaller("pause"), Icons.smaller("pause-1"));
		pauseButton.setSelectedIcon(Icons.smaller("play"));
		pauseButton.setRolloverSelectedIcon(Icons.smaller("play-1"));
		pauseButton.setToolTipText(Msg.get("progress.pause"));
		pauseButton.setSelectedToolTipText(Msg.get("ui.continue"));
		return pauseButton;
	}
	
	private static JButton createAbortButton() {
		JButton abortButton = new JPlainButton(Icons.smaller("abort"), Icons.smaller("abort-1"));
		abortButton.setToolTipText(Msg.get("abort"));
		return abortButton;
	}
}
