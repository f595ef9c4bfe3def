package app.callback2;
import android.util.Log;
import com.albevo.wave_iptv.VideoPlayerActivity;
import app.ui.PlayerListener;
import java.util.Locale;




/**
 * One callback class shared by many unrelated call sites; {@code kind} selects the behaviour
 * and {@code target} holds the object the callback acts on.
 */
public final class MultiTargetCallback implements PlayerListener {
    public final int kind;
    public Object target;
    public MultiTargetCallback(Object scheme, int type) {
        this.kind = type;
        this.target = scheme;
    }

    @Override
    public void setVolume(float f) {
        Log.i("VideoPlayerActivity", String.format(Locale.US, "Auto-framerate appliqu\u00e9: %.2f fps", Float.valueOf(f)));
    }

    @Override
    public void setTitle(String str) {
        Log.w("VideoPlayerActivity", "Auto-framerate error: " + str);
    }

    @Override
    public void setSubtitle(String str) {
        Log.w("VideoPlayerActivity", "Auto-framerate warning: ".concat(str));
    }

    @Override
    public void setRatio(float f, int i) {
        ((VideoPlayerActivity) this.target).applyAspectRatio(f);
    }
}
