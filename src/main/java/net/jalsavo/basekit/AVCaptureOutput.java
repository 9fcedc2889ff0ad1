/*
 * Empty common base type for capture outputs such as the metadata output.
 */
package net.jalsavo.basekit;

public class AVCaptureOutput {

}
