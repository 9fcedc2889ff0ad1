/*
 * Moves a cursor through an ordered series of reading tracks supplied by a DataSource, and reports
 * each opened track to a Delegate. The current index starts unset and is moved by setCurrentIndex,
 * next and prev. Each of these fetches the track at the new index and calls
 * readingSeriesDidOpenTrackAtIndex. The loop flag decides whether stepping past either end wraps
 * around. The delegate must be set before any move, and before a prompt query that finds a target
 * index, because it is called without a null check.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.HashMap;

public class ReadingSeries {
    // Marks an index that is not set or not reachable
    private static final int NS_NOT_FOUND = 2147483646;

    /**
     * Stays NS_NOT_FOUND until setCurrentIndex succeeds, so next and prev find no target before
     * that.
     */
    private int mCurrentIndex = NS_NOT_FOUND;
    private String mIdentifier;

    private boolean mLoop;

    private ReadingTrack mCurrentTrack;

    private DataSource mDataSource;
    private Delegate mDelegate;

    public interface DataSource {
        public int getNumberOfTracksInReadingSeries(ReadingSeries readingSeries);
        public ReadingTrack readingSeriesGetTrackAtIndex(ReadingSeries readingSeries, int index);
    }

    public interface Delegate {
        public boolean readingSeriesShouldPromptOpenTrackAtIndex(ReadingSeries readingSeries, int index);
        public void readingSeriesDidOpenTrackAtIndex(ReadingSeries readingSeries, int index);
        public HashMap<String, Object> readingSeriesGetDataDictForActionWhenOpenTrackAtIndex(ReadingSeries readingSeries, int index);
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public ReadingTrack getCurrentTrack() {
        return mCurrentTrack;
    }

    /**
     * Asks the delegate for the data of the current track, and returns null while no track has
     * been opened.
     */
    public HashMap<String, Object> getDataDictForActionWhenOpen() {
        if (mCurrentIndex != NS_NOT_FOUND) {
            Delegate theDelegate = getDelegate();
            return theDelegate.readingSeriesGetDataDictForActionWhenOpenTrackAtIndex(this, mCurrentIndex);
        } else {
            return null;
        }
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * An empty series gives 0, the same as a one-track series.
     */
    public int getLastIndex() {
        final int trackCount = getNumberOfTracks();
        return (trackCount == 0) ? 0 : (trackCount - 1);
    }

    /**
     * With 3 tracks, index 1 gives 2. Index 2 is the last, so it gives 0 when looping and
     * NS_NOT_FOUND otherwise. An unset index stays NS_NOT_FOUND.
     */
    public int getNextIndex() {
        int nextIndex;

        if (mCurrentIndex == getLastIndex()) {
            nextIndex = mLoop ? 0 : NS_NOT_FOUND;
        } else if (mCurrentIndex != NS_NOT_FOUND) {
            nextIndex = mCurrentIndex + 1;
        } else {
            nextIndex = NS_NOT_FOUND;
        }

        return nextIndex;
    }

    public int getNumberOfTracks() {
        return (mDataSource != null) ? mDataSource.getNumberOfTracksInReadingSeries(this) : 0;
    }

    /**
     * With 3 tracks, index 2 gives 1. Index 0 gives 2 when looping and NS_NOT_FOUND otherwise. An
     * unset index stays NS_NOT_FOUND.
     */
    public int getPrevIndex() {
        int prevIndex;

        if (mCurrentIndex == 0) {
            prevIndex = mLoop ? (getNumberOfTracks() - 1) : NS_NOT_FOUND;
        } else if (mCurrentIndex != NS_NOT_FOUND) {
            prevIndex = mCurrentIndex - 1;
        } else {
            prevIndex = NS_NOT_FOUND;
        }

        return prevIndex;
    }

    public ReadingTrack getTrackAtIndex(int index) {
        return (mDataSource != null) ? mDataSource.readingSeriesGetTrackAtIndex(this, index) : null;
    }

    public boolean hasNextTrack() {
        return getNextIndex() != NS_NOT_FOUND;
    }

    public boolean hasPrevTrack() {
        return getPrevIndex() != NS_NOT_FOUND;
    }

    public boolean isLoop() {
        return mLoop;
    }

    /**
     * When there is no next index, the current index is kept but the current track becomes null,
     * so getCurrentTrack no longer matches getCurrentIndex.
     */
    public ReadingTrack next() {
        int nextIndex = getNextIndex();
        if (nextIndex != NS_NOT_FOUND) {
            mCurrentIndex = nextIndex;
            mCurrentTrack = getTrackAtIndex(nextIndex);
            mDelegate.readingSeriesDidOpenTrackAtIndex(this, mCurrentIndex);
        } else {
            mCurrentTrack = null;
        }
        return mCurrentTrack;
    }

    /**
     * Works like next in the other direction: a failed step clears the track but keeps the index.
     */
    public ReadingTrack prev() {
        int prevIndex = getPrevIndex();
        if (prevIndex != NS_NOT_FOUND) {
            mCurrentIndex = prevIndex;
            mCurrentTrack = getTrackAtIndex(prevIndex);
            mDelegate.readingSeriesDidOpenTrackAtIndex(this, mCurrentIndex);
        } else {
            mCurrentTrack = null;
        }
        return mCurrentTrack;
    }

    /**
     * Indexes not below the track count are ignored and the delegate is not told. With no data
     * source the count is 0, so every index of 0 or more is ignored.
     */
    public void setCurrentIndex(int index) {
        final int trackCount = getNumberOfTracks();
        if (trackCount > index) {
            mCurrentIndex = index;
            mCurrentTrack = getTrackAtIndex(mCurrentIndex);
            mDelegate.readingSeriesDidOpenTrackAtIndex(this, mCurrentIndex);
        }
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
    }

    /**
     * Returns true when there is no next track; otherwise the delegate decides for the next index.
     */
    public boolean shouldPromptNextTrack() {
        int nextIndex = getNextIndex();
        if (nextIndex != NS_NOT_FOUND) {
            return getDelegate().readingSeriesShouldPromptOpenTrackAtIndex(this, nextIndex);
        } else {
            return true;
        }
    }

    /**
     * Applies the same rule to the previous track.
     */
    public boolean shouldPromptPrevTrack() {
        int prevIndex = getPrevIndex();
        if (prevIndex != NS_NOT_FOUND) {
            return getDelegate().readingSeriesShouldPromptOpenTrackAtIndex(this, prevIndex);
        } else {
            return true;
        }
    }
}
