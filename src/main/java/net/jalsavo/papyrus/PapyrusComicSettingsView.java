/*
 * Lays out the comic-reader settings panel for the given orientation, but only on phones. Other
 * devices keep the layout they already have. The content view is pinned to the bottom of the
 * panel. The turn-effect buttons get orientation-specific sizes, the turn-effect menu sits a fixed
 * margin above the content view's bottom, and the brightness slider is stacked directly on top of
 * the menu.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusComicSettingsView extends PapyrusBookSettingsView {
	
	public PapyrusComicSettingsView(Context context) {
		super(context);
	}
	
	public PapyrusComicSettingsView(Context context, Rect frame) {
		super(context, frame);
	}
	
	public PapyrusComicSettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PapyrusComicSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public void layoutWithOrientation(PapyrusBook.Orientation orientation) {
		boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);
		
		if (BaseKit.isPhone()) {
			{
				float x;
				float y;
				float w;
				float h;
				
				// contentView
				h = landscape ? DisplayUtils.DP2PX(144) : DisplayUtils.DP2PX(160);
				// Anchors the content view to the bottom edge, keeping its current x and width and
				// changing only its height.
				y = getBounds().height - h;
				x = getContentView().getOrigin().x;
				w = getContentView().getBounds().width;
				UIView.setViewFrame(x, y, w, h, getContentView());
			}
			
			float WIn = DisplayUtils.DP2PX(20);
			float HIn = DisplayUtils.DP2PX(10);
			
			for (UIButton button : getTurnEffectMenu().getButtons()) {
				// Buttons keep their current origin and only change size, so their positions
				// inside the menu are left as they were.
				float x = button.getOrigin().x;
				float y = button.getOrigin().y;
				float w = landscape ? DisplayUtils.DP2PX(52) : DisplayUtils.DP2PX(46);
				float h = landscape ? DisplayUtils.DP2PX(44) : DisplayUtils.DP2PX(52);
				button.setFrame(new Rect(x, y, w, h));
			}
			
			{
				float x;
				float y;
				float w;
				float h;
				
				// turnEffectMenu
				x = BKGeometry.centeredOffset(getContentView().getBounds().width - HIn, landscape ? DisplayUtils.DP2PX(320) : DisplayUtils.DP2PX(300), 2, HIn);
				// The menu bottom sits WIn above the content view's bottom. In portrait the
				// content is 160dp high, so y = 160 - (20 + 52) = 88dp. In landscape it is 144 -
				// (20 + 44) = 80dp.
				y = getContentView().getBounds().height - (WIn + (landscape ? DisplayUtils.DP2PX(44) : DisplayUtils.DP2PX(52)));
				w = landscape ? DisplayUtils.DP2PX(320) : DisplayUtils.DP2PX(300);
				h = landscape ? DisplayUtils.DP2PX(44) : DisplayUtils.DP2PX(52);
				getTurnEffectMenu().setFrame(new Rect(x, y, w, h));
				
				// brightnessSlider
				x = BKGeometry.centeredOffset(getContentView().getBounds().width - HIn, landscape ? DisplayUtils.DP2PX(320) : DisplayUtils.DP2PX(300), 2, HIn);
				// The slider's height equals the menu's y in both orientations (88dp or 80dp), so
				// the slider fills the content view from its top down to the menu.
				y = getTurnEffectMenu().getOrigin().y - (landscape ? DisplayUtils.DP2PX(80) : DisplayUtils.DP2PX(88));
				w = landscape ? DisplayUtils.DP2PX(320) : DisplayUtils.DP2PX(300);
				h = landscape ? DisplayUtils.DP2PX(80) : DisplayUtils.DP2PX(88);
				getBrightnessSlider().setFrame(new Rect(x, y, w, h));
			}
		}
	}
}
