// Parked part of app.ui.FavoriteConsumer: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of FavoriteConsumer when its target compiles.
import android.view.View;
import com.albevo.wave_iptv.SerieEntity;
import app.ui.adapter.ItemListAdapter;
import app.ui.adapter.ItemViewHolder;

// in: public void accept(Object result) {
            default: {
                Boolean isFavorite = (Boolean) result;
                ItemListAdapter adapter = (ItemListAdapter) context;
                ItemViewHolder holder = (ItemViewHolder) data;
                // The adapter position counts the header row, so one is subtracted when it is
                // present. NO_POSITION (-1) or a position past the list gives a null item.
                int position = holder.getAdapterPosition();
                if (adapter.hasHeader) position--;
                Object item = (position >= 0 && position < adapter.items.size()) ? adapter.items.get(position) : null;
                // Items that are neither films nor series get -1.
                final int currentId = (item instanceof FilmEntity) ? ((FilmEntity) item).filmId :
                                      (item instanceof SerieEntity) ? ((SerieEntity) item).seriesId : -1;
                // The holder may have been rebound to another item before the result arrived. The
                // icon changes only if the bound item still has this id.
                if (currentId == itemId) {
                    holder.favoriteIcon
                            .setVisibility(isFavorite ? View.VISIBLE : View.GONE);
                }
                break;
            }
