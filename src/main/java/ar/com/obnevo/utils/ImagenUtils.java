package ar.com.obnevo.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Metodos utilitarios para generar Imagenes 
 */
public class ImagenUtils {
	
	/**
	 * Anchura de la miniatura
	 */
	public static final int MINIATURA_ANCHO = 100;

	/**
	 * Altura de la miniatura
	 */
	public static final int MINIATURA_ALTO = 100;

	/**
	 * Anchura de la imagen
	 */
	public static final int IMAGEN_ANCHO = 500;

	/**
	 * Altura de la imagen
	 */
	public static final int IMAGEN_ALTO = 500;
	
	/**
	 * Las imagenes se deben guardar como maximo en 100 Kb
	 */
	public static final int IMAGEN_CANTIDAD_BYTES = 100 * 1024; 
	
	/**
	 * Tamano maximo del string base 64.
	 */
	public static final int IMAGEN_BASE_64_TAMANO_MAXIMO = 1266668;
	
	/**
	 * Limite de pixeles.
	 */
	public static final int IMAGEN_CANTIDAD_PIXELES_MAXIMO = 500 * 500; 

	/**
	 * Genera un Archivo desde un Bitmap.
	 * @param bmp
	 * @param path
	 */
	public static void guardarBitmapToFile(Bitmap bmp, String path) {
		// Any failure while opening or compressing is swallowed, so the caller gets no signal that
		// the file was not written.
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(path);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
		} finally {
			// Close runs in finally so the stream is released even when compress throws; a close
			// failure is also ignored.
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	
	
	/**
	 * Null is tolerated so callers can release a bitmap that failed to decode. The bitmap must not
	 * be drawn or compressed after this call.
	 */
	public static final void liberarBitMap(Bitmap bitmap){
		if (bitmap!=null){
			bitmap.recycle();
		}
	}
	
	/**
	 * Reduce el tamano de la imagen para cumplir con las restricciones.
	 * @param imagen base64
	 * @return la imagen reducida
	 */
	public static String reducirImagen (String imagen){
		// The input string must be NO_WRAP base64 of an image that BitmapFactory can decode.
		Bitmap bitmapOriginal = base64ToBitmap(imagen);
		byte[] byteReducido = reducirPorAnchoAltoCalidad(bitmapOriginal);
		
		// The size-limited JPEG bytes are encoded as they are; re-encoding them at quality 100
		// could exceed IMAGEN_CANTIDAD_BYTES again.
		return Base64.encodeToString(byteReducido, Base64.NO_WRAP);
	}

	/**
	 * Reduce el tamano de la imagen del archivo para ocupar menos de 100kB.
	 * @param urlArchivoSeleccionado ruta del archivo de imagen
	 * @return la imagen reducida
	 */
	public static Bitmap reducirPorPixeles (String urlArchivoSeleccionado){
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // This first pass only fills outWidth and outHeight, so the full image never has to fit in
	    // memory.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(urlArchivoSeleccionado, options);

	    int factorEscalamiento = 1;
	    boolean imagenRedimensionada = false;

	    // Finds the smallest integer factor whose squared reduction brings the pixel count to
	    // IMAGEN_CANTIDAD_PIXELES_MAXIMO or below. For 2000x1500 (3,000,000 px), factors 2 and 3
	    // give 750,000 and 333,333, and 4 gives 187,500, so the factor is 4.
	    while (!imagenRedimensionada){
	    	if (options.outWidth * options.outHeight * (1 / Math.pow(factorEscalamiento, 2)) > IMAGEN_CANTIDAD_PIXELES_MAXIMO){
	    		factorEscalamiento++;
	    	} else {
	    		imagenRedimensionada = true;
	    	}
	    }

	    options.inJustDecodeBounds = false;
	    // The decoder may round inSampleSize down to a power of two, so the decoded size can
	    // exceed the estimate above.
	    options.inSampleSize = factorEscalamiento;
	    options.inPurgeable = true;
	    Bitmap bitmap = BitmapFactory.decodeFile(urlArchivoSeleccionado, options);

	    byte[] byteImagen = null;
	    // Tries qualities 100, 90, ... 10 and keeps the first result within IMAGEN_CANTIDAD_BYTES.
	    // If none fits, the quality-10 bytes are used.
	    for(int calidadImagen = 100; calidadImagen > 0; calidadImagen-= 10){
	    	byteImagen = reducirCalidad(bitmap, calidadImagen);

	        if (byteImagen.length <= IMAGEN_CANTIDAD_BYTES){
	           	break;
	        }
	    }
	    // The sampled bitmap is released because only its compressed bytes are needed from here
	    // on.
	    liberarBitMap(bitmap);
	    
	    bitmap = BitmapFactory.decodeByteArray(byteImagen, 0, byteImagen.length, null);
	    
	    return bitmap;
		    
	}

	
	
	/**
	 * Reduce el Bitmap para que ocupe como maximo IMAGEN_CANTIDAD_BYTES.
	 * Si ya ocupa menos, lo devuelve sin cambios.
	 */
	public static Bitmap reduceBitmapRecursivo(Bitmap bitmapInput) {
	   
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    byte[] byteImage = null;
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    // Compressing at quality 100 measures the current weight. When it already fits, the same
	    // instance is returned, so the caller still owns it.
	    bitmapInput.compress(Bitmap.CompressFormat.JPEG, 100, out);
		byteImage = out.toByteArray();

		if (byteImage.length <= IMAGEN_CANTIDAD_BYTES){
			return bitmapInput;
		}
		
		// Reads only the bounds of the compressed copy, which are needed for the sampling factor
		// below.
		BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length, options);

	    int factorEscalamiento = 1;
	    boolean imagenRedimensionada = false;

	    while (!imagenRedimensionada){
	    	if (options.outWidth * options.outHeight * (1 / Math.pow(factorEscalamiento, 2)) > IMAGEN_CANTIDAD_PIXELES_MAXIMO){
	    		factorEscalamiento++;
	    	} else {
	    		imagenRedimensionada = true;
	    	}
	    }

	    options.inJustDecodeBounds = false;
	    options.inSampleSize = factorEscalamiento;
	    options.inPurgeable = true;
	    
	    Bitmap bitmap = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length, options);

