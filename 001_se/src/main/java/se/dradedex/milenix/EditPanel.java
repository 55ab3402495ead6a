package se.dradedex.milenix;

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
}
