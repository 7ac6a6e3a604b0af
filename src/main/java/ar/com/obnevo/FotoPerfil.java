/*
 * Shows a profile photo and, in edit mode, replaces it with one from the camera or the gallery.
 * Any FOTO_INTENT other than "FOTO_EDIT", including a missing extra, only loads FOTO_PATH. In edit
 * mode the account comes from the session or the local database, and the camera or gallery result
 * reaches onActivityResult, which turns it into a file or content Uri for subirFoto.
 * FotoPerfilTask then shrinks the image, posts it as URL-encoded XML and reads the reply. On
 * success the new path and name go to the session account and the stored row, and the activity
 * finishes with RESULT_OK.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.manager.ManagerUsuarios;
import ar.com.obnevo.utils.ImagenUtils;
import ar.com.obnevo.utils.fotos.FroyoAlbumDirFactory;
import ar.com.obnevo.utils.fotos.ManagerPhotos;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Profile photo. FOTO_INTENT "FOTO_CONSULTA" shows FOTO_PATH full size; "FOTO_EDIT" shows the
 * current photo of the client or technician (LOGIN) and uploads a new one taken with the camera
 * or picked from the gallery, then returns RESULT_OK with extra "FOTO".
 */
public class FotoPerfil extends Activity {

    /**
     * Endpoint that receives the upload as a form post with a single "xml" field.
     */
    private static final String URL_FOTO = "https://www.servicios-tecnicos.example/Controladores/Cuentas/FotoDePerfil.ashx";
    private ImageView img_foto;
    /**
     * Stays null until showLoader first runs, then is reused.
     */
    private ProgressDialog progressDialog = null;
    /**
     * True only when LOGIN is exactly "LOGIN_TECNICO". It decides which session slot, which
     * database manager and which FOTO result value are used.
     */
    private boolean esTecnico;
    /**
     * Account whose photo is edited. It stays null in view mode or when neither the session nor
     * the database has one, and subirFoto refuses to upload in that case.
     */
    private Usuario cuenta;
    /**
     * Absolute path of the file the camera was asked to write, or null when the camera returns
     * only a thumbnail. It is saved as "FOTO_TEMP" so it survives the activity being recreated
     * while the camera is open.
     */
    private String mCurrentPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setIcon(R.drawable.ico);
        setContentView(R.layout.activity_foto_perfil);
        setTitle("");

        img_foto = (ImageView) findViewById(R.id.img_foto);
        View btn_camara = findViewById(R.id.btn_camara);
        View btn_galeria = findViewById(R.id.btn_galeria);
        // Restored here in onCreate so that onActivityResult, which runs after onCreate on
        // recreation, still finds the capture file.
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("FOTO_TEMP");

        Intent it = getIntent();
        esTecnico = "LOGIN_TECNICO".equals(it.getStringExtra("LOGIN"));
        // View-only mode: both buttons are hidden, cuenta stays null and no listeners are
        // attached.
        if (!"FOTO_EDIT".equals(it.getStringExtra("FOTO_INTENT"))) {
            btn_camara.setVisibility(View.GONE);
            btn_galeria.setVisibility(View.GONE);
            mostrarFoto(it.getStringExtra("FOTO_PATH"));
            return;
        }

        // La sesión se pierde si el proceso se reinicia: se recupera de la base local
        cuenta = esTecnico ? SessionManager.getTecnico() : SessionManager.getUser();
        // When the session is empty, the stored row is put back into the session and read from
        // there. If the database has none either, cuenta stays null.
        if (cuenta == null && esTecnico) {
            SessionManager.setTecnico(ManagerTecnico.getInstance().getTecnicoApp());
            cuenta = SessionManager.getTecnico();
        } else if (cuenta == null) {
            SessionManager.setUser(ManagerUsuarios.getInstance().getUsuarioApp());
            cuenta = SessionManager.getUser();
        }
        if (cuenta != null && cuenta.getNombreFoto() != null && !cuenta.getNombreFoto().equals(""))
            mostrarFoto((cuenta.getPathFoto() != null ? cuenta.getPathFoto() : "") + cuenta.getNombreFoto());

