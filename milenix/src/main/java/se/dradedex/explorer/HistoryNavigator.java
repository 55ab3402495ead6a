/*
 * Keeps a back/forward list of folders viewed within one project and drives the explorer's back
 * and forward actions from it. Each back or forward step moves currentPos, then views and selects
 * that folder; the track call this causes is recognized and ignored. Tracking a new folder drops
 * every entry ahead of currentPos, and a folder under a different root clears the list.
 */
package se.dradedex.explorer;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import se.dradedex.milenix.AlbumObject;

/**
 * Class that take ation on back/forward actions and stores a history.
 * Note: The navigator must be notified about folder changes by calls to
 * {@link #track(se.dradedex.milenix.AlbumObject)}.
 *
 */
class HistoryNavigator {

    private MileNixExplorer explorer;
    private final List<AlbumObject> history = new ArrayList<>();
    /**
     * -1 while the list is empty, otherwise the index of the folder being shown.
     */
    private int currentPos = -1;

    public HistoryNavigator(MileNixExplorer explorer) {
        this.explorer = explorer;
        // Both action fields are already initialized before this body runs, so they start out
        // disabled.
        updateEnabledStates();
    }

    public void track(AlbumObject folder) {
        if (!history.isEmpty()) {
            // Roots are compared by identity, found by walking parent links.
            if (rootOf(folder) != rootOf(history.get(0))) {
                // Changed project: Clear history
                history.clear();
                currentPos = -1;
            }
            else if (folder == history.get(currentPos)) {
                // This change is initiated by history navigator: Take no action
                return;
            }
        }
        // Remove any items in front of current
        for (int i = history.size()-1; i > currentPos; i--) {
            // Removes from the end down to currentPos + 1; with 4 entries and currentPos 1,
            // entries 3 and 2 go before the new folder is added.
            history.remove(i);
        }
        history.add(folder);
        currentPos ++;
        updateEnabledStates();
    }

    private static AlbumObject rootOf(AlbumObject ao) {
        if (ao.getParent() == null) {
            return ao;
        }
        return rootOf(ao.getParent());
    }

    private void updateEnabledStates() {
        forwardAction.setEnabled(currentPos < history.size()-1);
        backAction.setEnabled(currentPos > 0);
    }

    public final Action backAction = new AbstractAction("back") {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (currentPos > 0) {
                currentPos --;
                explorer.doViewFolder(history.get(currentPos));
                explorer.selectNode(history.get(currentPos));
                updateEnabledStates();
            }
        }
    };

    public final Action forwardAction = new AbstractAction("forward") {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (currentPos < history.size()-1) {
                currentPos ++;
                explorer.doViewFolder(history.get(currentPos));
                explorer.selectNode(history.get(currentPos));
                updateEnabledStates();
            }
        }
    };

}
