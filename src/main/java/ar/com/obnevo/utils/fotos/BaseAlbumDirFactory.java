/*
 * Builds an album directory by joining the external storage root, the dcim segment and the album
 * name as one path string.
 */
package ar.com.obnevo.utils.fotos;

import android.os.Environment;

import java.io.File;

public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {
	
	private static final String CAMERA_DIR = "/dcim/";
	
	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
	}
}
