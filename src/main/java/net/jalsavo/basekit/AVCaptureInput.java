/*
 * Empty common base type for capture inputs such as the device input.
 */
package net.jalsavo.basekit;

public class AVCaptureInput {

}