	    // Se baja la calidad en pasos de 10 hasta entrar en el limite de bytes
	    byte[] byteReducido=null;
	    // Same descending quality search as above, in steps of 10 from 100 down to 10.
	    int calidadImagen=100;
	      while(calidadImagen>0){
	      	byteReducido = reducirCalidad(bitmap, calidadImagen);
	    	 
	    	  if (byteReducido.length <= IMAGEN_CANTIDAD_BYTES){
	            	break;
	            }
	    	  
	    	calidadImagen=calidadImagen-10;
	    }
	     // The sampled bitmap decoded above is replaced without being recycled here.
	     bitmap = BitmapFactory.decodeByteArray(byteReducido, 0, byteReducido.length, null);
	    
	    return bitmap;
	}
	
	
	/**
	 * Reduce el Bitmap para que ocupe como maximo IMAGEN_CANTIDAD_BYTES
	 * y lo devuelve en base64.
	 */
	public static String reduceBitmapRecursivo2 (Bitmap bitmapOriginal){
		byte[] byteImage = null;
	    // decode image size (decode metadata only, not the whole image)
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    // The input bitmap is only read here. It is neither recycled nor modified.
	    bitmapOriginal.compress(Bitmap.CompressFormat.JPEG, 100, out);
		byteImage = out.toByteArray();
		
	 // Si la imagen ya pesa menos, entonces la retornamos.
		if (byteImage.length <= IMAGEN_CANTIDAD_BYTES){
			// Output is NO_WRAP base64, which matches what base64ToBitmap expects.
			return Base64.encodeToString(byteImage, Base64.NO_WRAP);
		}
		
		BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length, options);
		
	    int factorEscalamiento = 1;
	    boolean imagenRedimensionada = false;

	    while (!imagenRedimensionada){
	    	if (options.outWidth * options.outHeight * (1 / Math.pow(factorEscalamiento, 2)) > IMAGEN_CANTIDAD_PIXELES_MAXIMO){
	    		factorEscalamiento++;
	    	} else {
	    		imagenRedimensionada = true;
	    	}
	    }

	    options.inJustDecodeBounds = false;
	    options.inSampleSize = factorEscalamiento;
	    options.inPurgeable = true;
	    
	    Bitmap bitmap = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length, options);

	    // Se baja la calidad en pasos de 10 hasta entrar en el limite de bytes
	    byte[] byteReducido=null;
	    int calidadImagen=100;
	      while(calidadImagen>0){
	      	byteReducido = reducirCalidad(bitmap, calidadImagen);
	    	 
	    	  if (byteReducido.length <= IMAGEN_CANTIDAD_BYTES){
	            	break;
	            }
	    	  
	    	calidadImagen=calidadImagen-10;
	    }
		// When no quality fits the limit, this encodes the quality-10 attempt.
		return Base64.encodeToString(byteReducido, Base64.NO_WRAP);
	}
	
	
	
	/**
	 * Reduce el tamano de un Bitmap.
	 * 
	 */
	public static Bitmap reduceBitmap(Bitmap bitmapInput) {
		byte[] byteImage = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmapInput.compress(Bitmap.CompressFormat.JPEG, 100, out);
		byteImage = out.toByteArray();

		// decode image size (decode metadata only, not the whole image)
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length, options);

		// Ratios to IMAGEN_ANCHO x IMAGEN_ALTO, rounded up.
		int widthRatio = (int) Math.ceil(options.outWidth / (float) IMAGEN_ANCHO);
		int heightRatio = (int) Math.ceil(options.outHeight / (float) IMAGEN_ALTO);

		// decode with inSampleSize 
		// The resulting width and height are to be divided by the inSampleSize value
		options.inSampleSize = Math.max(widthRatio, heightRatio);
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length, options);
	}

	/**
	 * Decodifica un string base 64 y devuelve el bitmap.
	 * @param imagen
	 * @return
	 */
	public static Bitmap base64ToBitmap (String imagen) {
		// Decoding expects NO_WRAP. A string that is not a decodable image makes this return null.
		byte[] byteImagen = Base64.decode(imagen, Base64.NO_WRAP);
		return BitmapFactory.decodeByteArray(byteImagen, 0, byteImagen.length);	
	}
	
	/**
	 * Convierte de Bitmap a string utilizando Bitmap.CompressFormat.JPEG y tasa de calidad 100. 
	 */
	public static String bitmapToBase64(Bitmap resizedBitmap) {
		// Quality 100 favors fidelity over size, so the result is not bounded by
		// IMAGEN_CANTIDAD_BYTES.
		return bitmapToBase64(resizedBitmap, Bitmap.CompressFormat.JPEG, 100);
	}
	
	/**
	 * Convierte un Bitmap a string. El usuario puede presetear: 
	 * formato de compresion (JPEG o PNG) y calidad (0 a 100).
	 * @param resizedBitmap
	 * @param formato
	 * @param calidad
	 * @return
	 */
	public static String bitmapToBase64(Bitmap resizedBitmap, Bitmap.CompressFormat formato, int calidad) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		resizedBitmap.compress(formato, calidad, stream);
		return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);		
	}	
	
	/**
	 * Crea la imagen miniatura.
	 * @param original
	 * @return
	 */
	public static Bitmap createThumbnail(Bitmap original) {
		return createThumbnail(original, MINIATURA_ANCHO, MINIATURA_ALTO);
	}
	
    /**
	 * @param original El bitmap original.
	 * @param ancho no utilizado; la miniatura siempre mide MINIATURA_ANCHO.
	 * @param alto no utilizado; la miniatura siempre mide MINIATURA_ALTO.
     * @return El bitmap convertido en miniatura. 
     */	
	public static Bitmap createThumbnail(Bitmap original, int ancho, int alto) {
		// The output is always 100x100, regardless of the source aspect ratio.
		return Bitmap.createScaledBitmap(original, MINIATURA_ANCHO, MINIATURA_ALTO, true);
	}

	/**
	 * Crea una miniatura de la imagen seleccionada.
	 * @param urlArchivoSeleccionado
	 * @return
	 */
	public static Bitmap createThumbnailDesdeArchivo(String urlArchivoSeleccionado){
		return createThumbnailDesdeArchivo(urlArchivoSeleccionado, MINIATURA_ANCHO, MINIATURA_ALTO);
	}
	
	
	public static Bitmap createThumbnailDesdeArchivo(String urlArchivoSeleccionado, int ancho, int alto) {
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(urlArchivoSeleccionado,options);
	    
	    // The smaller ratio is used so that neither side drops below the requested size. For
	    // example, 1000x800 with 100x100 gives min(10, 8) = 8, which decodes to about 125x100. A
	    // source smaller than the target gives 0, which the decoder treats as 1.
	    int inSampleSize = Math.min(options.outWidth/ancho, options.outHeight/alto);
	    
	    options.inJustDecodeBounds = false;
	    options.inSampleSize = inSampleSize;
	    options.inPurgeable = true;
	    
	    return BitmapFactory.decodeFile(urlArchivoSeleccionado, options); 
	}
	
	/**
	 * Se reduce el tamano a IMAGEN_ANCHO*IMAGEN_ALTO manteniendo la calidad al 100% en primera instancia.
	 * Si el tamano es mayor a 100 Kb., se reduce la capadidad en pasos de 10% por debajo
	 * del 100%.
	 * @param bitmapOriginal Imagen a reducir
	 */
	public static byte[] reducirPorAnchoAltoCalidad (Bitmap bitmapOriginal){
		byte[] byteImagen = null;		
		
		//========================================
		// Validamos si resulta necesario redimensionar
		//========================================
		Bitmap bitmapFinal = reducirDimensiones(bitmapOriginal, IMAGEN_ALTO, IMAGEN_ANCHO, false);		
		// The returned count is discarded.
		bitmapFinal.getByteCount();
		//========================================
		// Si aun supera el tamano, se reduce la calidad
		//========================================
	    for(int calidadImagen = 100; calidadImagen > 0; calidadImagen-= 10){
        	
        	// Tries qualities 100 down to 10. The first result within IMAGEN_CANTIDAD_BYTES wins,
        	// and otherwise the quality-10 bytes are returned.
        	byteImagen = reducirCalidad(bitmapFinal, calidadImagen);
        	
            if (byteImagen.length <= IMAGEN_CANTIDAD_BYTES){
            	break;
            }
        }
	    // The scaled copy is released. When no scaling happens, createScaledBitmap can return the
	    // original, so do not use the input after this call.
	    liberarBitMap(bitmapFinal);
	     return byteImagen;
	}
	
	
	/**
	 * Note the parameter order is height before width. A null input is returned as null.
	 */
	public static Bitmap reducirDimensiones (Bitmap b, int targetHeight, int targetWidth, boolean maximize) {
		if (b != null){
			int height = b.getHeight();
			int width = b.getWidth();

			// Without maximize, the targets are capped at the source size so the image is never
			// enlarged.
			if (!maximize) {
				targetWidth = (width < targetWidth) ? width : targetWidth;
				targetHeight = (height < targetHeight) ? height : targetHeight;
			}

			Log.v("Pictures", "Width and height are " + width + "--" + height);

			// Se mantiene la proporcion ajustando el lado menor
			if (width > height) {
				targetHeight = (int) (height / ((float) width / targetWidth));
			} else if(height > width) {
				targetWidth = (int) (width / ((float) height / targetHeight)); 
			}

			Log.v("Pictures", "after scaling Width and height are " + targetWidth + "--" + targetHeight);
			
			b = Bitmap.createScaledBitmap(b, targetWidth, targetHeight, true);
		}
		return b;
	}
	
	
	/**
	 * Reduce la calidad de la imagen con la capacidad deseada
	 * @param bitmap con el contenido original.
	 * @param quality. Numero de 0 al 100.
	 * @return
	 */
	public static byte[] reducirCalidad (Bitmap bitmap, int quality){
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// JPEG discards alpha, so transparent areas are not preserved.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
		return outStream.toByteArray();
	}
	
	
	/**
	 * Guarda la imagen en el storage interno.
	 * @param bitmapImage
	 * @param fileName
	 */
	public static void almacenarImagen (Bitmap bitmapImage, String fileName, Context context) { 
        ContextWrapper cw = new ContextWrapper(context);
        // getDir creates the private directory if it does not exist.
        File directory = cw.getDir("profile", Context.MODE_PRIVATE);
        
        if(!directory.exists()){
        	directory.mkdir();
        }
     
        File archivoImagen = new File(directory, fileName);
        FileOutputStream fos = null;
        
        try {
            fos = new FileOutputStream(archivoImagen);
            // PNG ignores the quality argument, and the file size is not limited. The stream is
            // not closed if compress throws.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            Log.e("SAVE_IMAGE", e.getMessage(), e);
        } 

    }

	   /**
		 * Obtiene la imagen desde el storage interno.
		 * @param nombreImagen
		 * @return
		 */
		public static Bitmap loadImageFromStorage(String nombreImagen, Context context) {
			// Returns null when the file is missing or cannot be decoded.
			Bitmap b = null;
		    try {
		        ContextWrapper cw = new ContextWrapper(context);
		        File directory = cw.getDir("profile", Context.MODE_PRIVATE);
		        
		        File archivoImagen = new File(directory, nombreImagen);
		        FileInputStream fin = new FileInputStream(archivoImagen);
		        b = BitmapFactory.decodeStream(fin);
		        fin.close();
		    }
		    catch (IOException e) {
		    	e.printStackTrace();
		    }

		    return b;
		}
		
}
