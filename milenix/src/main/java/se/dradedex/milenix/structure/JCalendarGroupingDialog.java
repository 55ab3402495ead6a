/*
 * Groups selected album objects into folders named after iCalendar events whose time span contains
 * each object's camera date, and can add the event names to the file's XMP keywords. OK saves the
 * options to preferences, parses the calendar at the URL, and splits its events into single and
 * recurring lists. It then runs group on a SwingWorker under the undo edit. group collects and
 * date-sorts the objects, drops single events that end before the earliest object, and calls
 * processObject for each object. findEventsByDate returns matches longest first, so processObject
 * nests folders in that order, with longer events enclosing shorter ones. calendar, tzinfo and the
 * event lists are set on OK and read by the background thread.
 */
package se.dradedex.milenix.structure;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.io.TimezoneAssignment;
import biweekly.io.TimezoneInfo;
import biweekly.io.chain.ChainingTextParser;
import biweekly.property.DateStart;
import biweekly.property.DurationProperty;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import com.adobe.xmp.XMPException;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.milenix.undo.UndoHandler;

import se.dradedex.component.JFileSelector;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.PermissionException;
import se.dradedex.milenix.Tracer;
import se.dradedex.milenix.XmpManager;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.StringUtil;

public class JCalendarGroupingDialog extends JOrganizeDialog {

