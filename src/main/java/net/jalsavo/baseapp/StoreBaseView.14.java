package net.jalsavo.baseapp;

import java.util.HashMap;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.JSObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;

public class StoreBaseView extends BKView implements
        PapyrusSbmlView.Delegate,
        PanesObjectView.DataSource,
        PanesObjectView.Delegate,
        BannerObjectView.DataSource,
        BannerObjectView.Delegate,
        ShowcaseObjectView.DataSource,
        ShowcaseObjectView.Delegate,
        CardObjectView.DataSource,
        CardObjectView.Delegate,
        CellObjectView.DataSource,
        CellObjectView.Delegate,
        WidgetObjectView.DataSource,
        StoreBaseViewExportImpl
{

    /**
     * Script-facing wrapper for a StoreBaseView. Each call is forwarded to the view only while the
     * bridge is active, so a script still holding a bridge after deactivate() reaches nothing.
     */
    public static class Bridge extends JSObject implements StoreBaseViewExport {
        private StoreBaseView mStoreView;
        private boolean mActivated;

        /**
         * Not gated by mActivated, so this still returns the view after deactivate().
         */
        public StoreBaseView getStoreView() {
            return mStoreView;
        }

        /**
         * A new bridge starts active and is exported to scripts through the StoreBaseViewExport
         * interface.
         */
        public Bridge(BKScriptContext context, StoreBaseView storeView) {
            super(context, StoreBaseViewExport.class);
            mStoreView = storeView;
            mActivated = true;
        }

        /**
         * One-way switch: nothing in this class sets mActivated back to true. Afterwards void
         * calls are dropped and lookups return null.
         */
        public void deactivate() {
            mActivated = false;
        }

        @Override
        public void property(HashMap<String, Object> dataDict) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                mStoreView.scriptPropertyWithDataDict(context, dataDict);
            }
        }

        @Override
        public void geometry(String regionName, Object regionId, Object calc) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                // A region id may come from script as a non-string value, so it is turned into a
                // String before the view sees it.
                mStoreView.scriptGeometryForType(context, regionName, toString(regionId), calc);
            }
        }

        @Override
        public void layout(Object rectObj, Object calcObj, HashMap<String, Object> attrs) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                // Rect and calc arrive as loose script objects and are converted here with toRect
                // and toString.
                mStoreView.scriptChangeLayout(context, toRect(rectObj), toString(calcObj), attrs);
            }
        }

        @Override
        public void center(Object point, Object calcObj, HashMap<String, Object> attrs) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                mStoreView.scriptCenterToPoint(context, toPoint(point), toString(calcObj), attrs);
            }
        }

        @Override
        public void move(Object point, Object calcObj, HashMap<String, Object> attrs) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                mStoreView.scriptMoveToPoint(context, toPoint(point), toString(calcObj), attrs);
            }
        }

        @Override
        public Object form(String typeName, Object idObj) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                return mStoreView.scriptFormForIdentifier(context, typeName, toString(idObj));
            }
            // Once deactivated, callers get null rather than a form.
            return null;
        }

        @Override
        public Bridge view(String idObj) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                return mStoreView.scriptViewForIdentifier(context, idObj);
            }
            return null;
        }

        @Override
        public PapyrusObjectView.Bridge object(String idObj) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                return mStoreView.scriptObjectForIdentifier(context, idObj);
            }
            return null;
        }

        @Override
        public Object group(String idObj) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                return mStoreView.scriptGroupForIdentifier(context, idObj);
            }
            return null;
        }

        @Override
        public void action(String actName, HashMap<String, Object> attrs) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                mStoreView.scriptDidFireAction(context, actName, attrs);
            }
        }

        @Override
        public Object data(String key, Object defobj) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                // The script-side default is converted to a native object before it is handed to
                // the view.
                return mStoreView.scriptDataForKey(context, key, toNative(defobj));
            }
            return null;
        }
    }

}
