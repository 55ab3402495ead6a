package se.dradedex.dnd;

import java.util.EventListener;

/**
 * Told when files are dropped on a {@link JFileDropPanel}.
 */
public interface FileDropListener extends EventListener {

	void filesDropped(FileDropEvent e);
}
