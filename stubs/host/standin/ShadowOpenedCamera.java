/*
 * Part of the Robolectric host (stand-in for the device): Robolectric's ShadowCamera keeps no
 * handle on the opened android.hardware.Camera, so this shadow keeps the last one, for the host
 * and the tests to feed preview frames into.
 */
package standin;

import android.hardware.Camera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowOpenedCamera extends ShadowCamera {
  public static volatile Camera last;

  @Implementation
  protected static Camera open(int cameraId) {
    return last = ShadowCamera.open(cameraId);
  }
}
