/*
 * A store view that keeps a stack of detail views and a queue of container views waiting to
 * reload, plus detail container, dim and cover views handed in from outside. Setting a display
 * unit picks a module loader for it and saves the unit's environment, which didResume later writes
 * back to the display unit. getResourceLoader prefers that module loader and falls back to the
 * catalog's loader. Descendant views find this view by walking up their parent chain.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreNavigationView extends StoreBaseView
{
    //region Attributes
    
    private ArrayList<StoreDetailBaseView> mDetailStack;
    /**
     * Reload queue with no duplicates; scheduleToReloadView inserts at index 0, so the most
     * recently scheduled view is reloaded first.
     */
    private ArrayList<ContainerObjectView> mViewsToReload;
    
    private UIView mDetailContainer;
    private BKView mDimView;
    private UIView mCoverView;
    
    /**
     * Environment taken from the display unit in setDisplayUnit; it stays null until a display
     * unit has been set.
     */
    private HashMap<String,Object> mLastEnvironment;
    
    private SubViewController.SubViewOrientation mOrientation;
    
    //endregion
    
    //region Creating a View
    
    public StoreNavigationView(Context context) {
        super(context);
    }
    
    public StoreNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public StoreNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    public StoreNavigationView(Context context, Rect frame)
    {
        super(context, frame);
    }
    
    @Override
    public void initAttributes()
    {
        super.initAttributes();
        
        mDetailStack = new ArrayList<>();
        mViewsToReload = new ArrayList<>();
    }
    
    @Override
    public void release()
    {
        super.release();
    }
    
    //endregion
    
    //region Navigation View
    
    public static StoreNavigationView getContainerViewForDescendant(View view)
    {
        // The search starts at the direct parent, so the view passed in is never returned itself;
        // the nearest enclosing StoreNavigationView wins, or null if there is none.
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof StoreNavigationView)
                return (StoreNavigationView) parent;
            parent = parent.getParent();
        }
        return null;
    }
    
    //endregion
    
    //region Reloading Data
    
    public void cancelReloadingView(ContainerObjectView view)
    {
        if (mViewsToReload.contains(view))
            mViewsToReload.remove(view);
    }

    public void scheduleToReloadView(ContainerObjectView view)
    {
        if (mViewsToReload.contains(view) == false)
            mViewsToReload.add(0, view);
    }
    
    public void reloadScheduledViews()
    {
        // Iterating a copy lets the queue change during reloadData without breaking the loop; the
        // queue itself is not emptied here, so entries stay until canceled or reset.
        ArrayList<ContainerObjectView> reloadedSet = new ArrayList<ContainerObjectView>(mViewsToReload);
        for (ContainerObjectView view : reloadedSet) {
            // Views that are not activated are skipped but remain queued for a later call.
            if (view.isActivated()) {
                view.disappearSubviews();
                view.reloadData();
            }
        }
    }
    
    @Override
    public void didResume()
    {
        super.didResume();
        
        // Restore the environment captured when the display unit was set.
        getDisplayUnit().setEnvironment(mLastEnvironment);
    }
    
    //endregion
    
    //region Hooks
    
    public void resetSubviews()
    {
        super.resetSubviews();
        
        // Runs after the parent reset and drops every pending reload.
        mViewsToReload.clear();
    }
    
    //endregion
    
    //region Accessing Properties
    
    public boolean usesModuleLoader()
    {
        // Because this returns true, setDisplayUnit fetches a module loader on every call unless a
        // subclass overrides it.
        return true;
    }
    
    public ArrayList<StoreDetailBaseView> getDetailStack() {
        return mDetailStack;
    }
    
    public UIView getDetailContainer() {
        return mDetailContainer;
    }
    
    public void setDetailContainer(UIView detailContainer) {
        this.mDetailContainer = detailContainer;
    }
    
    public void setDimView(BKView dimView) {
        mDimView = dimView;
    }
    
    public BKView getDimView() {
        return mDimView;
    }
    
    public UIView getCoverView() {
        return mCoverView;
    }
    
    public void setCoverView(UIView mCoverView) {
        this.mCoverView = mCoverView;
    }
    
    public void setOrientation(SubViewController.SubViewOrientation orientation) {
        mOrientation = orientation;
    }
    
    public SubViewController.SubViewOrientation getOrientation() {
        return mOrientation;
    }
    
    private PapyrusResourceLoader mModuleLoader;
    
    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog)
    {
        super.setDisplayUnit(displayUnit, catalog);
        
        if (usesModuleLoader()) {
            // When usesModuleLoader returns false, the loader from an earlier display unit is
            // kept, not cleared.
            mModuleLoader = getModuleLoaderForDisplayUnit(displayUnit);
        }

        mLastEnvironment = displayUnit.getEnvironment();
    }
    
    @Override
    public PapyrusResourceLoader getResourceLoader()
    {
        // A null module loader falls back to the catalog's loader, so getCatalog must be available
        // by then.
        return mModuleLoader != null ? mModuleLoader : getCatalog().getResourceLoader();
    }
    
    //endregion
}
