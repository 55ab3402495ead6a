/*
 * Shows video settings: a quality slider, a resolution choice, and a table of custom parameters
 * inside a collapsible advanced section with two reference links. Changing the resolution or the
 * custom-settings checkbox writes into the VideoProcessor of the context's engine and reloads the
 * table from it. The panel listens to the global Config. While video support is off, it shows only
 * the warning panel; when support is on, it hides the warning and shows the controls.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.table.TableColumnModel;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JParametersTable;
import se.dradedex.component.JSilentLabel;
import se.dradedex.component.StateMonitor;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class JVideoSettingsPanel extends ControlPanel implements PropertyChangeListener {
    MileNixContext context;

    @Text("ui.videoSupportDisabledWarning")
    JLabel videoSupportDisabledWarningLabel = new JLabel();
    JWarningPanel warningPanel = new JWarningPanel(videoSupportDisabledWarningLabel);

    @Text("ui.quality")
    JLabel videoQualityLabel = new JLabel();
    /**
     * Range 0 to 100, starting at 75.
     */
    JSlider videoQuality = new JSlider(0, 100, 75);
    /**
     * Shown only while quality is above 75, by the monitor set up in init.
     */
    @ToolTipText(value = "ui.qualitySizeWarning")
    JLabel qualityPercentWarning = new JSilentLabel(Icons.small("warning-1"));
    @Text("ui.resolution")
    JLabel videoResolutionLabel = new JLabel();
    JComboBox videoResolution = new JComboBox(VideoResolution.values());
    @Text("ui.low")
    JLabel lowQuality = new JLabel();
    @Text("ui.high")
    JLabel highQuality = new JLabel();
    @Text("ui.customSettings")
    JCheckBox useCustomVideoSettings = new JCheckBox();
    @Text("ui.advancedPanel")
    JCollapsiblePanel videosAdvancedPanel = new JCollapsiblePanel(new BorderLayout());
    JParametersTable videoParametersTable = new JParametersTable();

    JLinkLabel ffmpegDocumentationLink = new JLinkLabel("http://ffmpeg.org/ffmpeg.html#Options", Msg.get("ui.ffmpegDocumentation"));
    JLinkLabel ffmpegHardwareAccelerationLink = new JLinkLabel("https://trac.ffmpeg.org/wiki/HWAccelIntro", Msg.get("ui.ffmpegHardwareAcceleratedProcessing"));
    
    public JVideoSettingsPanel(MileNixContext context) {
        this.context = context;
        init();
    }

    private void init() {
        Msg.maintainTranslated(this);

        // Snapping to ticks limits the slider to multiples of 5, with labelled major ticks every
        // 25.
        videoQuality.setMajorTickSpacing(25);
        videoQuality.setMinorTickSpacing(5);
        videoQuality.setPaintTicks(true);
        videoQuality.setSnapToTicks(true);
        // This maps the slider values 0 and 100 to the low and high labels drawn under the track.
        Dictionary table = new Hashtable();
        table.put(0, lowQuality);
        table.put(100, highQuality);
        videoQuality.setLabelTable(table);
        videoQuality.setPaintLabels(true);

        videoParametersTable.setHeaderNames(Msg.get("ui.userVariablesNameColumn"), Msg.get("ui.userVariablesValueColumn"));
        TableColumnModel cm = videoParametersTable.getColumnModel();
        // The name column is held between 60 and 100 pixels, leaving the remaining width to the
        // value column.
        cm.getColumn(0).setMinWidth(60);
        cm.getColumn(0).setPreferredWidth(100);
        cm.getColumn(0).setMaxWidth(100);
        
        // Checking the box expands the advanced panel; unchecking it leaves the panel as it is.
        StateMonitor.monitoring(useCustomVideoSettings).onChange(e -> {
            if (useCustomVideoSettings.isSelected())
                videosAdvancedPanel.setExpanded(true);
        });
        
        ComponentUtilities.whenSelectedEnable(useCustomVideoSettings, videoParametersTable);

        new StateMonitor() {
            @Override
            public void onChange() {
                // Returns early while BeanBinder.isSynchingUI() is true, so control changes made
                // during that sync are not written to the processor.
                if (BeanBinder.isSynchingUI())
                    return;
                VideoProcessor processor = context.getEngine().getVideoProcessor();
                processor.setVideoResolution(((VideoResolution)videoResolution.getSelectedItem()));
                if (!useCustomVideoSettings.isSelected()) {
                    // Without custom settings, the processor's parameters are set to null, and the
                    // table then shows whatever the processor returns after that.
                    processor.setVideoParameters(null);
                }
                videoParametersTable.setData(processor.getVideoParameters());
            }
        }.add(videoResolution).add(useCustomVideoSettings);

        new StateMonitor() {
            @Override
            public void onChange() {
                // The threshold equals the slider's starting value, so the warning appears only
                // for qualities above the default.
                qualityPercentWarning.setVisible(videoQuality.getValue() > 75);
            }
        }.add(videoQuality).done();

        add("br hfill",warningPanel);
        add("br label", videoQualityLabel);
        add("tab", videoQuality);
        add(qualityPercentWarning);
        add("br label", videoResolutionLabel);
        add("tab", videoResolution);
        add("p", useCustomVideoSettings);
        videosAdvancedPanel.add(new JScrollPane(videoParametersTable));
        JPanel linkPanel = new JPanel();
        linkPanel.add(ffmpegDocumentationLink);
        linkPanel.add(new JLabel("|"));
        linkPanel.add(ffmpegHardwareAccelerationLink);
        videosAdvancedPanel.add(linkPanel, BorderLayout.SOUTH);
        add("br hfill vfill", videosAdvancedPanel);

        // Any Config property change refreshes visibility. The direct call with null sets the
        // initial state, which works because propertyChange never reads its event.
        Config.getConfig().addPropertyChangeListener(this);
        propertyChange(null);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The support flag is read from Config again on each call, not from the event.
        boolean videoSupportActive = Config.getConfig().isVideoSupported();
        warningPanel.setVisible(!videoSupportActive);
        videoQualityLabel.setVisible(videoSupportActive);
        videoQuality.setVisible(videoSupportActive);
        videoResolutionLabel.setVisible(videoSupportActive);
        videoResolution.setVisible(videoSupportActive);
        useCustomVideoSettings.setVisible(videoSupportActive);
        videosAdvancedPanel.setVisible(videoSupportActive);
        // validate() re-lays out the panel after controls were shown or hidden.
        validate();
    }
}
