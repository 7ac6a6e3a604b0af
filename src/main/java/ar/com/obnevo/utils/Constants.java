package ar.com.obnevo.utils;

/**
 * BASE_PATH ends with "/", so callers append paths to it without a leading slash.
 */
public class Constants {

	/** Server the app points at; MeCubroApi picks the insurer's production token only for this one. */
	public static String BASE_PATH = "https://www.servicios.example/";
}
