/*
 * Receives push messages from Google Cloud Messaging and turns them into system notifications.
 * Each incoming bundle goes to sendNotification, which reads its "message" text and either picks a
 * fixed Spanish text for a known code or, for messages carrying NOTIFICACION, strips the prefix
 * and parses the rest as notification XML in leerXML. Plain codes are shown by mostrarNotificacion
 * and open Main. Parsed notifications are shown by mostrarNotificacionAlerta2 and open
 * NotificacionActivity with the Notificacion attached. The inner task fetches notification XML
 * over HTTP and shows its first entry through mostrarNotificacionAlerta.
 */
package ar.com.obnevo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import ar.com.obnevo.entity.Notificacion;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.utils.ConfigFileManager;
import ar.com.obnevo.utils.ImagenUtils;
import ar.com.obnevo.xml.XMLNotificacion;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

public class MyGcmListenerService extends GcmListenerService {

    /**
     * The GCM library calls this once for each downstream message. The sender id is ignored and
     * only the bundle is used.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        sendNotification(data);
    }

    /**
     * Codes are matched on the uppercased text, so letter case does not matter. USUARIO_AC is
     * tested in its own if. The remaining codes form an else-if chain tried in order, and every
     * branch after TECNICO_AC uses contains, so a message holding several codes takes the earliest
     * matching branch. A null bundle, a missing message or an unknown code produces no
     * notification.
     */
    private void sendNotification(Bundle data) {

        //Recibe el intent con el paquete extra del mensaje de google
        if (data != null) {
            String message = (String) data.get("message");
            if (message != null){
                if (message.toUpperCase().equalsIgnoreCase("USUARIO_AC")){
                    //Verifica si la cuenta del usuario fue activada
                    mostrarNotificacion("Bienvenido a ObneVo. Su cuenta ha sido activada, por favor finalice la registración." ,message);
                }
                // The NOTIFICACION branch passes on the message with the literal uppercase text
                // NOTIFICACION= removed. The check for the branch ignores case, but the removal
                // matches only that exact uppercase form.
                if (message.toUpperCase().equalsIgnoreCase("TECNICO_AC")){
                    //Verifica si la cuenta del técnico fue activada
                    mostrarNotificacion("Bienvenido a ObneVo. Su cuenta ha sido activada. Por favor finalice la registración." ,message);
                }else if(message.toUpperCase().contains("PEDIDO_UPDATE_ID")){
                    //Verifica si el estado del pedido fue amplido o resuelto
                    mostrarNotificacion("Pedido Actualizado.",message);
                }else if(message.toUpperCase().contains("TECNICO_PUNTAJE")){
                    //Verifica si el puntaje del técnico fue actualizado
                    String[] split_msg = message.toUpperCase().split("-");
                    // Score messages have the form code-dash-value. For TECNICO_PUNTAJE-4 the
                    // split gives [TECNICO_PUNTAJE, 4], so the text ends in "puntaje de:4".
                    // Without a dash, only the generic text is shown. The value is taken from the
                    // uppercased message.
                    if ( split_msg != null && split_msg.length > 1 ) mostrarNotificacion("Ud. ha sido puntuado, con un puntaje de:"+split_msg[1],message);
                    else mostrarNotificacion("Ud. ha sido puntuado." ,message);
                }else if(message.toUpperCase().equalsIgnoreCase("DESCUENTO_NUEVO")){
                    //Verifica si se creó un nuevo descuento.
                    mostrarNotificacion("Hay nuevos descuentos para vos." ,message);
                }else if(message.toUpperCase().contains("NOTIFICACION")){
                    //Verifica si hay alguna nueva notificación
                    leerXML(message.replace("NOTIFICACION=",""));
                }
            }
        }

    }

