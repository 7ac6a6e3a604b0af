/*
 * Downloads the notification category list from a server and stores on the device the icons, and
 * for the XML reply also the category records, of categories the app does not have yet.
 * obtenerListaDeCategorias starts SearchCategNotifTask. Its doInBackground only enqueues an OkHttp
 * call. The callback parses the XML reply into listacateg on an OkHttp thread and calls
 * publishProgress, so the saving runs in onProgressUpdate on the main thread.
 * SearchCategNotifJSONTask follows the same path for a JSON reply, collecting bitmaps and ids in
 * two lists that are then saved as PNG files. All three lists are static, so every instance and
 * every run writes the same lists.
 */
package ar.com.obnevo.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import ar.com.obnevo.entity.CategoriaNotif;
import ar.com.obnevo.utils.ConfigFileManager;
import ar.com.obnevo.utils.ImagenUtils;
import ar.com.obnevo.xml.XMLCategoriaNotif;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class ManagerCategoriaNotifServer {

    /**
     * Written by the XML callback on an OkHttp thread and read by onProgressUpdate on the main
     * thread. It stays null until the first successful parse.
     */
    private static List<CategoriaNotif> listacateg = null;
    /**
     * Holds the icons decoded from the JSON reply, which onProgressUpdate pairs with id_icon_categ
     * by position. Nothing in this class clears either list, so entries from earlier runs stay and
     * are saved again on every later run.
     */
    private static List<Bitmap> icon_categ = new ArrayList<Bitmap>();
    private static List<Integer> id_icon_categ = new ArrayList<Integer>();


    /**
     * Returns at once, because the download and the saving happen later on other threads. Nothing
     * here reports completion back to the caller.
     */
    public void obtenerListaDeCategorias() {
        SearchCategNotifTask task = new SearchCategNotifTask();
        task.execute("https://www.app-servicio.example/Controladores/Notificaciones/CategoriasLeerLista.ashx");
    }

    //
    // Hilo que consulta al servidor la lista de categorias de notificacion (xml),
    // y guarda las categorias que todavia no existen en la base de datos.
    //
    class SearchCategNotifTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... query) {
            // Only the first argument is used, as the request URL.
            String url = query[0];

            // query
            OkHttpClient client = new OkHttpClient();
            Request request = null;
            request = new Request.Builder()
                    .url(url)
                    .build();

            Call call = client.newCall(request);
            // enqueue runs the request on OkHttp's own thread. doInBackground therefore returns
            // before any reply arrives, and these callbacks run after it has finished.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("LOG_TAG", "ERROR " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx reply is only logged, and listacateg keeps whatever value it had
                    // before.
                    if (response.isSuccessful()) {
                        Log.v("TALLERAPP", "Was successful!");
                        XMLCategoriaNotif xmlCategoriaNotif = new XMLCategoriaNotif();
                        try {
                            // publishProgress on the next line runs only when parsing did not
                            // throw, so onProgressUpdate always works on the list that was just
                            // parsed.
                            listacateg = (List) xmlCategoriaNotif.parse(response.body().byteStream());
                            // Passes control to onProgressUpdate on the main thread. The empty
                            // string carries no data, because the list itself travels through the
                            // static field.
                            publishProgress("");

                        } catch (XmlPullParserException e) {
                            Log.v("TALLERAPP", "(XmlPullParserException) error " + e.getMessage());
                        }
                    } else {
                        Log.d("LOG_TAG", "No OK " + response.body().toString());
                    }
                }
            });
            // Always null, since the real outcome arrives through the callback and onPostExecute
            // is not overridden.
            return null;
        }


        /**
         * Metodo que se ejecuta cada vez que es invocado publishProgress().
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // Se guardan el icono y la categoria de las categorias nuevas
            if (listacateg.size() > 0) {
                for (int i = 0; i < listacateg.size(); i++) {
                    // A null from getCategoria marks the category as new. Categories already
                    // stored are skipped, so repeating the download neither duplicates records nor
                    // rewrites their icons.
                    if (ManagerNotificaciones.getInstance().getCateg(listacateg.get(i).getCodigo()) == null) {
                        // If the text is not valid Base64, decode throws IllegalArgumentException,
                        // and onProgressUpdate does not catch it.
                        byte decodedString[] = android.util.Base64.decode(listacateg.get(i).getIcono(), Base64.DEFAULT);
                        Bitmap icon = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        // The file name is built from the category code, e.g. code 7 gives
                        // thumbnail7.png. This name is what ties each icon file to its category.
                        String nombrePing = "thumbnail" + listacateg.get(i).getCodigo() + ".png";
                        ImagenUtils.almacenarImagen(icon, nombrePing, ConfigFileManager.getContext());
                        // The record is stored only after its icon file. If decoding fails, this
                        // category and the rest of the list are therefore left unstored.
                        ManagerNotificaciones.getInstance().nuevaCategDB(listacateg.get(i));
                    }

                }
            }
        }
    }

    /**
     * Uses the same request flow as SearchCategNotifTask, but the reply is JSON and only icon
     * files are written. No category records are stored.
     */
    class SearchCategNotifJSONTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... query) {
            String url = query[0];

            // query
            OkHttpClient client = new OkHttpClient();
            Request request = null;
            request = new Request.Builder()
                    .url(url)
                    .build();

            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("LOG_TAG", "ERROR " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        Log.v("TALLERAPP", "Was successful!");
                        int success;
                        JSONObject jsonobjres = null;
                        JSONObject jsonobject = null;
                        JSONArray jsonarray2 = null;

                        //con esto empezamos a leer el json recibido
                        String res = response.body().string();
                        if (res != null) {
                            try {
                                jsonobjres = new JSONObject(res);
                                // getInt throws JSONException when success is missing, which is
                                // caught below and only logged. Any value other than 1 skips both
                                // the icon loop and publishProgress.
                                success = jsonobjres.getInt("success");
                                if (success == 1) {
                                    // si hubo respuesta
                                    jsonarray2 = jsonobjres.isNull("categoria") ? null : jsonobjres.getJSONArray("categoria");
                                    if (jsonarray2 != null && jsonarray2.length() > 0) {
                                        for (int j = 0; j < jsonarray2.length(); j++) {
                                            jsonobject = jsonarray2.getJSONObject(j);
                                            if (!jsonobject.isNull("icono")) {
                                                byte decodedString[] = android.util.Base64.decode(jsonobject.getString("icono"), Base64.DEFAULT);
                                                Bitmap icon = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                                // decodeByteArray returns null for bytes that are
                                                // not an image, and such entries are left out of
                                                // both lists.
                                                if (icon != null) {
                                                    icon_categ.add(icon);
                                                    if (!jsonobject.isNull("id")) {
                                                        id_icon_categ.add(jsonobject.getInt("id"));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Runs whenever success is 1, even when this reply added no
                                    // icon. onProgressUpdate then saves whatever icon_categ
                                    // already holds.
                                    publishProgress("");

                                }
                            } catch (JSONException e) {
                                Log.d("LOG_TAG", "No OK " + response.body().toString());
                            }
                        }

                    } else {
                        Log.d("LOG_TAG", "No OK " + response.body().toString());
                    }
                }
            });
            return null;
        }


        /**
         * Metodo que se ejecuta cada vez que es invocado publishProgress().
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // Se guardan los iconos recibidos
            if (icon_categ.size() > 0) {
                for (int i = 0; i < icon_categ.size(); i++) {
                    // Each icon is saved under the id at the same position, e.g. id 12 gives
                    // thumbnail12.png, which matches the naming the XML task uses with category
                    // codes.
                    String nombrePing = "thumbnail" + id_icon_categ.get(i) + ".png";
                    ImagenUtils.almacenarImagen(icon_categ.get(i), nombrePing, ConfigFileManager.getContext());
                }
            }
        }
    }

}
