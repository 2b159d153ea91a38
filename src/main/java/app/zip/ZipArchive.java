package app.zip;

import app.errors.CodedException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;

/**
 * A zip file on disk, read through zip4j. Every zip4j failure is rethrown as CodedException.
 */
public class ZipArchive {

    private final ZipFile zipFile;

    public ZipArchive(File file) throws CodedException {
        // The caller passes the result of a copy that may have failed, so a null file is reported
        // like any other failure instead of as zip4j's IllegalArgumentException.
        if (file == null) {
            throw new CodedException("zip file is null");
        }
        zipFile = new ZipFile(file);
    }

    public boolean isEncrypted() throws CodedException {
        try {
            return zipFile.isEncrypted();
        } catch (ZipException e) {
            throw new CodedException(e);
        }
    }

    public void setPassword(String password) {
        zipFile.setPassword(password.toCharArray());
    }

    public void extractAll(String destination) throws CodedException {
        try {
            zipFile.extractAll(destination);
        } catch (ZipException e) {
            throw new CodedException(e);
        }
    }
}
