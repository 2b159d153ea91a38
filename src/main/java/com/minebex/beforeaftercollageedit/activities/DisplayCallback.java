package com.minebex.beforeaftercollageedit.activities;

/**
 * Told which image was tapped in an opened gallery folder.
 */
public interface DisplayCallback {
    void onImageSelected(GalleryItem galleryItem);
}
