/*
 * Glide bitmap transformation that center-crops the image to the requested size and darkens its
 * edges with a radial vignette. transform first gets a software source it can draw from. It then
 * takes an ARGB_8888 bitmap from the pool or creates one, scales the source to cover it, and
 * paints a gradient over the whole area.
 */
package app.iptv.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.security.MessageDigest;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class VignetteTransformation extends BitmapTransformation {

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The cache key is a constant, so results of every instance share one disk-cache identity.
        // Any change to the drawing needs a new key string, or previously cached results keep
        // being served.
        messageDigest.update("vignette".getBytes());
    }

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // A non-positive target dimension falls back to the source's own dimension; if either is
        // still non-positive, the input is returned unchanged.
        int width = outWidth > 0 ? outWidth : toTransform.getWidth();
        int height = outHeight > 0 ? outHeight : toTransform.getHeight();
        if (width <= 0 || height <= 0) {
            return toTransform;
        }
        Bitmap source = toTransform;
        if (toTransform.getConfig() == Bitmap.Config.HARDWARE) {
            // Hardware bitmaps cannot be drawn into; without a software copy the input is returned as is
            source = null;
            try {
                Bitmap copied = toTransform.copy(Bitmap.Config.ARGB_8888, false);
                if (copied != null) {
                    source = copied;
                }
            } catch (IllegalStateException e) {
            }
        }
        if (source == null) {
            return toTransform;
        }
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(width, height, config);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, config);
        }
        result.setHasAlpha(true);
        android.graphics.Canvas canvas = new android.graphics.Canvas(result);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
        // Taking the larger ratio makes the image cover the whole output, cropping the overflow
        // evenly on both sides. Example: a 200×100 source drawn into 100×100 gives scale max(0.5,
        // 1.0) = 1.0, scaled width 200 and left offset (100 − 200) / 2 = −50.
        float scale = Math.max(width / (float) source.getWidth(), height / (float) source.getHeight());
        float scaledWidth = source.getWidth() * scale;
        float scaledHeight = source.getHeight() * scale;
        float left = (width - scaledWidth) / 2f;
        float top = (height - scaledHeight) / 2f;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(left, top);
        canvas.drawBitmap(source, matrix, paint);
        android.graphics.Paint vignettePaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        float cx = width / 2f;
        float cy = height / 2f;
        // The radius reaches the corners: for 100×100 it is hypot(50, 50) ≈ 70.7. The stops leave
        // the inner 60% (≈ 42.4) fully clear, then darken toward semi-transparent black at the
        // corners; CLAMP keeps that colour beyond the radius.
        float radius = (float) Math.hypot(cx, cy);
        RadialGradient gradient = new RadialGradient(
                cx, cy, radius,
                new int[]{0x00000000, 0x88000000},
                new float[]{0.60f, 1.0f},
                Shader.TileMode.CLAMP
        );
        vignettePaint.setShader(gradient);
        canvas.drawRect(0f, 0f, width, height, vignettePaint);
        return result;
    }

}
