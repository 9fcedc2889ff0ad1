/*
 * Base metadata class whose nested enum lists the barcode and 2D code symbologies it can name.
 */
package net.jalsavo.basekit;

public class AVMetadataObject
{
    public static enum AVMetadataObjectType
    {
        Code128Code, Code39Code, Code39Mod43Code, Code93Code,
        EAN13Code, EAN8Code,
        UPCECode, ITF14Code,
        QRCode, PDF417Code, AztecCode
    };
}
