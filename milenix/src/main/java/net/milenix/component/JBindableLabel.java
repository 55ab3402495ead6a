/*
 * A JLabel whose text, tooltip, visibility, enabled state and icon can be driven by JavaFX
 * properties. Invalidation listeners push each property's value into the matching JLabel setter
 * through super, which bypasses this class's overrides. The public setters refuse to run while the
 * matching property is bound, so a bound label changes only through its binding.
 */
package net.milenix.component;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.swing.Icon;
import javax.swing.JLabel;

public class JBindableLabel extends JLabel {
    /**
     * Fields start at null text, null tooltip, visible, enabled and no icon, whatever a
     * constructor passes to JLabel.
     */
    protected final StringProperty textProperty = new SimpleStringProperty();
    protected final StringProperty toolTipTextProperty = new SimpleStringProperty();
    protected final BooleanProperty visibleProperty = new SimpleBooleanProperty(true);
    protected final BooleanProperty enabledProperty = new SimpleBooleanProperty(true);
    protected final ObjectProperty<Icon> iconProperty = new SimpleObjectProperty<>();

    public JBindableLabel(String text) {
        super(text);
        init();
    }

    public JBindableLabel(Icon image) {
        super(image);
        init();
    }

    public JBindableLabel() {
        init();
    }

    public StringProperty getTextProperty() {
        return textProperty;
    }

    public StringProperty getToolTipTextProperty() {
        return toolTipTextProperty;
    }

    public BooleanProperty getVisibleProperty() {
        return visibleProperty;
    }

    public BooleanProperty getEnabledProperty() {
        return enabledProperty;
    }

    public ObjectProperty<Icon> getIconProperty() {
        return iconProperty;
    }

    private void init() {
        // Reading the value inside the listener revalidates the property, so the next change
        // invalidates it again and fires. getValueSafe turns null into an empty string.
        textProperty.addListener((InvalidationListener) ce -> super.setText(textProperty.getValueSafe()));
        toolTipTextProperty.addListener((InvalidationListener) ce -> super.setToolTipText(toolTipTextProperty.getValueSafe()));
        visibleProperty.addListener((InvalidationListener) ce -> super.setVisible(visibleProperty.getValue()));
        enabledProperty.addListener((InvalidationListener) ce -> super.setEnabled(enabledProperty.getValue()));
        iconProperty.addListener((InvalidationListener) ce -> super.setIcon(iconProperty.getValue()));
    }

    @Override
    public void setText(String text) {
        // A direct set on an unbound label does not write back into the property.
        assertNotBound(textProperty);
        super.setText(text);
    }

    @Override
    public void setIcon(Icon icon) {
        assertNotBound(iconProperty);
        super.setIcon(icon);
    }

    @Override
    public void setToolTipText(String text) {
        assertNotBound(toolTipTextProperty);
        super.setToolTipText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        assertNotBound(enabledProperty);
        super.setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean aFlag) {
        assertNotBound(visibleProperty);
        super.setVisible(aFlag);
    }

    /**
     * Overrides can run from the JLabel constructor before this class's fields are initialised,
     * while the property is still null, so null is treated as unbound.
     */
    private void assertNotBound(Property prop) {
        if (prop != null && prop.isBound()) {
            throw new IllegalStateException("Property " + prop.getName() + " is bound");
        }
    }
}
