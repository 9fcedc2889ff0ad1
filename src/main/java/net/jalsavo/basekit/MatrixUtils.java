/*
 * Scales a content size to take on the boundary size's aspect ratio, either fitting inside the
 * content size or covering it, depending on the content mode.
 */
package net.jalsavo.basekit;

import android.graphics.Matrix;

import net.jalsavo.basekit.graphics.Size;

public class MatrixUtils {

	private static Size getScaledSize(Size size, Size boundaryViewSize, UIView.UIViewContentMode contentMode) {
		if (contentMode == UIView.UIViewContentMode.FIT) {
			return getSizeAspectFit(size, boundaryViewSize);
		}
		if (contentMode == UIView.UIViewContentMode.FILL) {
			return getSizeAspectFill(size, boundaryViewSize);
		}
		// Any mode other than FIT or FILL returns the content size unchanged.
		return size;
	}

	/**
	 * Keeps the height and sets the width from the boundary ratio, then keeps the width instead if
	 * that came out narrower. Example: size 200x100 with boundary 100x100 gives 100x100, which is
	 * too narrow, so the result is 200x200.
	 */
	private static Size getSizeAspectFill(Size size, Size otherSize) {
		float aspectRatio = otherSize.width / otherSize.height;
		Size sizeAspectFill = new Size(size.height * aspectRatio, size.height);
		if (sizeAspectFill.width < size.width) {
			sizeAspectFill = new Size(size.width, size.width / aspectRatio);
		}
		return sizeAspectFill;
	}

	private static Size getSizeAspectFit(Size size, Size otherSize) {
		float aspectRatio = otherSize.width / otherSize.height;
		Size sizeAspectFit = new Size(size.height * aspectRatio, size.height);
		if (sizeAspectFit.width > size.width) {
			sizeAspectFit = new Size(size.width, size.width / aspectRatio);
		}
		return sizeAspectFit;
	}

	public static void setContentMode(Matrix m, Size contentSize, Size boundaryViewSize, UIView.UIViewContentMode contentMode) {
		Size scaledSize = getScaledSize(contentSize, boundaryViewSize, contentMode);
	}

}
