/*
 * Kotlin Function1 used for two view-model mappings, chosen by mode. Mode 0 maps a selected user
 * id to a LiveData of that user's playlists. Any other mode maps the active PlaylistEntity to the
 * name to display, or to a localized no-active-playlist text when there is none.
 */
package viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.myapp.wave.R;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.viewmodels.ProfileSelectionViewModel;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

public final class ProfileSelectionMapper implements Function1 {
    public final int mode;
    public final ProfileSelectionViewModel viewModel;

    public ProfileSelectionMapper(ProfileSelectionViewModel profileSelectionViewModel, int i) {
        this.mode = i;
        this.viewModel = profileSelectionViewModel;
    }

    @Override
    public final Object invoke(Object obj) {
        LiveData result;
        switch (this.mode) {
            case 0:
                ProfileSelectionViewModel profileSelectionViewModel = this.viewModel;
                // The id must not be null, because unboxing a null Long throws.
                Long l = (Long) obj;
                // -1 means no user is selected, so an empty list is emitted.
                if (l.longValue() == -1) {
                    // postValue hands the empty list to the main thread, so observers receive it
                    // on a later dispatch rather than during this call.
                    MutableLiveData liveData = new MutableLiveData();
                    liveData.postValue(new ArrayList());
                    result = liveData;
                } else {
                    // The DAO's LiveData is returned as is, so observers follow later changes to
                    // that user's playlists.
                    result = profileSelectionViewModel.playlistDao.observePlaylistUpdates(l);
                }
                return result;
            default:
                ProfileSelectionViewModel profileSelectionViewModel2 = this.viewModel;
                PlaylistEntity playlistEntity = (PlaylistEntity) obj;
                return playlistEntity != null ? playlistEntity.getName() : profileSelectionViewModel2.getString2(R.string.profile_selection_no_active_playlist);
        }
    }
}
