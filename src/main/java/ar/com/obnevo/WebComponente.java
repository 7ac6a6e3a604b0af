/*
 * Shows a web page inside the activity and picks the address from the launching intent's "url"
 * extra. With no extra or an unrecognised value it opens the terms page, and "sorteo" opens the
 * contest terms. "pagos" and "mecubro" turn on JavaScript and install MyAppWebViewClient. That
 * client watches each loaded URL for a payment status, stores a message and code, sets cerrar and
 * sets the activity result. Once cerrar is true, the next navigation back to the site's own pages
 * finishes the activity with that result. The button finishes with whatever result was last set.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

public class WebComponente extends Activity {

    private WebView webview;
    private TextView btn_guardar;
    /**
     * Becomes true once a payment outcome or insurance return page has loaded. From then on,
     * navigation back to the site closes the activity.
     */
    private boolean cerrar=false;
    /**
     * Readable text and short status code of the last payment outcome, returned to the caller as
     * the "mpmensaje" and "codmensaje" extras.
     */
    private String mensaje=null;
    private String cod_mensaje=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getActionBar().setIcon(R.drawable.ico);
        setContentView(R.layout.layout_web);
        setTitle("");            //titulo de la activity
        webview = (WebView)findViewById(R.id.webview);
        // The button only calls finish(). Any result the caller receives comes from setResult
        // calls made earlier by the web client.
        btn_guardar=(TextView)findViewById(R.id.txv_btn);

        btn_guardar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A missing extras bundle or a bundle without a "url" key falls back to the default terms
        // page.
        if (getIntent().getExtras()==null || !getIntent().getExtras().containsKey("url")){
            webview.loadUrl("https://www.obnevo.com.ar/Registro/TerminosYCondiciones.aspx");

        }
        else
        {
            // The comparisons ignore case, so "Pagos" or "SORTEO" select the same branches.
            if(getIntent().getExtras().get("url").toString().equalsIgnoreCase("sorteo")){
                webview.loadUrl("https://www.obnevo.com.ar/concursos/concursoterminosycondiciones.aspx");

            }
            else if( getIntent().getExtras().get("url").toString().equalsIgnoreCase("pagos"))//es pagos asi que abre la pagina
            {
                // Clearing the cache including disk files makes the payment page load from the
                // network rather than from a stored copy.
                webview.clearCache(true);

                webview.getSettings().setJavaScriptEnabled(true);

                // Only the payment and mecubro branches install this client, so outcome detection
                // and auto-closing run only for those flows.
                webview.setWebViewClient(new MyAppWebViewClient());
                // Bundle.get returns null for a missing "xCuenta", and string concatenation then
                // appends the text "null" to the query.
                webview.loadUrl("https://www.obnevo.com.ar/Pagos/Pagar.aspx?xCuenta="+getIntent().getExtras().get("xCuenta") );
            }
            else if( getIntent().getExtras().get("url").toString().equalsIgnoreCase("mecubro"))
            {
                webview.getSettings().setJavaScriptEnabled(true);
                webview.setWebViewClient(new MyAppWebViewClient());
                String url=getIntent().getExtras().getString("https://www.obnevo.com.ar/Controladores/Seguros/MeCubroLeerSeguros.ashx");
                webview.loadUrl(url);
            }
            else
            {
                webview.loadUrl("https://www.obnevo.com.ar/Registro/TerminosYCondiciones.aspx");
            }
        }

    }

    /**
     * Keeps all navigation inside this WebView and turns payment result pages into an activity
     * result. It shares cerrar, mensaje and cod_mensaje with the enclosing activity.
     */
    public class MyAppWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {


                // Used before API level N. The site domain may appear anywhere in the URL, not
                // only at its start.
                if (cerrar == true && url.toLowerCase().contains("obnevo.com.ar".toLowerCase())) {  //si termine
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("url",url);
                    returnIntent.putExtra("mpmensaje",mensaje);
                    returnIntent.putExtra("codmensaje",cod_mensaje);
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }


            // Loading the URL here and returning true keeps every link inside this WebView instead
            // of handing it to another app.
            view.loadUrl(url);
            return true;
        }
        /**
         * Used from API level N. It closes either on a URL containing the site's https address or
         * on one containing the insurance finish marker.
         */
        @RequiresApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            String url = request.getUrl().toString();
            if (cerrar == true && url.toLowerCase().contains("https://www.obnevo.com.ar/".toLowerCase())) {  //si termine
                Intent returnIntent = new Intent();
                returnIntent.putExtra("url",url);
                returnIntent.putExtra("mpmensaje",mensaje);
                returnIntent.putExtra("codmensaje",cod_mensaje);
                setResult(Activity.RESULT_OK,returnIntent);
                finish();
            }
            if (cerrar == true && url.toLowerCase().contains("mecubrofinalizarseguro")) {  //si termine
                Intent returnIntent = new Intent();
                returnIntent.putExtra("url",url);
                returnIntent.putExtra("mpmensaje",mensaje);
                returnIntent.putExtra("codmensaje",cod_mensaje);
                setResult(Activity.RESULT_OK,returnIntent);
                finish();
            }

            view.loadUrl(url);
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Until an outcome has been recorded, the message is cleared on every page, so only
            // the current URL can produce one. After cerrar is set, the stored message is kept.
            if (cerrar==false)
                mensaje=null;

            // These are substring checks tried in order, and the first match wins. For example, a
            // return URL containing "eventId=approved" stores the approval text and the code
            // "approved".
            if (url.contains("eventId=pending")) {
                mensaje="Su pago aún está pendiente de confirmación.";
                cod_mensaje="pending";
            }
            else if (url.contains("eventId=approved")) {
                mensaje="Su pago ha sido aprobado!.";
                cod_mensaje="approved";
            }
            else if (url.contains("eventId=in_process")) {
                mensaje="Su pago está en proceso.";
                cod_mensaje="in_process";
            }
            else if (url.contains("eventId=in_mediation")) {
                mensaje="Los usuarios tienen iniciada una disputa.";
                cod_mensaje="in_mediation";
            }
            else if (url.contains("eventId=cancelled")) {
                mensaje="El pago fue cancelado por una de las partes, o porque el tiempo expiró.";
                cod_mensaje="cancelled";
            }
            else if (url.contains("eventId=refunded")) {
                mensaje="El pago fue devuelto al usuario.";
                cod_mensaje="refunded";
            }
            else if (url.contains("eventId=charged_back")) {
                mensaje="Fue hecho un contracargo en la tarjeta del pagador.";
                cod_mensaje="charged_back";
            }

            // Clearing history keeps back from returning into the payment pages. The result is set
            // now, so the button or a later navigation ends the activity with it.
            if (mensaje!=null){

                view.clearHistory();
                view.clearCache(true);
                cerrar=true;
                Intent returnIntent = new Intent();
                returnIntent.putExtra("url",url);
                returnIntent.putExtra("mpmensaje",mensaje);
                returnIntent.putExtra("codmensaje",cod_mensaje);

                setResult(Activity.RESULT_OK,returnIntent);
                showBoton();}
            // The insurance return page gets the same clearing and cerrar flag, but no result is
            // set here.
            if (url.contains("mecubro.com/link/Meclinks/mp_back/")){
                view.clearHistory();
                view.clearCache(true);
                cerrar=true;
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    }
    /**
     * Gives page JavaScript access to a context and WebView. showToast displays the given text as
     * a short toast.
     */
    class JsObject {
        Context mContext;
        WebView mView;
        JsObject(Context c,WebView view) {
            mContext = c;
            mView=view;
        }
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @Override
        @JavascriptInterface
        public String toString() {
            // Exposed to JavaScript too, so a script calling toString gets this fixed name.
            return "injectedObject";
        }
    }
    private void showBoton(){
        btn_guardar.setVisibility(View.VISIBLE);
    }
    @Override
    public void onBackPressed() {
        // Back steps through WebView history first. After an outcome has cleared the history, back
        // leaves the activity.
        if(webview.canGoBack()){
            webview.goBack();
        }else{
            // Let the system handle the back button
            super.onBackPressed();
        }
    }
}
