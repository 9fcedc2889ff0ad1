/*
 * Loads resources for this layer from app assets under a base path, and optionally decrypts them
 * with a cipher key. The key decides once, for every byte, string and image read, whether
 * PapyrusAssetEncryptedData or the plain asset helpers do the reading. Path and URI lookups join
 * the base path, an optional subpath and the name, and return null unless that asset exists. Image
 * requests go through a registry rooted at the "Images" folder under the base path. The registry
 * picks a spec by name, orientation and resolution, and the file that spec names is then read or
 * measured.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.AssetUtils;
import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusAssetResourceLoader extends PapyrusResourceLoader {
	private String mBasePath;
	/**
	 * A null key means plain asset reads; a non-null key routes every content read through
	 * decryption with this key.
	 */
	private byte[] mCipherKey;
	private PapyrusAssetImageRegistry mImageRegistry;
	
	public PapyrusAssetResourceLoader(String basePath) {
		this(basePath, null);
	}
	
	public PapyrusAssetResourceLoader(String basePath, byte[] cipherKey) {
		mBasePath = basePath;
		mCipherKey = cipherKey;
		// getImagePath() reads mBasePath, so that field must be assigned before this line; the
		// registry's root is fixed here and does not follow later changes.
		mImageRegistry = new PapyrusAssetImageRegistry(this.getImagePath());
	}

	@Override
	public byte[] getDataWithContentsOfFile(String fileName) {
		if (mCipherKey != null)
			return PapyrusAssetEncryptedData.getDataWithContentsOfFile(fileName, mCipherKey);
		else
			return BKAssetManager.getDataWithContentsOfFile(fileName);
	}

	public String getImagePath() {
		return NSString.getStringByAppendingPathComponent(mBasePath, "Images");
	}

	@Override
	public PapyrusImageRegistry getImageRegistry() {
		return mImageRegistry;
	}

	public UIImage getImageWithContentsOfFile(String imagePath) {
		if (mCipherKey != null)
			return PapyrusAssetEncryptedData.getImageWithContentsOfFile(imagePath, mCipherKey);
		else
			return AssetUtils.getImageWithContentsOfFile(imagePath);
	}

	@Override
	public String getResourcePathWithName(String name) {
		String filePath = NSString.getStringByAppendingPathComponent(mBasePath, name);
		if (BKAssetManager.fileExistsAtPath(filePath))
			return filePath;
		// A missing asset yields null rather than an unchecked path, so callers must handle null.
		return null;
	}

	@Override
	public String getResourcePathWithName(String name, String subpath) {
		// The lookup path is built in order base, subpath, name; only its existence is checked,
		// not its contents.
		String basePath = NSString.getStringByAppendingPathComponent(mBasePath, subpath);
		String filePath = NSString.getStringByAppendingPathComponent(basePath, name);
		if (BKAssetManager.fileExistsAtPath(filePath))
			return filePath;
		return null;
	}

	@Override
	public Uri getResourceURLWithName(String name) {
		String filePath = NSString.getStringByAppendingPathComponent(mBasePath, name);
		if (BKAssetManager.fileExistsAtPath(filePath))
			return BKAssetManager.getFileURLAtPath(filePath);
		return null;
	}

	@Override
	public Uri getResourceURLWithName(String name, String subpath) {
		String basePath = NSString.getStringByAppendingPathComponent(mBasePath, subpath);
		String filePath = NSString.getStringByAppendingPathComponent(basePath, name);
		if (BKAssetManager.fileExistsAtPath(filePath))
			return BKAssetManager.getFileURLAtPath(filePath);
		return null;
	}

	@Override
	public String getStringWithContentsOfFile(String fileName) {
		if (mCipherKey != null)
			return PapyrusAssetEncryptedData.getStringWithContentsOfFile(fileName, mCipherKey);
		else
			return BKAssetManager.getStringWithContentsOfFile(fileName);
	}

	@Override
	public UIImage loadImageNamed(String name, boolean landscape, boolean hiRes) {
		PapyrusImageSpec imageSpec = mImageRegistry.selectImageNamed(name, landscape, hiRes);
		if (imageSpec != null) {
			// The spec's file name is relative to the registry's base path, not to mBasePath.
			String fileName = NSString.getStringByAppendingPathComponent(mImageRegistry.getBasePath(), imageSpec.fileName);
			UIImage image = this.getImageWithContentsOfFile(fileName);
			if (image != null) {
				// The decoded image may carry a different scale than the registry promised, so it
				// is rewrapped to report the spec's scale and keep its point size consistent.
				if (image.getScale() != imageSpec.scale)
					image = new UIImage(image.getDrawable(), imageSpec.scale);
				return image;
			}
		}
		return null;
	}

	@Override
	public PapyrusImageSpec selectImageNamed(String name, boolean landscape, boolean hiRes) {
		return mImageRegistry.selectImageNamed(name, landscape, hiRes);
	}

	/* (non-Javadoc)
	 * @see net.jalsavo.papyrus.PapyrusResourceLoader#getSizeForImageNamed(java.lang.String, boolean, boolean)
	 */
	@Override
	public Size getSizeForImageNamed(String name, boolean landscape, boolean hiRes) {
		// The zero size is returned when no spec matches or when neither header decoding nor a
		// full load gives a result.
		Size size = new Size(0.0F, 0.0F);
		PapyrusImageSpec imageSpec = mImageRegistry.selectImageNamed(name, landscape, hiRes);
		if (imageSpec != null) {
			String imagePath = NSString.getStringByAppendingPathComponent(mImageRegistry.getBasePath(), imageSpec.fileName);
			size = AssetUtils.decodeImageSizeForPath(imagePath, imageSpec.scale);
			// the size could not be decoded from the file header, so load the image itself
			if (EmptySizeTest.isSizeEqual(0.0F, 0.0F, size)) {
				UIImage image = this.getImageWithContentsOfFile(imagePath);
				if (image != null) {
					// The size is converted from the loaded scale to the spec's scale; for
					// example, width 100 at scale 1 with spec scale 2 gives 100 * 1 / 2 = 50.
					float width = image.getSize().width * image.getScale() / imageSpec.scale;
					float height = image.getSize().height * image.getScale() / imageSpec.scale;
					size = new Size(width, height);
				}
			}
		}
		return size;
	}
}
