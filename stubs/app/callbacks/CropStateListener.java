/*
 * Stand-in for one of uCrop's crop-view callbacks, under the name this build gives it (uCrop is not
 * served). The project calls no member of it.
 */
package callbacks;

public interface CropStateListener {
}
