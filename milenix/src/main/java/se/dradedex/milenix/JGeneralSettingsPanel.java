package se.dradedex.milenix;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JScrollPane;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.util.Debug;

/**
 * The general settings of the album at the top of the settings window's first tab: the title and
 * the description of the album, that is of its root folder. The explorer hands over the root
 * folder whenever a project is opened. The fields are private, so the binders of the settings
 * window leave them alone; an edit is written to the root folder when the field loses focus.
 */
public class JGeneralSettingsPanel extends ControlPanel {

    /**
     * The album's root folder, or null before any project is opened.
     */
    private AlbumObject root;
    private JLabel titleLabel = new JLabel();
    private JSmartTextField title = new JSmartTextField(30);
    private JLabel descriptionLabel = new JLabel();
    private JSmartTextArea description = new JSmartTextArea(4, 30);

    public JGeneralSettingsPanel() {
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        titleLabel.setLabelFor(title);
        descriptionLabel.setLabelFor(description);
        add(titleLabel);
        add("tab hfill", title);
        add("br", descriptionLabel);
        add("tab hfill", new JScrollPane(description));
        title.addFocusListener(new FocusAdapter() {

            public void focusLost(FocusEvent e) {
                if (root != null && !title.getText().equals(root.getTitle())) {
                    root.setTitle(title.getText());
                }
            }
        });
        description.addFocusListener(new FocusAdapter() {

            public void focusLost(FocusEvent e) {
                if (root != null && !description.getText().equals(readDescription())) {
                    try {
                        writeDescription(description.getText());
                    } catch (IOException ex) {
                        Debug.showErrorDialog(JGeneralSettingsPanel.this, ex);
                    }
                }
            }
        });
        setEnabled(false);
    }

    void setTexts() {
        titleLabel.setText(Msg.get("edit.titleLabel"));
        descriptionLabel.setText(Msg.get("edit.xmpPanelTitle"));
    }

    /**
     * Shows the title and description of the album's root folder. A null folder empties and
     * disables the fields.
     */
    public void setAlbumObject(AlbumObject ao) {
        root = ao;
        title.setText(ao != null && ao.getTitle() != null ? ao.getTitle() : "");
        description.setText(ao != null ? readDescription() : "");
        setEnabled(ao != null);
    }

    /**
     * As in the folder properties of the explorer, a skin with separate descriptions keeps the
     * text in the folder's "description" property, other skins (and no skin yet) in the folder
     * comment.
     */
    private String readDescription() {
        SkinProperties sp = MileNixContext.getInstance().getEngine().getSkinProperties();
        String text = sp != null && sp.isSeparateDescription()
                ? root.getProperties().get("description", "")
                : root.getComment();
        return text != null ? text : "";
    }

    private void writeDescription(String text) throws IOException {
        SkinProperties sp = MileNixContext.getInstance().getEngine().getSkinProperties();
        if (sp != null && sp.isSeparateDescription()) {
            AlbumObjectProperties props = root.getProperties();
            props.put("description", text);
            props.save(false);
        } else {
            root.setComment(text);
        }
    }
}
