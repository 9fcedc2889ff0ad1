package net.jalsavo.baseapp;

import android.database.Cursor;
import android.os.Bundle;

import net.jalsavo.basekit.UIView;

import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.common.base.Function;

public final class AppHelpers implements Function<Object, Object>, Bundleable.Creator<MediaItem.ClippingProperties>, ListenerSet.Event<Object> {
    public AppHelpers() {}

    /**
     * The view comes last and its frame is replaced as a whole. The same as UIView.setViewFrame.
     */
    public static void setViewFrame(float x, float y, float width, float height, UIView view) {
        UIView.setViewFrame(x, y, width, height, view);
    }

    /**
     * Each field falls back to the default clipping when the bundle lacks its key.
     */
    @Override public MediaItem.ClippingProperties fromBundle(Bundle bundle) {
        return MediaItem.ClippingConfiguration.CREATOR.fromBundle(bundle);
    }

    @Override public Object apply(Object cursorAsObject) {
        final Cursor cursor = (Cursor)cursorAsObject;
        // Returns column 0 of the next row as a long, or null when no rows remain.
        return cursor.moveToNext() ? cursor.getLong(0) : null;
    }

    @Override public void invoke(Object context) {
        ((AnalyticsListener)context).onDrmSessionAcquired(mEventTime);
    }

    public AppHelpers(AnalyticsListener.EventTime value, int index) {
        mEventTime = value;
    }

    private AnalyticsListener.EventTime mEventTime;
}
