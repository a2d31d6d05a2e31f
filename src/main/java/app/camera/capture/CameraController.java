/*
 * Defines a camera contract whose methods all return void, so captured image bytes, status changes
 * and failures can reach callers only through the registered PictureListener.
 */
package app.camera.capture;

import android.content.Context;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import app.capture.CaptureMetadata;

import org.jetbrains.annotations.NotNull;

public interface CameraController {

    public void bindPreview(@NotNull Context context, @NotNull ViewGroup parent,
                            @NotNull LifecycleOwner owner);

    public void setPictureListener(@NotNull PictureListener listener);

    public void startPreview();

    public void stopPreview();

    public void release();

    public void takePicture();

    public void setFlashEnabled(boolean enabled);

    /**
     * Each callback carries non-null arguments; the status is a bare int, and its values are not
     * defined in this interface.
     */
    public interface PictureListener {

        void onPicturetaked(@NotNull byte[] data, @NotNull CaptureMetadata metadata);

        void onStatusChange(int status);

        void onPicturetakeFail(@NotNull Exception e);

        /**
         * Kept separate from onPicturetakeFail, so an initialization failure can be told apart
         * from a failed capture.
         */
        void cameraInitializeFail(@NotNull Exception e);
    }

}
