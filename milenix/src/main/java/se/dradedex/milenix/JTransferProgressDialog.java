/*
 * A dialog that listens to transfer events and shows the current directory, the file, a progress
 * bar with byte or file counts, and an estimate of time left. The first progress event while it is
 * hidden shows it from a daemon thread. setVisible(true) clears the fields, restarts the
 * stopwatch, centres the dialog on its owner and clears abort. The abort button and window closing
 * set a flag, and the next progress event hands that flag back by calling abortProcessing. In
 * HIRES mode, fileProcessingProgress and bytesTransferred are ignored, but started and finished
 * events still update the display.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.milenix.event.FileProgressEvent;
import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;
import se.dradedex.util.Stopwatch;

public class JTransferProgressDialog extends JDialog implements TransferListener
{
	JPanel contentPanel = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel mainPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	JButton abortButton = new JButton();
	FlowLayout flowLayout1 = new FlowLayout();
	JLabel directory = new JLabel();
	JProgressSpinner progressSpinner = new JProgressSpinner(18, true);
	JProgressBar progressBar = new JProgressBar();
	JLabel file = new JLabel();
	JLabel timeLeft = new JLabel(); 

	Stopwatch timer = new Stopwatch();
	
	boolean abort = false;
	/**
	 * Set before the show thread starts, so events that arrive before the dialog is visible do not
	 * start more threads. It is cleared whenever the dialog is hidden.
	 */
	volatile boolean showing = false;
	String lastMsg = "";
	
	enum Type { NORMAL, HIRES }

	private Type type = Type.NORMAL;
	
	public Type getTransferType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	public JTransferProgressDialog(Frame owner, String title, boolean modal)
	{
		super(owner, title, modal);
		try
		{
			jbInit();
			pack();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public JTransferProgressDialog(Dialog owner, String title, boolean modal)
	{
		super(owner, title, modal);
		try
		{
			jbInit();
			pack();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	void jbInit() throws Exception
	{
		contentPanel.setLayout(borderLayout1);
		abortButton.setText(Msg.get("abort"));
		abortButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				abortButton_actionPerformed(e);
			}
		});
		buttonPanel.setLayout(flowLayout1);
		mainPanel.setLayout(new RiverLayout());
		directory.setText(Msg.get("upload.processingInfo"));
		file.setText(Msg.get("upload.fileLabel"));
		timeLeft.setText(Msg.get("upload.estimatedTimeLeftInfo"));
		progressBar.setString(Msg.get("upload.countLabel"));
		contentPanel.setPreferredSize(new Dimension(300, 151));
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				this_windowClosing(e);
			}
		});
		getContentPane().add(contentPanel);
		contentPanel.add(mainPanel, BorderLayout.CENTER);
		mainPanel.add("br", directory);
		mainPanel.add("br", file);
		mainPanel.add("br hfill", progressBar);
		mainPanel.add("br", timeLeft);
		mainPanel.add(progressSpinner);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(abortButton, null);
	}

	private static String twoDigits(int x)
	{
		if (x < 10)
			return "0" + x;
		else
			return "" + x;
	}

	/**
	 * Hours are not padded. For example, 3725 gives 1 hour, 125 % 60 leaves 2 minutes and 5
	 * seconds remain, which shows as "1:02:05".
	 */
	public static String timerFormat(int secs)
	{
		int hours = secs / 3600;
		int minutes = (secs % 3600) / 60;
		int seconds = secs % 60;
		return "" + hours + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
	}

	public void fileProcessingProgress(ProgressEvent e)
	{
		if (type == Type.NORMAL)
			updateProgressBar(e);
	}

	public void updateProgressBar(ProgressEvent e)
	{
		if (!isVisible() && !showing && !abort)
		{
			showing = true;
			// Showing from another thread means that a modal dialog's blocking setVisible does not
			// hold up the thread delivering events.
			new Thread()
			{
				{
					setDaemon(true);
				}

				@Override
				public void run()
				{
					setVisible(true);
				};
			}.start();
		}

		// This is the only way an abort reaches the transfer: through the event being handled.
		if (abort) 
		{
			e.abortProcessing();
		}
		directory.setText(Msg.get("upload.processingInfo") + " " + e.directory);
		file.setText(e.msg);
		lastMsg = e.msg;
		setProgress(progressBar, e.processed, e.total);
		if (e instanceof ByteProgressEvent)
		{
			progressBar.setString(Msg.get("publish.progressInfo", formatAsMB(e.processed), formatAsMB(e.total)));
		}
		else if (e instanceof FileProgressEvent)
		{
			progressBar.setString(Msg.get("upload.processingInfo2", e.processed, e.total));
		}
		long elapsed = timer.getMillis();
		// The guard avoids dividing by zero and skips counts past the total. For example, 25 of
		// 100 after 10000 ms projects 40000 ms in all, which leaves 30 s, shown as "0:00:30".
		if (e.processed > 0 && e.processed<=e.total) 
		{
			long totalMillis = e.total * elapsed / e.processed;
			int secsLeft = (int) (totalMillis-elapsed)/1000;
			timeLeft.setText(Msg.get("upload.estimatedTimeLeftInfo") + " " + timerFormat(secsLeft));
		}
	}

	/* (non-Javadoc)
	 * @see se.dradedex.milenix.event.TransferListener#fileProcessingStarted(se.dradedex.milenix.event.ProgressEvent)
	 */
	public void fileProcessingStarted(ProgressEvent e)
	{
		updateProgressBar(e);		
	}

	/* (non-Javadoc)
	 * @see se.dradedex.milenix.event.TransferListener#fileProcessingFinished(se.dradedex.milenix.event.ProgressEvent)
	 */
	public void fileProcessingFinished(ProgressEvent e)
	{
		updateProgressBar(e);		
	}

	/* (non-Javadoc)
	 * @see se.dradedex.milenix.event.TransferListener#errorOccured(java.lang.Throwable, java.io.File)
	 */
	public void errorOccured(Throwable t, File f)
	{
	}

	/* (non-Javadoc)
	 * @see se.dradedex.milenix.event.TransferListener#bytesTransferred(long)
	 */
	public void bytesTransferred(long count)
	{
		if (type == Type.NORMAL)
			file.setText(lastMsg + " " + count + " " + Msg.get("upload.bytesInfo"));
	}

	public void byteRead(int bytes)
	{
	}

	void abortButton_actionPerformed(ActionEvent e)
	{
		// setVisible(false) also clears showing, so the next event after an abort won't reopen the
		// dialog until abort is cleared by a later show.
		abort = true;
		setVisible(false);
		dispose();
	}
	
	public void reset()
	{
		file.setText(" ");
		directory.setText(" ");
		progressBar.setString(" ");
		timeLeft.setText(" ");
		progressBar.setValue(0);
		timer.reset();
		// The time-left estimate measures from this restart, so the estimate covers only the time
		// since the dialog was last shown.
		timer.start();
	}
	
	@Override
	public void setVisible(boolean b)
	{
		progressSpinner.setVisible(b);
		if (!b)
			showing = false;
		if (b)
		{
			reset();
			Dimension parentSize = getOwner().getSize();
			Dimension mySize = getSize();
			Point loc = getOwner().getLocation();
			// Centres on the owner. An owner at (100,100) sized 800x600, with this dialog at
			// 300x151, gives 350 and 100 + 449/2 = 324.
			setLocation(loc.x + (parentSize.width - mySize.width) / 2, loc.y + (parentSize.height - mySize.height) / 2);
			if (type == Type.NORMAL)
				directory.setText(Msg.get("upload.comparingFilesInfo"));
			progressBar.setStringPainted(true);
			// Cleared on each show, so an abort from an earlier transfer does not stop the next
			// one.
			abort = false;
		}
		super.setVisible(b);
	}

	void this_windowClosing(WindowEvent e)
	{
		abort = true;
	}
	
	private DecimalFormat twoDec = new DecimalFormat("0.##"); 
	
	protected String formatAsMB(long bytes)
	{
		// For example, 1572864 bytes gives 1.5; at most two decimals are kept, and trailing zeros
		// are dropped.
		return twoDec.format(bytes/1024.0/1024.0);
	}

	/**
	 * Sets the bar's maximum and value, scaled down to fit the int range of the progress bar.
	 */
	static void setProgress(JProgressBar bar, long processed, long total)
	{
		int shift = 0;
		// Both values are shifted by the same amount, so their ratio is kept. A total of 2^32
		// needs shift 2, because 2^31 is still one above Integer.MAX_VALUE, which gives a maximum
		// of 2^30.
		while ((total >> shift) > Integer.MAX_VALUE)
			shift++;
		bar.setMaximum((int) (total >> shift));
		bar.setValue((int) Math.min(processed >> shift, Integer.MAX_VALUE));
	}
	
}
