/*
 * Single-method callback interface that receives an ExplorerSelectionModel on each selectionChange
 * call.
 */
package se.dradedex.explorer.event;

import se.dradedex.explorer.ExplorerSelectionModel;

public interface SelectionListener {
    public void selectionChange(ExplorerSelectionModel selectionModel);
}
