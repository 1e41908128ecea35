/*
 * Camera lifecycle callbacks: an open reports the camera, its facing and its preview size, and
 * later a close or a failure with a reason string.
 */
package com.belritra.base.camera;

/**
 * Told when a camera was opened with its preview size, closed, or failed.
 */
public interface SbCameraListener {
    void didInitializeCamera(SbICamera camera, SbICamera.CameraFacing cameraFacing, int cameraWidth,
            int cameraHeight);

    void didCloseCamera(SbICamera camera);

    void didFail(String reason);
}
