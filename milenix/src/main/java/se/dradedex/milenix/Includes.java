/*
 * Decides which image versions to produce for one object. Thumbnails follow the engine setting.
 * Closeups are made when the engine makes images and the object doesn't use its original, or when
 * a non-image object has an image attachment. The original is included if any engine or object
 * setting asks for it.
 */
package se.dradedex.milenix;

/**
 * Class to determine which versions of images to include
 */
class Includes {
	public final boolean thumbnail;
	public final boolean closeup;
	public final boolean original;


	Includes(AlbumObject ao, AlbumBean engine) {
		boolean incOrig = ao.isIncludeOriginal(), useOrig = ao.isUseOriginal();
		thumbnail = engine.isMakeThumbs();
		closeup = (engine.isMakeImages() && !useOrig) ||
		    (ao.getCategory() != Category.image && ao.getAttachments().isPresent(Attachments.Type.IMAGE));
		original = engine.isIncludeOriginals() || incOrig || useOrig;
	}

	@Override
	public String toString() {
		return "Includes{" +
		    "thumbnail=" + thumbnail +
		    ", closeup=" + closeup +
		    ", original=" + original +
		    '}';
	}
}
