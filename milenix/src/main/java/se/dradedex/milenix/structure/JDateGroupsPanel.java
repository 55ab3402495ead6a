/*
 * Edits the date pattern for each of three grouping levels (year, month, day) and previews the
 * folder tree those patterns would produce for a fixed set of sample dates. Each level has an
 * option selector in groups and a pattern field in patterns, both held by the superclass, with
 * index 0 for year, 1 for month and 2 for day. The presets set all three selectors and write
 * pattern text into the slot they set to CUSTOM. createSampleModel and setPresetsEnabledState
 * override superclass hooks for building the preview and for enabling the preset buttons.
 */
package se.dradedex.milenix.structure;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import se.dradedex.component.JLinkLabel;
import se.dradedex.milenix.Msg;
import se.dradedex.util.annotations.Text;

/**
 * A panel for setting up the date groups for grouping.
 */
public class JDateGroupsPanel extends AbstractGroupsPanel {
    private final JPanel presetsPanel = new JRespectingPanel(new MigLayout(
            "insets 0, wrap2", "[fill][fill]"));
    private final JLinkLabel datePatternLink = new JLinkLabel(
            "http://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html",
            Msg.get("ui.dateAndTimePatterns"));

    /**
     * Built lazily on the first preview and then reused, so the sample dates stay the same across
     * later previews.
     */
    private List<Calendar> samples;
    private List<String> patternGroups = new ArrayList<>();

    @Text("effects.presets")
    JLabel presetsLabel = new JRespectingLabel();

