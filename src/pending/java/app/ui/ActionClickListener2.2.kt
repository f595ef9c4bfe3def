// Parked part of app.ui.ActionClickListener2: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of ActionClickListener2 when its target compiles.
import android.app.Dialog
import android.content.DialogInterface
import androidx.media3.exoplayer.audio.i_2
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.PreferencesFragment
import com.albevo.wave_iptv.SerieEntity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import ga.ItemListAdapter
import app.iptv.util.ObjectHolder

// in: override fun onClick(view: View?) {
            0 -> {
                // Kinds 0 and 1 act on a FilmItemHolder. With no callback set, no task runs and
                // only refresh is called.
                val holder = owner as FilmItemHolder
                if (holder.callback != null) {
                    // arg1 picks the FavoriteTask code for the film id, 2 when true and 0 when
                    // false. FilmsActivity is then told the opposite of arg1 for the item in arg3.
                    if (arg1 as Boolean) {
                        val manager = FavoritesManager.getInstance(holder.context)
                        // The task is queued on the manager's executor, so the change may finish
                        // after the state update below.
                        manager.executor.execute(FavoriteTask(manager, (arg2 as FilmEntity).id, 2))
                    } else {
                        val manager = FavoritesManager.getInstance(holder.context)
                        manager.executor.execute(FavoriteTask(manager, (arg2 as FilmEntity).id, 0))
                    }
                    (holder.callback as FilmsActivity).setFavoriteState(arg3, !(arg1 as Boolean))
                }
                // refresh runs whether or not the callback was set.
                holder.refresh()
            }

// in: override fun onClick(view: View?) {
            1 -> {
                val holder = owner as FilmItemHolder
                if (holder.callback != null) {
                    // Same flow for a series id, with code 3 when arg1 is true and 5 when false.
                    if (arg1 as Boolean) {
                        val manager = FavoritesManager.getInstance(holder.context)
                        manager.executor.execute(FavoriteTask(manager, (arg2 as SerieEntity).id, 3))
                    } else {
                        val manager = FavoritesManager.getInstance(holder.context)
                        manager.executor.execute(FavoriteTask(manager, (arg2 as SerieEntity).id, 5))
                    }
                    (holder.callback as FilmsActivity).setFavoriteState(arg3, !(arg1 as Boolean))
                }
                holder.refresh()
            }

// in: override fun onClick(view: View?) {
            4 -> {
                (owner as PreferencesFragment).changeLanguage(arg1 as String, arg2 as String)
                (arg3 as androidx.appcompat.app.AlertDialog).dismiss()
            }

// in: override fun onClick(view: View?) {
            5 -> {
                val waitSeconds = VideoPlayerActivity_TV.RATE_LIMIT_WAIT_SECONDS
                val context = owner as VideoPlayerActivity_TV
                // Builds a single-choice dialog on the transparent dialog theme, with three HDR
                // mode items.
                val items = arrayOfNulls<String>(3)
                val selected = arg1 as IntArray
                val objectHolder = arg2 as ObjectHolder
                val modeView = arg3 as TextView
                val dismissTask = i_2(23, context, selected, objectHolder, modeView)
                val builder = androidx.appcompat.app.AlertDialog.Builder(context, R.style.TransparentDialogTheme)
                items[0] = context.getString(R.string.hdr_mode_auto)
                items[1] = context.getString(R.string.hdr_mode_prefer_hdr)
                items[2] = context.getString(R.string.hdr_mode_force_sdr)
                // The stored hdr_mode_tv value is clamped to 0..2 so that it always indexes one of
                // the three items. For example, 5 becomes 2 and -1 becomes 0.
                val max =
                    Math.max(
                        0,
                        Math.min((ObjectHolder.getInstance(context).primary as SharedPreferences).getInt("hdr_mode_tv", 0), 2)
                    )
                builder.setTitle(R.string.hdr_mode_title)
                // ChoiceClickListener handles the pick, and the cancel button only closes the
                // dialog.
                builder.setSingleChoiceItems(items, max, ChoiceClickListener(context, 2))
                builder.setNegativeButton(R.string.ui_cancel, null as DialogInterface.OnClickListener?)
                val dialog: Dialog = builder.create()
                // The window exists once create() has run, so the background can be set before
                // show.
                dialog.getWindow()!!.setBackgroundDrawableResource(R.drawable.rounded_dialog_background)
                // The task built from the selection array, holder and mode label goes to the
                // dismiss listener, which the dialog calls however it closes.
                dialog.setOnDismissListener(DialogDismissListener(dismissTask, 1))
                dialog.show()
            }

// in: override fun onClick(view: View?) {
            6 -> {
                // Kinds 6 and 7 repeat the series and film flows of kinds 1 and 0 on an
                // ItemListAdapter. They use its filmsCallback and context and end with
                // notifyChanged.
                val adapter = owner as ItemListAdapter
                if (adapter.filmsCallback != null) {
                    if (arg1 as Boolean) {
                        val manager = FavoritesManager.getInstance(adapter.context)
                        manager.executor.execute(FavoriteTask(manager, (arg2 as SerieEntity).id, 3))
                    } else {
                        val manager = FavoritesManager.getInstance(adapter.context)
                        manager.executor.execute(FavoriteTask(manager, (arg2 as SerieEntity).id, 5))
                    }
                    (adapter.filmsCallback as FilmsActivity).setFavoriteState(arg3, !(arg1 as Boolean))
                }
                adapter.notifyChanged()
            }

// in: override fun onClick(view: View?) {
            7 -> {
                val adapter = owner as ItemListAdapter
                if (adapter.filmsCallback != null) {
                    if (arg1 as Boolean) {
                        val manager = FavoritesManager.getInstance(adapter.context)
                        manager.executor.execute(FavoriteTask(manager, (arg2 as FilmEntity).id, 2))
                    } else {
                        val manager = FavoritesManager.getInstance(adapter.context)
                        manager.executor.execute(FavoriteTask(manager, (arg2 as FilmEntity).id, 0))
                    }
                    (adapter.filmsCallback as FilmsActivity).setFavoriteState(arg3, !(arg1 as Boolean))
                }
                adapter.notifyChanged()
            }
