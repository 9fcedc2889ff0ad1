/*
 * Presents the showcase's display units as an ordered reading series, turning each unit's data
 * dictionary into a ReadingTrack and serving as that series' data source and delegate. An open or
 * preview, for the whole object or for one cell, first binds the shared series to this view
 * through configureReadingSeries if needed. It then sets the series' current index to the chosen
 * track and fires the action. When the series reports that a track was opened, the unit's
 * identifier is stored in the history list loaded in setObject. That history then decides which
 * cells count as focused, so later opens without a cell resume from a recently read unit.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.ReadingTrack;
import net.jalsavo.papyrus.store.DisplayUnit;

public class EpisodeObjectView extends ShowcaseObjectView
    implements ReadingSeries.DataSource, ReadingSeries.Delegate {

    public EpisodeObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void setObject(PapyrusObject newObject, PapyrusObjectHelper helper) {
        super.setObject(newObject, helper);

        // The history list uses the same key as the reading series, so each name and category
        // combination keeps its own recent-item record.
        final String identifier = getIdentifierForReadingSeries();
        mHistoryList = getCatalog().getHistory().getShowcaseHistoryForIdentifier(identifier);
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        // Without a cell, the focused unit is used, or the first unit when none is focused; with
        // no display units at all, nothing is fired.
        if (action.equals("open")) {
            int index = getIndexOfNextReadingTrack();
            ReadingTrack track = (index != BaseKit.NotFound) ? getReadingTrackAtIndex(index) : null;
            if (track != null) {
                // Rebinding happens when the series carries another identifier or when another
                // object is its delegate, so a second view with the same name and category still
                // takes the series over.
                if ((isOwnerForReadingSeries() == false) || (getReadingSeries().getDelegate() != this)) {
                    configureReadingSeries();
                }

                params.setValueForProperty("item", track.getItem().getIdentifier());
                // A missing episode is sent as an empty string, so the "episode" property is
                // always present for whoever handles the action.
                params.setValueForProperty("episode", (track.getEpisode() != null) ? track.getEpisode() : "");

                // The index is set before the action fires, so handlers of the action find the
                // series already positioned on the chosen track.
                getReadingSeries().setCurrentIndex(index);
                didFireAction(action, params);
            }
        } else if (action.equals("preview")) {
            int index = getIndexOfNextReadingTrack();
            ReadingTrack track = (index != BaseKit.NotFound) ? getReadingTrackAtIndex(index) : null;
            if (track != null) {
                if ((isOwnerForReadingSeries() == false) || (getReadingSeries().getDelegate() != this)) {
                    configureReadingSeries();
                }

                // The track is resolved first so its preview flag can decide whether the action
                // must fall back to "open".
                if (track.isPreview() == false) {
                    // 미리보기를 지원하지 않으면 행동이 그만큼 제한됨(:열기로 대체됨)
                    action = "open";
                }

                params.setValueForProperty("item", track.getItem().getIdentifier());
                params.setValueForProperty("episode", (track.getEpisode() != null) ? track.getEpisode() : "");

                getReadingSeries().setCurrentIndex(index);
                didFireAction(action, params);
            }
        } else {
            super.performAction(action, params);
        }
    }

    @Override
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cellView, DisplayUnit displayUnit) {
        final String identifier = displayUnit.getIdentifier();

        // Any unit the history reports as recent counts as focused, whatever rule the superclass
        // would apply.
        if (mHistoryList.isRecentItem(identifier)) {
            // 최근 읽은 항목이면 그것을 포커스 셀로 지정함
            return true;
        } else {
            // 아닌 경우 상위로 위임
            return super.isFocusedCellForDisplayUnit(cellView, displayUnit);
        }
    }

    @Override
    public void performActionForCell(String action, ShowcaseViewCell cellView, PapyrusActionParams params) {
        // Here the index comes from the cell itself, and the params are passed on as given,
        // without item or episode values.
        if (action.equals("open")) {
            if ((isOwnerForReadingSeries() == false) || (getReadingSeries().getDelegate() != this)) {
                configureReadingSeries();
            }
        } else if (action.equals("preview")) {
            ReadingTrack track = getReadingTrackAtIndex(cellView.getIndex());

            if ((isOwnerForReadingSeries() == false) || (getReadingSeries().getDelegate() != this)) {
                configureReadingSeries();
            }

            if (track.isPreview() == false) {
                // 미리보기를 지원하지 않으면 행동이 그만큼 제한됨(:열기로 대체됨)
                action = "open";
            }
        } else {
            // The early return keeps other actions from moving the series' current index.
            super.performActionForCell(action, cellView, params);
            return;
        }

        getReadingSeries().setCurrentIndex(cellView.getIndex());
        didFireAction(action, params);
    }

    /**
     * Joins the name and the category identifier with a colon, so name "weekly" with category "c7"
     * gives "weekly:c7". The category is ignored when there is no name, and the result is an empty
     * string when the name is null.
     */
    public String getIdentifierForReadingSeries() {
        StringBuilder identifier = new StringBuilder();
        if (getName() != null) {
            identifier.append(getName());
            if (getCategory() != null) {
                identifier.append(":");
                identifier.append(getCategory().getIdentifier());
            }
        }

        return identifier.toString();
    }

    public void configureReadingSeries() {
        // The data source is cleared first only when the series has a current position, so the
        // identifier is replaced while no data source is attached.
        if (getReadingSeries().getCurrentIndex() != BaseKit.NotFound) {
            getReadingSeries().setDataSource(null);
        }

        // After these three calls, isOwnerForReadingSeries returns true and the delegate check in
        // the action methods passes, so no further rebinding happens.
        getReadingSeries().setIdentifier(getIdentifierForReadingSeries());
        getReadingSeries().setDataSource(this);
        getReadingSeries().setDelegate(this);
    }

    public boolean isOwnerForReadingSeries() {
        final String identifier = getIdentifierForReadingSeries();
        // A series with a null identifier has never been configured, so no view owns it.
        return (getReadingSeries().getIdentifier() != null) && getReadingSeries().getIdentifier().equals(identifier);
    }

    public int getIndexOfNextReadingTrack() {
        int index = getIndexOfFocusedCell();
        // 2147483646은 인덱스를 찾지 못했음을 뜻함
        if (index != BaseKit.NotFound) {
            return index;
        } else {
            // Falls back to the first unit so that an open without any focus still starts the
            // series at its beginning.
            if (getNumberOfDisplayUnits() > 0) {
                return 0;
            } else {
                return BaseKit.NotFound;
            }
        }
    }

    @Override
    public ReadingTrack readingSeriesGetTrackAtIndex(ReadingSeries series, int index) {
        return getReadingTrackAtIndex(index);
    }

    @Override
    public int getNumberOfTracksInReadingSeries(ReadingSeries series) {
        // One track per display unit, so series indexes map directly onto getReadingTrackAtIndex.
        return getNumberOfDisplayUnits();
    }

    public ReadingTrack getReadingTrackAtIndex(int index) {
        final DisplayUnit displayUnit = getDisplayUnitAtIndex(index);

        // A new track is built on every call from the keys title, author, item, episode and
        // preview. The item identifier is resolved through the books storage, and preview defaults
        // to false.
        ReadingTrack track = new ReadingTrack();
        track.setTitle(NSDictionary.getStringForKey(displayUnit.getDataDict(), "title"));
        track.setAuthor(NSDictionary.getStringForKey(displayUnit.getDataDict(), "author"));
        track.setItem(getBooksStorage().getItemForIdentifier(NSDictionary.getStringForKey(displayUnit.getDataDict(), "item")));
        track.setEpisode(NSDictionary.getStringForKey(displayUnit.getDataDict(), "episode"));
        track.setPreview(NSDictionary.getBoolForKey(displayUnit.getDataDict(),"preview", false));

        return track;
    }

    @Override
    public boolean readingSeriesShouldPromptOpenTrackAtIndex(ReadingSeries series, int index) {
        // "prompts-when-open" defaults to true, so the series prompts unless the property is
        // explicitly false; the result simply equals the property value.
        boolean shouldSkipPrompt = !boolValueForProperty("prompts-when-open", true);
        if (!shouldSkipPrompt) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public HashMap<String, Object> readingSeriesGetDataDictForActionWhenOpenTrackAtIndex(ReadingSeries series, int index) {
        final DisplayUnit displayUnit = getDisplayUnitAtIndex(index);
        final String action = getActionWhenOpenForDisplayUnit(displayUnit);
        final HashMap<String, Object> params = getParamsWhenOpenForDisplayUnit(displayUnit);

        // The params are copied into a new map, and an "action" key is added only when an action
        // was found, replacing any "action" entry the params held.
        HashMap<String, Object> dataDict = new HashMap<String, Object>(params);
        if (action.length() > 0) {
            dataDict.put("action", action);
        }

        return dataDict;
    }

    public String getActionWhenOpenForDisplayUnit(DisplayUnit displayUnit) {
        // Lookup order is the unit's own "action", then "action-when-open@<template>", then the
        // plain "action-when-open" property; for template "card" the middle key is
        // "action-when-open@card".
        final String action = NSDictionary.getStringForKey(displayUnit.getDataDict(), "action", "");
        // 액션이 지정된 경우 해당 액션을 반환
        if (action.length() > 0) {
            return action;
        } else {
            String templateId = getTemplateForDisplayUnit(displayUnit);
            String value = "";
            if (templateId.length() > 0) {
                String propertyName = String.format("action-when-open@%s", templateId);
                value = valueForProperty(propertyName);
            }
            if (value.length() == 0) {
                value = valueForProperty("action-when-open");
            }

            // action 정보가 템플릿 레벨에서 지정되었을 수 있음
            return value;
        }
    }

    public HashMap<String, Object> getParamsWhenOpenForDisplayUnit(DisplayUnit displayUnit) {
        final String params = NSDictionary.getStringForKey(displayUnit.getDataDict(), "params", "");
        // A blank "params" string yields null, which sends the lookup on to the template-level
        // properties.
        HashMap<String, Object> value = (params.length() > 0) ? NSString.params(params) : null;

        // 파라미터가 지정되지 않은 경우 템플릿 레벨에 지정된 속성을 조회함
        if ((value == null) || (value.size() == 0)) {
            // Uses the same fallback order as getActionWhenOpenForDisplayUnit, first the
            // template-specific property, then "params-when-open".
            String templateId = getTemplateForDisplayUnit(displayUnit);
            if (templateId.length() > 0) {
                String propertyName = String.format("params-when-open@%s", templateId);
                value = paramsForProperty(propertyName);
            }
            if ((value == null) || (value.size() == 0)) {
                value = paramsForProperty("params-when-open");
            }
        }

        return value;
    }

    @Override
    public void readingSeriesDidOpenTrackAtIndex(ReadingSeries series, int index) {
        final DisplayUnit displayUnit = getDisplayUnitAtIndex(index);

        // The record is synchronized right away, and updateStatus then refreshes the view so the
        // newly recorded item can affect focus.
        mHistoryList.recordItem(displayUnit.getIdentifier());
        mHistoryList.synchronize();

        updateStatus();
    }
}
