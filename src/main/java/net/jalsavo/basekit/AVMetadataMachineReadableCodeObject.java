/*
 * Metadata object carrying the decoded string of a machine-readable code, fixed at construction.
 */
package net.jalsavo.basekit;

public class AVMetadataMachineReadableCodeObject extends AVMetadataObject
{
    private String mValue;

    public AVMetadataMachineReadableCodeObject(String value) {
        mValue = value;
    }

    public String getStringValue() { return mValue; }
}
