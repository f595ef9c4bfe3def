/*
 * Second stage of the SVG pipeline: it takes the document decoded from the stream and draws it
 * into a picture-backed drawable that views can display.
 */
package app;

import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.caverock.androidsvg.SVG;

/** Glide transcoder that renders a decoded SVG document into a PictureDrawable (registered by MyAppGlideModule). */
public final class ScheduleHolder implements ResourceTranscoder<SVG, PictureDrawable> {
    @Override
    public Resource<PictureDrawable> transcode(@NonNull Resource<SVG> toTranscode, @NonNull Options options) {
        // renderToPicture records the drawing at the document's own size; the options passed in
        // are not read.
        return new SimpleResource<>(new PictureDrawable(toTranscode.get().renderToPicture()));
    }
}
