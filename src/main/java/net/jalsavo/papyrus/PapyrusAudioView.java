/*
 * Plays one audio URL through a BKAudioPlayer embedded in a page and turns the player's events
 * into the object's actions and scripts. The URL and begin/end range come from the "url" or
 * "filename" properties in setObject, from action params, or from setProperties; setURL stores
 * them and loads at once unless the view is destroyed. Otherwise loading happens in didLoadObject
 * when loadsImmediately is true and in didActivate when it is false, and didDeactivate unloads,
 * stopping playback and detaching the delegate. mAudioLoaded gates play, so play does nothing
 * until a load has happened.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PapyrusAudioView extends PapyrusAudioObjectView implements BKAudioPlayer.Delegate {
	
	private Uri mURL;
	private BKMediaTime mTime;
	
	private BKAudioPlayer mAudioPlayer;
	private boolean mAudioLoaded;

	private boolean mAutoplay;
	
	public PapyrusAudioView(Context context, Rect frame) {
		super(context, frame);
	}
	
	public static Size getSizeWithHelper(PapyrusObjectHelper object, Rect frame) {
		return new Size(0, 0);
	}
	
	@Override
	public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer player, boolean flag) {
		if (flag) {
			performActionWhenFinished();
			performScriptWhenFinished();
		}
		else {
			performActionWhenStopped();
			performScriptWhenStopped();
		}
	}
	
	@Override
	public void audioPlayerDidPausePlaying(BKAudioPlayer player) {
		performActionWhenPaused();
		performScriptWhenPaused();
	}
	
	@Override
	public void audioPlayerDidReadyToPlay(BKAudioPlayer player) {
		performActionWhenReady();
		performScriptWhenReady();
	}
	
	@Override
	public void audioPlayerDidStartPlaying(BKAudioPlayer player) {
		performActionWhenPlaying();
		performScriptWhenPlaying();
	}
	
	@Override
	public void didActivate() {
		if (!loadsImmediately() && (mURL != null)) {
			loadAudioForURL(mURL, mTime);
		}
		super.didActivate();
	}
	
	@Override
	public void didDeactivate() {
		super.didDeactivate();
		unloadAudio();
	}
	
	@Override
	public void didLoadObject(PapyrusObject object, PapyrusObjectHelper owner) {
		super.didLoadObject(object, owner);
		
		if (loadsImmediately() && (mURL != null)) {
			loadAudioForURL(mURL, mTime);
		}
	}
	
	@Override
	public long getCurrentTime() {
		return mAudioPlayer.getCurrentTime();
	}
	
	@Override
	public long getDuration() {
		return mAudioPlayer.getDuration();
	}
	
	public String getMediaName() {
		return NSURL.getAbsoluteString(mURL);
	}

	public String getMediaNameForDisplayUnit(DisplayUnit unit) {
		// The "url" entry wins; otherwise a non-empty "filename" is resolved under "Audios", and
		// null is returned when neither gives a URL.
		Uri url = NSDictionary.getURLForKey(unit.getDataDict(), "url");
		
		if (url == null) {
			String filename = NSDictionary.getStringForKey(unit.getDataDict(), "filename", "");
			if (filename.length() > 0) {
				url = getResourceURLWithName(filename, "Audios");
			}
		}
		
		return (url != null) ? NSURL.getAbsoluteString(url) : null;
	}

	@Override
	public float getRate() {
		return mAudioPlayer.getRate();
	}
	
	public Uri getURL() {
		return mURL;
	}
	
	@Override
	public float getVolume() {
		return mAudioPlayer.getVolume();
	}
	
	@Override
	public void initAttributes() {
		super.initAttributes();
		
		mAudioPlayer = new BKAudioPlayer();
		mAudioPlayer.setDelegate(this);
	}
	
	@Override
	public boolean isAutoplay() {
		return mAutoplay;
	}
	
	@Override
	public boolean isMuted() {
		return mAudioPlayer.isMuted();
	}
	
	@Override
	public boolean isPaused() {
		return mAudioPlayer.isPaused();
	}
	
	@Override
	public boolean isPlaying() {
		return mAudioPlayer.isPlaying();
	}
	
	@Override
	public boolean isStopped() {
		return mAudioPlayer.isStopped();
	}
	
	public void loadAudioForURL(Uri url, BKMediaTime time) {
		// The delegate is set again because unloadAudio clears it, so a reload after deactivation
		// would otherwise deliver no events.
		mAudioPlayer.setDelegate(this);
		mAudioPlayer.prepareWithURL(url, time);
		
		if (mAutoplay) {
			play();
		}
		
		mAudioLoaded = true;
	}
	
	@Override
	public void loadAudioWithParams(PapyrusActionParams params) {
		// A "url" param wins over "filename"; the begin-time and end-time params set the playback
		// range, and nothing changes when no URL can be built.
		Uri url = params.URLForProperty("url");
		if (url == null) {
			String filename = params.valueForProperty("filename");
			if (filename != null) {
				url = getResourceURLWithName(filename, "Audios");
			}
		}
		
		if (url != null) {
			BKMediaTime time = new BKMediaTime();
			time.setBeginTime(params.timeIntervalForProperty("begin-time"));
			time.setEndTime(params.timeIntervalForProperty("end-time"));
			
			setURL(url, time);
		}
	}
	
	@Override
	public void mute() {
		mAudioPlayer.mute();
	}
	
	@Override
	public void pause() {
		mAudioPlayer.pause();
	}
	
	@Override
	public void play() {
		// Play requests made before any load, or after unloadAudio, are ignored.
		if (mAudioLoaded) {
			mAudioPlayer.play();
		}
	}
	
	@Override
	public void release() {
		super.release();
	}
	
	@Override
	public boolean repeats() {
		return mAudioPlayer.repeats();
	}
	
	@Override
	public void seekTo(long time) {
		mAudioPlayer.setCurrentTime(time);
	}
	
	@Override
	public void setAutoplay(boolean autoplay) {
		mAutoplay = autoplay;
	}

	public void setMediaName(String mediaName, BKMediaTime time) {
		Uri url = NSURL.getURLWithString(mediaName);
		setURL(url, time);
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper owner) {
		// Only records the URL, range and index-seeking flag; loading is left to didLoadObject,
		// didActivate or a later setURL.
		super.setObject(object, owner);
		
		Uri url = URLForProperty("url");
		if (url == null) {
			String filename = valueForProperty("filename", null);
			if (filename != null) {
				url = getResourceURLWithName(filename, "Audios");
			}
		}
		mURL = url;
		
		Object[] keyObjects = new Object[] { "begin-time", "end-time" };
		mTime = mediaTimeForProperties(NSArray.getArrayWithObjects(keyObjects));
		
		mAudioPlayer.setIndexSeekingEnabled(boolValueForProperty("index-seeking-enabled", false));
	}

	@Override
	public void setProperties(HashMap<String, Object> properties) {
		super.setProperties(properties);
		
		// Each "url" or "filename" key loads that URL over the full range, and "time" reloads the
		// current URL with the new range; unparseable values and other keys are skipped. HashMap
		// order is unspecified, so with both "filename" and "time" the range applies to the new
		// file only if "time" is reached second, otherwise the file reloads over the full range.
		for (String key : properties.keySet()) {
			Uri url;
			
			String value = NSDictionary.getStringForKey(properties, key);
			if (key.equals("url")) {
				url = PapyrusObject.URLForValue(value);
				if (url == null) {
					continue;
				}
			} else if (key.equals("filename")) {
				url = getResourceURLWithName(value, "Audios");
				if (url == null) {
					continue;
				}
			} else if (key.equals("time")) {
				BKMediaTime time = PapyrusObject.mediaTimeForValue(value);
				if (time != null) {
					setURL(mURL, time);
				}
				continue;
			}
			else {
				continue;
			}
			
			setURL(url, BKMediaTime.getFullTime());
		}
	}
	
	@Override
	public void setRate(float rate) {
		mAudioPlayer.setRate(rate);
	}

	@Override
	public void setRepeats(boolean repeats) {
		mAudioPlayer.setRepeats(repeats);
	}
	
	public void setURL(Uri url, BKMediaTime time) {
		// The URL and range are stored even when destroyed or null; they are only loaded when the
		// view is alive and the URL is non-null.
		mURL = url;
		mTime = time;
		
		if (!isDestroyed()) {
			if (mURL != null) {
				loadAudioForURL(mURL, mTime);
			}
		}
	}

	@Override
	public void setVolume(float volume) {
		mAudioPlayer.setVolume(volume);
	}
	
	@Override
	public void stop() {
		mAudioPlayer.stop();
	}
	
	public void unloadAudio() {
		// The player is only stopped if a load happened; clearing the delegate keeps later player
		// events from reaching this view's actions and scripts.
		if (mAudioLoaded) {
			mAudioPlayer.stop();
		}
		
		mAudioPlayer.setDelegate(null);
		mAudioLoaded = false;
	}

	@Override
	public void unmute() {
		mAudioPlayer.unmute();
	}
	
}
