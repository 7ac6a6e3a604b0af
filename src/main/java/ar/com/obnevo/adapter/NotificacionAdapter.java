/*
 * Supplies Notificacion rows to an adapter view by inflating item_notificaciones and filling in
 * the icon, title and subtitle. Count, item and id are read from the adapter's own list reference,
 * which setElementosList swaps. Each row view carries its notification in its tag, and a tap on
 * the row opens NotificacionActivity for that notification.
 */
package ar.com.obnevo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.obnevo.NotificacionActivity;
import ar.com.obnevo.R;
import ar.com.obnevo.entity.Notificacion;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.utils.ConfigFileManager;
import ar.com.obnevo.utils.ImagenUtils;

import java.util.List;

public class NotificacionAdapter extends ArrayAdapter<Notificacion> {

    /**
     * getCount, getItem and getView read this field rather than the superclass storage. Replacing
     * it only takes effect when the view next asks the adapter for rows.
     */
    private List<Notificacion> list;
    private Context ctx;

    /**
     * Constructor
     **/
    public NotificacionAdapter(Context context, List<Notificacion> list) {
        super(context, R.layout.item_notificaciones, list);
        this.list = list;
        this.ctx = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Notificacion getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the notification's own id, not its position.
        return list.get(position).getId();
    }

    /**
     * Metodo Principal para mostrar el item
     **/
    @Override
    public View getView(int posicion, View vista, ViewGroup padre) {
        View v = vista;
        // ESTABLEZCO LOS DATOS EN LA VISTA
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_notificaciones, padre, false);
        }
        final Notificacion fila = list.get(posicion);
        if (fila != null) {


            ImageView icono = (ImageView) v.findViewById(R.id.icon);
            // A category id above zero loads a thumbnail from local storage named after it, e.g.
            // id 3 loads "thumbnail3.png". Zero or negative ids show the app logo.
            if (fila.getNotifcategoria_id() > 0) {

                Bitmap imagen = ImagenUtils.loadImageFromStorage("thumbnail" + fila.getNotifcategoria_id() + ".png", ConfigFileManager.getContext());
                icono.setImageBitmap(imagen);
            } else
                icono.setImageDrawable(ctx.getResources().getDrawable(R.drawable.logo));


            TextView titulo = (TextView) v.findViewById(R.id.lbl_titulo);
            // When the title or subtitle is null, the text view is left untouched and keeps
            // whatever the reused view already showed.
            if (fila.getTitulo() != null)
                titulo.setText(fila.getTitulo());

            TextView subtitulo = (TextView) v.findViewById(R.id.lbl_subtirulo);
            if (fila.getSubtitulo() != null)
                subtitulo.setText(fila.getSubtitulo());
            // The listener reads the notification from the tag at click time, so a recycled view
            // opens the item it currently shows.
            v.setTag(fila);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onOpenNotificacion((Notificacion) v.getTag());
                }
            });
        }
        return v;
    }

    public void setElementosList(List<Notificacion> data) {
        this.list = data;
    }

    private void onOpenNotificacion(Notificacion notif) {
        Intent in = new Intent(ctx, NotificacionActivity.class);
        // The target activity receives the client account type and the notification itself as
        // extras.
        in.putExtra("tipo", Usuario.TIPO_CUENTA_CLIENTE);
        in.putExtra("notificacion", notif);
        ctx.startActivity(in);
    }


}
