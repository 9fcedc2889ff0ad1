/*
 * Reads a whole file and decrypts it with decryptComplexData, whose header layout the file must
 * follow. The string and image readers build on the byte reader and return null when the file
 * could not be read.
 */
package net.jalsavo.papyrus;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;

public class PapyrusFileEncryptedData extends PapyrusEncryptedData {

    public static byte[] getDataWithContentsOfFile(String filePath, byte[] cipherKey) {
        byte[] encryptedData = BKFileManager.getDataWithContentsOfFile(filePath);
        byte[] data = null;
        if (encryptedData != null) {
            // Files on disk use the header format, not the padded whole-buffer format that
            // decryptData expects.
            data = decryptComplexData(encryptedData, cipherKey);
        }
        return data;
    }

    public static UIImage getImageWithContentsOfFile(String filePath, byte[] cipherKey) {
        UIImage image = null;
        byte[] imageData = getDataWithContentsOfFile(filePath, cipherKey);
        if (imageData != null) {
            // The file's own extension is passed to the decoder along with the decrypted bytes.
            String imageExt = NSString.getPathExtension(filePath);
            image = UIImage.getImageWithPresentation(imageData, imageExt);
        }
        return image;
    }

    public static String getStringWithContentsOfFile(String filePath, byte[] cipherKey) {
        String string = null;
        byte[] data = getDataWithContentsOfFile(filePath, cipherKey);
        if (data != null) {
            string = NSString.getStringWithData(data);
        }
        return string;
    }
}
