package com.minebex.beforeaftercollageedit.activities;

import java.util.ArrayList;

/**
 * A gallery entry: a folder (cover image, its directory, image count and paths) or a single image
 * (path twice, count 0 and no paths).
 */
public class GalleryItem {
    private final String name;
    private final String path;
    private final String folderPath;
    private final int count;
    private final ArrayList<String> imagePaths;
    // Index in the selection tray when the item was added
    private int position;

    public GalleryItem(String name, String path, String folderPath, int count, ArrayList<String> imagePaths) {
        this.name = name;
        this.path = path;
        this.folderPath = folderPath;
        this.count = count;
        this.imagePaths = imagePaths;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public int getCount() {
        return count;
    }

    public ArrayList<String> getImagePaths() {
        return imagePaths;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
