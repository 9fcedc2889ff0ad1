/*
 * Holds the enum naming the video, audio and text media kinds.
 */
package net.jalsavo.basekit;

public class AVMediaFormat
{
    public static enum AVMediaType { Video, Audio, Text };
}
