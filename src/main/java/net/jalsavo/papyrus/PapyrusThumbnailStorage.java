/*
 * Caches resized thumbnails as files in a directory. getThumbnailImageNamed writes a thumbnail
 * scaled by sizeAspectFill only when no file of that name exists yet, then decodes the file from
 * disk on every call.
 */
package net.jalsavo.papyrus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusThumbnailStorage {

	/**
	 * Created lazily by getDefaultStorage in a Thumbnails folder under the cache directory.
	 */
	private static PapyrusThumbnailStorage sDefaultStore;

	private String mBasePath;

	public PapyrusThumbnailStorage(String path) {
		mBasePath = path;
		// The directory is created here if missing, so later writes have a place to go.
		if (!BKFileManager.directoryExistsAtPath(path)) {
			BKFileManager.createDirectoryAtPath(path, true);
		}
	}

	private UIImage generateThumbnailWithImage(UIImage image, Size size) {
		Size imageSize = image.getSize();
		size = sizeAspectFill(size, imageSize);
		return image.getResizedImageWithSize(size, true);
	}

	public static PapyrusThumbnailStorage getDefaultStorage() {
		if (sDefaultStore == null) {
			String path = NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Thumbnails");
			sDefaultStore = new PapyrusThumbnailStorage(path);
		}
		return sDefaultStore;
	}

	private void saveThumbnailToPath(String path, UIImage image, Size size) {
		UIImage thumbnail = generateThumbnailWithImage(image, size);
		UIImage.writeToFile(thumbnail, path);
	}

	/**
	 * Scales imageSize to cover boundsSize while keeping its ratio: for bounds 300x100 and image
	 * 200x100, height 100 gives width 200, which is under 300, so the width becomes 300 and the
	 * height 150.
	 */
	public static Size sizeAspectFill(Size boundsSize, Size imageSize) {
		float aspectRatio = imageSize.width / imageSize.height;
		float height = boundsSize.height;
		float width = height * aspectRatio;
		if (width < boundsSize.width) {
			width = boundsSize.width;
			height = width / aspectRatio;
		}
		return new Size(width, height);
	}

	public UIImage getThumbnailImageNamed(String fileName, UIImage sourceImage, Size size) {
		// The name alone is the cache key, so a later call with another image or size returns the
		// first stored thumbnail.
		fileName = String.format("thumbnail_%s", fileName);
		String filePath = NSString.getStringByAppendingPathComponent(mBasePath, fileName);
		if (!BKFileManager.fileExistsAtPath(filePath)) {
			saveThumbnailToPath(filePath, sourceImage, size);
		}

		// 캐시된 이미지 로딩하기
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		BitmapDrawable drawable = new BitmapDrawable(BaseKit.getResources(), bitmap);
		// Returned at scale 1 and read from disk each time, with no in-memory cache.
		return new UIImage(drawable, 1);
	}
}
