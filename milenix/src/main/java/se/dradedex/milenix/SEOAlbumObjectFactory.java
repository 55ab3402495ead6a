/*
 * Builds album objects whose non-folder files are exposed under generated names. Each such file
 * becomes a LinkFile in the parent folder, named by the engine's file namer through
 * context.addName and pointing at the real target. Existing links are unwrapped so links never
 * chain. Folder names are passed to addName too.
 */
package se.dradedex.milenix;

import java.io.File;

import se.dradedex.io.LinkFile;

public class SEOAlbumObjectFactory extends AlbumObjectFactory
{
	public SEOAlbumObjectFactory(AlbumBean engine)
	{
		super(engine);
	}

	@Override
	public AlbumObject createInstance(File file, FileNamerContext context)
	{
		AlbumObjectImpl ao = (AlbumObjectImpl) super.createInstance(file, context);
		if (!ao.isFolder())
		{
			File target = file;
			if (file instanceof LinkFile)
			{
				target = ((LinkFile) file).getTarget();
			}
			AlbumObject parent = context.getFolder();
			String name = context.addName(engine.getFileNamer().createName(ao, context));
			ao.file = new LinkFile(parent.getFile(), name, target);
		}
		else
		{
			context.addName(ao.getName());
		}
		return ao;
	}
}
