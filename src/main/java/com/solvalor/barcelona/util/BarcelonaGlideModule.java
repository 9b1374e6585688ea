package com.solvalor.barcelona.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Named in the manifest, so Glide can load BarcelonaResizableImage models through the image
 * service.
 */
public class BarcelonaGlideModule implements GlideModule {

    /**
     * Glide's default options are kept.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // A BarcelonaResizableImage becomes a load model, read as an InputStream through the
        // loader's factory.
        glide.register(BarcelonaResizableImage.class, InputStream.class, new BarcelonaResizableImageLoader.Factory());
    }
}
