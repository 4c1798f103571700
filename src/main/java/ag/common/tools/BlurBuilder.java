package ag.common.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

/**
 * Blurred copy of a bitmap for backgrounds, made with RenderScript on a downscaled image.
 */
public class BlurBuilder {
    private static final String TAG = BlurBuilder.class.getSimpleName();
    private static final float BITMAP_SCALE = 0.4f;

    /**
     * radius is in pixels of the downscaled image; RenderScript accepts (0, 25]. Returns null when
     * the blur cannot be made (no context, no RenderScript, out of memory).
     */
    public static Bitmap blur(Context context, Bitmap image, float radius) {
        if (context == null || image == null) return null;
        RenderScript rs = null;
        try {
            int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
            int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));
            Bitmap input = Bitmap.createScaledBitmap(image, width, height, false);
            Bitmap output = Bitmap.createBitmap(input);

            rs = RenderScript.create(context);
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation in = Allocation.createFromBitmap(rs, input);
            Allocation out = Allocation.createFromBitmap(rs, output);
            script.setRadius(Math.min(25f, Math.max(0.1f, radius)));
            script.setInput(in);
            script.forEach(out);
            out.copyTo(output);
            return output;
        } catch (RuntimeException | LinkageError | OutOfMemoryError e) {
            Log.i(TAG, "blur:" + e);
            return null;
        } finally {
            if (rs != null) rs.destroy();
        }
    }
}
