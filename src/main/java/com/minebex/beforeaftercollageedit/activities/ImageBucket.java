package com.minebex.beforeaftercollageedit.activities;

import java.util.ArrayList;

/**
 * The images of one MediaStore bucket (a device folder), collected while the query runs.
 */
public class ImageBucket {
    private final long bucketId;
    private final String bucketName;
    private String coverPath;
    private final ArrayList<String> imagePaths = new ArrayList<>();

    public ImageBucket(long bucketId, String bucketName) {
        this.bucketId = bucketId;
        this.bucketName = bucketName;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public ArrayList<String> getImagePaths() {
        return imagePaths;
    }

    public String getName() {
        return bucketName;
    }
}
