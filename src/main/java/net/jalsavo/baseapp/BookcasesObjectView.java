/*
 * Presents stored bookcases as showcase display units and handles removing and renaming them. When
 * the "has-default-bookcase" property is set, every display index is shifted up by one, so the
 * first storage slot is hidden from the count and from index lookups. Display units are built from
 * a bookcase's identifier and title and cached under a "BOOKCASES:" key. Removal is a two-step
 * flow: a "remove" action opens a yes/no prompt and remembers the bookcase, and the click handler
 * then removes it or cancels the scheduled follow-ups.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.DisplayUnit;

public class BookcasesObjectView extends ShowcaseObjectView {

    /**
     * Set from the object's properties in setObject; while true, display index n maps to storage
     * index n + 1 and the count is one less than storage holds.
     */
    private boolean mHasDefaultBookcase;
    /**
     * Bookcase awaiting the user's answer to the removal prompt, held between
     * promptToRemoveBookcase and the tag-1001 click, then cleared.
     */
    private MyBooksItemList mBookcaseToPrompt;

    public BookcasesObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        // For example, with the flag on and four stored bookcases, display indexes 0 to 2 read
        // storage indexes 1 to 3.
        if (mHasDefaultBookcase) {
            index++; // 기본 책장은 제외 시킨다.
        }
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseAtIndex(index);
        return getDisplayUnitForBookcase(bookcase);
    }

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        final ArrayList<DisplayUnit> displayUnits;
        IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        displayUnits = new ArrayList<>();
        // Each index in the range gets the same shift as getDisplayUnitAtIndex, and units are
        // appended in enumeration order.
        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr shouldStop) {
                if (mHasDefaultBookcase) {
                    index++; // 기본 책장은 제외 시킨다.
                }
                MyBooksItemList bookcase = mBookcaseStorage.getBookcaseAtIndex(index);
                DisplayUnit displayUnit = getDisplayUnitForBookcase(bookcase);
                displayUnits.add(displayUnit);
            }
        });
        return displayUnits;
    }

    public DisplayUnit getDisplayUnitForBookcase(MyBooksItemList bookcase) {
        HashMap<String, Object> value = new HashMap<>();
        // A cached unit is returned as is, so a title changed after the first call is not rebuilt
        // here.
        String identifier = String.format("BOOKCASES:%s", bookcase.getIdentifier());
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }
        value.put("id", identifier);
        value.put("bookcase", bookcase.getIdentifier());
        value.put("value", bookcase.getIdentifier()); // same as bookcase
        value.put("title", bookcase.getTitle());
        // The unit is built with the plain bookcase identifier, while the cache key carries the
        // "BOOKCASES:" prefix.
        displayUnit = new DisplayUnit(bookcase.getIdentifier(), "showcase", "bookcases", value);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> environments = super.getEnvironmentForDisplayUnit(displayUnit);
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(displayUnit.getIdentifier());
        // ITEM_COUNT is the bookcase's item count as a string, added on top of the base
        // environment.
        environments.put("ITEM_COUNT", NSString.getStringWithInteger(bookcase.getNumberOfItems()));
        return environments;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> templateVariables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(displayUnit.getIdentifier());
        templateVariables.put("ITEM_COUNT", NSString.getStringWithInteger(bookcase.getNumberOfItems()));
        return templateVariables;
    }

    /**
     * Adds nothing to the base maps; only the per-unit maps gain ITEM_COUNT.
     */
    @Override
    public HashMap<String, String> getEnvironment() {
        return super.getEnvironment();
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        return super.getTemplateVariables();
    }

    @Override
    public DisplayUnit getDisplayUnitForIdentifier(String identifier) {
        // Returns null when storage has no bookcase with this identifier.
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(identifier);
        if (bookcase != null) {
            return getDisplayUnitForBookcase(bookcase);
        } else {
            return null;
        }
    }

    @Override
    public int getNumberOfDisplayUnits() {
        if (mHasDefaultBookcase) {
            // With the flag on and an empty storage, this yields -1.
            return mBookcaseStorage.getNumberOfBookcases() - 1; // 기본 책장은 제외 시킨다.
        } else {
            return mBookcaseStorage.getNumberOfBookcases();
        }
    }

    @Override
    public void removeCellsAtIndexes(IndexSet indexSet) {
        // All indexes are resolved to bookcases before any removal, so each index is read against
        // the list as it stood before this call changed it; bookcases not found in storage are
        // skipped.
        final ArrayList<MyBooksItemList> bookcases = new ArrayList<>();
        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                DisplayUnit displayUnit = getDisplayUnitAtIndex(index);
                MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(displayUnit.getIdentifier());
                if (bookcase != null) {
                    bookcases.add(bookcase);
                }
            }
        });
        for (MyBooksItemList bookcase : bookcases) {
            mBookcaseStorage.removeBookcase(bookcase);
        }
        // The base class updates the cells only after storage has dropped the bookcases.
        super.removeCellsAtIndexes(indexSet);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);
        // Read after super.setObject has taken the object; false when the property is not given.
        mHasDefaultBookcase = boolValueForProperty("has-default-bookcase", false);
    }

    @Override
    public void performAction(String actionURI, PapyrusActionParams actionParams) {
        String identifier;
        if (actionURI.equals("remove")) {
            identifier = actionParams.valueForProperty("bookcase");
            if (identifier != null) {
                MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(identifier);
                if (bookcase != null) {
                    // Compared by reference with storage's default bookcase, which is refused with
                    // an alert instead of a prompt.
                    if (bookcase == mBookcaseStorage.getDefaultBookcase()) {
                        alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_019, "기본 책장은 삭제할 수 없습니다."));
                    } else {
                        promptToRemoveBookcase(bookcase);
                        // The follow-up action and script are only scheduled here; they run or are
                        // cancelled once the prompt is answered.
                        scheduleActionWhenDoneWithParams(actionParams);
                        scheduleScriptWhenDoneWithParams(actionParams);
                    }
                }
            }
        } else if (actionURI.equals("update")) {
            final MyBooksItemList bookcase;
            String formIdentifier = actionParams.valueForProperty("form");
            if (formIdentifier == null) {
                return;
            }
            // A missing form identifier or failed validation ends the action without changes or
            // follow-ups.
            if (!validateFormDataForIdentifier(formIdentifier)) {
                return;
            }
            HashMap<String, Object> formData = getFormDataForIdentifier(formIdentifier);

            // The form must carry the bookcase identifier under "bookcase"; if no bookcase
            // matches, nothing is updated or reported.
            bookcase = mBookcaseStorage.getBookcaseForIdentifier(NSDictionary.getStringForKey(formData, "bookcase"));
            if (bookcase != null) {
                bookcase.setTitle(NSDictionary.getStringForKey(formData, "title"));
                bookcase.synchronize();
                showMessage(BKResources.getLocalizedString(R.string.msg_mybooks_021, "책장 정보가 갱신되었습니다."));

                scheduleActionWhenDoneWithParams(actionParams);
                // Unlike removal, the follow-ups are scheduled and run right away because no
                // confirmation is needed.
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(actionParams);
                performScriptWhenDoneWithResult(null);
            }
        } else {
            super.performAction(actionURI, actionParams);
        }
    }

    @Override
    public void didClickButtonAtIndex(int index, int tag) {
        switch (tag) {
            case 1001: // remove bookcase prompt
                // Index 1 is the second label passed to promptMessageWithNumber, the "yes" label.
                if (index == 1) { // pressed yes
                    removeCellForIdentifier(mBookcaseToPrompt.getIdentifier());
                    updateSubviews();
                    updateEmptyView();
                    performActionWhenDoneWithResult(null);
                    performScriptWhenDoneWithResult(null);
                    // The title is read from the held bookcase after its cell is removed, before
                    // the field is cleared below.
                    showMessage(String.format(BKResources.getLocalizedString(R.string.msg_mybooks_020, "‘%s’ 책장이 삭제되었습니다."), mBookcaseToPrompt.getTitle()));
                } else {
                    // Answering "no" drops the action and script scheduled by performAction.
                    cancelScheduledActionWhenDone();
                    cancelScheduledScriptWhenDone();
                }
                mBookcaseToPrompt = null;
                break;
            default:
                break;
        }
    }

    public void promptToRemoveBookcase(MyBooksItemList bookcase) {
        String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_018, "‘%s’ 책장을 삭제하시겠습니까?"), bookcase.getTitle());
        // Tag 1001 ties this prompt to the case in didClickButtonAtIndex; the labels are "no" then
        // "yes", which sets their button indexes.
        promptMessageWithNumber(1001,
                BKResources.getLocalizedString(R.string.alert_delete_bookcase , "책장 삭제 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);
        // Stored after the prompt call, so the click handler can find which bookcase was asked
        // about.
        mBookcaseToPrompt = bookcase;
    }

    @Override
    public void reloadMyBooksView() {
        // Bookcases added, removed or refilled change the list and its item counts.
        super.reloadMyBooksView();
        scheduleToReload();
    }

    public boolean hasDefaultBookcase() {
        return mHasDefaultBookcase;
    }

    /**
     * Changing this shifts every display index and the count by one; nothing is reloaded here.
     */
    public void setHasDefaultBookcase(boolean hasDefaultBookcase) {
        this.mHasDefaultBookcase = hasDefaultBookcase;
    }

}
