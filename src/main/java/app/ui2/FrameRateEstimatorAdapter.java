/*
 * Adapts estimator callbacks to the controller: measured rates go to reportFramerate under the
 * "Estimator" label. Snapping is delegated to the controller's static snapToStandardRate.
 */
package app.ui2;

public final class FrameRateEstimatorAdapter implements FramerateCallback, FramerateAdjuster {
    public final AutoFramerateController controller;

    public FrameRateEstimatorAdapter(AutoFramerateController controller) {
        this.controller = controller;
    }

    @Override
    public void onFrameRate(float rate) {
        // 仅在 Estimator 启用时提交有效帧率
        if (!(rate <= 0f)) {
            if(controller.isEstimatorEnabled() ) {
                controller.reportFramerate("Estimator", rate);
            }
        }
    }

    @Override
    public float adjust(float rate) {
        // 使用主控制器的吸附逻辑
        return AutoFramerateController.snapToStandardRate(rate);
    }
}
