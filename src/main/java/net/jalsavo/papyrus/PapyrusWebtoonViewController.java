package net.jalsavo.papyrus;

import net.jalsavo.basekit.BKBookView;
import net.jalsavo.basekit.BaseKit;

public class PapyrusWebtoonViewController extends PapyrusBookViewController {
    //-------------------------------------------------------------------------
    // MARK: - Load UI
    //-------------------------------------------------------------------------

    @Override
    public String getThemeForBook()
    {
        // This theme name is returned for every book shown by this controller.
        return "Webtoon";
    }

    @Override
    public String getXmlName()
    {
        // The layout resource is chosen by device class: one file for tablets, one for phones.
        return BaseKit.isTablet() ? "webtoonview_controller_tablet" : "webtoonview_controller_phone";
    }

    //-------------------------------------------------------------------------
    // MARK: - Book Settings
    //-------------------------------------------------------------------------

    @Override
    public boolean reloadsWhenChangeSettings()
    {
        // Changing settings does not reload the book for this controller.
        return false;
    }

    //-------------------------------------------------------------------------
    // MARK: - BKBookView.Delegate
    //-------------------------------------------------------------------------

    @Override
    public void bookViewDidReachBeginOfFirstPage(BKBookView bookView)
    {
        // 활성화된 UI 요소가 있으면 숨기고, 없으면 툴바와 상태바를 표시
        if (hasActiveUserInterfaceElements())
            hideAllUserInterfaceElementsAnimated(true);
        else {
            setToolbarVisible(true, true);
            setStatusBarVisible(true, true);
        }
        // 보이는 객체를 일시 정지하거나 재개
        suspendOrResumeVisibleObjects();
    }

    @Override
    public void bookViewDidReachEndOfLastPage(BKBookView bookView)
    {
        // 활성화된 UI 요소가 있으면 숨기고, 없으면 툴바와 상태바를 표시
        if (hasActiveUserInterfaceElements())
            hideAllUserInterfaceElementsAnimated(true);
        else {
            setToolbarVisible(true, true);
            setStatusBarVisible(true, true);
        }
        // 보이는 객체를 일시 정지하거나 재개
        suspendOrResumeVisibleObjects();
    }
}
