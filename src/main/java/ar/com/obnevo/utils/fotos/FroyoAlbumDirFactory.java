/*
 * Resolves an album directory as a child of the shared public Pictures directory on external
 * storage.
 */
package ar.com.obnevo.utils.fotos;

import android.os.Environment;

import java.io.File;

public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {

	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), albumName);
	}

}
