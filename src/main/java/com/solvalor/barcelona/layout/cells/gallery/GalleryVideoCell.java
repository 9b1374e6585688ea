/*
 * A cell view manager with no behaviour of its own. Its static CELL_FACTORY pairs the class with
 * the cell_gallery_video layout for AbstractViewManagerFactory.
 */
package com.solvalor.barcelona.layout.cells.gallery;

import android.view.View;

import com.solvalor.barcelona.R;
import com.solvalor.barcelona.layout.AbstractViewManager;
import com.solvalor.barcelona.layout.AbstractViewManagerFactory;

public class GalleryVideoCell extends AbstractViewManager {

    public static final AbstractViewManagerFactory<GalleryVideoCell> CELL_FACTORY = new AbstractViewManagerFactory<>(GalleryVideoCell.class, R.layout.cell_gallery_video);

    public GalleryVideoCell(View v) {
        super(v);
    }
}
