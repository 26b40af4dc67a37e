/*
 * Blurs images for Glide: each bitmap is copied to mutable ARGB_8888, shrunk to a third per side,
 * blurred with RenderScript's intrinsic at radius 20, and returned at that reduced size. One
 * RenderScript context per instance, built from the application context, serves every call. Any
 * two instances compare equal and share one id, so Glide treats them as the same transformation.
 */
package galnetia.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class BlurTransform extends BitmapTransformation
{
    private static final float BITMAP_SCALE = 0.33f;
    private RenderScript mRenderScript;
    private int radius = 20;

    public BlurTransform(Context context)
    {
        super(context);
        mRenderScript = RenderScript.create(context.getApplicationContext());
    }

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight)
    {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // Rounding keeps sizes whole: a 300×200 source yields 99×66.
        width = Math.round(width * BITMAP_SCALE);
        height = Math.round(height * BITMAP_SCALE);
        Bitmap bitmap = toTransform.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        // The output bitmap takes the scaled bitmap's size, so input and output allocations have
        // equal dimensions.
        Bitmap outputBitmap = Bitmap.createBitmap(scaledBitmap);
        final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
        final Allocation inAlloc = Allocation.createFromBitmap(mRenderScript, scaledBitmap);
        final Allocation outAlloc = Allocation.createFromBitmap(mRenderScript, outputBitmap);
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(inAlloc);
        theIntrinsic.forEach(outAlloc);
        outAlloc.copyTo(outputBitmap);
        // Native allocations, the script and both intermediate bitmaps are released on each call;
        // only the output survives.
        inAlloc.destroy();
        outAlloc.destroy();
        theIntrinsic.destroy();
        bitmap.recycle();
        scaledBitmap.recycle();
        return outputBitmap;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof BlurTransform;
    }

    @Override
    public String getId() {
        return "blur_id";
    }
}
