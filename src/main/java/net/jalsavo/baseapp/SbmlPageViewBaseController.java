/*
 * Sub view controller for a scroll page of SBML content: it picks the tablet or phone layout name
 * and, once the view has loaded, makes itself the delegate of the scroll view held in mSbmlView.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;

public class SbmlPageViewBaseController extends SubViewController {

    private PapyrusSbmlScrollView mSbmlView;

    public SbmlPageViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public String getXmlName() {
        return (BaseKit.isTablet() ? "sbmlpageview_controller_tablet" : "sbmlpageview_controller_phone");
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        // mSbmlView has to be set through setSbmlView before this runs, since it is dereferenced
        // here.
        mSbmlView.setDelegate(this);
    }

    public PapyrusSbmlScrollView getSbmlView() {
        return mSbmlView;
    }

    public void setSbmlView(PapyrusSbmlScrollView sbmlView) {
        mSbmlView = sbmlView;
    }

}
