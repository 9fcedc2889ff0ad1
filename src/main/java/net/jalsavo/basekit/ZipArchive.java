/*
 * Static zip4j wrappers that return true on success and false after printing the exception. One
 * adds a path to an archive using DEFLATE at the FASTER level with the root-folder flag off. The
 * other extracts every entry to a destination directory.
 */
package net.jalsavo.basekit;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

public class ZipArchive {
    public static boolean createZipFileAtPath(String zipFilePath, String filePath) {
        try {
            ZipFile zipFile = new ZipFile(zipFilePath);
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
            zipParameters.setCompressionLevel(CompressionLevel.FASTER);
            zipParameters.setIncludeRootFolder(false);
            zipFile.addFile(new File(filePath), zipParameters);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean unzipFileAtPath(String zipFilePath, String destinationPath) {
        try {
            ZipFile zipFile = new ZipFile(zipFilePath);
            zipFile.extractAll(destinationPath);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
