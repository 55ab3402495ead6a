package se.dradedex.milenix;

import javafx.beans.value.ObservableValue;

import javax.swing.JComponent;

import se.dradedex.milenix.event.ImageListener;

/**
 * Each add has a matching remove. removeCustomTab takes the panel rather than the tab name, so
 * keep the JComponent passed to addCustomTab.
 */
public interface EditPanel {
    public void addEditListener(EditListener l);

    public void removeEditListener(EditListener l);

    public void addCustomTab(String name, JComponent panel);

    public void removeCustomTab(JComponent panel);

    public JComponent getImageComponent();

    public void addImageListener(ImageListener l);

    public void removeImageListener(ImageListener l);

    /**
     * Reads the edited image again from its file, for example after its RAW settings changed.
     */
    public void reload();

    /**
     * True while the edited image is being loaded.
     */
    public ObservableValue<Boolean> imageLoadingProperty();
}
