/*
 * A JPanel fixed to CardLayout that records which card is shown and reports changes as
 * "selectedCard" property events. Each added component gets its card key stored as a client
 * property. The key is the string constraint if one is given, or the component's identity hash
 * otherwise. The first added component becomes the selected card, and removing the selected card
 * selects whichever card is left visible.
 */
package net.milenix.component;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Exposes card layout and adds "selectedCard" property
 */
public class JCardPanel extends JPanel {

    public final static String SELECTED_CARD_PROPERTY = "selectedCard";
    private static final String CARD_KEY = "cardKey";

    private final CardLayout cardLayout;
    private JComponent selectedCard;

    public JCardPanel() {
        super(new CardLayout());
        cardLayout = (CardLayout) getLayout();
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        // Adding without a string constraint, as in add(comp), falls back to an identity-hash key.
        // Every child must be a JComponent to carry the key.
        String cardKey = constraints instanceof String ? (String) constraints : String.valueOf(System.identityHashCode(comp));
        ((JComponent) comp).putClientProperty(CARD_KEY, cardKey);
        super.addImpl(comp, cardKey, index);
        // The first card is selected explicitly so selectedCard is set and an event fires for it.
        if (getComponentCount() == 1) {
            setSelectedCard((JComponent) comp);
        }
    }

    @Override
    public void remove(Component comp) {
        super.remove(comp);
        // Removing the selected card selects the card that the layout now shows, if any.
        if (selectedCard == comp) {
            selectedCard = null;
            // CardLayout makes only the current card visible, so the visible child is the one now
            // shown.
            for (Component c : getComponents()) {
                if (c.isVisible()) {
                    selectedCard = (JComponent) c;
                    break;
                }
            }
            firePropertyChange(SELECTED_CARD_PROPERTY, comp, selectedCard);
        }
    }   
    
    
    public JComponent getSelectedCard() {
        return selectedCard;
    }

    public void setSelectedCard(JComponent card) {
        // A component added elsewhere has no key, and that raises the exception below.
        String cardKey = (String) card.getClientProperty(CARD_KEY);
        if (cardKey == null) {
            throw new IllegalArgumentException("Component not added earlier");
        }
        JComponent oldCard = selectedCard;
        // The card is shown before the field changes, so listeners see the new card already on
        // screen.
        cardLayout.show(this, cardKey);
        selectedCard = card;
        firePropertyChange(SELECTED_CARD_PROPERTY, oldCard, card);
    }
}
