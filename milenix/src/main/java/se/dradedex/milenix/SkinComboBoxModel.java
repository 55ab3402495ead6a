package se.dradedex.milenix;

import javax.swing.DefaultComboBoxModel;

/**
 * Combo box model that shows one extra "download skins…" entry after the real items, an entry that
 * can be displayed but never becomes the selection.
 */
class SkinComboBoxModel extends DefaultComboBoxModel {
    
    static final Object moreSkins = new Object() {
        @Override
        public String toString() {
            return Msg.get("ui.downloadSkins")+"...";
        }
    };
    
    /**
     * Creates a new instance of SkinComboBoxModel
     */
    public SkinComboBoxModel() {
        super();
    }

    @Override
    public void setSelectedItem(Object anObject) {
        // Compares by identity, so choosing the extra entry leaves the previous selection in
        // place.
        if (moreSkins!=anObject) {
            super.setSelectedItem(anObject);
        }
    }

    @Override
    public Object getElementAt(int index) {
        // With three skins getSize() is 4, so index 3 returns the extra entry.
        if (index==getSize()-1) {
            return moreSkins;
        }
        return super.getElementAt(index);
    }

    @Override
    public int getSize() {
        return super.getSize()+1;
    }
}
