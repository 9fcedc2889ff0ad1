/*
 * Rectangle covering a run of text, with that run's location, length and whether it is vertical.
 */
package net.jalsavo.sbml;

import net.jalsavo.basekit.graphics.Rect;

public class TextRect extends Rect {
	public long location;
	public long length;
	public boolean isVertical;

	public TextRect(float x, float y, float width, float height, long location, long length, boolean isVertical) {
		super(x, y, width, height);
		this.location = location;
		this.length = length;
		this.isVertical = isVertical;
	}
	
	@Override
	public boolean equals(java.lang.Object object) {
		if (object == this) {
			return true;
		}
		else if (object instanceof TextRect) {
			TextRect ref = (TextRect) object;
			// All seven fields must match exactly; the float coordinates are compared with ==.
			return x == ref.x && y == ref.y && width == ref.width && height == ref.height &&
					location == ref.location && length == ref.length && isVertical == ref.isVertical;
		}
		return super.equals(object);
	}

	/**
	 * End of the run, exclusive: location 10 with length 5 gives 15.
	 */
	public long getMaxRange() {
		return location + length;
	}

	/**
	 * Half-open range: location 10 and length 5 covers 10 through 14, so 15 is outside. A zero
	 * length never matches.
	 */
	public boolean isInRange(long location) {
		if (this.location <= location && (this.location + length) > location)
			return true;
		return false;
	}
}
