/*
 * Asks how added files should enter the album and turns the answer into an action code. showDialog
 * creates an instance whose constructor shows a modal option dialog built from custom buttons. A
 * press stores that button in source and hides the dialog, so source names the pressed button once
 * the constructor returns, or stays null if the dialog was closed. Copy and link map to
 * Config.FileAddBehavior values whose action is returned, optionally saved as a preference. "Use
 * folder" returns 2 and cancelling returns -1.
 */
package se.dradedex.explorer;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;

class JFileAddBehaviorDialogs {
    JLabel message = new JLabel();
    JCheckBox rememberChoice = new JCheckBox(Msg.get("ui.rememberChoice"));
    JLabel hoverTip = new JLabel(Msg.get("ui.hoverTip"));
    JButton copyButton = new JButton(Msg.get("ui.copy"));
    JButton linkButton = new JButton(Msg.get("ui.link"));
    JButton useFolderButton = new JButton(Msg.get("ui.useFolder"));
    /**
     * Set only by closeAction; null afterwards means the dialog was dismissed without pressing a
     * button.
     */
    Object source;

    /**
     * Shrinks the font by one point, for example 12 to 11.
     */
    private static void setSmallerFont(JComponent comp){
        comp.setFont(comp.getFont().deriveFont(comp.getFont().getSize2D()-1));
    }
    private JFileAddBehaviorDialogs(MileNixFrame parent, List<File> files){
        // *** Configure components
        rememberChoice.setToolTipText(Msg.get("ui.rememberChoiceToolTip"));
        setSmallerFont(rememberChoice);
        setSmallerFont(hoverTip);
        copyButton.setToolTipText(Msg.get("ui.copyMethodToolTip"));
        linkButton.setToolTipText(Msg.get("ui.linkMethodToolTip"));
        useFolderButton.setToolTipText(Msg.get("ui.useFolderMethodToolTip"));
        // JOptionPane does not close on its own when custom component options are pressed, so
        // hiding the ancestor window is what ends showOptionDialog's modal wait.
        ActionListener closeAction = e -> {
            source = e.getSource();
            SwingUtilities.getWindowAncestor((Component)e.getSource()).setVisible(false);
            };
        copyButton.addActionListener(closeAction);
        linkButton.addActionListener(closeAction);
        useFolderButton.addActionListener(closeAction);
        
        // *** Construct dialog
        Box content = Box.createVerticalBox();
        // The three-button form needs exactly one directory and an explorer root that is null or
        // has an empty name. This form has no remember checkbox.
        if(files.size() == 1 && files.get(0).isDirectory() 
                && (parent.albumExplorer.getRootFolder() == null 
                    || parent.albumExplorer.getRootFolder().getName().length() <= 0)){
            // Only check for "Use this folder" if adding the first folder
            message.setText(Msg.get("ui.addFolderInfo"));
            content.add(message);
            content.add(Box.createVerticalStrut(3));
            content.add(hoverTip);
            // The returned index is ignored because the outcome is read from source.
            JOptionPane.showOptionDialog(parent, 
                    content,
                    Msg.get("add"), 
                    JOptionPane.YES_NO_OPTION, 
                    JOptionPane.QUESTION_MESSAGE, 
                    null, 
                    new Object[] {copyButton, linkButton, useFolderButton}, 
                    copyButton);
            }
        else{
            // A single plain file, or a single directory when a named root exists, gets the
            // singular text.
            message.setText(files.size() > 1 ? Msg.get("ui.addFilesInfo") : Msg.get("ui.addFileInfo"));
            content.add(message);
            content.add(Box.createVerticalStrut(3));
            content.add(hoverTip);
            content.add(Box.createVerticalStrut(3));
            content.add(rememberChoice);
            JOptionPane.showOptionDialog(parent, 
                    content,
                    Msg.get("add"), 
                    JOptionPane.YES_NO_OPTION, 
                    JOptionPane.QUESTION_MESSAGE, 
                    null, 
                    new Object[] {copyButton, linkButton}, 
                    copyButton);
            }
        }
    static int showDialog(MileNixFrame frame, List<File> files){
        Tracer.getInstance().trace("add file method dialog shown");
        JFileAddBehaviorDialogs pane = new JFileAddBehaviorDialogs(frame, files);
        Config.FileAddBehavior behavior = null;
        // Remains -1 when no button was pressed.
        int action = -1;
        if(pane.source == pane.copyButton){
            behavior = Config.FileAddBehavior.COPY;
            Tracer.getInstance().trace("add file method dialog ok", "method:copy", "rememberChoice:" + pane.rememberChoice.isSelected());
            }
        else if(pane.source == pane.linkButton){
            behavior = Config.FileAddBehavior.LINK;        
            Tracer.getInstance().trace("add file method dialog ok", "method:link", "rememberChoice:" + pane.rememberChoice.isSelected());
            }
        else if(pane.source == pane.useFolderButton){
            // This path leaves behavior null, so nothing is remembered for it.
            action = 2;        
            Tracer.getInstance().trace("add file method dialog ok", "method:move");
            }
        else
            Tracer.getInstance().trace("add file method dialog cancelled");
        
        if(behavior != null){
            action = behavior.getAction();
            // Writes the chosen behavior into the preferences window's selector and saves the
            // preferences.
            if(pane.rememberChoice.isSelected()){
                frame.preferencesWindow.fileAddBehavior.setSelectedItem(behavior);
                frame.preferencesWindow.savePreferences();
                }
            }
        return action;
        }
    }
