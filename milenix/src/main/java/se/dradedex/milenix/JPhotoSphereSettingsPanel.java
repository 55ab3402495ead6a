/*
 * Edits the 360-degree photo sphere settings (projection, field of view, pose and initial view)
 * stored in an album object's XMP metadata, as a custom tab in the edit panel. setAlbumObject
 * first saves pending edits for the previous object, then adds or removes the tab and fills the
 * fields from a model read from the new object's XMP. Edits are written back by save on checkbox
 * clicks and when a spinner's text field loses focus. The fields ao, model and showing carry state
 * between calls: model holds the last values read or written, so save writes only when the UI
 * differs from it.
 */
package se.dradedex.milenix;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.RiverLayout;
import se.dradedex.explorer.JPropertyPanel;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.annotations.Text;

public class JPhotoSphereSettingsPanel extends JPanel implements EditListener, JComponentHolder {

    private AlbumObject ao;
    private PluginContext context;
    private boolean showing = false;
    @Text(value = "360image.pose", postfix = ":")
    private JLabel poseLabel = new JPropertyPanel.JSmallLabel();
    @Text(value = "360image.initialView", postfix = ":")
    private JLabel initialViewLabel = new JPropertyPanel.JSmallLabel();
    @Text(value = "360image.title")
    JCheckBox photoSphereCheckBox = new JCheckBox();
    @Text(value = "360image.fieldOfView")
    JLabel fieldOfViewLabel = new JPropertyPanel.JSmallLabel();
    /**
     * Field of view and pose take doubles (field of view 1 to 360, default 70), while the initial
     * view spinners take integers; every spinner steps by 10.
     */
    JSpinner fieldOfView = new JSpinner(new SpinnerNumberModel(70d, 1d, 360d, 10d));
    JSpinner poseHeading = new JSpinner(new SpinnerNumberModel(0d, 0d, 360d, 10d));
    JSpinner posePitch = new JSpinner(new SpinnerNumberModel(0d, -90d, 90d, 10d));
    JSpinner poseRoll = new JSpinner(new SpinnerNumberModel(0d, -180d, 180d, 10d));
    JSpinner initialViewHeading = new JSpinner(new SpinnerNumberModel(0, 0, 360, 10));
    JSpinner initialViewPitch = new JSpinner(new SpinnerNumberModel(0, -90, 90, 10));
    JSpinner initialViewRoll = new JSpinner(new SpinnerNumberModel(0, -180, 180, 10));
    PhotoSphere.Model model = new PhotoSphere.Model();

    public JPhotoSphereSettingsPanel(PluginContext context) {
        this.context = context;
        init();
    }

    @Override
    public void setAlbumObject(AlbumObject ao) {
        // Runs before ao is replaced, so pending edits go to the previous object's XMP.
        save();
        // store the selected album object
        this.ao = ao;
        // check if this is appropriate
        if (ao == null || (!PhotoSphere.isPotentialPhotoSphere(ao) && showing)) {
            context.getEditPanel().removeCustomTab(this);
            showing = false;
        } // add if necessary
        else {
            // A non-null object that is not a potential photo sphere, while the tab is hidden,
            // also reaches this branch: no tab is added, but the model is still read.
            if (PhotoSphere.isPotentialPhotoSphere(ao) && !showing) {
                context.getEditPanel().addCustomTab(Msg.get("360image.title"), this);
                showing = true;
            }
            // we also need to read model
            model = new PhotoSphere.Model();
            XmpManager mgr = ao.getXmpManager();
            if (mgr!=null) {
                try {
                    model.read(mgr.getXMPMeta());
                } catch (XMPException ex) {
                    Logger.getLogger(JPhotoSphereSettingsPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            BeanBinder.getProperties(model, this);

            // Ticked only when the projection type is exactly "equirectangular"; save writes that
            // value back, or an empty one when unticked.
            photoSphereCheckBox.setSelected(model.projectionType.equals("equirectangular"));
        }
    }

    void save() {
        if (ao == null) {
            return;
        }
        // set model properties
        XmpManager mgr = ao.getXmpManager();
        if (mgr==null) {
            return;
        }
        try {
            PhotoSphere.Model uiModel = new PhotoSphere.Model();
            // Builds the model from the current field values, as the counterpart of getProperties
            // in setAlbumObject.
            BeanBinder.setProperties(uiModel, this);
            uiModel.setProjectionType(photoSphereCheckBox.isSelected() ? "equirectangular" : "");
            // A focus change with no edits leaves the XMP untouched.
            if (!uiModel.equals(model)) {
                model = uiModel;
                model.write(mgr.getXMPMeta());
                mgr.save(false);
            }
        } catch (XMPException ex) {
            // XMP errors are rethrown unchecked, while file errors from saving only show a dialog.
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
    }

    private void init() {
        context.getEditPanel().addEditListener(this);
        Msg.maintainTranslated(this);

        setLayout(new RiverLayout(4, 0));

        FocusListener fl = new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                save();
            }
        };
        // Unticking deletes the sphere XMP data first, then save still runs so the stored model
        // records the empty projection type.
        photoSphereCheckBox.addActionListener((ActionEvent ae) -> {
            // remove the photo sphere XMP data when disabled
            if (!photoSphereCheckBox.isSelected()) {
                deletePhotoSphereXmpData();
            }
            save();
        });
        // Listeners go on each spinner's editor text field, since that field, not the spinner,
        // receives keyboard focus.
        setFocusListener(fieldOfView, fl);
        setFocusListener(poseHeading, fl);
        setFocusListener(posePitch, fl);
        setFocusListener(poseRoll, fl);
        setFocusListener(initialViewHeading, fl);
        setFocusListener(initialViewPitch, fl);
        setFocusListener(initialViewRoll, fl);

        // make sure options are naturally disabled when not in use
        ComponentUtilities.whenSelectedEnable(photoSphereCheckBox, fieldOfViewLabel, fieldOfView, poseLabel, poseHeading, posePitch, poseRoll, initialViewLabel, initialViewHeading, initialViewPitch, initialViewRoll);

        add(photoSphereCheckBox);
        add("br", fieldOfViewLabel);
        add(fieldOfView);

        add("p", poseLabel);
        add("br", poseHeading);
        add("tab", posePitch);
        add("tab", poseRoll);

        add("p", initialViewLabel);
        add("br", initialViewHeading);
        add("tab", initialViewPitch);
        add("tab", initialViewRoll);

        setBackground(MileNixColor.text);
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        validate();
    }

    private void deletePhotoSphereXmpData() {
        XmpManager mgr = ao.getXmpManager();
        if (mgr!=null) {
            XMPMeta meta = mgr.getXMPMeta();
            PhotoSphere.deleteXmpData(meta);
            try {
                mgr.save();
            } catch (IOException ex) {
                Logger.getLogger(JPhotoSphereSettingsPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void setFocusListener(JSpinner spinner, FocusListener fl) {
        // Casts, so each spinner must use a JSpinner.DefaultEditor or a subclass.
        JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) spinner.getEditor();
        editor.getTextField().addFocusListener(fl);
    }

}
