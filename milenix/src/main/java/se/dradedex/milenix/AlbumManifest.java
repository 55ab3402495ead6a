/*
 * Keeps the set of remote files in an album, each with its modification time and size, and stores
 * it on a remote file system as a zip holding one content entry. toString renders the text lines
 * and getBytes zips them, encrypting with the configured manifest password when the config asks
 * for it. write uploads the result under MANIFEST_NAME. The reading constructor reverses the path:
 * read downloads and unzips, decrypting when the entry name says the content is encrypted, and
 * parse turns the lines back into RemoteFileImpl objects.
 */
package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFS;
import net.milenix.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import se.dradedex.util.DesEncrypter;

/**
 * The album manifest contains information about the files of an
 * album, such as last modification time and size.
 * 
 * The manifest is written as a tab-separated file with
 * one line per file:
 * <timestamp><tab><size><tab><full path>
 */
public class AlbumManifest {
	public static final String MANIFEST_NAME = "manifest.jmf";
	private static final String PLAIN_CONTENT = "content.txt";
	private static final String ENCRYPTED_CONTENT = "content.des";
	
	private Set<RemoteFile> content;
	
	public AlbumManifest(Set<RemoteFile> content) {
		this.content = content;
	}
		
	public AlbumManifest() {
		this.content = new ManifestBasedSet<RemoteFile>();
	}
	
	public AlbumManifest(RemoteFS remoteFS, String remoteDir) throws IOException, RemoteFSException {
		String manifest = read(remoteFS, remoteDir);
		content = parse(manifest);
	}
	
	public Set<RemoteFile> getContent() {
		return content;
	}
	
	public void putFile(RemoteFile rf) {
		// Always remove first to make sure
		// the file name is also updated
		content.remove(rf);
		content.add(rf);
	}
	
	public void removeFile(RemoteFile rf) {
		content.remove(rf);
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (RemoteFile f : content) {
			// Times are stored in whole seconds, and parse multiplies them by 1000, so
			// milliseconds are lost: 12345 ms is written as 12 and read back as 12000.
			buf.append(f.getModificationDate().getTime() / 1000);
			buf.append('\t');
			buf.append(f.size());
			buf.append('\t');
			buf.append(f.getFullPath());
			buf.append('\n');
		}
		return buf.toString();
	}
	
	public byte[] getBytes() throws IOException {
		byte[] bytes = toString().getBytes("UTF-8");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		// The entry name records whether the content is encrypted, so read can tell from the zip
		// itself and need not check this setting.
		if (Config.getConfig().isEncryptManifest()) {
			zos.putNextEntry(new ZipEntry(ENCRYPTED_CONTENT));
			DesEncrypter encr = new DesEncrypter(Config.getConfig().getManifestPassword());
			zos.write(encr.encrypt(bytes));
		} else {
			zos.putNextEntry(new ZipEntry(PLAIN_CONTENT));
			zos.write(bytes);
		}
		zos.closeEntry();
		zos.finish();
		zos.close();
		return bos.toByteArray();
	}
	
	public void write(RemoteFS remoteFS, String remoteDir) throws IOException, RemoteFSException {
		// The directory is set first because put takes a bare file name.
		remoteFS.setDirectory(remoteDir);
		remoteFS.put(new ByteArrayInputStream(getBytes()), MANIFEST_NAME);
	}
	
	private String read(RemoteFS remoteFS, String remoteDir) throws IOException, RemoteFSException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		remoteFS.setDirectory(remoteDir);
		remoteFS.get(MANIFEST_NAME, bos);
		bos.close();
		byte[] rawbytes = bos.toByteArray();
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(rawbytes));
		byte[] bytes = null;
		ZipEntry e;
		while ((e = zis.getNextEntry()) != null) {
			String name = e.getName();
			// Only the first plain or encrypted entry is read, and any other entry is skipped.
			if (!name.equals(PLAIN_CONTENT) && !name.equals(ENCRYPTED_CONTENT)) continue;
			byte[] buffer = new byte[65536];
			// The download buffer is reused to collect the entry's bytes.
			bos.reset();
			int n;
			while ((n = zis.read(buffer)) >= 0) {
				bos.write(buffer, 0, n);
			}
			zis.closeEntry();
			bytes = bos.toByteArray();
			break;
		}
		zis.close();
		// If the loop ran out of entries, bytes is still null. So reaching the code below means e
		// is the entry that was read.
		if (bytes == null) {
			throw new IOException("Content file not found in manifest zip file");
		}
		String name = e.getName();
		if (name.equals(ENCRYPTED_CONTENT)) {
			// Decryption uses the currently configured password, and a null result means it
			// failed.
			DesEncrypter decr = new DesEncrypter(Config.getConfig().getManifestPassword());
			bytes = decr.decrypt(bytes);
			if (bytes == null) {
				throw new IOException("Couldn't decrypt encrypted manifest");
			}
		}
		return new String(bytes, "UTF-8");
	}
	
	private ManifestBasedSet<RemoteFile> parse(String manifest) {
		BufferedReader reader = new BufferedReader(new StringReader(manifest));
		ManifestBasedSet<RemoteFile> files = new ManifestBasedSet<RemoteFile>();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				StringTokenizer tokens = new StringTokenizer(line, "\t");
				// Each line needs three tab-separated fields, since fewer make nextToken throw
				// NoSuchElementException. The seconds are turned back into milliseconds here.
				long date = 1000 * Long.parseLong(tokens.nextToken());
				long size = Long.parseLong(tokens.nextToken());
				String fullPath = tokens.nextToken();
				RemoteFile file = new RemoteFileImpl(fullPath, size, date);
				files.add(file);
			}
		} catch (IOException ex) {
			// Should never happen
			throw new RuntimeException(ex);
		}
		return files;
	}
	
	static class ManifestBasedSet <E> extends TreeSet {
		private ManifestBasedSet() {
		}
	}

}
