/*
 * Applies a looked-up favorite flag to the favorite button of a film or series row. It swaps the
 * star icon, sets the add or remove label, enables the button and attaches a new
 * ActionClickListener2 that carries the flag just received. The four variants differ only in the
 * adapter type the stored adapter is cast to, whose context supplies the label text, and in
 * whether the item is a FilmEntity or a SerieEntity. Because the listener is rebuilt on every
 * call, the button acts on the most recent state delivered here.
 */
package app.ui;

import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieEntity;

import java.util.function.Consumer;

public final class FavoriteStateConsumer implements Consumer {
    /**
     * 0: film in FilmItemHolder. 1: series in FilmItemHolder. 2: film in ItemListAdapter. Anything
     * else: series in ItemListAdapter.
     */
    public final int variant;
    public final Parcelable item;
    public final RecyclerView.Adapter adapter;
    /**
     * Opaque value passed unchanged to ActionClickListener2.
     */
    public final Object extra;
    public final ImageView starIcon;
    public final TextView label;
    public final LinearLayout button;

    public FavoriteStateConsumer(RecyclerView.Adapter adapter, ImageView imageView, TextView textView, LinearLayout linearLayout, Parcelable parcelable, Object extra, int i) {
        this.variant = i;
        this.adapter = adapter;
        this.starIcon = imageView;
        this.label = textView;
        this.button = linearLayout;
        this.item = parcelable;
        this.extra = extra;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.variant) {
            case 0:
                // The value must be a non-null Boolean. A null would throw when it is unboxed
                // below.
                Boolean isFavorite = (Boolean) obj;
                FilmItemHolder filmItemHolder = (FilmItemHolder) this.adapter;
                int iconRes = isFavorite.booleanValue() ? R.drawable.ic_star_filled : R.drawable.ic_star_empty;
                this.starIcon.setImageResource(iconRes);
                String string = filmItemHolder.context.getString(isFavorite.booleanValue() ? R.string.text_retirer_des_favoris : R.string.text_ajouter_aux_favoris);
                this.label.setText(string);
                View view = this.button;
                // Enabled only here, after the icon, label and listener all match the received
                // flag.
                view.setEnabled(true);
                // Action code 0 goes with a film in FilmItemHolder. The other variants pass 1, 7
                // and 6.
                view.setOnClickListener(new ActionClickListener2(0, filmItemHolder, isFavorite, (FilmEntity) this.item, this.extra));
                return;
            case 1:
                Boolean isFavorite2 = (Boolean) obj;
                FilmItemHolder filmItemHolder2 = (FilmItemHolder) this.adapter;
                int iconRes2 = isFavorite2.booleanValue() ? R.drawable.ic_star_filled : R.drawable.ic_star_empty;
                this.starIcon.setImageResource(iconRes2);
                String string2 = filmItemHolder2.context.getString(isFavorite2.booleanValue() ? R.string.text_retirer_des_favoris : R.string.text_ajouter_aux_favoris);
                this.label.setText(string2);
                View view2 = this.button;
                view2.setEnabled(true);
                view2.setOnClickListener(new ActionClickListener2(1, filmItemHolder2, isFavorite2, (SerieEntity) this.item, this.extra));
                return;
            case 2:
                Boolean isFavorite3 = (Boolean) obj;
                app.lists.ItemListAdapter itemListAdapter = (app.lists.ItemListAdapter) this.adapter;
                int iconRes3 = isFavorite3.booleanValue() ? R.drawable.ic_star_filled : R.drawable.ic_star_empty;
                this.starIcon.setImageResource(iconRes3);
                String string3 = itemListAdapter.context.getString(isFavorite3.booleanValue() ? R.string.text_retirer_des_favoris : R.string.text_ajouter_aux_favoris);
                this.label.setText(string3);
                View view3 = this.button;
                view3.setEnabled(true);
                // The action codes differ from the variant numbers: a film in ItemListAdapter uses
                // 7, and a series uses 6.
                view3.setOnClickListener(new ActionClickListener2(7, itemListAdapter, isFavorite3, (FilmEntity) this.item, this.extra));
                return;
            default:
                Boolean isFavorite4 = (Boolean) obj;
                app.lists.ItemListAdapter itemListAdapter2 = (app.lists.ItemListAdapter) this.adapter;
                int iconRes4 = isFavorite4.booleanValue() ? R.drawable.ic_star_filled : R.drawable.ic_star_empty;
                this.starIcon.setImageResource(iconRes4);
                String string4 = itemListAdapter2.context.getString(isFavorite4.booleanValue() ? R.string.text_retirer_des_favoris : R.string.text_ajouter_aux_favoris);
                this.label.setText(string4);
                View view4 = this.button;
                view4.setEnabled(true);
                view4.setOnClickListener(new ActionClickListener2(6, itemListAdapter2, isFavorite4, (SerieEntity) this.item, this.extra));
                return;
        }
    }
}
