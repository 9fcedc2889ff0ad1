/*
 * Names the string keys AVAudioRecorder looks up in its settings map to configure MediaRecorder.
 */
package net.jalsavo.basekit;

public class AVAudioSettings {
    public static String AVAudioSourceKey = "AudioSource";
    public static String AVOutputFormatKey = "OutputFormat";
    public static String AVAudioEncoderKey = "AudioEncoder";
    public static String AVEncodingBitRateKey = "EncodingBitRate";
    public static String AVSamplingRateKey = "SamplingRate";
}