    /**
     * Opens Main with NOTIFIC=1 and the raw code in NOTIFIC_MSG, so Main can tell it was started
     * from a notification. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
     * overwrites its extras with the latest code. Notification id 1 replaces any earlier
     * notification shown here, so only the most recent code stays visible.
     */
    private void mostrarNotificacion(String texto,String message) {
        Intent intent = new Intent(this, Main.class);
        intent.putExtra("NOTIFIC",1);
        intent.putExtra("NOTIFIC_MSG",message);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code*/, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(texto)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(this, R.color.color_blanco));
        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(1, builder.build());
    }

    /**
     * Handles XML that travels inside the push text itself rather than being fetched from a
     * server. Only the first Notificacion of the parsed list is shown, and a null or empty list
     * shows nothing. Read and parse errors are only logged.
     */
    private void leerXML(String notificacion){
        Log.v("OBNEVO", "Was successful!");
        XMLNotificacion xmlNotificacion = new XMLNotificacion();
        try {

            // The parser takes a byte stream, so the text is first encoded as UTF-8, just as the
            // task below hands it the HTTP body as bytes.
            ByteBuffer bbuf = Charset.forName("UTF-8").encode(notificacion);
            // Only the encoded bytes, not the unused tail of the backing array
            List<Notificacion> ltsNotificacion = (List<Notificacion>) xmlNotificacion.parse(new ByteArrayInputStream(bbuf.array(), 0, bbuf.limit()));
            if (ltsNotificacion != null && ltsNotificacion.size() > 0){
                mostrarNotificacionAlerta2(ltsNotificacion.get(0));
            }

        } catch (IOException e) {
            Log.v("OBNEVO", "(XmlPullParserException) error "+e.getMessage());
        } catch (XmlPullParserException e) {
            Log.v("OBNEVO", "(XmlPullParserException) error "+e.getMessage());
        }
    }

    /**
     * Builds the same kind of alert as mostrarNotificacionAlerta2, but with request code 0 and
     * notification id 111. Each call therefore replaces both the previous PendingIntent extras and
     * the previous alert. The extras carry the id twice: as a number under NOTIFIC and as a string
     * under id_notificacion. The whole object goes under notificacion, and tipo is always the
     * client account type.
     */
    private void mostrarNotificacionAlerta(Notificacion notificacion) {
        Intent intent = new Intent(this, NotificacionActivity.class);
        intent.putExtra("NOTIFIC",notificacion.getId());
        intent.putExtra("NOTIFIC_MSG",notificacion.getTitulo());
        intent.putExtra("tipo",Usuario.TIPO_CUENTA_CLIENTE);
        intent.putExtra("id_notificacion",""+notificacion.getId());
        intent.putExtra("notificacion",notificacion);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code*/, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The large icon is a per-category file in app storage: category 7 gives thumbnail7.png.
        // When the file cannot be loaded, the other builder is used, which has no large icon and
        // is tinted white instead.
        Bitmap thumb = ImagenUtils.loadImageFromStorage("thumbnail"+notificacion.getNotifcategoria_id()+".png", ConfigFileManager.getContext());
        NotificationCompat.Builder builder = null;
        if (thumb != null){

            builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.logo)
                    .setLargeIcon(thumb)
                    .setContentTitle(notificacion.getTitulo())
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(notificacion.getSubtitulo()))
                    .setContentText(notificacion.getSubtitulo())
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis());
        }else{

            builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle(notificacion.getTitulo())
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(notificacion.getSubtitulo()))
                    .setContentText(notificacion.getSubtitulo())
                    .setContentIntent(pendingIntent)
                    .setColor(ContextCompat.getColor(this, R.color.color_blanco))
                    .setWhen(System.currentTimeMillis());
        }
        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(111, builder.build());

    }
    private void mostrarNotificacionAlerta2(Notificacion notificacion) {
        Intent intent = new Intent(this, NotificacionActivity.class);
        intent.putExtra("NOTIFIC",notificacion.getId());
        intent.putExtra("NOTIFIC_MSG",notificacion.getTitulo());
        intent.putExtra("tipo",Usuario.TIPO_CUENTA_CLIENTE);
        intent.putExtra("id_notificacion",""+notificacion.getId());
        intent.putExtra("notificacion",notificacion);
        // The request code is the current time masked with 0xfffffff, keeping its low 28 bits, so
        // it falls in 0..268435455 and fits a non-negative int. It differs between calls, so each
        // alert gets its own PendingIntent with its own extras. Notification id 0 is fixed, so a
        // new alert still replaces the previous one on screen, and setAutoCancel removes it once
        // tapped.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                (int)(System.currentTimeMillis() & 0xfffffff),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Same per-category thumbnail lookup as in mostrarNotificacionAlerta; for example,
        // category 2 reads thumbnail2.png.
        Bitmap thumb = ImagenUtils.loadImageFromStorage("thumbnail"+notificacion.getNotifcategoria_id()+".png", ConfigFileManager.getContext());

        if (thumb != null){
            Notification n  = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.logo)
                    .setLargeIcon(thumb)
                    .setContentTitle(notificacion.getTitulo())
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(notificacion.getSubtitulo()))
                    .setContentText(notificacion.getSubtitulo())
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setAutoCancel(true)
                    .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager.notify(0, n);
        }else{
            // In this branch the second setSmallIcon call overrides the logo with the system view
            // icon, because the builder keeps the last value set.
            Notification n  = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle(notificacion.getTitulo())
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(notificacion.getSubtitulo()))
                    .setContentText(notificacion.getSubtitulo())
                    .setColor(ContextCompat.getColor(this, R.color.color_blanco))
                    .setWhen(System.currentTimeMillis())
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setSmallIcon(android.R.drawable.ic_menu_view)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(0, n);
        }


    }


    /**
     * Fetches notification XML from the URL given as the first argument. doInBackground only
     * enqueues the OkHttp call and returns null at once. The reply is handled later on an OkHttp
     * thread, after the task itself has finished. The first Notificacion of a successful body is
     * shown with mostrarNotificacionAlerta, while failures and non-2xx replies are only logged.
     */
    class SearchNotificacionTask extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();

        }

        protected String doInBackground(String... params) {
            String url = params[0];

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("LOG_TAG","ERROR "+e.getMessage());
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // An IOException while reading the body is not caught here. The throws clause
                    // hands it back to OkHttp.
                    if (response.isSuccessful()) {
                        Log.v("OBNEVO", "Was successful!");
                        XMLNotificacion xmlNotificacion = new XMLNotificacion();
                        try {

                            List<Notificacion> ltsNotificacion = (List<Notificacion>) xmlNotificacion.parse(response.body().byteStream());
                            if (ltsNotificacion != null && ltsNotificacion.size() > 0){
                                mostrarNotificacionAlerta(ltsNotificacion.get(0));
                            }
                            // publishProgress reaches onProgressUpdate, which here only calls
                            // super.
                            publishProgress("");
                        } catch (XmlPullParserException e) {
                            Log.v("OBNEVO", "(XmlPullParserException) error "+e.getMessage());
                        }
                    }else {
                        Log.d("LOG_TAG","No OK "+response.body().toString());
                    }
                }
            });

            return null;
        }

        protected void onProgressUpdate(String... s) {
            super.onProgressUpdate(s);

        }
    }
}
