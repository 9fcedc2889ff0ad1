/*
 * Reads an encrypted file from the app assets and decrypts it with the given key. The result can
 * then be turned into an image or a string. Both helpers go through getDataWithContentsOfFile, so
 * a missing asset, or a decryption that returns null, gives null from every method.
 */
package net.jalsavo.papyrus;

import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;

public class PapyrusAssetEncryptedData extends PapyrusEncryptedData
{
    //------------------------------------------------------------------------------------------------
    // Class methods.
    //------------------------------------------------------------------------------------------------
    public static byte[] getDataWithContentsOfFile(String path, byte[] key) {
        byte[] data = BKAssetManager.getDataWithContentsOfFile(path);
        if(data != null) {
            // decryptComplexData is inherited from PapyrusEncryptedData, and its result is
            // returned unchanged.
            return decryptComplexData(data, key);
        }
        return null;
    }

    public static UIImage getImageWithContentsOfFile(String path, byte[] key) {
        byte[] data = getDataWithContentsOfFile(path, key);
        if(data != null) {
            // The extension of the asset path, for example png for cover.png, is passed along with
            // the decrypted bytes.
            String ext = NSString.getPathExtension(path);
            return UIImage.getImageWithPresentation(data, ext);
        }
        return null;
    }

    public static String getStringWithContentsOfFile(String path, byte[] key) {
        byte[] data = getDataWithContentsOfFile(path, key);
        if(data != null) {
            return NSString.getStringWithData(data);
        }
        return null;
    }
}
