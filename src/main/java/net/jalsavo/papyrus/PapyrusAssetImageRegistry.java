/*
 * Lists image files in the app assets under the registry's base path, walking subfolders
 * recursively. Each result is a path relative to the base path. An item counts as an image when
 * its lowercase extension is one of the registry's available extensions.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.basekit.ArrayUtils;
import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.NSString;

public class PapyrusAssetImageRegistry extends PapyrusImageRegistry
{
    //------------------------------------------------------------------------------------------------
    // Constructors.
    //------------------------------------------------------------------------------------------------
    public PapyrusAssetImageRegistry(String basePath) {
        super(basePath);
    }

    //------------------------------------------------------------------------------------------------
    // Loading.
    //------------------------------------------------------------------------------------------------
    private void enumerateImageFiles(ArrayList<String> imageFiles, String basePath, String currentPath) {
        // currentPath is relative to basePath and is null at the top level, so the folder listed
        // is either basePath or basePath/currentPath.
        String directoryPath = basePath;
        String[] itemPaths;
        ArrayList<String> imageExtensions;

        if(currentPath != null) {
            directoryPath = NSString.getStringByAppendingPathComponent(directoryPath, currentPath);
        }
        itemPaths = ArrayUtils.safeArray(BKAssetManager.getContentsOfDirectoryAtPath(directoryPath), new String[0]);
        imageExtensions = PapyrusImageRegistry.getAvailableExtensions();

        for(String itemPath : itemPaths) {
            // The extension is lowercased before matching, so photo.PNG matches when png is in the
            // available list.
            String itemExtension = NSString.getPathExtension(itemPath).toLowerCase();
            if(currentPath != null) {
                itemPath = NSString.getStringByAppendingPathComponent(currentPath, itemPath);
            }

            // Every item without a listed image extension, including non-image files, is recursed
            // into as though it were a folder. Recursion stops where a listing yields no entries.
            if(itemExtension.length() != 0 && imageExtensions.contains(itemExtension)) {
                imageFiles.add(itemPath);
            }
            else {
                this.enumerateImageFiles(imageFiles, basePath, itemPath);
            }
        }
    }

    public ArrayList<String> enumerateImageFiles() {
        ArrayList<String> imageFiles = new ArrayList<String>();
        // Starts at the base path with no relative folder. For example, base/a.png and
        // base/sub/b.jpg yield a.png and sub/b.jpg.
        this.enumerateImageFiles(imageFiles, this.getBasePath(), null);
        return imageFiles;
    }
}
