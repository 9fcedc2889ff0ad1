package device;

/*
 * Stands in for the device's video decoder list behind android.media.MediaCodecList: Robolectric's
 * list is empty, so a player finds no decoder for a book's H.264 video, while every Android device
 * has one. Here the list also reports the device's software H.264 decoder (c2.android.avc.decoder,
 * Baseline, Main and High profiles up to level 4.1, 1920x1080); Robolectric's MediaCodec runs it,
 * handing each frame on to the surface.
 */
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@Implements(MediaCodecList.class)
public class ShadowVideoDecoder extends ShadowMediaCodecList {
    public static final String NAME = "c2.android.avc.decoder";

    @Implementation
    protected static int native_getCodecCount() {
        return ShadowMediaCodecList.native_getCodecCount() + 1;
    }

    @Implementation
    protected static MediaCodecInfo getNewCodecInfoAt(int index) {
        if (index < ShadowMediaCodecList.native_getCodecCount()) {
            return ShadowMediaCodecList.getNewCodecInfoAt(index);
        }
        int[] profiles = {MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCProfileMain,
                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh};
        MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[profiles.length];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new MediaCodecInfo.CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        }
        return MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsSoftwareOnly(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)).setProfileLevels(levels)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build();
    }

    @Resetter
    public static void reset() {
        ShadowMediaCodecList.reset();
    }
}
