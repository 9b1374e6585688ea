/*
 * Glide model loader that turns a BarcelonaResizableImage into a request to an image service. The
 * URL holds the source URL and the size parameters, and an API-key header is added to each
 * request. Factory builds the loader around Glide's own GlideUrl stream loader, which performs the
 * fetch. The service base URI sits in a shared Configuration and is read again for every request,
 * so changing it affects later loads.
 */
package com.solvalor.barcelona.util;

import android.content.Context;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.solvalor.barcelona.requests.APIManager;

import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.HttpUrl;

public class BarcelonaResizableImageLoader extends BaseGlideUrlLoader<BarcelonaResizableImage> {

    public static class Configuration {
        /**
         * AtomicReference makes a changed base URI visible to Glide's loading threads without
         * locking.
         */
        private final AtomicReference<URI> imageServiceBaseURI = new AtomicReference<>();

        public Configuration(URI imageServiceBaseURI) {
            this.imageServiceBaseURI.set(imageServiceBaseURI);
        }

        public URI getImageServiceBaseURI() {
            return imageServiceBaseURI.get();
        }

        public void setImageServiceBaseURI(URI imageServiceBaseURI) {
            this.imageServiceBaseURI.set(imageServiceBaseURI);
        }
    }

    /**
     * Set once, when the class is first used, from APIManager's API base URI; it can be replaced
     * later through setImageServiceBaseURI.
     */
    public static final Configuration sharedConfiguration =
            new Configuration(
                    APIManager.INSTANCE.getApiBaseURI()
                    );

    public static class Factory implements ModelLoaderFactory<BarcelonaResizableImage, InputStream> {
        public Factory() {
        }
        
        @Override
        public void teardown() {
            // no op
        }

        @Override
        public ModelLoader<BarcelonaResizableImage, InputStream> build(
                Context context,
                GenericLoaderFactory factories)
        {
            // Delegates the actual fetch to whatever loader Glide has registered for GlideUrl
            // streams.
            return new BarcelonaResizableImageLoader(
                    factories.buildModelLoader(GlideUrl.class, InputStream.class));
        }
    }
    
    public BarcelonaResizableImageLoader(ModelLoader<GlideUrl, InputStream> concreteLoader) {
        super(concreteLoader);
    }

    /**
     * Width comes only from the model, and height comes from the target height Glide passes when
     * northCrop is set. Example: source s, width 300, northCrop true, target height 200 gives
     * ?url=s&w=300&h=200&center=north. Without northCrop, h is added only when requestedHeight is
     * present.
     */
    @Override
    protected String getUrl(BarcelonaResizableImage model, int width, int height) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(
                sharedConfiguration.getImageServiceBaseURI()).newBuilder()
                .addQueryParameter("url", model.getSourceImageURI().toString());

       if (model.getRequestedWidth().isPresent()) {
           urlBuilder = urlBuilder.addQueryParameter("w", model.getRequestedWidth().get().toString());
       }

       if (model.getNorthCrop()) {
           urlBuilder = urlBuilder.addQueryParameter("h", String.valueOf(height)).addQueryParameter("center", "north");
       } else if (model.getRequestedHeight().isPresent()) {
           urlBuilder = urlBuilder.addQueryParameter("h", model.getRequestedHeight().get().toString());
       }

        return urlBuilder.toString();
    }

    /**
     * Reads the key from APIManager on each call, so requests follow the current API host.
     */
    @Override
    protected Headers getHeaders(BarcelonaResizableImage model, int width, int height) {
        return new LazyHeaders.Builder()
                .addHeader("x-api-key", APIManager.INSTANCE.getApiHost().getAPIKey())
                .build();
    }
}
