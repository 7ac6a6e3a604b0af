/*
 * Binds Tecnico records to item_tecnicos rows. Each row shows the name, phone, task type,
 * registration number, discount and insurance icons, a rating bar and a round photo. Tapping the
 * phone icon opens the dialer with the number held in its tag. Photos load through cargarFoto,
 * which keeps each Picasso Target in targets until it succeeds or fails. A bitmap is applied only
 * if the ImageView's tag still names the same photo. setTecnicoList replaces the list the adapter
 * reads from.
 */
package ar.com.obnevo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import ar.com.obnevo.R;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.utils.RoundTransform;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador para la lista de Tecnicos
 */
public class TecnicoAdapter extends ArrayAdapter<Tecnico> {

    private List<Tecnico> list;
    private Context ctx;
    /**
     * Picasso keeps only a weak reference to a Target, so each pending one is held here to survive
     * until its callback. Both the success and failure callbacks remove it again.
     */
    final List<Target> targets = new ArrayList<>();

    /**
     * Constructor
     **/
    public TecnicoAdapter(Context context, List<Tecnico> list) {
        super(context, R.layout.item_tecnicos, list);
        this.list = list;
        this.ctx = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Tecnico getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return list.get(position).getId();
    }

    /**
     * Metodo Principal para mostrar el item
     **/
    @Override
    public View getView(int posicion, View vista, ViewGroup padre) {
        View v = vista;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_tecnicos, padre, false);
        }
        final Tecnico fila = list.get(posicion);
        TextView nombre = (TextView) v.findViewById(R.id.lbl_nombre);
        TextView tipoTarea = (TextView) v.findViewById(R.id.lbl_tipotarea);
        TextView telefono = (TextView) v.findViewById(R.id.lbl_tel);
        TextView matricula = (TextView) v.findViewById(R.id.lbl_matricula);
        final ImageView descuento = (ImageView) v.findViewById(R.id.icon_descuento);
        ImageView tel = (ImageView) v.findViewById(R.id.tel);
        final ImageView seguro = (ImageView) v.findViewById(R.id.icon_seguro);
        final ImageView foto = (ImageView) v.findViewById(R.id.icon);
        // The click listener reads the number from this tag, so a recycled icon dials the
        // technician it currently shows.
        tel.setTag(fila.getCelular());

        // A null, empty or whitespace-only number hides the label. For example, "1234" shows "Mat.
        // 1234".
        if (fila.getMatriculaNumero() != null && !fila.getMatriculaNumero().trim().equalsIgnoreCase("")) {
            matricula.setText("Mat. " + fila.getMatriculaNumero());
            matricula.setVisibility(View.VISIBLE);
        } else
            matricula.setVisibility(View.GONE);

        // Any positive discount shows the discount icon; zero or negative hides it.
        if (fila.getDescuento() > 0) {
            descuento.setVisibility(View.VISIBLE);
        } else
            descuento.setVisibility(View.GONE);

        // Only the value 1 counts as insured. Every other value shows the disabled insurance icon.
        if (fila.getSeguro() == 1) {
            seguro.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.seguro));
        } else {
            seguro.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.seguro_des));
        }
        tel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCallTecnico(v.getTag().toString());
            }
        });
        nombre.setText(fila.getNombre());
        telefono.setText(fila.getCelular());
        tipoTarea.setText(fila.getNomTipoTarea());
        // The log prints the average score, while the bar below is driven by getRanking.
        Log.i("OBNEVO", "Ranking : " + fila.getPuntuacionPromedio() + fila.getNombre());
        // Zero or negative rankings are explicitly set to 0 so a recycled row does not keep the
        // previous technician's stars.
        if (fila.getRanking() > 0) {
            ((RatingBar) v.findViewById(R.id.ratingtecnicos)).setRating(fila.getRanking());
        } else ((RatingBar) v.findViewById(R.id.ratingtecnicos)).setRating(0);


        // The row's photo name travels on the view's tag, so a pending load for an earlier
        // technician of a recycled row is dropped when it arrives.
        foto.setTag(fila.getNombreFoto());
        // With no photo name the default icon is shown. The tag was still updated above, so a
        // pending load for this view's previous photo fails the match in onBitmapLoaded.
        if (fila.getNombreFoto() != null && !fila.getNombreFoto().equalsIgnoreCase("")) {

            cargarFoto(foto, fila.getNombreFoto());

        } else
            foto.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_magenta));


        return v;

    }

    /**
     * Only swaps the reference; rows change when the view next asks the adapter.
     */
    public void setTecnicoList(List<Tecnico> list) {
        this.list = list;
    }

    private void onCallTecnico(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in and places no call itself.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        ctx.startActivity(callIntent);
    }

    private void cargarFoto(final ImageView img, final String nombreFoto) {
        Target target = new Target() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
// Loaded bitmap from call back
                targets.remove(this);
                // Matching the tag against the requested name drops a bitmap that arrives after
                // the row was rebound to another technician.
                if (bitmap != null && nombreFoto.equals(img.getTag())) {
                    img.setImageBitmap(bitmap);
                    img.invalidate();
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // Nothing is shown on failure, so the placeholder set in onPrepareLoad stays.
                targets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // The default picture while loading, so an earlier technician's photo does not stay
                img.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_magenta));
                Log.i("Targets", "Preparing: ");
            }
        };

        targets.add(target);
        // The dimension resource is in pixels, and dividing by density gives its dp value. For
        // example, 96 px at density 2.0 gives 48, and Picasso then resizes to 48 pixels.
        int size = (int) (ctx.getResources().getDimension(R.dimen.tamanio_foto_list) / ctx.getResources().getDisplayMetrics().density);

        Picasso.with(ctx).load("http://" + nombreFoto).resize(size, size).centerCrop().transform(new RoundTransform()).into(target);


    }
}
