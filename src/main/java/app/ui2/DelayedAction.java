/*
 * Runs a delayed reaction to a player event that PlayerAnalyticsListener posted to the main
 * handler. actionType 2 and 4 rerun the controller's applyAutoFramerate. Every other value,
 * including 0, 1, 3 and unknown codes, calls the activity's resetAutoFramerate.
 */
package app.ui2;

/**
 * Runnable 用于延迟操作
 * 
 */
public final class DelayedAction implements Runnable {
    public final int actionType;
    public final PlayerAnalyticsListener listener;

    public DelayedAction(PlayerAnalyticsListener listener, int actionType) {
        this.actionType = actionType;
        this.listener = listener;
    }
    
    @Override
    public void run() {
        // Codes 0, 1, 2/3 and 4/5 match the video-disabled, format, size and track callbacks; each
        // even/odd pair splits on whether the binding was active.
        switch (actionType) {
            case 0: // 视频禁用 - resetFramerate
                listener.controller.host.activity.resetAutoFramerate();
                break;
            case 1: // 格式变化 - resetFramerate
                listener.controller.host.activity.resetAutoFramerate();
                break;
            case 2: // 尺寸变化 - Estimator模式重新检测
                listener.controller.applyAutoFramerate();
                break;
            case 3: // 尺寸变化 - 非Estimator模式
                listener.controller.host.activity.resetAutoFramerate();
                break;
            case 4: // 轨道变化 - Estimator模式重新检测
                listener.controller.applyAutoFramerate();
                break;
            default: // 轨道变化 - 非Estimator模式
                listener.controller.host.activity.resetAutoFramerate();
                break;
        }
    }
}
