/*
 * Detects the playing stream's frame rate for an AutoFramerateController in one of two ways,
 * picked by mode. Mode 0 polls the player on the main thread and reposts the owner's checkRunnable
 * every 900 ms while the player is not ready or detectFramerate returns nothing. Any other mode
 * probes the current URL with android.media.MediaExtractor on the owner's background executor.
 * Once sampleCount reaches 4, a single extractor job may be launched, guarded by owner.started. A
 * successful probe posts a FrameRateApplier in mode 1 back to the main handler. The counter, the
 * started flag and the executor all live on the owner.
 */
package app.ui2;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.Player;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import app.ui.ControllerBinding;

import player.HlsUrlDetector;

/**
 * 自动帧率相关任务
 * 
 * 任务类型：
 * - mode 0: 周期性帧率检查
 * - 其他: 在后台线程使用 MediaExtractor 辅助检测
 */
public final class AutoFramerateTask implements Runnable {
    /**
     * 0 selects the main-thread polling check; any other value selects the MediaExtractor probe.
     */
    public final int mode;
    public final AutoFramerateController owner;

    public AutoFramerateTask(AutoFramerateController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run(){
        switch (mode) {
            case 0:
                checkFramerate();
                return;
            default:
                extractFramerate();
                return;
        }
    }

    /**
     * One polling step; it reschedules itself through owner.checkRunnable rather than looping.
     */
    private void checkFramerate(){

        VideoPlayerActivity_TV activity = owner.host.activity;
        Player player = activity.getPlayer();
        if(player == null) {
            return;
        }
        
        ControllerBinding mgr = owner.manager;
        // && binds tighter than ||, so the check runs if the binding is active, or if the activity
        // is playing even with a null or inactive binding.
        boolean canExecute = mgr != null && mgr.isActive() || activity.isPlaying();
        
        Runnable task = owner.checkRunnable;
        if (!canExecute ) {
            // Drops any pending repost of the same runnable, so polling stops until something
            // posts it again.
            owner.getMainHandler().removeCallbacks(task);
            return;
        }

        // 播放器未就绪，延迟重试
        if (player.getPlaybackState() != Player.STATE_READY) {
            Handler mainHandler = owner.getMainHandler();
            // This path does not increment sampleCount, so waiting for STATE_READY does not use up
            // detection attempts; once the count is 4, nothing is reposted and polling ends here.
            if (owner.sampleCount < 4) {
                mainHandler.postDelayed(task, 900L);
            }
            return;
        }

        // 尝试获取帧率
        float effectiveFramerate = owner.detectFramerate();
        if (effectiveFramerate > 0f) {
            owner.reportFramerate("AutoDetection", effectiveFramerate);
            return;
        }

        // 检测失败，延迟重试或使用MediaExtractor辅助检测
        Handler mainHandler = owner.getMainHandler();
        // Example: with sampleCount 0 to 3 each miss increments and reposts, giving four retries;
        // a miss at 4 falls through to the extractor fallback.
        if (owner.sampleCount < 4) {
            owner.sampleCount = owner.sampleCount + 1;
            mainHandler.postDelayed(task, 900L);
        } else {
            // 多次探测仍未命中，对非HLS、非直播的地址尝试使用MediaExtractor辅助策略
            if (!owner.started) {
                String currentUrl = activity.currentUrl;
                if (!TextUtils.isEmpty(currentUrl) && !HlsUrlDetector.isHlsUrl(currentUrl)
                        && !AutoFramerateController.isLiveUrl(currentUrl)) {
                    workAMDE();
                    return;
                }
            }
            // Logs only when no job was launched and none is running.
            if (!owner.started) {
                Log.d("AutoFramerateCtrl", "AutoFramerate: MediaExtractor fallback skipped for current stream type");
            }
        }
    }

    /**
     * Marks the job as started before submitting it; the executor is created lazily as a single
     * thread, so jobs run one after another.
     */
    private void workAMDE(){
        owner.started = true;
        // 初始化执行器（如果还没有初始化）
        if (owner.executor == null) {
            owner.executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        }
        
        owner.executor.submit(new AutoFramerateTask(owner, 1));
    }

    /**
     * Runs on the executor thread and rechecks the URL, since it may have changed after
     * submission; every early return clears started so a later poll can try again.
     */
    private void extractFramerate(){
        // 使用MediaExtractor尝试从视频流中提取帧率信息
        VideoPlayerActivity_TV ctx = owner.host.activity;
        String currentUrl = ctx.currentUrl;

        if (TextUtils.isEmpty(currentUrl)) {
            owner.started = false;
            return;
        }

        if (HlsUrlDetector.isHlsUrl(currentUrl)) {
            Log.d("AutoFramerateCtrl", "MediaExtractor: URL HLS détectée, skipping MediaExtractor");
            owner.started = false;
            return;
        }

        if (AutoFramerateController.isLiveUrl(currentUrl)) {
            Log.d("AutoFramerateCtrl", "MediaExtractor: live stream detected, skipping secondary TS connection");
            owner.started = false;
            return;
        }

        float detectedFramerate = 0f;
        android.media.MediaExtractor extractor = null;
        
        try {
            extractor = new android.media.MediaExtractor();
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            headers.put("User-Agent", app.iptv.util.ConfigHolder.getInstance(ctx).getUserAgent());
            // Requests a non-persistent connection for this one-off probe; the user agent comes
            // from ConfigHolder.
            headers.put("Connection", "close");
            extractor.setDataSource(currentUrl, headers);
            // 查找第一个视频轨道
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                android.media.MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(android.media.MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    // 尝试获取帧率信息
                    if (format.containsKey(android.media.MediaFormat.KEY_FRAME_RATE)) {
                        float frameRateKeyFrames;
                        // KEY_FRAME_RATE may be stored as an integer or a float; getInteger throws
                        // ClassCastException for a float entry, so the float getter is used then.
                        try {
                            frameRateKeyFrames = format.getInteger(android.media.MediaFormat.KEY_FRAME_RATE);
                        } catch (ClassCastException cce) {
                            frameRateKeyFrames = format.getFloat(android.media.MediaFormat.KEY_FRAME_RATE);
                        }
                        if (frameRateKeyFrames > 0) {
                            detectedFramerate = frameRateKeyFrames;
                            Log.d("AutoFramerateCtrl", "MediaExtractor: KEY_FRAME_RATE = " + frameRateKeyFrames);
                            break;
                        }
                    }
                    // The capture-rate fallback applies only when KEY_FRAME_RATE is missing or not
                    // positive, and is read as an integer.
                    if (format.containsKey("capture-rate")) {
                        int captureRate = format.getInteger("capture-rate");
                        if (captureRate > 0) {
                            detectedFramerate = captureRate;
                            Log.d("AutoFramerateCtrl", "MediaExtractor: KEY_CAPTURE_RATE = " + captureRate);
                            break;
                        }
                    }
                    // 记录流持续时间
                    if (format.containsKey(android.media.MediaFormat.KEY_DURATION)) {
                        long durationUs = format.getLong(android.media.MediaFormat.KEY_DURATION);
                        Log.d("AutoFramerateCtrl", "MediaExtractor: Duration = " + durationUs + "µs (live stream ?)");
                    }
                    
                    Log.d("AutoFramerateCtrl", "MediaExtractor: Format vidéo trouvé mais pas de framerate explicite");
                    Log.d("AutoFramerateCtrl", "MediaExtractor: " + format.toString());
                    break;
                }
            }
        } catch (SecurityException se) {
            Log.w("AutoFramerateCtrl", "MediaExtractor: Accès refusé à l'URL", se);
        } catch (java.io.IOException ioe) {
            Log.d("AutoFramerateCtrl", "MediaExtractor: IOException (flux probablement incompatible): " + ioe.getMessage());
        } catch (IllegalArgumentException iae) {
            Log.w("AutoFramerateCtrl", "MediaExtractor: URL invalide", iae);
        } catch (Exception e) {
            Log.w("AutoFramerateCtrl", "MediaExtractor: Erreur inattendue lors de l'extraction du framerate", e);
        } finally {
            // 确保 MediaExtractor 在所有路径下被正确释放
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Exception e) {
                    Log.w("AutoFramerateCtrl", "Erreur lors de la libération du MediaExtractor", e);
                }
            }
        }

        // Cleared after release on every path that reached the extractor, so the flag stays true
        // for the whole probe.
        owner.started = false;
        
        // Si on a trouvé une fréquence valide
        if (detectedFramerate > 0f) {
            // Hands the rate back to the main thread, where reportFramerate is called just as on
            // the polling path.
            owner.getMainHandler().post(new FrameRateApplier(owner, detectedFramerate, 1));
        }
    }

}
