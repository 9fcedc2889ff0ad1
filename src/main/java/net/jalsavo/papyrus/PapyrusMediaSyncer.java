/*
 * Tracks position within an ordered list of media sync blocks, with lookups by identifier, by time
 * within a named media, or by the nearest block for a time. Each move or set call looks up a block
 * and always stores it as the current block, even when it is null. It updates the previous block
 * only on a hit, so the previous block keeps the last block found. moveToNextBlock steps from that
 * previous block, which the constructor seeds with the first block.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;

public class PapyrusMediaSyncer {
    private ArrayList<PapyrusMediaSyncBlock> mBlocks;
    private PapyrusMediaSyncBlock mCurrentBlock;
    private PapyrusMediaSyncBlock mPreviousBlock;

    public PapyrusMediaSyncer(ArrayList<PapyrusMediaSyncBlock> blocks) {
        mBlocks = (ArrayList<PapyrusMediaSyncBlock>)NSArray.safeArray(blocks);
        if (mBlocks.size() > 0) {
            // Because the first block seeds the previous block, a first moveToNextBlock yields the
            // block at index 1; moveToFirstBlock is the way to reach index 0.
            mPreviousBlock = mBlocks.get(0);
        }
    }

    private PapyrusMediaSyncBlock queryBlockForIdentifier(String identifier) {
        for (PapyrusMediaSyncBlock block : mBlocks) {
            // The first block in list order with an equal identifier wins; identifier must be
            // non-null or equals throws.
            if (identifier.equals(block.getIdentifier())) {
                return block;
            }
        }
        return null;
    }

    private PapyrusMediaSyncBlock queryBlockForTime(long time, String mediaName) {
        for (PapyrusMediaSyncBlock block : mBlocks) {
            // Matches only blocks of the same media name whose range contains the time, taking the
            // first in list order.
            if (mediaName.equals(block.getMediaName()) && block.containsTime(time)) {
                return block;
            }
        }
        return null;
    }

    private PapyrusMediaSyncBlock queryNearestBlockForTime(long time) {
        for (PapyrusMediaSyncBlock block : mBlocks) {
            // Returns the first block that contains the time or starts after it, so a time before
            // a block's begin time selects that block even when no block contains it. A time past
            // every block gives null.
            if (block.containsTime(time) || (time < block.getBeginTime())) {
                return block;
            }
        }
        return null;
    }

    public ArrayList<PapyrusMediaSyncBlock> getBlocks() {
        return mBlocks;
    }

    public PapyrusMediaSyncBlock getCurrentBlock() {
        return mCurrentBlock;
    }

    public PapyrusMediaSyncBlock getFirstBlock() {
        return (PapyrusMediaSyncBlock) NSArray.getFirstObject(mBlocks);
    }

    public PapyrusMediaSyncBlock getLastBlock() {
        return (PapyrusMediaSyncBlock) NSArray.getLastObject(mBlocks);
    }

    public PapyrusMediaSyncBlock getPreviousBlock() {
        return mPreviousBlock;
    }

    public boolean hasBlockForIdentifier(String identifier) {
        return queryBlockForIdentifier(identifier) != null;
    }

    public boolean hasBlocks() {
        return mBlocks.size() > 0;
    }

    public PapyrusMediaSyncBlock moveToBlockForIdentifier(String identifier) {
        PapyrusMediaSyncBlock block = queryBlockForIdentifier(identifier);
        if (block != null) {
            mPreviousBlock = block;
        }
        mCurrentBlock = block;
        return block;
    }

    public PapyrusMediaSyncBlock moveToFirstBlock() {
        PapyrusMediaSyncBlock block = null;
        if (mBlocks.size() > 0) {
            block = mBlocks.get(0);
        }
        if (block != null) {
            mPreviousBlock = block;
        }
        mCurrentBlock = block;
        return block;
    }

    public PapyrusMediaSyncBlock moveToNextBlock() {
        // 2147483646 marks an index that was not found
        int index = mPreviousBlock != null ? NSArray.getIndexOfObject(mBlocks, mPreviousBlock) : BaseKit.NotFound;
        // With blocks [A, B, C] and previous block B, index 1 becomes 2 and C is returned and
        // becomes previous. From C the index becomes 3, the size check fails, and the current
        // block becomes null while the previous block stays C.
        if (index != BaseKit.NotFound) {
            index = index + 1;
        }
        PapyrusMediaSyncBlock block = null;
        if (mBlocks.size() > index) {
            block = mBlocks.get(index);
        }
        if (block != null) {
            mPreviousBlock = block;
        }
        mCurrentBlock = block;
        return block;
    }

    public PapyrusMediaSyncBlock moveToNextBlockForTime(long time) {
        PapyrusMediaSyncBlock block = queryNearestBlockForTime(time);
        if (block != null) {
            mPreviousBlock = block;
        }
        mCurrentBlock = block;
        return block;
    }

    /**
     * Same as the move methods but returns nothing; callers read getCurrentBlock, which is null
     * when no block of that media contains the time.
     */
    public void setTimeForMediaName(long time, String mediaName) {
        PapyrusMediaSyncBlock block = queryBlockForTime(time, mediaName);
        if (block != null) {
            mPreviousBlock = block;
        }
        mCurrentBlock = block;
    }
}
