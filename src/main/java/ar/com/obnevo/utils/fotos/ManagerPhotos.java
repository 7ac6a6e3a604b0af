/*
 * Shared helper for photo files and bitmaps. It creates timestamped JPEG files in a directory
 * chosen through an AlbumStorageDirFactory, scales bitmaps to fixed 800 by 600 or 600 by 800
 * sizes, converts bitmaps to and from Base64 text, and copies files.
 * getImageFromFileConReduccionCalidad chains decoding, scaling and Base64 encoding into one call.
 * No state is kept apart from the lazily created single instance.
 */
package ar.com.obnevo.utils.fotos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ManagerPhotos {

    public static final int ACTION_TAKE_PHOTO_B = 1;
    public static final int ACTION_GALERY_PHOTO_B = 2;
    public static final int IMAGEN_ALTO = 600;
    public static final int IMAGEN_ANCHO = 800;
    public static final String JPEG_FILE_SUFFIX = ".jpg";
    /**
     * Single shared instance; null until getInstance first runs.
     */
    private static ManagerPhotos instance = null;
    
    public static ManagerPhotos getInstance(){
    	if (instance == null){
    		instance = new ManagerPhotos();
    	}
    	return instance;
    }

    /**
     * The file name is the local time (year month day, underscore, hour minute second), an
     * underscore, a random part added by createTempFile, then .jpg. When getAlbumDir returns null,
     * createTempFile puts the file in the system temporary directory instead.
     */
    public File createImageFile(AlbumStorageDirFactory albumStorage)
            throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        File albumF = getAlbumDir(albumStorage);
        File imageF = File.createTempFile(timeStamp + "_", JPEG_FILE_SUFFIX,
                albumF);
        return imageF;
    }

    private File getAlbumDir(AlbumStorageDirFactory baseAlbumDirFactory) {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {

            storageDir = baseAlbumDirFactory.getAlbumStorageDir(getAlbumName());

            if (storageDir != null) {
                // mkdirs returns false both on failure and when the directory already exists, so
                // exists() tells the two apart; only a real failure returns null.
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        Log.d("CameraSample", "Fallo al crear el directorio.");
                        return null;
                    }
                }
            }

        } else {
            // Without mounted storage, storageDir stays null and is returned as null.
            Log.v("OBNEVO", "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    private String getAlbumName() {
        return Environment.getExternalStorageDirectory() + "/obnevo";
    }

    /**
     * Compresses in memory with the given format and quality, then encodes with the DEFAULT flag,
     * so the text contains line breaks.
     */
    public String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat,
            int quality)
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Reverses encodeToBase64; BitmapFactory returns null when the bytes are not an image it can
     * read.
     */
    public Bitmap decodeBase64(String input)
    {
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    private byte[] achicarImage(Bitmap image) {
        Bitmap reducida = reducirImage(image, IMAGEN_ALTO, IMAGEN_ANCHO);
        return achicarImage(reducida, 100);
    }

    private byte[] achicarImage(Bitmap bmap, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return stream.toByteArray();
    }

    /**
     * Scales without keeping the aspect ratio: a bitmap narrower than it is tall becomes 600 wide
     * by 800 high, and any other, squares included, becomes 800 by 600. A null bitmap gives null.
     */
    private Bitmap reducirImage(Bitmap bmap, int alto, int ancho) {
        Bitmap result = null;
        if (bmap != null) {
            if (bmap.getWidth() < bmap.getHeight()) { // imagen vertical
                result = Bitmap.createScaledBitmap(bmap, alto, ancho, true);
            } else { // imagen horizontal
                result = Bitmap.createScaledBitmap(bmap, ancho, alto, true);
            }
        }
        return result;
    }

    /**
     * Returns the file as Base64 JPEG text at quality 100, or null for a null path or an
     * undecodable file.
     */
    public String getImageFromFileConReduccionCalidad(
            String nombreArchivoImagen, Activity activity)
    {
        String imgBMp64 = null;
        if (nombreArchivoImagen != null) {
            File imgFile = new File(nombreArchivoImagen);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at one eighth of each dimension to save memory; a 4000 by 3000 photo loads
            // as 500 by 375 and is then scaled up to 800 by 600.
            options.inSampleSize = 8;
            Bitmap miBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
            if (miBitmap == null) {
                return null;
            }
            Log.e("OBNEVO", "Se recupero la imagen buscada en: " + nombreArchivoImagen);
            Bitmap reducida = reducirImage(miBitmap, IMAGEN_ALTO, IMAGEN_ANCHO);
            imgBMp64 = encodeToBase64(reducida, Bitmap.CompressFormat.JPEG, 100);
            // Released only after encoding, once the scaled copy has been turned into text.
            if (miBitmap != null)
                miBitmap.recycle();
        }
        return imgBMp64;
    }

    /**
     * Copies the whole source in one channel transfer, creating or truncating the destination; a
     * missing source returns without touching anything.
     */
    public void copyFile(String sourcePath, String destPath)
            throws IOException
    {
        File source = new File(sourcePath);
        File destination = new File(destPath);
        if (!source.exists()) {
            return;
        }
        FileChannel src = new FileInputStream(source).getChannel();
        FileChannel dst = new FileOutputStream(destination).getChannel();
        if (dst != null && src != null) {
            dst.transferFrom(src, 0, src.size());
        }
        if (src != null) {
            src.close();
        }
        if (dst != null) {
            dst.close();
        }
    }

}
