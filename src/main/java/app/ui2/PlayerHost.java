/*
 * Exposes a player and player view, either of which may be null, together with the window and
 * window manager.
 */
package app.ui2;

import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

public interface PlayerHost {

    @Nullable
    ExoPlayer getPlayer();

    @Nullable
    PlayerView getPlayerView();

    WindowManager getWindowManager();

    Window getWindow();
}
