/*
 * Copies an album tree into a new root until a count of included files passes limit. At that point
 * it stops the whole walk by throwing OperationAbortedException, which transform catches. Files
 * whose names appear in a per-album resource list under samples/ are added without being counted.
 * Folders are mirrored as new VirtualFolder objects, and a folder left empty by the abort is
 * removed while the exception unwinds.
 */
package se.dradedex.milenix.structure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.VirtualFolder;

public class LimitTransformer implements Transformer<LimitTransformer> {
	private int limit;
	/**
	 * Not reset by transform, so it keeps counting across calls on one instance; copy starts again
	 * from zero.
	 */
	private transient int counter = 0;
	private transient Set<String> sampleNames = new HashSet<>();

	public LimitTransformer(int limit) {
		this.limit = limit;
	}

	private void processFolder(AlbumObject parent, VirtualFolder newParent) {
		for (AlbumObject ao : parent.getChildren()) {
			if (!ao.isFolder()) {
				if (!sampleNames.contains(ao.getName())) {
					// With limit 2, the third counted file makes counter 3 and throws before it is
					// added.
					if (ao.isIncluded() && ++counter > limit) {
						throw new OperationAbortedException("Limit reached");
					}
				}
				newParent.add(ao);
			} else {
				VirtualFolder vf = new VirtualFolder(ao.getFile(), newParent, ao.getFactory());
				newParent.add(vf);
				try {
					processFolder(ao, vf);
				} catch (OperationAbortedException ex) {
					// Remove the created folder if it stayed empty
					if (vf.getChildren().size() == 0) {
						newParent.remove(vf);
					}
					throw ex;
				}
			}
		}
	}

	@Override
	public AlbumObject transform(AlbumObject tree, VirtualFolder newRoot) {
		try {
			// A missing resource gives a null stream, which ends in the NullPointerException
			// branch and leaves the sample list empty.
			InputStream is = getClass().getResourceAsStream("samples/" + tree.getName() + ".txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				sampleNames.add(line);
			}
		} catch (NullPointerException e) {
			// ignore
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		try {
			processFolder(tree, newRoot);
		} catch (OperationAbortedException e) {
			// Thrown when the limit is reached.
		}
		
		return newRoot;
	}

	public boolean isLimited() {
		return counter > limit;
	}

	@Override
	public int hashCode() {
		return 3;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		return true;
	}

	@Override
	public LimitTransformer copy() {
		return new LimitTransformer(limit);
	}
}
