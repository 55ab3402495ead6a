/*
 * A row of icon radio buttons, one for each Flag constant, joined in a ButtonGroup so at most one
 * is selected. Button i always matches flags[i], and because values() is in ordinal order, also
 * the flag with ordinal i. Clicks on any button are passed on to this component's ActionListeners,
 * which are kept in a copy-on-write Vector.
 */
package se.dradedex.milenix;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

/**
 * Show a flag selector.
 *
 */
public class JFlagSelector extends JComponent implements ActionListener
{
    protected Flag[] flags = Flag.values();
    /**
     * A parallel array of the same length as flags, filled in init.
     */
    protected JRadioButton[] flagButtons = new JRadioButton[flags.length];
    protected Vector<ActionListener> listeners;

    public JFlagSelector()
    {
        init();
    }

    /**
     * Returns null while no button is selected, for example before setSelectedFlag has been
     * called.
     */
    public Flag getSelectedFlag()
    {
        for (int i = 0; i < flagButtons.length; i++)
        {
            if (flagButtons[i].isSelected())
            {
                return flags[i];
            }
        }

        return null;
    }

    public void setSelectedFlag(Flag flag)
    {
        // Uses the ordinal as the array index; a null flag throws NullPointerException.
        flagButtons[flag.ordinal()].setSelected(true);
    }

    private void init()
    {
        // Left-aligned with no horizontal gap and 3 pixels of vertical gap between buttons.
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 3));
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        setOpaque(false);

        ButtonGroup buttonGroup = new ButtonGroup();

        for (int i = 0; i < flagButtons.length; i++)
        {
            // The buttons show only icons, so the flag's name is given as the tooltip.
            JRadioButton button = new JRadioButton(flags[i].getIcon());

            button.setSelectedIcon(flags[i].getSelectedIcon());
            button.setBorder(BorderFactory.createEmptyBorder());
            button.setOpaque(false);
            button.setToolTipText(flags[i].toString());
            button.addActionListener(this);

            buttonGroup.add(button);
            flagButtons[i] = button;

            add(button);
        }

        validate();
    }

    @SuppressWarnings({"unchecked", "UnusedDeclaration"})
    public synchronized void removeActionListener(ActionListener l)
    {
        if ((listeners != null) && listeners.contains(l)) {
            // Changes a copy and then swaps it in, so a fire loop already running keeps its old
            // Vector.
            Vector<ActionListener> v = (Vector)listeners.clone();
            v.removeElement(l);
            listeners = v;
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized void addActionListener(ActionListener l)
    {
        Vector<ActionListener> v = (listeners == null) ?
        new Vector<ActionListener>(2) : (Vector)listeners.clone();

        if (!v.contains(l)) {
            v.addElement(l);
            listeners = v;
        }
    }

    protected void fireActionOccured(ActionEvent e)
    {
        // Reads the field once into a local, so listeners added or removed during delivery do not
        // change this loop.
        Vector<ActionListener> current = listeners;
        if (current != null)
        {
            int count = current.size();

            for (int i = 0; i < count; i++)
            {
                current.elementAt(i).actionPerformed(e);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The forwarded event's source is the clicked radio button, not this component.
        fireActionOccured(e);
    }
}
