package net.jalsavo.basekit;

import java.io.File;

import je.a_2;

import re.l_2;

public class ZipArchive {
    public static boolean createZipFileAtPath(String zipFilePath, String filePath) {
        try {
            a_2 zipFile = new a_2(zipFilePath);
            l_2 zipParameters = new l_2();
            zipParameters.a = 2;
            zipParameters.b = 3;
            zipParameters.i = false;
            zipFile.a(new File(filePath), zipParameters);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean unzipFileAtPath(String zipFilePath, String destinationPath) {
        try {
            a_2 zipFile = new a_2(zipFilePath);
            zipFile.b(destinationPath);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
