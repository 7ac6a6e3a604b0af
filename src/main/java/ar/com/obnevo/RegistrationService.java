/*
 * Runs onHandleIntent on the IntentService worker thread, where the blocking token request can run
 * off the UI thread. The token is handed to the rest of the app through the static SessionManager
 * field and the broadcast. SetKeyAndroid sends that stored token, together with the current user
 * id, to the backend, so it reads a useful value only after this service has stored one.
 */
package ar.com.obnevo;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the push token when started, stores it in SessionManager.push_key_tecn and broadcasts it
 * with the action "OBNEVO" and the extra "keypush".
 */
public class RegistrationService extends IntentService {

    public RegistrationService() {
        // Name given to the service's worker thread.
        super("RegistrationService");

    }

    @Override
    protected void onHandleIntent(Intent intent){
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = null;
        try {
            // Blocking network call; if it throws IOException, nothing is stored or broadcast and
            // the catch only prints the stack trace.
            token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    "GCM", null);


                Log.e("OBNEVO",token );
                SessionManager.push_key_tecn = token;
                Intent intent2 = new Intent();
                // Lets receivers in apps that are in the stopped state also receive this
                // broadcast.
                intent2.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                intent2.setAction("OBNEVO");
                intent2.putExtra("keypush",token);

                sendBroadcast(intent2);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the user id, or "0" when no user is logged in, plus SessionManager.push_key_tecn as a
     * GET query; enqueue runs the call on an OkHttp thread, so doInBackground returns null before
     * any response, and the result is only logged while failures are ignored.
     */
    class SetKeyAndroid extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... token) {
            String url = "https://www.app-backend.example/Controladores/Cuentas/ActualizarClavePush.ashx?Usuario="+
                    (SessionManager.getUser() != null ? SessionManager.getUser().getIdUsuSistema(): "0") +"&AndroidId="+SessionManager.push_key_tecn;

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                }
                @Override public void onResponse(Call call, Response response) throws IOException {
                        Log.e("OBNEVO", response.toString());
                }
            });
            return null;
        }


        @Override
        protected void onProgressUpdate(String... vals) {
            super.onProgressUpdate(vals);

        }

        protected void onPostExecute() {

        }
    }


}
