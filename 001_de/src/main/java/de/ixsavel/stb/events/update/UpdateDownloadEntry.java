/*
 * Pairs a source path, kept as a plain string, with a destination File. UpdateRequestEvent carries
 * an array of these, and toString prints both parts.
 */
package de.ixsavel.stb.events.update;

import java.io.File;

public class UpdateDownloadEntry {
    private String srcPath;
    private File dstFile;

    public UpdateDownloadEntry(String srcPath, File dstFile) {
        this.srcPath = srcPath;
        this.dstFile = dstFile;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public File getDstFile() {
        return dstFile;
    }

    @Override
    public String toString() {
        return "UpdateDownloadEntry{" +
            "srcPath=" + srcPath +
            ", dstFile=" + dstFile +
            '}';
    }
}
