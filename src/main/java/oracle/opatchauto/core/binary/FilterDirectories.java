package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts only directories, so File.listFiles gives the sub-directories of a parent location.
 */
public class FilterDirectories implements FileFilter {

    public FilterDirectories() {
    }

    public boolean accept(File file) {
        return file.isDirectory();
    }
}