        btn_camara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tomarFoto();
            }
        });
        btn_galeria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GET_CONTENT with CATEGORY_OPENABLE asks for a Uri that can be opened as a
                // stream, which FotoPerfilTask needs to copy non-file Uris.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
                i.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(i, ManagerPhotos.ACTION_GALERY_PHOTO_B);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null, meaning that no full-size capture is pending.
        outState.putString("FOTO_TEMP", mCurrentPhotoPath);
    }

    /**
     * Picasso loads the image asynchronously into img_foto. A null or empty url leaves the current
     * image as it is.
     */
    private void mostrarFoto(String url) {
        if (url == null || url.equals(""))
            return;
        if (!url.contains("://"))
            url = "https://" + url;
        Picasso.with(this).load(url).into(img_foto);
    }

    /**
     * The first attempt asks for a full-size image written to a new album file. Any exception from
     * creating the file or starting the camera falls through to a second attempt without
     * EXTRA_OUTPUT.
     */
    private void tomarFoto() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File f = ManagerPhotos.getInstance().createImageFile(new FroyoAlbumDirFactory());
            mCurrentPhotoPath = f.getAbsolutePath();
            i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            startActivityForResult(i, ManagerPhotos.ACTION_TAKE_PHOTO_B);
            return;
        } catch (Exception e) {
            // Sin archivo temporal, o file:// rechazado (Android 7+): la cámara devuelve la miniatura en "data"
            Log.e("OBNEVO", "Foto temporal: " + e);
        }
        // Clearing the path makes onActivityResult skip the file branch and read the thumbnail
        // from the "data" extra.
        mCurrentPhotoPath = null;
        i.removeExtra(MediaStore.EXTRA_OUTPUT);
        // If no camera app exists, nothing happens beyond the log.
        try {
            startActivityForResult(i, ManagerPhotos.ACTION_TAKE_PHOTO_B);
        } catch (ActivityNotFoundException e) {
            Log.e("OBNEVO", "Sin cámara: " + e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and mCurrentPhotoPath keeps its value.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == ManagerPhotos.ACTION_GALERY_PHOTO_B && data != null && data.getData() != null) {
            subirFoto(data.getData());
        } else if (requestCode == ManagerPhotos.ACTION_TAKE_PHOTO_B) {
            // The file must exist with a nonzero length. If it is missing or empty, the code falls
            // through to the thumbnail branch.
            if (mCurrentPhotoPath != null && new File(mCurrentPhotoPath).length() > 0) {
                subirFoto(Uri.fromFile(new File(mCurrentPhotoPath)));
            } else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                // The thumbnail is written to a fixed cache name, so each new thumbnail replaces
                // the previous one.
                File f = new File(getCacheDir(), "foto_camara.png");
                ImagenUtils.guardarBitmapToFile((Bitmap) data.getExtras().get("data"), f.getAbsolutePath());
                subirFoto(Uri.fromFile(f));
            }
        }
    }

    /** Sube la imagen (file:// o content://) y actualiza la sesión y la base local. */
    private void subirFoto(Uri origen) {
        // Covers view mode and a failed session recovery: the user sees an error dialog and no
        // request is made.
        if (cuenta == null) {
            message(getResources().getString(R.string.error_recuperandodatos));
            return;
        }
        showLoader();
        // The loader opened here is closed in onPostExecute.
        new FotoPerfilTask().execute(origen);
    }

    /**
     * Runs the upload off the UI thread. It returns true only when the server answers with a
     * success status, an absent or "0" Respuesta and a non-empty Foto.
     */
    class FotoPerfilTask extends AsyncTask<Uri, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Uri... params) {
            File copia = null;
            try {
                String path = params[0].getPath();
                if (!"file".equals(params[0].getScheme())) {
                    // ImagenUtils lee archivos: se copia el contenido elegido a la caché
                    copia = File.createTempFile("galeria", ManagerPhotos.JPEG_FILE_SUFFIX, getCacheDir());
                    InputStream in = getContentResolver().openInputStream(params[0]);
                    OutputStream out = new FileOutputStream(copia);
                    byte[] buf = new byte[8192];
                    // The loop stops when read returns 0 or -1.
                    for (int n; (n = in.read(buf)) > 0; )
                        out.write(buf, 0, n);
                    in.close();
                    out.close();
                    path = copia.getAbsolutePath();
                }
                // Null means the file could not be decoded, and the task fails without sending
                // anything.
                Bitmap bitmap = ImagenUtils.reducirPorPixeles(path);
                if (bitmap == null)
                    return false;
                // The reduced image's string form goes straight into the Foto element. The bitmap
                // is released once it has been converted.
                String foto = ImagenUtils.reduceBitmapRecursivo2(bitmap);
                ImagenUtils.liberarBitMap(bitmap);

                // Numero and FotoNombre both come from the account id, so id 57 gives "57.jpg".
                // AndroidRuta echoes the source Uri.
                String xml = "<Usuarios><Usuario>"
                        + "<Numero>" + cuenta.getIdUsuSistema() + "</Numero>"
                        + "<Foto>" + foto + "</Foto>"
                        + "<FotoNombre>" + cuenta.getIdUsuSistema() + ".jpg</FotoNombre>"
                        + "<FotoTipo>image/jpeg</FotoTipo>"
                        + "<AndroidRuta>" + params[0] + "</AndroidRuta>"
                        + "<Borrado>false</Borrado>"
                        + "</Usuario></Usuarios>";
                // The whole XML is percent-encoded and sent as the value of the single form field
                // "xml".
                RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "xml=" + Uri.encode(xml));
                // Each of connect, write and read gets a 100-second timeout.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(100, TimeUnit.SECONDS)
                        .writeTimeout(100, TimeUnit.SECONDS)
                        .readTimeout(100, TimeUnit.SECONDS)
                        .build();
                Response response = client.newCall(new Request.Builder().url(URL_FOTO).post(body).build()).execute();
                String rta = response.body().string();
                if (!response.isSuccessful())
                    return false;

                // The reply is read with leerTag rather than an XML parser. For example
                // "<Respuesta>0</Respuesta><Foto>57.jpg</Foto>" is accepted, and
                // "<Respuesta>1</Respuesta>" is rejected. A missing AndroidRuta is stored as an
                // empty path.
                String respuesta = leerTag(rta, "Respuesta");
                String ruta = leerTag(rta, "AndroidRuta");
                String nombre = leerTag(rta, "Foto");
                if ((respuesta != null && !respuesta.equals("0")) || nombre == null || nombre.equals(""))
                    return false;
                guardarFoto(ruta != null ? ruta : "", nombre);
                return true;
            } catch (Exception e) {
                Log.e("OBNEVO", "Exception caught: ", e);
                return false;
            } finally {
                // The temp copy is deleted whether the upload succeeds or fails.
                if (copia != null)
                    copia.delete();
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // The loader is closed before the finishing check, so it never stays on screen.
            closeLoader();
            // Once the activity is finishing, no result is set and no dialog is shown.
            if (isFinishing())
                return;
            if (ok) {
                Intent intent = new Intent();
                // Tells the caller which account's photo changed.
                intent.putExtra("FOTO", esTecnico ? "FOTO_TECNICO" : "FOTO_USER");
                setResult(RESULT_OK, intent);
                finish();
            } else {
                message(getResources().getString(R.string.msg_errordeenvio));
            }
        }
    }

    /**
     * Returns the trimmed text of the first non-greedy match, with DOTALL so it can span lines, or
     * null if the tag is absent. "Foto" does not match "<FotoNombre>" because ">" must follow the
     * tag name. For example "<Foto> 57.jpg </Foto>" gives "57.jpg".
     */
    private static String leerTag(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    /** Actualiza la foto en la sesión y en la fila guardada (la fila actual, para no insertar otra). */
    private void guardarFoto(String ruta, String nombre) {
        // The session object is updated first, so it shows the new photo even when no stored row
        // exists.
        cuenta.setPathFoto(ruta);
        cuenta.setNombreFoto(nombre);
        Usuario fila = esTecnico ? ManagerTecnico.getInstance().getTecnicoApp() : ManagerUsuarios.getInstance().getUsuarioApp();
        // Without a stored row, only the session copy changes.
        if (fila == null)
            return;
        fila.setPathFoto(ruta);
        fila.setNombreFoto(nombre);
        if (esTecnico)
            ManagerTecnico.getInstance().guardarUsuarioDB((Tecnico) fila);
        else
            ManagerUsuarios.getInstance().guardarUsuarioDB(fila);
    }

    /**
     * A dialog that is already showing is reused, so repeated calls don't stack dialogs.
     */
    private void showLoader() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            // setContentView swaps in the custom layout and has to come after show().
            progressDialog = ProgressDialog.show(this, null, null);
            progressDialog.setContentView(R.layout.progress_dialog);
        }
    }

    private void closeLoader() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Posts to the UI thread so it can be called from any thread. The button only dismisses the
     * dialog.
     */
    private void message(final String mensaje) {
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(FotoPerfil.this, R.style.MyAlertDialogStyle)
                        .setTitle(getResources().getString(R.string.importante))
                        .setMessage(mensaje)
                        .setPositiveButton(getResources().getString(R.string.aceptar),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                        .create().show();
            }
        });
    }
}
