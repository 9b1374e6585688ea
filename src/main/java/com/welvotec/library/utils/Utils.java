package com.welvotec.library.utils;

import android.content.Context;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils
{
    /**
     * Convert device independent pixels to screen pixels.
     *
     * @param dp
     *            The number of dp to convert to pixels.
     * @param context
     *            The context in which the view that references this resides. This is used to get the
     *            metrics required for the conversion.
     */
    public static int pixelsFromDp(final int dp, final Context context)
    {
        // The float result is truncated, not rounded, so 1 dp at density 1.5 gives 1 px rather
        // than 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int dpFromPixels(final int pixels, final Context context)
    {
        // density is the scale factor relative to 160 dpi, so 300 px at density 2.0 gives 150 dp;
        // the cast truncates toward zero.
        final float density = context.getResources().getDisplayMetrics().density;

        return (int) (pixels / density);
    }

    public static String loadStringFromAsset(final String assetName, final Context context)
    {
        try
        {
            return Utils.loadStringFromInputStream(context.getAssets().open(assetName));
        }
        catch (final IOException e)
        {
            // Wraps the checked exception so callers need no try block; a missing asset surfaces
            // as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static String loadStringFromRawId(final int rawId, final Context context)
    {
        return Utils.loadStringFromInputStream(context.getResources().openRawResource(rawId));
    }

    /**
     * Load UTF-8 text from an input stream into a string.
     */
    public static String loadStringFromInputStream(final InputStream inputStream)
    {
        try
        {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            try
            {
                final StringBuilder body = new StringBuilder();
                final char[] buffer = new char[0x1000];
                // read returns -1 only at end of stream; an empty stream yields an empty string.
                for (int read = reader.read(buffer); read != -1; read = reader.read(buffer))
                {
                    body.append(buffer, 0, read);
                }
                return body.toString();
            }
            finally
            {
                // Closing the reader also closes the wrapped stream, so the caller must not reuse
                // it.
                reader.close();
            }
        }
        catch (final IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
    }
}
