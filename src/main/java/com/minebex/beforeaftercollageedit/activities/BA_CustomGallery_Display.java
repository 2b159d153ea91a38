/*
 * Lets the user pick images from the device's MediaStore, first from a grid of folders and then
 * from a grid of one folder's images, and returns the picked file paths under "res_key" with
 * RESULT_OK. Once the image permission is granted, ImageLoadTask groups MediaStore rows into
 * folders on a background thread and then attaches the folder adapter. A tapped folder fills
 * folderImages and shows the image grid over the folder grid. Each tapped image goes into
 * selectedImages and into a horizontal strip of thumbnails. The sort dialog sets sortMode, and
 * sortAndRefresh reorders whichever grid is visible. folders, folderImages, selectedImages and
 * sortMode are shared by the adapters, the async tasks and the dialog callbacks.
 */
package com.minebex.beforeaftercollageedit.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.collage.PermissionHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.minebex.beforeaftercollageedit.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;


public class BA_CustomGallery_Display extends Activity implements View.OnClickListener, SelectionListener, DisplayCallback {
    FolderAdapter folderAdapter;
    GridView folderGrid;
    GridView imageGrid;
    SelectedImageAdapter selectedAdapter;
    TextView folderNameText;
    ImageView backButton;
    ImageView doneButton;
    ImageView sortButton;
    TextView countText;
    LinearLayout selectedLayout;
    HorizontalScrollView selectedScroll;
    ProgressBar loadingBar;
    Dialog sortDialog;

    /**
     * Height in pixels of the selected-images strip, derived from the screen height in onCreate.
     */
    int scrollHeight;
    int thumbSize;

    /**
     * Defaults used when the intent carries no extras; onCreate overwrites both from "max_selimg"
     * and "min_selimg".
     */
    int maxSelect = 30;
    int minSelect = 2;

    /**
     * Images picked so far, in pick order; extractPaths keeps this order in the result.
     */
    ArrayList<GalleryItem> selectedImages = new ArrayList<>();
    /**
     * One entry per MediaStore bucket, appended by ImageLoadTask and shown by folderAdapter, which
     * wraps this same list.
     */
    ArrayList<GalleryItem> folders = new ArrayList<>();
    /**
     * Images of the folder that is open; loadFolderImages appends to it and onBackPressed clears
     * it.
     */
    ArrayList<GalleryItem> folderImages = new ArrayList<>();

    /**
     * Index of the chosen sort-dialog row: 0 by name A to Z, 1 by name Z to A, 2 by file modified
     * time newest first, 3 by modified time oldest first. Case-insensitive names are used for 0
     * and 1.
     */
    int sortMode = 0;
    /** Set when the permission dialog opens the app's settings page; onRestart reads it. */
    boolean settingsOpened;

    /**
     * Sorts a copy of the chosen list off the main thread, oldest modified time first. It then
     * swaps the copy into the shown list and refreshes the adapter for that list. The copy is
     * taken when the task object is built on the main thread, so the background sort never touches
     * a list an adapter is reading.
     */
    private void sortByDateAsync(boolean selected) {
        new AsyncTask<String, String, Void>() {
            ProgressDialog progress;
            final ArrayList<GalleryItem> sorted = new ArrayList<>(selected ? folderImages : folders);

            @Override
            protected Void doInBackground(String... params) {
                // A new DateComparator per sort, so each item's file time is read at most once
                // during this sort.
                Collections.sort(sorted, new DateComparator());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The shown list takes the sorted copy here, on the main thread that reads it.
                ArrayList<GalleryItem> shown = selected ? folderImages : folders;
                shown.clear();
                shown.addAll(sorted);
                if (selected) {
                    selectedAdapter.notifyDataSetChanged();
                } else {
                    folderAdapter.notifyDataSetChanged();
                }
                progress.dismiss();
            }

            // Runs on the main thread before doInBackground, so progress exists by the time
            // onPostExecute dismisses it. The dialog is not cancelable, which blocks input until
            // the sort lands.
            protected void onPreExecute() {
                progress = new ProgressDialog(BA_CustomGallery_Display.this);
                progress.setMessage("Loading....");
                progress.setCancelable(false);
                progress.show();
                super.onPreExecute();
            }
        }.execute();
    }

