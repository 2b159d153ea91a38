/*
 * Runs as an AsyncTask: onPreExecute shows the dialog on the UI thread, doInBackground copies the
 * asset to a file of the same name in the files directory and extracts that zip there, and
 * onPostExecute dismisses the dialog and reads the outcome from the extracted flag. A password is
 * applied only when the archive reports encryption.
 */
package app.collage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import app.errors.CodedException;
import app.zip.ZipArchive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a zip asset into the files dir and extracts it there behind a non-cancelable dialog.
 * onComplete runs only when extraction succeeded; after a failure the dialog just closes.
 */
public class CopyAssetsTask extends AsyncTask<Void, Void, Void> {
    private String assetPath;
	private String password;
	private ProgressDialog progressDialog;
	/**
	 * Set on the background thread and read in onPostExecute; AsyncTask runs those in order and
	 * makes the write visible.
	 */
	private boolean extracted;
    private OnCompleteListener callback;
	Context context;

    public CopyAssetsTask(Context context, String assetPath,String password, OnCompleteListener callback) {
        this.context = context;
        this.assetPath = assetPath;
	    this.password=password;
        this.callback = callback;
    }

    private File copyStreamToFile(InputStream in, String filename) {
        File outFile = new File(context.getFilesDir() + "/" + filename);
        // Both streams are closed whether the copy ends or fails partway.
        try (in; OutputStream out = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }
	        return outFile;

        } catch(IOException e) {
            e.printStackTrace();
	        return null;
        }
    }

    /**
     * Returns false on an IOException from opening the asset or a CodedException from the archive,
     * and true once extractAll returns.
     */
    private boolean extractAsset(String assetPath,String password, String fileName) {
        AssetManager assetManager = context.getAssets();
        try {
            InputStream inputStream = assetManager.open(assetPath);
            File outFile = copyStreamToFile(inputStream, fileName);
            try {
	            ZipArchive zipFile = new ZipArchive(outFile);
	            if (zipFile.isEncrypted()) {
		            zipFile.setPassword(password);
	            }
	            zipFile.extractAll(context.getFilesDir()+"/");
            } catch (CodedException e) {
                e.printStackTrace();
                return false;
            }
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected Void doInBackground(Void... voids) {
	    // The asset path doubles as the output file name, so the copy lands at filesDir/assetPath.
	    extracted = extractAsset(assetPath, password, assetPath);
	    return null;
    }

    public interface OnCompleteListener {
        public void onComplete();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

	    // progressDialog is created in onPreExecute, which AsyncTask runs before this.
	    progressDialog.dismiss();
	    if (extracted) {
		    callback.onComplete();
	    }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

	    progressDialog = new ProgressDialog(context);
	    progressDialog.setMessage("Please wait preparing data.....");
	    progressDialog.setCancelable(false);
	    progressDialog.show();
    }
}
