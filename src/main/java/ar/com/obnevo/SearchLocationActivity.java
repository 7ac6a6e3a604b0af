/*
 * Lets the user search localities by name, optionally limited to a province passed in the
 * "provincia" extra, and returns the chosen one to the calling activity. search shows a progress
 * dialog and starts SearchCityTask, which enqueues an OkHttp GET. The response callback parses the
 * XML with XMLCities and passes the list to showResult, which swaps the adapter data on the UI
 * thread. Tapping a row leads to nextActivity, which either returns right away or confirms the
 * choice in a dialog and then puts "localidad" and "idlocalidad" into the result intent.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.obnevo.entity.City;
import ar.com.obnevo.xml.XMLCities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

public class SearchLocationActivity extends Activity {


    private EditText edt;
    private ListView cityListView;
    private TextView  txv_msjlocalidad;
    /**
     * Created empty in onCreate and refilled by showResult after each search.
     */
    private CityAdapter adp;
    /**
     * Set once in onCreate and read by SearchCityTask when it builds the URL.
     */
    private String prov;
    /**
     * Replaced by a new dialog on every search; the network callback dismisses whichever dialog is
     * current at that moment.
     */
    private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);
        getActionBar().setIcon(R.drawable.ico);

        cityListView = (ListView) findViewById(R.id.cityList);
        txv_msjlocalidad = (TextView) findViewById(R.id.txv_msjlocalidad);
        adp = new CityAdapter(this,new ArrayList<City>());
        cityListView.setAdapter(adp);


        ImageView searchImg = (ImageView) findViewById(R.id.imgSearch);
        edt = (EditText) findViewById(R.id.cityEdtText);

        prov = "";
        // getExtras() must be non-null, so the caller has to pass some extras; without a
        // "provincia" key, prov stays "" and searches go out with an empty province parameter.
        if(getIntent().getExtras().containsKey("provincia"))
            prov = getIntent().getExtras().getString("provincia");

        edt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                // Only the keyboard's search action is consumed; other actions return false and
                // keep their default behavior.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    search(v.getText().toString());

                    handled = true;
                }

                return handled;
            }
        });

        searchImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                search(edt.getEditableText().toString());
            }
        });

        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View childView, int pos,
                                    long l) {
                // Resolves through CityAdapter.getItem, so it returns the City at this position in
                // the current result list.
                final City city = (City) adapterView.getItemAtPosition(pos);
                nextActivity(city);
            }
        });
        
       

            }
    
    private void nextActivity(final City city) {
    
    	// A null city or one whose id equals "0" (case-insensitive) returns an empty name and id
    	// "0" at once, with no confirmation dialog.
    	if(city==null || city.getId().equalsIgnoreCase("0")){
    		 Intent resultIntent = new Intent();
    		 resultIntent.putExtra("localidad", "");  
    		 resultIntent.putExtra("idlocalidad", "0");
             setResult(RESULT_OK, resultIntent);  
    		 finish();
    	}else{
        // Cancel only closes the dialog, so the activity stays open for another pick; only Aceptar
        // sets the result and finishes.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SearchLocationActivity.this,R.style.MyAlertDialogStyle);
                builder.setTitle("Confirmar")
                       .setMessage(getResources().getString(R.string.msg_localidadsel)+" "+city.getName()+"\n"+getResources().getString(R.string.msg_deseacontinuar))
                       .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                        	   Intent resultIntent = new Intent();
                               resultIntent.putExtra("localidad", city.getName());  
                               resultIntent.putExtra("idlocalidad", city.getId());
                               setResult(RESULT_OK, resultIntent);  
                        	   finish();
                           }
                       })
                       .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                           }
                       });
                builder.create().show();
            }
        });

    	}
       
       

    }

    private void search(String query) {
    	 // Shown before the task starts and dismissed by the OkHttp callback on both failure and
    	 // response.
    	 progressDialog = ProgressDialog.show(this, null, null);
         progressDialog.setContentView(R.layout.progress_dialog);
         new SearchCityTask().execute(query);
    }

    class SearchCityTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... city) {


            String url = "";
            // Uri.encode escapes both values, so a query like "San Luis" is sent as "San%20Luis".
            url = "https://www.app-backend.example/Controladores/Localidades.ashx?nombre="+Uri.encode(city[0])+"&provincia="+Uri.encode(prov);
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(url)
                    .build();


            // enqueue returns at once, so doInBackground returns null before any result; list
            // updates reach the UI through showResult's runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    Log.d("OBNEVO", "ERROR " + e.getMessage());
                    progressDialog.dismiss();
                }

                @Override public void onResponse(Call call, Response response) throws IOException {
                    try{
                        // A non-successful status or an XML parse error leaves the current list
                        // unchanged.
                        if (response.isSuccessful()) {
                            Log.v("OBNEVO", "Was successful!");

                            XMLCities cXML = new XMLCities();
                            try {
                                List<City> lista = (List<City>) cXML.parse(response.body().byteStream());
                                showResult(lista);

                            } catch (XmlPullParserException e) {
                                Log.e("OBNEVO","Exception caught: ", e);
                            }

                        } else {
                            Log.v("OBNEVO", "(onResponse) Was not successful");
                        }
                    }catch (IOException e) {
                        Log.e("OBNEVO","Exception caught: ", e);
                    }
                    // Reached after every response branch, including the caught exceptions, so the
                    // dialog closes even when nothing is shown.
                    Log.d("OBNEVO", "RESPONSE " + response.hashCode());
                    progressDialog.dismiss();
                }
            });

            return null;
        }

            protected void onPostExecute() {
                txv_msjlocalidad.setVisibility(View.VISIBLE);
                adp.notifyDataSetChanged();
                progressDialog.dismiss();
            }
    }


    /**
     * Posts the no-localities alert to the UI thread, so it can be called from the background
     * callback.
     */
    private void messageSinResultados(){
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SearchLocationActivity.this,R.style.MyAlertDialogStyle);
                builder.setTitle("")
                       .setMessage(getResources().getString(R.string.msg_sinlocalidades))
                       .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {

                           }
                       });
                builder.create().show();
            }
        });
    }


    /**
     * Keeps its own list reference and overrides getCount and getItem to read it, so setCityList
     * replaces the shown data without touching ArrayAdapter's internal list.
     */
    public class CityAdapter extends ArrayAdapter<City> {

        private Context ctx;
        private List<City> cityList;

        public CityAdapter(Context context, List<City> objects) {
            super(context, R.layout.row_localidad, objects);
            cityList = objects;
            ctx = context;
        }

        @Override
        public int getCount() {
            return cityList.size();
        }

        @Override
        public City getItem(int arg0) {
            return cityList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // Derived from the city's string id rather than its position, so the same city keeps
            // the same item id across searches.
            return cityList.get(arg0).getId().hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // Inflates a row only when no recycled view is passed in; otherwise it reuses
            // convertView and just resets the name.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) ctx
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_localidad, parent, false);
            }
            City city = cityList.get(position);
            TextView cityNme = (TextView) view.findViewById(R.id.cityName);
            cityNme.setText(city.getName());
            return view;
        }

        /**
         * Does not refresh the view by itself; the caller must call notifyDataSetChanged
         * afterwards on the UI thread, as showResult does.
         */
        public void setCityList(List<City> cityList) {
            this.cityList = cityList;
        }

    }

    /**
     * Called from the OkHttp callback thread, so every adapter and ListView change is posted to
     * the UI thread.
     */
    private void showResult(List<City> cityList) {

        final List<City> lista = cityList;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                adp.setCityList(lista);
                adp.notifyDataSetChanged();
                cityListView.invalidate();
                cityListView.setFocusable(true);
            }
        });
    }
}
