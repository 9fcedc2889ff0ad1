/*
 * Serves Papyrus resources from a base directory, optionally decrypting files with a cipher key.
 * Paths are built from the base path, or from a subdirectory under it, and lookups return null
 * when the file does not exist. Images are resolved through a PapyrusFileImageRegistry over the
 * Images subdirectory, which picks a file and scale; the loader then reads the file, decrypting it
 * when a key is set, and adjusts the scale or size to match.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusFileResourceLoader extends PapyrusResourceLoader {

    private String mBasePath;
    private PapyrusFileImageRegistry mImageRegistry;
    /**
     * When null, every read is plain; otherwise most reads go through the header-based decryption.
     */
    private byte[] mCipherKey;

    public PapyrusFileResourceLoader(String basePath) {
        this(basePath, null);
    }

    public PapyrusFileResourceLoader(String basePath, byte[] cipherKey) {
        mBasePath = basePath;
        mCipherKey = cipherKey;
        // The registry is built during construction, so getImagePath depends on mBasePath being
        // set first.
        mImageRegistry = new PapyrusFileImageRegistry(getImagePath());
    }

    @Override
    public void discardCaches() {
        // Deletes the whole image directory and replaces the registry with a fresh one over the
        // same path.
        String imagePath = mImageRegistry.getBasePath();
        BKFileManager.removeItemAtPath(imagePath);
        mImageRegistry = new PapyrusFileImageRegistry(imagePath);
    }

    @Override
    public byte[] getDataWithContentsOfFile(String filePath) {
        byte[] data = null;
        // Paths outside the base directory are not read and give null.
        if (NSString.hasPrefix(filePath, mBasePath)) {
            // Files with the bon extension are always read as plain, even when a key is set.
            if (mCipherKey != null && NSString.getPathExtension(filePath).equals("bon") == false) {
                data = PapyrusFileEncryptedData.getDataWithContentsOfFile(filePath, mCipherKey);
            } else {
                data = BKFileManager.getDataWithContentsOfFile(filePath);
            }
        }
        return data;
    }

    public String getImagePath() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "Images");
    }

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        return mImageRegistry;
    }

    public UIImage getImageWithContentsOfFile(String filePath) {
        UIImage image;
        // Unlike the data and string readers, image reads have no prefix check and no bon
        // exemption.
        if (mCipherKey != null) {
            image = PapyrusFileEncryptedData.getImageWithContentsOfFile(filePath, mCipherKey);
        } else {
            image = UIImage.getImageWithContentsOfFile(filePath);
        }
        return image;
    }

    @Override
    public String getResourcePathWithName(String resourceName) {
        String filePath = NSString.getStringByAppendingPathComponent(mBasePath, resourceName);
        if (!BKFileManager.fileExistsAtPath(filePath)) filePath = null;
        return filePath;
    }

    @Override
    public String getResourcePathWithName(String resourceName, String subDirectory) {
        String parentPath = NSString.getStringByAppendingPathComponent(mBasePath, subDirectory);
        String filePath = NSString.getStringByAppendingPathComponent(parentPath, resourceName);
        if (!BKFileManager.fileExistsAtPath(filePath)) filePath = null;
        return filePath;
    }

    @Override
    public Uri getResourceURLWithName(String resourceName) {
        String filePath = NSString.getStringByAppendingPathComponent(mBasePath, resourceName);
        Uri fileURL = null;
        if (BKFileManager.fileExistsAtPath(filePath)) {
            fileURL = NSURL.getFileURLWithPath(filePath);
        }
        return fileURL;
    }

    @Override
    public Uri getResourceURLWithName(String resourceName, String subDirectory) {
        String parentPath = NSString.getStringByAppendingPathComponent(mBasePath, subDirectory);
        String filePath = NSString.getStringByAppendingPathComponent(parentPath, resourceName);
        Uri fileURL = null;
        if (BKFileManager.fileExistsAtPath(filePath)) {
            fileURL = NSURL.getFileURLWithPath(filePath);
        }
        return fileURL;
    }

    @Override
    public String getStringWithContentsOfFile(String filePath) {
        String string = null;
        if (NSString.hasPrefix(filePath, mBasePath)) {
            if (mCipherKey != null && !NSString.getPathExtension(filePath).equals("bon")) {
                string = PapyrusFileEncryptedData.getStringWithContentsOfFile(filePath, mCipherKey);
            } else {
                string = BKFileManager.getStringWithContentsOfFile(filePath);
            }
        }
        return string;
    }

    @Override
    public UIImage loadImageNamed(String imageName, boolean landscape, boolean hiRes) {
        UIImage image;
        PapyrusImageSpec imageSpec = mImageRegistry.selectImageNamed(imageName, landscape, hiRes);
        if (imageSpec != null) {
            String filePath = NSString.getStringByAppendingPathComponent(mImageRegistry.getBasePath(), imageSpec.fileName);
            image = getImageWithContentsOfFile(filePath);
            // The image is rewrapped when its scale differs from the one the registry chose for
            // the file.
            if (image != null && image.getScale() != imageSpec.scale) {
                image = new UIImage(image.getDrawable(), imageSpec.scale);
            }
        } else {
            image = null;
        }
        return image;
    }

    @Override
    public Size getSizeForImageNamed(String imageName, boolean landscape, boolean hiRes) {
        Size size;
        PapyrusImageSpec imageSpec = mImageRegistry.selectImageNamed(imageName, landscape, hiRes);
        if (imageSpec != null) {
            String filePath = NSString.getStringByAppendingPathComponent(mImageRegistry.getBasePath(), imageSpec.fileName);
            // Reads the size from the image header first. If that yields 0 by 0, the full image is
            // loaded and its size converted to the spec scale: for example, 100 points at scale 2
            // with spec scale 1 gives 200.
            size = UIImage.decodeImageSizeForPath(filePath, imageSpec.scale);
            if (EmptySizeTest.isSizeEqual(0.0F, 0.0F, size)) {
                UIImage image = getImageWithContentsOfFile(filePath);
                if (image != null) {
                    float width = image.getSize().width * image.getScale() / imageSpec.scale;
                    float height = image.getSize().height * image.getScale() / imageSpec.scale;
                    size = new Size(width, height);
                }
            }
        } else {
            // An unknown image name gives 0 by 0, not null.
            size = new Size(0, 0);
        }
        return size;
    }

    @Override
    public PapyrusImageSpec selectImageNamed(String imageName, boolean landscape, boolean hiRes) {
        return mImageRegistry.selectImageNamed(imageName, landscape, hiRes);
    }
}
