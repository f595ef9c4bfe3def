/*
 * Main-thread task that either sets a frame rate directly on the player's output Surface or passes
 * it to the controller's reportFramerate, depending on mode.
 */
package app.ui2;

import android.view.Surface;

import app.ui.ControllerBinding;

import util.CursorUtil;

/**
 * 帧率应用任务
 * mode 0：在 Estimator 模式下直接为当前 Surface 设置帧率
 * 其他：上报 MediaExtractor 检测到的帧率
 */
public final class FrameRateApplier implements Runnable {
    public final int mode;
    public final AutoFramerateController owner;
    public final float frameRate;

    /**
     * 创建帧率应用器
     * @param owner 父控制器
     * @param frameRate 要应用的帧率
     * @param mode 任务类型
     */
    public FrameRateApplier(AutoFramerateController owner, float frameRate, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.frameRate = frameRate;
    }

    @Override
    public void run() {
        switch (mode) {
            // Mode 0 acts only when the binding is active, playerView yields a surface and the
            // rate is positive; otherwise it silently does nothing.
            case 0: {
                ControllerBinding binding = owner.manager;
                if (binding != null && binding.isActive()) {
                    Surface surface = media.SurfaceUtil.getSurface(owner.host.activity.playerView);
                    if (surface != null) {
                        float rate = frameRate;
                        if (rate > 0.0F) {
                            binding.setFrameRate(surface, rate, true, false);
                        }
                    }
                }
                return;
            }
            // Any other mode, such as the 1 posted by AutoFramerateTask, reports under the
            // "MediaExtractor" label with no positivity check here, since that sender already
            // requires a rate above 0.
            default:
                owner.reportFramerate("MediaExtractor", frameRate);
                return;
        }
    }
}