    @SuppressLint({"WrongThread", "NotifyDataSetChanged"})
    private void sortByDateDescendingAsync(boolean selected) {
        new AsyncTask<String, String, Void>() {
            ProgressDialog progress;
            final ArrayList<GalleryItem> sorted = new ArrayList<>(selected ? folderImages : folders);

            @Override
            protected void onPreExecute() {
                progress = new ProgressDialog(BA_CustomGallery_Display.this);
                progress.setMessage("Loading....");
                progress.setCancelable(false);
                progress.show();
            }

            @Override
            protected Void doInBackground(String... params) {
                Collections.sort(sorted, new DateComparator());
                // Reversing the ascending result gives newest first. Items with equal times also
                // come out in reverse of their prior relative order.
                Collections.reverse(sorted);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                ArrayList<GalleryItem> shown = selected ? folderImages : folders;
                shown.clear();
                shown.addAll(sorted);
                if (selected) {
                    selectedAdapter.notifyDataSetChanged();
                } else {
                    folderAdapter.notifyDataSetChanged();
                }
                progress.dismiss();
            }
        }.execute();
    }


    /**
     * Fills a DisplayMetrics from the activity window's default display; onCreate uses its
     * heightPixels.
     */
    public static DisplayMetrics getScreenMetrics(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ba_custom_gallery_display);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            maxSelect = extras.getInt("max_selimg", 30);
            minSelect = extras.getInt("min_selimg", 2);
            // finish only closes the activity after onCreate returns; the setup below still runs
            // for out-of-range limits.
            if (minSelect > maxSelect) {
                finish();
            }
            if (minSelect < 1) {
                finish();
            }
        }

        folderImages.clear();
        folderImages = new ArrayList<>();

        folderNameText = findViewById(R.id.fol_name);
        backButton = findViewById(R.id.screen_backimg);
        loadingBar = findViewById(R.id.progloadimgs);
        backButton.setOnClickListener(view -> onBackButtonClick(view));

        int screenHeight = getScreenMetrics(this).heightPixels;
        // 25% of the screen height, then 80% of that, in integer steps that truncate. For example,
        // a height of 2340 gives 585, and 585 / 100 * 80 gives 400 rather than 468. thumbSize is
        // then 400 / 100 * 25 = 100.
        int percentage = (int) ((screenHeight / (float) 100) * 25f);
        scrollHeight = percentage / 100 * 80;
        thumbSize = scrollHeight / 100 * 25;

        imageGrid = findViewById(R.id.fol_itemlist);
        doneButton = findViewById(R.id.screen_okdone);
        doneButton.setOnClickListener(this);
        countText = findViewById(R.id.cusgallery_text);
        selectedLayout = findViewById(R.id.layoutListItemSelect);

        selectedScroll = findViewById(R.id.hsv_selimgs);
        ViewGroup.LayoutParams layoutParams = selectedScroll.getLayoutParams();
        // The existing params object is changed in place before the first layout, so the new
        // height takes effect without a setLayoutParams call.
        layoutParams.height = scrollHeight;

        folderGrid = findViewById(R.id.fol_list);
        ProgressDialog progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setMessage("Loading...");

        try {
            Collections.sort(folders, (g1, g2) -> compareFolderNames(g1, g2));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter shares the folders list, so later appends and sorts show up after
        // notifyDataSetChanged.
        folderAdapter = new FolderAdapter(this, R.layout.simple_list_item_in_album_list, folders);
        folderAdapter.setListener(this);


        // Images load once READ_MEDIA_IMAGES is granted, whatever the answer on notifications. A
        // denied READ_MEDIA_IMAGES is handled first, and notifications are only handled when
        // images were granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            PermissionHelper.requestPermissions(this, new String[] {
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.POST_NOTIFICATIONS
                    },
                    new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onResult(boolean allGranted, int requestCode, ArrayList<String> granted, ArrayList<String> denied) {
                            if (granted.contains(Manifest.permission.READ_MEDIA_IMAGES)) {
                                new ImageLoadTask().execute();
                            }

                            if (denied.contains(Manifest.permission.READ_MEDIA_IMAGES)) {
                                handlePermissionDenied(Manifest.permission.READ_MEDIA_IMAGES);
                                return;
                            }
                            if (denied.contains(Manifest.permission.POST_NOTIFICATIONS)) {
                                handlePermissionDenied(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        }
                    });
        }else{
            // Before Android 13 only the storage permission is requested, and images load only
            // when every requested permission is granted.
            PermissionHelper.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onResult(boolean allGranted, int requestCode, ArrayList<String> granted, ArrayList<String> denied) {
                            if (allGranted) {
                                new ImageLoadTask().execute();
                            } else if (denied.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                handlePermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }
                        }
                    });
        }
        sortButton = findViewById(R.id.imgSort);
        // Opens the sort dialog; the chosen row then reorders whichever grid is visible.
        sortButton.setOnClickListener(view -> onSortButtonClick(view));

    }

    /**
     * All of these name comparators compare the same way, ignoring case. A null name would throw a
     * NullPointerException during the sort.
     */
    private static int compareFoldersByNameAsc(GalleryItem g1, GalleryItem g2) {
        return g1.getName().compareToIgnoreCase(g2.getName());
    }

    private static int compareFoldersByName(GalleryItem g1, GalleryItem g2) {
        return g1.getName().compareToIgnoreCase(g2.getName());
    }

    private static int compareSelectedByNameAsc(GalleryItem g1, GalleryItem g2) {
        return g1.getName().compareToIgnoreCase(g2.getName());
    }

    private static int compareSelectedByName(GalleryItem g1, GalleryItem g2) {
        return g1.getName().compareToIgnoreCase(g2.getName());
    }

    /**
     * Reorders folderImages when selected is true and folders otherwise, using sortMode. Name
     * modes sort in place at once. Modes 2 and 3 start an async sort, so the notify at the end
     * redraws the old order and the task notifies again when it finishes. A sortMode outside 0 to
     * 3 leaves the order as it is.
     */
    public void sortAndRefresh(Boolean selected) {
        BaseAdapter adapter;
        if (selected) {
            switch (sortMode) {
                case 0:
                    Collections.sort(folderImages, (g1, g2) -> compareSelectedByName(g1, g2));
                    break;
                case 1:
                    Collections.sort(folderImages, (g1, g2) -> compareSelectedByNameAsc(g1, g2));
                    // An ascending sort followed by a reverse gives Z to A.
                    Collections.reverse(folderImages);
                    break;
                case 2:
                    sortByDateDescendingAsync(selected);
                    break;
                case 3:
                    sortByDateAsync(selected);
                    break;
                default:
                    break;
            }
            adapter = selectedAdapter;
        } else {
            switch (sortMode) {
                case 0:
                    Collections.sort(folders, (g1, g2) -> compareFoldersByName(g1, g2));
                    break;
                case 1:
                    Collections.sort(folders, (g1, g2) -> compareFoldersByNameAsc(g1, g2));
                    Collections.reverse(folders);
                    break;
                case 2:
                    sortByDateDescendingAsync(selected);
                    break;
                case 3:
                    sortByDateAsync(selected);
                    break;
                default:
                    break;
            }
            adapter = folderAdapter;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * If the system says a rationale should be shown, only a short toast appears. Otherwise a
     * non-cancelable dialog offers the app's details page in system settings, and "Later" just
     * closes it. Opening settings sets settingsOpened so that onRestart retries the image load.
     */
    public void handlePermissionDenied(String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            Toast.makeText(this, "Please allow the permission", Toast.LENGTH_SHORT).show();
            return;
        }
        Dialog alertDialog = new AlertDialog.Builder(this).setMessage("Please allow the permission or you can't use this application").setPositiveButton("Open settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                settingsOpened = true;
                // Request code 103; the return is detected in onRestart through settingsOpened,
                // not through a result.
                startActivityForResult(intent, 103);
            }
        }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the app's settings page: the folders load if the images permission was
        // granted there and they have not loaded yet.
        String images = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (settingsOpened && folderGrid.getAdapter() == null
                && ContextCompat.checkSelfPermission(this, images) == PackageManager.PERMISSION_GRANTED) {
            settingsOpened = false;
            new ImageLoadTask().execute();
        }
    }

    private void onBackButtonClick(View view) {
        onBackPressed();
    }

    private void onSortButtonClick(View view) {
        showSortDialog();
    }

    private void onSortDialogCancel(View view) {
        // sortDialog is non-cancelable, so this close icon or a sort choice is what dismisses it.
        sortDialog.dismiss();
    }

    /**
     * Builds a new untitled dialog on each call and keeps it in sortDialog so that the close icon
     * and SortAdapter can dismiss it. The background is transparent and the screen behind is
     * dimmed to 0.8.
     */
    private void showSortDialog() {
        sortDialog = new Dialog(this);
        sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sortDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        sortDialog.setContentView(R.layout.popup_sort_by_photo);
        sortDialog.setCancelable(false);
        ImageView imageView = sortDialog.findViewById(R.id.imgClose);
        ListView listView = sortDialog.findViewById(R.id.listSelect);
        listView.setAdapter(new SortAdapter());
        imageView.setOnClickListener(view1 -> onSortDialogCancel(view1));
        WindowManager.LayoutParams attributes = sortDialog.getWindow().getAttributes();
        attributes.dimAmount = 0.8f;
        sortDialog.getWindow().setAttributes(attributes);
        sortDialog.show();
    }

    /**
     * Removes the tapped strip view and its item, then rewrites the count. For example, going from
     * 3 to 2 shows "selected 2 images" and going from 2 to 1 shows "selected 1 image". At 0 the
     * text becomes the fixed prompt and the done button stays hidden.
     */
    private void removeSelectedImage(View itemView, GalleryItem galleryItem, View view) {
        selectedLayout.removeView(itemView);
        selectedImages.remove(galleryItem);
        doneButton.setVisibility(View.GONE);
        TextView textView;
        StringBuilder sb;
        String imagesText;
        if (selectedImages.size() == 1) {
            textView = countText;
            sb = new StringBuilder();
            sb.append("selected ");
            sb.append(selectedImages.size());
            imagesText = " image";
        } else {
            textView = countText;
            sb = new StringBuilder();
            sb.append("selected ");
            sb.append(selectedImages.size());
            imagesText = " images";
        }
        sb.append(imagesText);
        textView.setText(sb.toString());
        if (selectedImages.size() == 0) {
            countText.setText("Select up to 6 Images");
        }
        if (selectedImages.size() > 0) {
            doneButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Queries all external images with no selection and no sort order, and groups the rows by
     * BUCKET_ID into ImageBucket objects that keep each row's _data path in cursor order. For
     * example, rows (A,p1), (B,p2), (A,p3) give A:[p1,p3] and B:[p2]. Each bucket therefore has at
     * least one path. The result follows HashMap order, so callers sort it.
     */
    public ArrayList<ImageBucket> queryImageBuckets() {
        Map bucketMap = new HashMap();
        String[] projection = new String[] { "_id", "_data", MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "datetaken" };
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String orderBy = "";
        Cursor cursor = null;
        try {
            try {
                cursor = getContentResolver().query(uri, projection, "", null, orderBy);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                            String img_path = cursor.getString(cursor.getColumnIndex("_data"));
                            long bucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                            // The map is keyed by the boxed long bucket id, so rows of the same
                            // bucket find the same ImageBucket.
                            ImageBucket imageBucket = (ImageBucket) bucketMap.get(bucketId);
                            if (imageBucket == null) {
                                imageBucket = new ImageBucket(bucketId, bucketName);
                                imageBucket.setCoverPath("no need");
                                imageBucket.getImagePaths().add(img_path);
                                bucketMap.put(bucketId, imageBucket);
                            } else {
                                imageBucket.getImagePaths().add(img_path);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                // A failure part way through keeps the buckets built so far, and the method
                // returns them.
                e.printStackTrace();
            }
            return new ArrayList(bucketMap.values());
        } finally {
            // The cursor is closed in finally, after the return list has been built from the map.
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Turns each path of the folder at position into an item with count 0 and no path list, and
     * appends it to folderImages. It then sets a new adapter over that list and shows the image
     * grid above the folder grid. position must be a valid index into folders.
     */
    void loadFolderImages(int position) {
        folderNameText.setText(folders.get(position).getName());
        for (int i = 0; i < folders.get(position).getImagePaths().size(); i++) {
            File file = new File(folders.get(position).getImagePaths().get(i));
            folderImages.add(new GalleryItem(file.getName(), file.getAbsolutePath(), file.getAbsolutePath(), 0, null));
        }

        selectedAdapter = new SelectedImageAdapter(this, R.layout.customgallery_singleitem, folderImages);
        selectedAdapter.setListener(this);
        imageGrid.setAdapter(selectedAdapter);
        imageGrid.setVisibility(View.VISIBLE);
    }

    /**
     * Maps items to their getPath values, keeping the list's order.
     */
    ArrayList<String> extractPaths(ArrayList<GalleryItem> items) {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            paths.add(items.get(i).getPath());
        }
        return paths;
    }


    private static int compareFolderNames(GalleryItem g1, GalleryItem g2) {
        return g1.getName().compareToIgnoreCase(g2.getName());
    }

    @Override
    public void onImageSelected(GalleryItem galleryItem) {
        if (selectedImages.size() < maxSelect) {
            TextView textView;
            StringBuilder sb;
            String imagesText;
            if (selectedImages.size() == 0) {
                textView = countText;
                sb = new StringBuilder();
                sb.append("selected ");
                sb.append(selectedImages.size() + 1);
                imagesText = " image";
            } else {
                textView = countText;
                sb = new StringBuilder();
                sb.append("selected ");
                sb.append(selectedImages.size() + 1);
                imagesText = " images";
            }
            sb.append(imagesText);
            textView.setText(sb.toString());
            addSelectedImage(galleryItem);
            doneButton.setVisibility(View.GONE);
            if (selectedImages.size() > 0) {
                doneButton.setVisibility(View.VISIBLE);
            }
        } else {
            countText.setText("selected " + selectedImages.size() + " image");
            Toast.makeText(this, "Select less than 6 images", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFolderSelected(int position) {
        loadFolderImages(position);
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        if (imageGrid.getVisibility() == View.VISIBLE) {
            folderImages.clear();
            selectedAdapter.notifyDataSetChanged();
            folderNameText.setText("Select Image");
            imageGrid.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    /**
     * The item's position is its index in selectedImages, so the third pick gets 2. The remove
     * button captures this exact view and item, so a tap removes only that entry. The strip then
     * scrolls to its end to show the new thumbnail.
     */
    void addSelectedImage(GalleryItem galleryItem) {
        galleryItem.setPosition(selectedImages.size());
        selectedImages.add(galleryItem);
        View itemView = View.inflate(this, R.layout.gallery_helper, null);
        ImageView imageView = itemView.findViewById(R.id.imageItem);
        ImageView remove = itemView.findViewById(R.id.btnDelete);
        Glide.with(this).load(galleryItem.getPath()).placeholder(R.mipmap.ic_launcher).into(imageView);
        remove.setOnClickListener(view -> removeSelectedImage(itemView, galleryItem, view));
        selectedLayout.addView(itemView);
        itemView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_in));
        scheduleScrollToEnd();
    }

    private void scheduleScrollToEnd() {
        // The handler is created here so the scroll is posted to the UI thread
        Handler handler = new Handler();
        new Thread(() -> postScrollToEnd(handler)).start();
    }

    private void postScrollToEnd(Handler handler) {
        handler.post(() -> scrollSelectedToEnd());
    }

    private void scrollSelectedToEnd() {
        // Scrolls the strip to its right end, where addSelectedImage appends new thumbnails.
        selectedScroll.fullScroll(View.FOCUS_RIGHT);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.screen_okdone) {
            ArrayList<String> imagePaths = extractPaths(selectedImages);
            if (imagePaths.size() >= minSelect) {
                returnSelectedPaths(imagePaths);
            } else {
                Toast.makeText(this, "Select more than 1 image and less than 6 images", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the paths under "res_key" with RESULT_OK and closes the activity.
     */
    private void returnSelectedPaths(ArrayList<String> pathList) {
        Intent data = new Intent();
        data.putStringArrayListExtra("res_key", pathList);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Binds the shared folders list to the folder grid and reports taps to the listener by
     * position.
     */
    public class FolderAdapter extends ArrayAdapter<GalleryItem> {
        ArrayList<GalleryItem> folderList;
        Context context;
        int layoutResId;
        SelectionListener listener;

        private int columnPadding;
        private int columnWidth;

        ArrayList<GalleryItem> arrayListData = new ArrayList<>();


        public DisplayMetrics getScreenMetrics(Activity activity) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics;
        }

        public FolderAdapter(Context context, int layoutResId, ArrayList<GalleryItem> folderList) {
            super(context, layoutResId, folderList);
            this.layoutResId = layoutResId;
            this.context = context;
            this.folderList = folderList;
            // The context must be an Activity because of this cast. For a width of 1080,
            // columnWidth is 180 and columnPadding is 45.
            this.columnWidth = getScreenMetrics((Activity) context).widthPixels / 6;
            this.columnPadding = this.columnWidth / 4;
        }

        public void setListener(SelectionListener selectionListener) {
            this.listener = selectionListener;
        }

        private void onItemClick(int position, View view) {
            if (listener != null) {
                listener.onFolderSelected(position);
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = ((Activity) context).getLayoutInflater().inflate(layoutResId, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.albumName = view.findViewById(R.id.tv_album_name_in_simple_list_item_in_custom_gallery);
                viewHolder.thumbnail = view.findViewById(R.id.iv_folder_thumbnail_in_simple_list_item_in_custom_gallery);
                viewHolder.container = view.findViewById(R.id.ll_in_simple_list_item_in_custom_gallery);
                viewHolder.photoCount = view.findViewById(R.id.tv_number_of_photos_in_simple_list_item_in_custom_gallery);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // The thumbnail is half the screen width tall, for example 540 on a 1080-wide
                // screen. It is set only when a row is created, and recycled rows keep it.
                viewHolder.thumbnail.getLayoutParams().height = displayMetrics.widthPixels / 2;
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            GalleryItem galleryItem = folderList.get(position);
            viewHolder.albumName.setText(galleryItem.getName());
            // Shows the item count in parentheses, for example "(12)".
            viewHolder.photoCount.setText("(" + galleryItem.getCount() + ")");

            RequestOptions renderOptionsNew = new RequestOptions();
            // Loads the item's getPath file with 20 px rounded corners and the launcher icon as
            // placeholder.
            Glide.with(context).load(new File(galleryItem.getPath())).apply(renderOptionsNew.transform(new RoundedCorners(20))).placeholder(R.mipmap.ic_launcher).into(viewHolder.thumbnail);

            view.setOnClickListener(view1 -> onItemClick(position, view1));
            return view;
        }

        /**
         * Caches a row's views so that recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView albumName;
            ImageView thumbnail;
            RelativeLayout container;
            TextView photoCount;
        }
    }

    /**
     * Builds the folder list from queryImageBuckets and then shows it. Each bucket's first path
     * serves as the folder's image, and that path's parent directory and the bucket's path count
     * go into the item too. Items are appended to folders without clearing it.
     */
    private class ImageLoadTask extends AsyncTask<Void, Void, String> {
        private ImageLoadTask() {
        }

        @Override
        protected String doInBackground(Void... voids) {
            ArrayList<ImageBucket> buckets = queryImageBuckets();
            for (int i = 0; i < buckets.size(); i++) {
                folders.add(new GalleryItem(buckets.get(i).getName(), buckets.get(i).getImagePaths().get(0), new File(buckets.get(i).getImagePaths().get(0)).getParent(), buckets.get(i).getImagePaths().size(), buckets.get(i).getImagePaths()));
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            folderGrid.setAdapter(folderAdapter);
            loadingBar.setVisibility(View.GONE);
            sortMode = 2;
            sortAndRefresh(Boolean.FALSE);
        }
    }

    /**
     * Orders items by the lastModified time of the file at getFolderPath. A missing file reads as
     * 0 and sorts as oldest. Times are cached per item for the life of one comparator.
     */
    public class DateComparator implements Comparator<GalleryItem> {

        Map<GalleryItem, Long> cache = new HashMap();

        public int compare(GalleryItem gal1, GalleryItem gal2) {
            return getModifiedTime(gal1).compareTo(getModifiedTime(gal2));
        }

        Long getModifiedTime(GalleryItem gals) {
            Long time = cache.get(gals);
            if (time == null) {
                time = new File(gals.getFolderPath()).lastModified();
                cache.put(gals, time);
            }
            return time;
        }
    }

    /**
     * Lists the sort labels from R.array.array_sort_value. Each row's index is the sortMode value
     * it selects, and the row matching the current mode has its radio checked.
     */
    private class SortAdapter extends BaseAdapter {
        CharSequence[] sortLabels = getResources().getStringArray(R.array.array_sort_value);

        @Override
        public int getCount() {
            return sortLabels.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each row is inflated fresh, without reusing convertView.
            View view = LayoutInflater.from(BA_CustomGallery_Display.this).inflate(R.layout.item_sort_by_photo, null);
            TextView label = view.findViewById(R.id.txtSelect);
            RadioButton radio = view.findViewById(R.id.rbSelect);
            label.setText(sortLabels[position]);
            radio.setChecked(sortMode == position);
            view.findViewById(R.id.llSelect).setOnClickListener(v -> selectSortOption(position, v));
            // The listener is attached after setChecked, so checking the current mode while
            // binding does not trigger a sort.
            radio.setOnCheckedChangeListener((buttonView, isChecked) -> onSortChecked(position, buttonView, isChecked));
            return view;
        }

        /**
         * Only a radio becoming checked applies the choice. It sorts whichever grid is visible,
         * redraws the radios and closes the dialog.
         */
        private void onSortChecked(int position, CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                sortMode = position;
                sortAndRefresh(imageGrid.getVisibility() == View.VISIBLE);
                notifyDataSetChanged();
                sortDialog.dismiss();
            }
        }

        /**
         * Tapping a row applies its sort directly, with the same steps as checking its radio.
         */
        private void selectSortOption(int position, View v) {
            sortMode = position;
            sortAndRefresh(imageGrid.getVisibility() == View.VISIBLE);
            notifyDataSetChanged();
            sortDialog.dismiss();
        }
    }
}
