/*
 * Binds one gallery image to a list cell. CELL_FACTORY inflates cell_gallery_image and builds the
 * cell through its View constructor. That constructor finds the image view once, so configure only
 * has to set new parameters on it.
 */
package com.solvalor.barcelona.layout.cells.gallery;

import android.view.View;

import com.solvalor.barcelona.R;
import com.solvalor.barcelona.layout.AbstractViewManager;
import com.solvalor.barcelona.layout.AbstractViewManagerFactory;
import com.solvalor.barcelona.persistence.model.ImageContentElement;
import com.solvalor.barcelona.util.BarcelonaImageView;
import com.solvalor.barcelona.util.BarcelonaImageViewParameters;

/**
 * A gallery list cell showing one image at the cell's width.
 */
public class GalleryImageCell extends AbstractViewManager {

    /**
     * The factory looks up the public (View) constructor below by reflection; without that
     * constructor, inflate throws IllegalStateException.
     */
    public static final AbstractViewManagerFactory<GalleryImageCell> CELL_FACTORY = new AbstractViewManagerFactory<>(GalleryImageCell.class, R.layout.cell_gallery_image);

    private final BarcelonaImageView imageView;

    public GalleryImageCell(View v) {
        super(v);
        imageView = v.findViewById(R.id.cell_gallery_image_image_view);
        // A failed image load shows the placeholder instead of an empty cell.
        imageView.setShowPlaceholderOnError(true);
    }

    public void configure(ImageContentElement imageContentElement) {
        imageView.setParameters(new BarcelonaImageViewParameters(imageContentElement.getUrl(), true, false,
                BarcelonaImageViewParameters.Crop.FIT_CENTER, false));
    }
}
