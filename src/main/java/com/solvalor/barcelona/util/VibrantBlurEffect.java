package com.solvalor.barcelona.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.solvalor.barcelona.BarcelonaApplication;

/**
 * Class for producing the vibrant UI components for Barcelona.
 */

public class VibrantBlurEffect {

    /**
     * Blur radius passed to ScriptIntrinsicBlur.
     **/
    private final static float BLUR_RADIUS = 25f;

    /**
     * A black overlay drawn over the blur to darken it; 0x99 alpha is about 60% opaque.
     */
    public final static int OVERLAY_COLOR = Color.parseColor("#99000000");

    /**
     * Creates a blur effect to an image.
     *
     * @param image   The image to be blurred
     * @return A blurred version of the image resource passed in
     */
    public static Bitmap doBlur(Context context, Bitmap image) {
        // Get the original height and width
        int width = image.getWidth();
        int height = image.getHeight();
        // Blurring at quarter size cuts the work and widens the effective blur once scaled back
        // up. Images narrower or shorter than 4 px make a zero dimension, and createScaledBitmap
        // throws.
        int scaleFactor = 4;

        int scaledWidth = width / scaleFactor;
        int scaledHeight = height / scaleFactor;

        // Scale the image down before blurring.
        Bitmap bitmapOriginal = Bitmap.createScaledBitmap(image, scaledWidth,
                scaledHeight, false);

        // Renderscript needs an 8888 bitmap, so copy the pixels into an ARGB_8888 bitmap
        bitmapOriginal = rgb565toArgb8888(bitmapOriginal);
        Bitmap outBitmap = bitmapOriginal.createScaledBitmap(bitmapOriginal, bitmapOriginal.getWidth(), bitmapOriginal.getHeight(), false);
        // A separate bitmap of the same size receives the output, so the input allocation is not
        // overwritten while it is being read.
        Bitmap blurTemplate = Bitmap.createBitmap(outBitmap);

        RenderScript renderScript = BarcelonaApplication.getApplication().getRenderScript();
        // U8_4 matches the ARGB_8888 layout that rgb565toArgb8888 produces.
        ScriptIntrinsicBlur intrinsicScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Allocation inAllocation = Allocation.createFromBitmap(renderScript, outBitmap);
        Allocation outAllocation = Allocation.createFromBitmap(renderScript, blurTemplate);

        // 25 is the largest radius ScriptIntrinsicBlur accepts.
        intrinsicScript.setRadius(BLUR_RADIUS);
        intrinsicScript.setInput(inAllocation);
        intrinsicScript.forEach(outAllocation);

        outAllocation.copyTo(blurTemplate);
        inAllocation.destroy();
        outAllocation.destroy();
        intrinsicScript.destroy();

        // Scaling back without filtering can give a blocky look, which the blur mostly hides.
        Bitmap finalBitmap = Bitmap.createScaledBitmap(blurTemplate, width, height, false);

        Bitmap resultingBitmap = Bitmap.createBitmap(finalBitmap.getWidth(), finalBitmap.getHeight(), finalBitmap.getConfig());
        Canvas canvas = new Canvas(resultingBitmap);
        canvas.drawBitmap(finalBitmap, new Matrix(), null);

        Bitmap overlay = Bitmap.createBitmap(finalBitmap.getWidth(), finalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.eraseColor(OVERLAY_COLOR);

        canvas.drawBitmap(overlay, 0, 0, null);

        return new BitmapDrawable(context.getResources(), resultingBitmap).getBitmap();
    }

    /**
     * Copies through an int array to force ARGB_8888 whatever the source config.
     */
    private static Bitmap rgb565toArgb8888(Bitmap bitmapIn) {
        int size = bitmapIn.getWidth() * bitmapIn.getHeight();
        int pixels[] = new int[size];
        bitmapIn.getPixels(pixels, 0, bitmapIn.getWidth(), 0, 0, bitmapIn.getWidth(), bitmapIn.getHeight());
        Bitmap bitmapOut = Bitmap.createBitmap(bitmapIn.getWidth(), bitmapIn.getHeight(), Bitmap.Config.ARGB_8888);
        bitmapOut.setPixels(pixels, 0, bitmapOut.getWidth(), 0, 0, bitmapOut.getWidth(), bitmapOut.getHeight());
        return bitmapOut;
    }
}
