/*
 * Checks error paths of asset unpacking. A damaged zip surfaces as a CodedException.
 * CopyAssetsTask, given an asset that is not a zip or does not exist, closes its progress dialog
 * and never runs its completion callback.
 */
package com.minebex.beforeaftercollageedit;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.collage.CopyAssetsTask;
import app.errors.CodedException;
import app.zip.ZipArchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class CopyAssetsTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aBrokenZipIsReportedAsACodedException() throws Exception {
        File broken = folder.newFile("broken.zip");
        // The file begins with the zip local-header signature followed by plain text, so only its
        // first bytes look like a zip.
        Files.write(broken.toPath(), "PK\3\4 not really a zip".getBytes());
        ZipArchive zip = new ZipArchive(broken);
        assertThrows(CodedException.class, zip::isEncrypted);
        assertThrows(CodedException.class, () -> zip.extractAll(folder.newFolder().getPath()));
    }

    @Test
    public void anAssetThatIsNotAZipOrIsMissingClosesTheDialogWithoutCompleting() throws Exception {
        TestDevice.addExternalStorage();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Uses an array so the lambda can count, since captured locals must be effectively final.
        int[] completed = {0};
        // One asset exists but is HTML, and the other is not there at all.
        for (String asset : new String[]{"JIT_privacypolicy.html", "missing.zip"}) {
            new CopyAssetsTask(activity, asset, "pwd", () -> completed[0]++).execute();
            Dialog progress = ShadowDialog.getLatestDialog();
            // Runs the task's background and posted work, so the dialog has had every chance to
            // close before it is checked.
            TestDevice.finishBackgroundWork();
            assertFalse(progress.isShowing());
        }
        assertEquals(0, completed[0]);
    }
}
