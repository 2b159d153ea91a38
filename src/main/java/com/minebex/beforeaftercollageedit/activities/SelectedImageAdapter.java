/*
 * Backs the image grid of an opened folder. Each cell's thumbnail ImageView is cached in a
 * ViewHolder kept in the view's tag. Glide loads the item's file path into that thumbnail with
 * rounded corners. A tap on the cell passes the item to the DisplayCallback given through
 * setListener.
 */
package com.minebex.beforeaftercollageedit.activities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.minebex.beforeaftercollageedit.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The image grid of an opened gallery folder. A tap on a cell hands its item to the listener.
 */
public class SelectedImageAdapter extends ArrayAdapter<GalleryItem> {
    /**
     * The same list handed to the ArrayAdapter superclass, so getView reads the items the adapter
     * counts.
     */
    ArrayList<GalleryItem> imageList;
    Context context;
    int layoutResId;
    /**
     * Stays null until setListener is called; taps are then ignored.
     */
    DisplayCallback listener;

    public SelectedImageAdapter(Context context, int layoutResId, ArrayList<GalleryItem> imageList) {
        super(context, layoutResId, imageList);
        this.layoutResId = layoutResId;
        this.context = context;
        this.imageList = imageList;
    }

    public void setListener(DisplayCallback displayCallback) {
        this.listener = displayCallback;
    }

    private void onItemClick(GalleryItem galleryItem, View view) {
        if (listener != null) {
            listener.onImageSelected(galleryItem);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            // The context must be an Activity for its layout inflater, or this cast throws
            // ClassCastException.
            view = ((Activity) context).getLayoutInflater().inflate(layoutResId, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.thumbnail = view.findViewById(R.id.imgThumb);
            view.setTag(viewHolder);
        } else {
            // A recycled cell already carries its holder, so findViewById runs only once per
            // inflated cell.
            viewHolder = (ViewHolder) view.getTag();
        }
        GalleryItem galleryItem = imageList.get(position);

        RequestOptions renderOptionsNew = new RequestOptions();
        // RoundedCorners(20) rounds by 20 pixels; the launcher icon shows until Glide finishes
        // loading the file.
        Glide.with(context).load(new File(galleryItem.getPath())).apply(renderOptionsNew.transform(new RoundedCorners(20))).placeholder(R.mipmap.ic_launcher).into(viewHolder.thumbnail);

        // Cells are recycled, so the listener is replaced on every bind with the item now shown.
        view.setOnClickListener(view1 -> onItemClick(galleryItem, view1));
        return view;
    }

    /**
     * Caches the thumbnail view so binding a recycled cell skips the view lookup.
     */
    class ViewHolder {
        ImageView thumbnail;
    }
}
