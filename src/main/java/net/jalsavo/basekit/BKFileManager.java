/*
 * Static file-system helpers over java.io.File, each returning a boolean for success or a plain
 * value. Copy, move and remove recurse depth-first through directory trees and stop at the first
 * failing item, leaving earlier items done. The plural move and remove forms act on a directory's
 * children but keep the directory itself. Enumeration returns file paths relative to the starting
 * directory and leaves directories out.
 */
package net.jalsavo.basekit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BKFileManager {

    private static boolean copyItem(String srcPath, String dstPath) {
        // Streams in 1024-byte chunks. Any IOException, including a missing source, gives false,
        // and try-with-resources closes both streams even if the loop throws.
        try (InputStream in = new FileInputStream(srcPath);
             OutputStream out = new FileOutputStream(dstPath)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    public static boolean copyItemAtPath(String srcPath, String dstPath) {
        File file1 = new File(srcPath);
        File file2 = new File(dstPath);
        if (file1.isDirectory()) {
            // The destination directory is made before recursing so each child copy has a parent.
            // The mkdirs result is not checked.
            if (file2.exists() == false) {
                file2.mkdirs();
            }
            String[] children = file1.list();
            // Children are copied one at a time. The first failure stops the copy and leaves
            // already-copied items in place.
            for (String child : children) {
                if (copyItemAtPath(new File(file1, child).getPath(), new File(file2, child).getPath()) == false) {
                    return false;
                }
            }
        }
        else {
            // Missing parent directories of a file destination are created before the byte copy.
            if (file2.getParentFile().exists() == false) {
                file2.getParentFile().mkdirs();
            }
            if (copyItem(srcPath, dstPath) == false) {
                return false;
            }
        }
        return true;
    }

    public static boolean createDirectoryAtPath(String path, boolean withIntermediateDirectories) {
        // mkdirs also creates missing parents, while mkdir fails when the parent is absent. Both
        // return false if the directory already exists.
        if (withIntermediateDirectories) {
            return new File(path).mkdirs();
        }
        return new File(path).mkdir();
    }

    public static boolean createFileAtPath(String path, InputStream contents) {
        try {
            // createNewFile returns false when the path already exists, and any exception also
            // gives false.
            return new File(path).createNewFile();
        }
        catch (Exception e) {
            return false;
        }
    }

    public static boolean directoryExistsAtPath(String path) {
        return new File(path).isDirectory();
    }

    private static void enumerateItems(ArrayList<String> allItems, String basePath, String itemPath) {
        // A null itemPath marks the top call, so top-level names come back without a prefix.
        String targetPath = (itemPath != null) ? new File(basePath, itemPath).getPath() : basePath;
        String[] files = getContentsOfDirectoryAtPath(targetPath);
        // A null listing, which File.list gives for a non-directory or an unreadable one, is
        // treated as empty.
        for (String file : ArrayUtils.safeArray(files, new String[0])) {
            // Example: base "/a", item "b" and file "c.txt" give "b/c.txt".
            String relPath = (itemPath != null) ? new File(itemPath, file).getPath() : file;
            if (new File(targetPath, file).isDirectory()) {
                enumerateItems(allItems, basePath, relPath);
            }
            else {
                allItems.add(relPath);
            }
        }
    }

    public static ArrayList<String> enumerateItemsAtPath(String path) {
        ArrayList<String> allItems = new ArrayList<String>();
        enumerateItems(allItems, path, null);
        return allItems;
    }

    public static boolean fileExistsAtPath(String path) {
        return new File(path).exists();
    }

    public static String[] getContentsOfDirectoryAtPath(String path) {
        return new File(path).list();
    }

    public static byte[] getDataWithContentsOfFile(String path) {
        return NSData.getDataWithContentsOfFile(path);
    }

    public static HashMap<String,Object> getDictionaryWithContentsOfFile(String path) {
        return NSDictionary.getDictionaryWithContentsOfFile(path);
    }

    public static long getDirectorySizeAtPath(String path) {
        long size = 0;
        // listFiles returns null for a missing path or a plain file, so both give 0.
        File[] files = new File(path).listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                size += getDirectorySizeAtPath(file.getPath());
            }
            else {
                // Only file lengths are summed; directory entries add nothing themselves.
                size += file.length();
            }
        }
        return size;
    }

    public static long getFileSizeAtPath(String path) {
        // File.length returns 0 for a missing file.
        return new File(path).length();
    }

    public static Date getModifiedDateAtPath(String path) {
        File file = new File(path);
        // A missing path gives null instead of a date.
        if (file.exists()) {
            return new Date(file.lastModified());
        }
        return null;
    }

    public static String getStringWithContentsOfFile(String path) {
        return NSString.getStringWithContentsOfFile(path);
    }

    public static boolean isAbsolutePath(String path) {
        return new File(path).isAbsolute();
    }

    public static boolean moveItemAtPath(String srcPath, String dstPath) {
        File file1 = new File(srcPath);
        File file2 = new File(dstPath);
        // A directory is moved child by child, and only then is the emptied source removed. A
        // plain file is moved with a single rename.
        if (file1.isDirectory()) {
            if (file2.exists() == false) {
                file2.mkdirs();
            }
            String[] children = file1.list();
            for (String child : children) {
                if (moveItemAtPath(new File(file1, child).getPath(), new File(file2, child).getPath()) == false) {
                    return false;
                }
            }
            // By this point every child has moved, so this deletes only the empty source
            // directory.
            if (removeItemAtPath(srcPath) == false) {
                return false;
            }
        }
        else {
            if (file2.getParentFile().exists() == false) {
                file2.getParentFile().mkdirs();
            }
            // A failed rename stops the move and reports false.
            if (file1.renameTo(file2) == false) {
                return false;
            }
        }
        return true;
    }

    public static boolean moveItemsAtPath(String srcPath, String dstPath) {
        // Moves each child into dstPath and keeps srcPath itself. A missing srcPath lists as empty
        // and counts as success.
        String[] children = new File(srcPath).list();
        for (String child : ArrayUtils.safeArray(children, new String[0])) {
            if (moveItemAtPath(new File(srcPath, child).getPath(), new File(dstPath, child).getPath()) == false) {
                return false;
            }
        }
        return true;
    }

    public static boolean removeItemAtPath(String path) {
        File file = new File(path);
        // Children go first because File.delete fails on a non-empty directory.
        if (file.isDirectory()) {
            String[] children = file.list();
            for (String child : children) {
                if (removeItemAtPath(new File(file, child).getPath()) == false) {
                    return false;
                }
            }
        }
        // A missing path fails here, since delete returns false for it.
        if (file.delete() == false) {
            return false;
        }
        return true;
    }

    public static boolean removeItemsAtPath(String path) {
        // Empties the directory but keeps it. A missing path returns true.
        String[] children = new File(path).list();
        for (String child : ArrayUtils.safeArray(children, new String[0])) {
            if (removeItemAtPath(new File(path, child).getPath()) == false) {
                return false;
            }
        }
        return true;
    }
}
