/*
 * Builds scaled bitmaps by drawing a centred part of a source onto a new ARGB_8888 bitmap.
 */
package jp.velvofen.zplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class IconBitmaps {
    /**
     * A new width x height bitmap: the source scaled to cover it, cut from the centre. The source
     * is left as it is, so the caller may recycle it.
     */
    public static Bitmap centerCrop(Bitmap source, int width, int height) {
        // The larger ratio makes the scaled source cover both sides. A 300x200 source cut to
        // 144x144 gives scale 0.72, a 200x200 crop, left 50 and top 0.
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        int cropWidth = Math.round(width / scale);
        int cropHeight = Math.round(height / scale);
        int left = (source.getWidth() - cropWidth) / 2;
        int top = (source.getHeight() - cropHeight) / 2;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, new Rect(left, top, left + cropWidth, top + cropHeight),
                new Rect(0, 0, width, height), null);
        return result;
    }
}
