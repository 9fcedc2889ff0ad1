/*
 * Presents one SBML section as an audio track: each getter reads one named property of the
 * section, begin and end times are parsed with NSString.timeInterval and fall back to 0 when
 * absent, and the preview is document text taken from the section's offset with a length of 100.
 */
package net.jalsavo.papyrus;

import net.jalsavo.basekit.NSString;
import net.jalsavo.sbml.Section;

public class PapyrusAudioTrack {
	
	private Section mSection;

	public PapyrusAudioTrack(Section section) {
		mSection = section;
	}

	public String getArtist() {
		return mSection.getProperty("artist");
	}
	
	public long getBeginTime() {
		String s = mSection.getProperty("begin-time");
		return (s != null) ? NSString.timeInterval(s) : 0L;
	}
	
	public long getEndTime() {
		String s = mSection.getProperty("end-time");
		return (s != null) ? NSString.timeInterval(s) : 0L;
	}
	
	public String getFilename() {
		return mSection.getProperty("filename");
	}
	
	public String getIdentifier() {
		return mSection.getProperty("audio-track");
	}
	
	public String getPreviewText() {
		return mSection.getDocument().getText(mSection.getOffset(), 100L);
	}

	public String getSection() {
		return mSection.getProperty("id");
	}
	
	public String getTitle() {
		return mSection.getProperty("title");
	}
	
}
