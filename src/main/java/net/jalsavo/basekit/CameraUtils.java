/*
 * Picks the first camera whose lens facing matches and which reports a stream configuration map.
 * If none matches, it falls back to the first camera listed, and it returns null when there are no
 * cameras or a query throws.
 */
package net.jalsavo.basekit;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;

public class CameraUtils {
    public static String getCameraWithFacing(CameraManager cameraManager, int facing) {
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            for (String cameraId: cameraIdList) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Null checks come first because unboxing a null lensFacing would throw.
                if (configurationMap != null && lensFacing != null && lensFacing == facing)
                    return cameraId;
            }
            // Fallback when no camera matches the facing.
            if (cameraIdList.length > 0)
                return cameraIdList[0];
        }
        catch (Exception e) {

        }
        // Reached when the list is empty or a camera query throws.
        return null;
    }
}
