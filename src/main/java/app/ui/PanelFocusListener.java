/*
 * Stops key-repeat scrolling in one of three lists of the TV player activity when that list's view
 * loses focus. The mode picks the list: 0 the channel adapter, 1 the second channel adapter, and
 * any other value the EPG adapter. Gaining focus changes nothing.
 */
package app.ui;

import android.view.View;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

public final class PanelFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final VideoPlayerActivity_TV tv;

    /**
     * mode is fixed at construction and chooses the adapter inside onFocusChange.
     */
    public PanelFocusListener(VideoPlayerActivity_TV videoPlayerActivity_TV, int mode) {
        this.mode = mode;
        this.tv = videoPlayerActivity_TV;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        VideoPlayerActivity_TV videoPlayerActivity_TV = this.tv;
        switch (this.mode) {
            case 0: {
                if (!hasFocus) {
                    // The channel adapter field is cast here, so it must be a KeyRepeatScroller
                    // whenever it is set; a null adapter is simply skipped.
                    KeyRepeatScroller keyRepeatScroller = (KeyRepeatScroller) videoPlayerActivity_TV.channelAdapter;
                    if (keyRepeatScroller == null) break;
                    keyRepeatScroller.stopRepeat();
                    break;
                }
                videoPlayerActivity_TV.getClass();
                break;
            }
            case 1: {
                if (!hasFocus) {
                    KeyRepeatScroller keyRepeatScroller = videoPlayerActivity_TV.channelAdapter2;
                    if (keyRepeatScroller == null) break;
                    keyRepeatScroller.stopRepeat();
                    break;
                }
                videoPlayerActivity_TV.getClass();
                break;
            }
            default: {
                if (!hasFocus) {
                    KeyRepeatScroller keyRepeatScroller = videoPlayerActivity_TV.epgAdapter;
                    if (keyRepeatScroller == null) break;
                    keyRepeatScroller.stopRepeat();
                    break;
                }
                videoPlayerActivity_TV.getClass();
            }
        }
    }
}
