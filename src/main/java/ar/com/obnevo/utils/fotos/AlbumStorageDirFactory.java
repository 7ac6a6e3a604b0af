/*
 * Abstract hook that maps an album name to a storage directory.
 */
package ar.com.obnevo.utils.fotos;

import java.io.File;

public abstract class AlbumStorageDirFactory {
	
	public abstract File getAlbumStorageDir(String albumName);

}
