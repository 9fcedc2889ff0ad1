/*
 * Lists the image files under a base directory for the image registry. It creates the directory if
 * it is missing, then walks it recursively and collects each file path relative to the base path.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.basekit.ArrayUtils;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.NSString;

public class PapyrusFileImageRegistry extends PapyrusImageRegistry {

    public PapyrusFileImageRegistry(String basePath) {
        super(basePath);
    }

    /**
     * An entry whose extension is empty or not an accepted image extension is treated as a
     * subdirectory and descended into. Example: Images/icons/a.png is added as icons/a.png.
     */
    private void enumerateImageFiles(ArrayList<String> filePaths, String basePath, String directoryName) {
        String directoryPath = (directoryName != null) ? NSString.getStringByAppendingPathComponent(basePath, directoryName) : basePath;
        String[] filenames = BKFileManager.getContentsOfDirectoryAtPath(directoryPath);
        ArrayList<String> availableExtensions = getAvailableExtensions();
        // A null listing, as for an entry that is not a directory, becomes an empty array, which
        // ends that branch of the recursion.
        for (String filename : ArrayUtils.safeArray(filenames, new String[0])) {
            String path = filename;
            String ext = NSString.getPathExtension(filename).toLowerCase();
            if (directoryName != null) {
                path = NSString.getStringByAppendingPathComponent(directoryName, filename);
            }
            if (ext.length() == 0 || availableExtensions.contains(ext) == false) {
                enumerateImageFiles(filePaths, basePath, path);
            } else {
                filePaths.add(path);
            }
        }
    }

    @Override
    public ArrayList<String> enumerateImageFiles() {
        ArrayList<String> filePaths = new ArrayList<String>();
        // The base directory is created with intermediate directories, so a fresh install
        // enumerates an empty list instead of failing.
        if (!BKFileManager.directoryExistsAtPath(getBasePath())) {
            BKFileManager.createDirectoryAtPath(getBasePath(), true);
        }
        enumerateImageFiles(filePaths, getBasePath(), null);
        return filePaths;
    }
}