	/**
	 * The checkbox settings and calendarURL are written on each OK; calendarURL is restored in
	 * init.
	 */
	final Preferences prefs = Preferences.userNodeForPackage(JCalendarGroupingDialog.class);
	JLabel calendarFileLabel = new JLabel(Msg.get("ui.selectCalendarFilePrompt"));
	JSmartTextField calendarURLField = new JSmartTextField(30);
	JFileSelector calendarFileSelector = new JFileSelector(Msg.get("ui.selectCalendarFileTitle"), calendarURLField);
	/**
	 * Only fills the field; nothing is loaded until OK is pressed.
	 */
	JButton exampleButton = new JButton(new LambdaAction(Msg.get("ui.example"), ae -> calendarURLField.setText("http://files.example/download/Seasons.ics")));
	JCheckBox includeSingleEvents = new JCheckBox(Msg.get("ui.includeSingleEvents"), prefs.getBoolean("includeSingleEvents", true));
	JCheckBox includeRecurringEvents = new JCheckBox(Msg.get("ui.includeRecurringEvents"), prefs.getBoolean("includeRecurringEvents", true));
	JCheckBox tagImagesWithEvents = new JCheckBox(Msg.get("ui.tagImagesWithMatchingEvents"), prefs.getBoolean("tagImagesWithEvents", false));
	private ICalendar calendar;
	TimezoneInfo tzinfo;
	List<VEvent> events = new ArrayList<VEvent>();
	List<VEvent> recurringEvents = new ArrayList<VEvent>();
	private final Action okAction = new AbstractAction(Msg.get("edit.processNObjects", "-----")) {

		{
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Tracer.getInstance().trace("Group by calendar");
			prefs.put("calendarURL", calendarURLField.getText());
			prefs.putBoolean("includeSingleEvents",includeSingleEvents.isSelected());
			prefs.putBoolean("includeRecurringEvents",includeRecurringEvents.isSelected());
			prefs.putBoolean("tagImagesWithEvents",tagImagesWithEvents.isSelected());
			try {
				// MalformedURLException is an IOException, so a bad URL is caught below; the catch
				// only shows the error, and the worker still starts with whatever event lists are
				// set at that point.
				URL u = new URL(calendarURLField.getText());
				ChainingTextParser<?> parser = (ChainingTextParser<?>) Biweekly.parse(IO.readTextUrl(u));
				calendar = parser.first();
				if (calendar == null)
					throw new IOException("No calendar data: " + u);
				// addEvents uses this to resolve each event start's time zone.
				tzinfo = calendar.getTimezoneInfo();
				// Events are split by having a recurrence rule. The lists are refilled on each
				// press of OK.
				events = new ArrayList<VEvent>();
				recurringEvents.clear();
				for (ICalendar cal : parser.all())
					for (VEvent event : cal.getEvents())
						if (event.getRecurrenceRule() != null)
							recurringEvents.add(event);
						else
							events.add(event);
			} catch (IOException ex) {
				Debug.showErrorDialog(JCalendarGroupingDialog.this, ex);
			}
			// Disabled while the worker runs; done re-enables it.
			setEnabled(false);
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

				@Override
				protected Void doInBackground() throws Exception {
					UndoHandler.getInstance().undoableEditHappened(this, groupEdit);
					group(selectedObjects, destinationFolder);
					return null;
				}

				@Override
				protected void done() {
					groupEdit.end();
					UndoHandler.getInstance().update();
					window.albumExplorer.redraw();
					try {
						logSave(destinationFolder);
						organizingDone();
						get();
						setVisible(false);
					} catch (InterruptedException ignore) {
					} catch (ExecutionException ex) {
						Throwable cause = ex.getCause();
						if (!(cause instanceof OperationAbortedException)) {
							Debug.showErrorDialog(JCalendarGroupingDialog.this, cause);
						}
					}
					setEnabled(true);
				}

			};
			worker.execute();
		}
	};

	private boolean isValidCalendarURL() {
		try {
			new URL(calendarURLField.getText());
			return true;
		} catch (MalformedURLException ex) {
			return false;
		}
	}

	@Override
	protected boolean onInitDone() {
		okAction.putValue(Action.NAME, Msg.get("edit.processNObjects", counters.getFileCount()));
		// Reports whether the field currently parses as a URL.
		return isValidCalendarURL();
	}

	private long getCameraDate(AlbumObject ao) {
		// A camera date of 0 falls back to the file's last-modified time.
		return ao.getCameraDate() != 0 ? ao.getCameraDate() : ao.getLastModified();
	}

	public void group(List<AlbumObject> objects, AlbumObject dest) throws IOException, PermissionException, InterruptedException, XMPException {
		// An empty list is skipped entirely, which also keeps list.get(0) below from failing.
		if (objects != null && objects.size() > 0) {
			ArrayList<AlbumObject> list = new ArrayList<AlbumObject>();
			processed = 0;
			monitor = new ProgressMonitor(this, Msg.get("engine.readingMetadataInfo"), null, 1, counters.getFileCount());
			// Fills list from objects, with getXmpManager passed as the per-object step, under the
			// metadata-reading monitor.
			toList(objects, list, AlbumObject::getXmpManager);
			// Compares whole seconds: 5000 ms against 2000 ms gives 5 - 2 = 3, so the later date
			// sorts after it; times within the same second compare equal.
			list.sort((o1, o2) -> (int) (getCameraDate(o1) / 1000 - getCameraDate(o2) / 1000));
			// The first element has the earliest date, so single events that end before it can
			// never match.
			stripPastEvents(getCameraDate(list.get(0)));
			processed = 0;
			// A second monitor is made for the grouping pass, with its count restarted.
			monitor = new ProgressMonitor(this, Msg.get("ui.grouping"), null, 1, counters.getFileCount());
			new Stopwatch("Grouping").start();
			for (AlbumObject ao : list)
				processObject(ao, dest);
		}
	}

	private void processObject(AlbumObject ao, AlbumObject dest) throws IOException, XMPException, PermissionException {
		AlbumObject parent = dest;
		long cameraDate = getCameraDate(ao);

		// Look up events by date
		List<VEvent> result = findEventsByDate(new Date(cameraDate), calendar);
		if (result.size() > 0) {
			boolean deleted = false;
			// Each matching event, longest first, adds one folder level; for example, a
			// three-month "Summer" and a one-week "Trip" give dest/Summer/Trip.
			for (VEvent event : result) {
				String name = event.getSummary() != null ? event.getSummary().getValue() : null;
				if (name != null && name.length() > 0) {
					// The folder name is the web-safe form, while tagging below uses the raw
					// summary.
					name = IO.webSafe(name);
					AlbumObject folder = parent.getChild(name);
					if (folder == null)
						if (parent == dest)
							folder = parent.createFolder(insertIndex++, name);
						else
							folder = parent.createFolder(name);
					parent = folder;
				}
				// Checked inside the loop, so the object is moved after each level and ends up in
				// the innermost folder.
				if (!ao.getFile().getParentFile().equals(parent.getFile())) {
					AlbumObject existing = parent.getChild(ao.getName());
					if (existing != null && isDuplicate(existing, ao)) {
						System.out.println(Msg.get("edit.deletingDuplicateFile", ao));
						ao.delete();
						deleted = true;
						// After a duplicate is deleted, nesting stops and tagging is skipped.
						break;
					} else {
						move(ao, parent, parent.getUniqueName(ao.getName()));
					}
				}
			}
			if (!deleted && tagImagesWithEvents.isSelected() && ao.getXmpManager() != null) {
				XmpManager mgr = ao.getXmpManager();
				Set<String> keywords = mgr.getKeywordSet();
				boolean modified = false;
				for (VEvent event : result) {
					String name = event.getSummary() != null ? event.getSummary().getValue() : null;
					if (name != null && name.length() > 0)
						if (keywords.add(name))
							modified = true;
				}
				if (modified) {
					mgr.setKeywords(StringUtil.setToString(keywords));
					mgr.save(true);
				}
			}
		}

		monitor.setProgress(++processed);
		monitor.setNote(ao.getName());
		// Checked after each object, so an abort stops before the next one.
		if ((monitor.isCanceled() || isVisible() == false)) {
			throw new OperationAbortedException();
		}
	}

	public JCalendarGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
		super(window, Msg.get("edit.groupByCalendar"), selectedObjects, dest, insertIndex);
		init();
	}

	@Override
	protected void init() {
		Msg.maintainTranslated(this);
		((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		setLayout(new RiverLayout());
		add(calendarFileLabel);
		add("br hfill", calendarURLField);
		add(calendarFileSelector);
		add(exampleButton);
		add("p", includeSingleEvents);
		add("br", includeRecurringEvents);
		add("br", tagImagesWithEvents);
		super.init();

		calendarFileSelector.setFileFilter(new FileNameExtensionFilter(Msg.get("ui.calendarFiles"), "ics", "ical", "icalendar", "ifb"));
		calendarFileSelector.setURLFormat(true);

		// OK stays enabled only while the field parses as a URL.
		calendarURLField.onChange(de -> okAction.setEnabled(isValidCalendarURL()));

		// Load settings
		String url = prefs.get("calendarURL", null);
		if (url != null)
			calendarURLField.setText(url);

	}

	@Override
	protected Action getOkAction() {
		return okAction;
	}

	/**
	 * For each event, steps through its occurrences in the start's time zone (the default zone
	 * when floating, UTC when unresolved) and adds the event when testDate lies within an
	 * occurrence.
	 */
	private void addEvents(List<VEvent> events, ICalendar cal, boolean recurring, Date testDate, List<VEvent> result) {
		for (VEvent event : events) {
			DateStart dtstart = event.getDateStart();
			TimeZone tz;
			if (tzinfo.isFloating(dtstart)) {
				tz = TimeZone.getDefault();
			} else {
				TimezoneAssignment dtstartTimezone = tzinfo.getTimezone(dtstart);
				tz = (dtstartTimezone == null) ? TimeZone.getTimeZone("UTC") : dtstartTimezone.getTimeZone();
			}
			DateIterator it = event.getDateIterator(tz);
			long duration = getLength(event);
			while (it.hasNext()) {
				// Counts every occurrence examined.
				iterations++;
				Date start = it.next();
				// A single event starting after the test date ends the whole search
				if (!recurring && start.after(testDate))
					return;
				// Both ends are inclusive: a 10:00 event lasting one hour matches at exactly 10:00
				// and at 11:00.
				if (testDate.getTime() >= start.getTime() && testDate.getTime() <= (start.getTime() + duration)) {
					result.add(event);
				}
				// Occurrences come in order, so later ones cannot contain the date; this also ends
				// the walk through a rule with no end.
				if (start.after(testDate))
					break;
			}
		}
	}

	private long iterations;

	List<VEvent> findEventsByDate(Date testDate, ICalendar cal) {
		List<VEvent> result = new ArrayList<VEvent>();
		if (includeSingleEvents.isSelected())
			addEvents(events, cal, false, testDate, result);
		if (includeRecurringEvents.isSelected())
			addEvents(recurringEvents, cal, true, testDate, result);
		// Sort by duration, longest first
		result.sort((ve1, ve2) -> Long.compare(getLength(ve2), getLength(ve1)));
		return result;
	}

	private static long getDuration(VEvent event) {
		DurationProperty durationProp = event.getDuration();
		// An event with no DURATION has a duration of 0.
		return durationProp != null ? durationProp.getValue().toMillis() : 0;
	}

	private static long getEndTime(VEvent event) {
		// DTEND is preferred; otherwise the end is start plus duration, so an event with neither
		// has length 0 and matches only its exact start instant.
		return event.getDateEnd() != null ? event.getDateEnd().getValue().getTime()
				: event.getDateStart().getValue().getTime() + getDuration(event);
	}

	private static long getLength(VEvent event) {
		return getEndTime(event) - event.getDateStart().getValue().getTime();
	}
	
	private void stripPastEvents(long testDate) {
		// Keeps single events ending at or after testDate, sorted by start, which the early return
		// in addEvents relies on.
		events = events.stream().filter(ve -> getEndTime(ve) >= testDate)
				.sorted((ve1, ve2) -> ve1.getDateStart().getValue().compareTo(ve2.getDateStart().getValue())).collect(Collectors.toList());
	}
}
