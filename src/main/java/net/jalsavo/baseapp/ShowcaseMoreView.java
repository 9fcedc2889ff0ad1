/*
 * A showcase view whose content is chosen by a type string rather than by a real display unit.
 * setType wraps the catalog in a made-up "more" display unit for the superclass, resolves an SBML
 * name from the type through a chain of names, loads it into the embedded PapyrusSbmlView, and
 * then stores the type. loadScriptContextWithHandler reads that stored type to pick a script file,
 * so setType must be called first. Lifecycle, cache, size and object calls are passed on to the
 * embedded view, which initSubviews creates.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseMoreView extends ShowcaseBaseView {
    /**
     * Created in initSubviews. Every forwarding method depends on it being non-null.
     */
    private PapyrusSbmlView mSbmlView;
    /**
     * Set at the end of setType and read when choosing the script name.
     */
    private String  mType;

    public ShowcaseMoreView(Context context) {
        super(context);
    }

    public ShowcaseMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseMoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShowcaseMoreView(Context context, Rect frame) {
        super(context, frame);
    }

    // Life cycle
    public void didAppear() {
        super.didAppear();
        mSbmlView.activateObjects();
        didActivateObjects();
    }

    public void didDisappear() {
        super.didDisappear();
        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // On disappearing, after deactivation, the unload action runs first and then the unload
        // script.
        this.performActionWhenUnloaded();
        this.performScriptWhenUnloaded();
    }

    public void didResume() {
        super.didResume();
        mSbmlView.resumeObjects();
    }

    public void didSuspend() {
        super.didSuspend();
        mSbmlView.suspendObjects();
    }

    // cache
    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    // Retrieving objects
    public ArrayList<PapyrusObject> getObjects() {
        // Returns only the embedded view's objects.
        return mSbmlView.getObjects();
    }

    // Retrieving objects
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    // Search SBML name
    public String getSbmlNameForType(String type) {
        // Returns the first name the loader can resolve. For type "list", category "c1" with its
        // own SBML and showcase name "s", the order is c1_list.sbml, category_s_list.sbml,
        // showcase_s_list.sbml, then showcase_default_list.sbml. There is no step for the unit
        // itself.
        PapyrusResourceLoader resourceLoader;
        String showcaseName, resourceName;
        DisplayUnit category;

        resourceLoader = this.getResourceLoader();
        showcaseName = this.getOwner().getAlternateName() != null ? this.getOwner().getAlternateName() : this.getOwner().getName();
        category = this.getOwner().getCategory();

        // Both category names are skipped when the owner has no category.
        if (category != null) {
            if (category.hasOwnSbml()) {
                resourceName = String.format("%s_%s.sbml", category.getIdentifier(), type);
                if (resourceLoader.getResourcePathWithName(resourceName) != null) {
                    return resourceName;
                }
            }
            resourceName = String.format("category_%s_%s.sbml", showcaseName, type);
            if (resourceLoader.getResourcePathWithName(resourceName) != null) {
                return resourceName;
            }
        }

        resourceName = String.format("showcase_%s_%s.sbml", showcaseName, type);
        if (resourceLoader.getResourcePathWithName(resourceName) != null) {
            return resourceName;
        }
        // The default name is returned without checking that it exists.
        return String.format("showcase_default_%s.sbml", type);
    }

    // Search script name
    public String getScriptNameForType(String type) {
        // Follows the same order as getSbmlNameForType, with .js names.
        PapyrusResourceLoader resourceLoader;
        String showcaseName, resourceName;
        DisplayUnit category;

        resourceLoader = this.getResourceLoader();
        showcaseName = this.getOwner().getAlternateName() != null ? this.getOwner().getAlternateName() : this.getOwner().getName();
        category = this.getOwner().getCategory();

        if (category != null) {
            if (category.hasOwnSbml()) {
                resourceName = String.format("%s_%s.js", category.getIdentifier(), type);
                if (resourceLoader.getResourcePathWithName(resourceName) != null) {
                    return resourceName;
                }
            }
            resourceName = String.format("category_%s_%s.js", showcaseName, type);
            if (resourceLoader.getResourcePathWithName(resourceName) != null) {
                return resourceName;
            }
        }

        resourceName = String.format("showcase_%s_%s.js", showcaseName, type);
        if (resourceLoader.getResourcePathWithName(resourceName) != null) {
            return resourceName;
        }
        // Unchecked, like the SBML default. The caller tests the resolved path and falls back to
        // the superclass when it is null.
        return String.format("showcase_default_%s.js", type);
    }

    // Size information
    public Size getSizeThatFits(Size size) {
        return mSbmlView.getSizeThatFits(size);
    }

    // Screen management
    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    // Loading content
    public boolean hasValidContents() {
        return mSbmlView.getPage() != null;
    }

    // Initialization
    public void initAttributes() {
        super.initAttributes();
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    // Initialization
    public void initSubviews() {
        super.initSubviews();

        mSbmlView = new PapyrusSbmlView(this.getContext(), this.getBounds());
        // The flexible-size mask keeps the embedded view filling this view as it resizes.
        mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        this.addView(mSbmlView);
    }

    // script environment
    public void loadScriptContextWithHandler(final RunBlock handler) {
        String scriptName;
        String filePath;

        // If setType has not run yet, mType is null and String.format puts the text "null" into
        // each name tried.
        scriptName = this.getScriptNameForType(mType);
        filePath = this.getResourceLoader().getResourcePathWithName(scriptName);
        if (filePath != null) {
            this.loadScriptContentsOfFileWithHandler(filePath, new RunBlock() {
                @Override
                public void run(Object result) {
                    // The loaded script context is passed on to the caller's handler.
                    BKScriptContext context = (BKScriptContext)result;
                    handler.run(context);
                }
            });
        } else {
            // With no script file for this type, the superclass builds the context.
            super.loadScriptContextWithHandler(handler);
        }
    }

    // Memory management
    public void release() {
        super.release();
        // The delegate is cleared before release so the embedded view cannot call back into this
        // view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    // Loading data
    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    // Loading data
    public void setType(String type, StoreCatalog catalog) {
        String sbmlName;
        DisplayUnit displayUnit;

        // The catalog must be non-null, since its identifier goes into the display unit. The unit
        // gets an empty attribute map.
        displayUnit = new DisplayUnit("__CATALOG__", "more", catalog.getIdentifier(), new HashMap<>());
        super.setDisplayUnit(displayUnit, catalog);

        // The SBML name depends only on the type and the owner, not on the display unit made
        // above.
        sbmlName = this.getSbmlNameForType(type);
        mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());

        // Set only after loading, so during loadContentsOfFileNamed mType still holds the previous
        // type.
        mType = type;
    }

    // Touch event handling
    public void touchesEnded(MotionEvent event) {
        // A single tap up runs the touch action before the touch script. The superclass always
        // sees the event.
        if (this.isSingleTapUp(event)) {
            this.performActionWhenTouched();
            this.performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    // Life cycle
    public void updateStatus() {
        super.updateStatus();
        // Objects are refreshed after the base status update.
        mSbmlView.updateObjects();
    }

}
