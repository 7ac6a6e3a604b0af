/*
 * Shows an about screen: it puts the installed version name into a text view, and makes two rows
 * open an email chooser and a web page through intents. Each row keeps its target in its view tag,
 * which its click listener reads back and passes to onMail or onWeb. onMail ignores that argument
 * and uses fixed recipient and subject values.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AcercaDe extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_acercade);
        getActionBar().setIcon(R.drawable.ico);

        TextView tv_nombre = (TextView) findViewById(R.id.tv_name_app2);
        // Stays null only when the package lookup throws, and the check at the end of onCreate
        // relies on that to show a fallback label ending in 1.0.0.
        PackageInfo piVersion = null;
        try {
            piVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String version = piVersion.versionName;
            tv_nombre.setText(getResources().getString(R.string.version) + " " + version);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        LinearLayout ll_mail = (LinearLayout) findViewById(R.id.ll_mail);
        ll_mail.setTag("contacto@servicio.example");
        ll_mail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onMail(v.getTag().toString());

            }
        });

        LinearLayout ll_web = (LinearLayout) findViewById(R.id.ll_web);
        ll_web.setTag("https://www.servicio.example/");
        ll_web.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onWeb(v.getTag().toString());

            }
        });

        if(piVersion==null){
            tv_nombre.setText(getResources().getString(R.string.subtitulo_slash2)+" 1.0.0");
        }

    }

    private void onMail(String tag) {
        Intent email = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser toward email apps.
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[] { "contacto@servicio.example" });
        email.putExtra(Intent.EXTRA_SUBJECT, "Contacto Android: ObneVo");
        email.putExtra(Intent.EXTRA_TEXT, "");

        startActivity(Intent.createChooser(email, "Send Email"));

    }

    private void onWeb(String tag) {
        if(!tag.startsWith("http://") && !tag.startsWith("https://")){
            tag = "http://" + tag;
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tag));
        startActivity(browserIntent);
    }

}
