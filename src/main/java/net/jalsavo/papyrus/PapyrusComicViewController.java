/*
 * Comic book controller that picks the tablet or phone menu layout XML, uses the Comic theme and
 * reports that it does not reload when settings change.
 */
package net.jalsavo.papyrus;

import net.jalsavo.basekit.BaseKit;

public class PapyrusComicViewController extends PapyrusBookViewController {
    @Override
    public String getThemeForBook() {
        return "Comic";
    }

    @Override
    public String getXmlName() {
        // 아이폰만 독립적으로 다른 메뉴를 보여주고 싶다면 이렇게 해준다.
        if (BaseKit.isTablet()) {
            return "comicview_controller_tablet";
        } else {
            return "comicview_controller_phone";
        }
    }

    @Override
    public boolean reloadsWhenChangeSettings() {
        return false;
    }
}
