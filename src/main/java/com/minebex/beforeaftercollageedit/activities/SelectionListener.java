package com.minebex.beforeaftercollageedit.activities;

/**
 * Told which folder was tapped in the gallery's folder grid.
 */
public interface SelectionListener {
    void onFolderSelected(int position);
}