    /**
     * Two levels: the four-digit year option, then a custom month-slot pattern combining short
     * month and year.
     */
    @Text("preset.yearMonth")
    private Action yearMonthPreset = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            setOptions(YearOptions.FOUR_DIGIT_YEAR, MonthOptions.CUSTOM,
                    DayOptions.NONE);
            patterns[1].setText("MMM yyyy");
        }
    };
    /**
     * One level: month and day are off and the year slot's custom pattern holds both year and
     * month.
     */
    @Text("preset.yearAndMonth")
    private Action yearAndMonthPreset = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            setOptions(YearOptions.CUSTOM, MonthOptions.NONE, DayOptions.NONE);
            patterns[0].setText("yyyy-MM");
        }
    };
    /**
     * Only the long month option, with year and day set to NONE.
     */
    @Text("preset.months")
    private Action monthsPreset = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            setOptions(YearOptions.NONE, MonthOptions.LONG_MONTH, DayOptions.NONE);
        }
    };
    /**
     * One level built from the month slot's custom pattern, holding short month and day of month.
     */
    @Text("preset.days")
    private Action daysPreset = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            setOptions(YearOptions.NONE, MonthOptions.CUSTOM, DayOptions.NONE);
            patterns[1].setText("MMM d");
        }
    };

    /**
     * One level: the year slot's custom pattern holds a full year-month-day date.
     */
    @Text("preset.dates")
    private Action datesPreset = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            setOptions(YearOptions.CUSTOM, MonthOptions.NONE, DayOptions.NONE);
            patterns[0].setText("yyyy-MM-dd");
        }
    };
    /**
     * One level built from the day slot's custom pattern, holding weekday and day of month.
     */
    @Text("preset.weekdays")
    private Action weekdaysPreset = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            setOptions(YearOptions.NONE, MonthOptions.NONE, DayOptions.CUSTOM);
            patterns[2].setText("E d");
        }
    };

    public JDateGroupsPanel(JTree samplesTree) {
        super(samplesTree, new JRespectingComboBox<>(YearOptions.values()),
                new JRespectingComboBox<>(MonthOptions.values()),
                new JRespectingComboBox<>(DayOptions.values()));
        init();
    }

    /**
     * Lays out the three selector and pattern rows, with struts indenting the month and day rows.
     * Below them come the bold presets heading, the six preset buttons in two columns, and the
     * pattern-syntax link. The defaults are four-digit year, short month and no day level.
     */
    private void init() {
        Msg.setTexts(this);

        setLayout(new MigLayout("insets 5, wrap 4", "[][][][]"));
        setBorder(new TitledBorder(Msg.get("ui.groups")));

        add(groups[0], "span 3, growx");
        add(patterns[0]);
        add(Box.createHorizontalStrut(16));
        add(groups[1], "growx, span 2");
        add(patterns[1]);
        add(Box.createHorizontalStrut(32), "span 2");
        add(groups[2], "growx");
        add(patterns[2]);

        presetsLabel.setFont(presetsLabel.getFont().deriveFont(Font.BOLD));
        add(presetsLabel, "wrap 4");
        presetsPanel.add(new JButton(yearMonthPreset));
        presetsPanel.add(new JButton(yearAndMonthPreset));
        presetsPanel.add(new JButton(monthsPreset));
        presetsPanel.add(new JButton(datesPreset));
        presetsPanel.add(new JButton(daysPreset));
        presetsPanel.add(new JButton(weekdaysPreset));
        add(presetsPanel, "growx, growy, span 4");
        add(datePatternLink, "span 4");
        
        groups[0].setSelectedItem(YearOptions.FOUR_DIGIT_YEAR);
        groups[1].setSelectedItem(MonthOptions.SHORT_MONTH);
        groups[2].setSelectedItem(DayOptions.NONE);
    }

    /**
     * Each preset action follows the enabled state of presetsPanel, so its buttons match the panel
     * after this runs.
     */
    @Override
    protected void setPresetsEnabledState() {
        yearMonthPreset.setEnabled(presetsPanel.isEnabled());
        yearAndMonthPreset.setEnabled(presetsPanel.isEnabled());
        monthsPreset.setEnabled(presetsPanel.isEnabled());
        datesPreset.setEnabled(presetsPanel.isEnabled());
        daysPreset.setEnabled(presetsPanel.isEnabled());
        weekdaysPreset.setEnabled(presetsPanel.isEnabled());
    }

    /**
     * Mirrors the date grouping's folder walk on sample dates: each non-empty pattern adds a
     * level, and getChild merges samples that format alike, so the preview shows the folders
     * grouping would create. A pattern that SimpleDateFormat rejects, for example while it is
     * still being typed, is skipped for that sample rather than breaking the preview.
     */
    @Override
    protected TreeNodeImpl createSampleModel(List<String> patternGroups) {
        TreeNodeImpl root = new TreeNodeImpl(""); //$NON-NLS-1$

        if (samples == null) {
            samples = generateSamples();
        }

        for (Calendar cal : samples) {
            TreeNodeImpl parent = root;
            for (String pattern: patternGroups) {
                if (pattern.length() > 0) {
                    try {
                        DateFormat formatter = new SimpleDateFormat(pattern);
                        String datePart = formatter.format(cal.getTime());
                        TreeNodeImpl node = parent.getChild(datePart);
                        if (node == null) {
                            node = new TreeNodeImpl(datePart);
                            parent.addChild(node);
                        }
                        parent = node;
                    } catch (IllegalArgumentException ex) {
                    }
                }
            }
        }
        return root;
    }

    /**
     * Produces 27 dates: the current year and the two before it, January to March (Calendar months
     * 0 to 2), days 1 to 3. With patterns "yyyy" and "MMM", the preview shows three year nodes,
     * each with three month nodes.
     */
    private List<Calendar> generateSamples() {
        List<Calendar> samples = new ArrayList<>();

        Date now = new Date();
        Calendar nowCalendar = GregorianCalendar.getInstance();
        nowCalendar.setTime(now);
        int startYear = nowCalendar.get(Calendar.YEAR);
        for (int year = startYear, i = 0; i < 3; i++, year--) {
            for (int month=0; month<3; month++) {
                for (int day=1; day<=3; day++) {
                    samples.add(new GregorianCalendar(year, month, day));
                }
            }
        }

        return samples;
    }
}
