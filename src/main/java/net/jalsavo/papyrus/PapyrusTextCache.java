/*
 * Holds one process-wide map from keys to text, created once on first getSharedCache call. Every
 * read, write and clear locks on the map itself, so calls from different threads do not
 * interleave.
 */
package net.jalsavo.papyrus;

import java.util.HashMap;

import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.RunBlock;

public class PapyrusTextCache {
	private static PapyrusTextCache sSharedCache;
	private static DispatchOnce sSharedCacheOnce = new DispatchOnce();
	private HashMap<String, String> mTextDict;

	public PapyrusTextCache() {
		mTextDict = new HashMap<String, String>();
	}

	public static PapyrusTextCache getSharedCache() {
		sSharedCacheOnce.dispatchOnce(new RunBlock() {
			public void run(Object context) {
				sSharedCache = new PapyrusTextCache();
			}
		});
		return sSharedCache;
	}

	public void clear() {
		synchronized (mTextDict) {
			mTextDict.clear();
		}
	}

	public String getTextForKey(String key) {
		synchronized (mTextDict) {
			return mTextDict.get(key);
		}
	}

	public void setTextForKey(String key, String string) {
		synchronized (mTextDict) {
			mTextDict.put(key, string);
		}
	}
}
