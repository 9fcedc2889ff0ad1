package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.store.MainStore;

/**
 * A showcase with display-type "grid" on a store page: its units become boxes laid out in rows of
 * as many boxes as the width holds, and a tap on a box runs the unit's action (its detail page, as a
 * tile's cell does) and reaches the showcase's owner.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseGridTest {

    /** The store view that hosts the page; it records the showcase selections it is told of. */
    private static class OwnerView extends StoreBaseView {
        int mSelectedIndex = -1;

        OwnerView(Activity activity) {
            super(activity, new Rect(0, 0, 320, 480));
        }

        @Override
        public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index) {
            mSelectedIndex = index;
        }
    }

    private MainStore mStore;
    private MainCloud mCloud;
    private BKScriptRuntime mRuntime;
    /** The actions the store view handed to its controller, with the display unit of each. */
    private final ArrayList<String> mFiredActions = new ArrayList<>();

    @Before
    public void setUp() {
        BaseKit.initialize(RuntimeEnvironment.getApplication());
        PapyrusObjectView.registerObjectClassForType(ShowcaseObjectView.class, "showcase");
        mStore = MainStore.getMainStore();
        mCloud = MainCloud.getMainCloud();
        mRuntime = BKScriptRuntime.getScriptRuntime();
    }

    @After
    public void tearDown() {
        // The catalog's resource loader, made while the cells loaded, holds the store too.
        mStore.getCatalogForIdentifier("MainApp").resetResourceLoader();
        BKScriptRuntime.releaseScriptRuntime(mRuntime);
        MainCloud.releaseMainCloud(mCloud);
        MainStore.releaseMainStore(mStore);
    }

    /**
     * Stands for the store controller: it hands out the main store, cloud and script runtime, and
     * empty or null answers otherwise.
     */
    private StoreBaseView.Delegate storeDelegate() {
        HashMap<Class<?>, Object> services = new HashMap<>();
        services.put(MainStore.class, mStore);
        services.put(MainCloud.class, mCloud);
        services.put(BKScriptRuntime.class, mRuntime);
        return (StoreBaseView.Delegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { StoreBaseView.Delegate.class }, (proxy, method, args) -> {
                    if (method.getName().equals("storeViewDidFireAction")) {
                        mFiredActions.add(args[1] + " " + ((PapyrusActionParams) args[3]).getDisplayUnit().getIdentifier());
                    }
                    Class<?> type = method.getReturnType();
                    if (services.containsKey(type))
                        return services.get(type);
                    if (type == HashMap.class)
                        return new HashMap<>();
                    return type == boolean.class ? Boolean.FALSE : type.isPrimitive() && type != void.class ? 0 : null;
                });
    }

    private static ShowcaseGridView findGrid(View view) {
        if (view instanceof ShowcaseGridView)
            return (ShowcaseGridView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ShowcaseGridView grid = findGrid(((ViewGroup) view).getChildAt(i));
            if (grid != null)
                return grid;
        }
        return null;
    }

    private static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    @Test
    public void gridShowcaseLaysOutItsBoxesAndReportsATap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OwnerView owner = new OwnerView(activity);
        owner.setDelegate(storeDelegate());
        owner.setDisplayUnit(null, mStore.getCatalogForIdentifier("MainApp"));
        PapyrusSbmlView sbmlView = new PapyrusSbmlView(activity, new Rect(0, 0, 320, 480));
        sbmlView.setDelegate(owner);
        owner.addView(sbmlView);

        assertTrue(sbmlView.loadSbmlText("<sbml><object src=\"showcase\" id=\"grid\" name=\"new\" display-type=\"grid\""
                + " width=\"320\" height=\"300\" cell-size=\"150 100\" cell-spacing=\"10\" lazy-loading=\"no\""
                + " selectable=\"yes\" action-when-selected=\"detail\"/></sbml>",
                new HashMap<String, String>()));
        ShadowLooper.idleMainLooper();

        ShowcaseObjectView showcase = (ShowcaseObjectView) sbmlView.getObjectViewForIdentifier("grid");
        ShowcaseGridView grid = findGrid(showcase);
        assertNotNull(grid);
        // Two units of the catalog's "new" showcase, side by side: 150 + 10 + 150 fits 320.
        assertEquals(2, grid.getNumberOfCells());
        assertEquals(2, grid.getVisibleCells().size());
        assertEquals(2, grid.getNumberOfColumns());
        Rect second = UIView.getFrame(grid.getViewForCellAtIndex(1));
        assertEquals(160f, second.x, 0.01f);
        assertEquals(0f, second.y, 0.01f);
        assertEquals(150f, second.width, 0.01f);
        assertEquals(100f, second.height, 0.01f);
        assertSame(grid.getScrollView(), grid.getViewForCellAtIndex(1).getParent());

        tap(grid, 200, 50);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, owner.mSelectedIndex);
        assertEquals("[detail " + showcase.getDisplayUnitAtIndex(1).getIdentifier() + "]", mFiredActions.toString());
    }
}
