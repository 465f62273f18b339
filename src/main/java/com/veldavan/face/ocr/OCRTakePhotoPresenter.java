/*
 * Ties one legacy Camera to the life of the page's surface. newFragment must run first, because
 * getSurfaceView, openCamera and surfaceChanged use the activity and fragment it stores. Surface
 * callbacks open the camera, start the preview and release it, and the camera field is the state
 * they share: it is null whenever no camera is open, and every action checks it first. A shot is
 * decoded and turned by the stored rotation, then handed back to the page. The page's buttons
 * retake, toggle the torch, confirm or close.
 */
package com.veldavan.face.ocr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.veldavan.face.camera.ICamCallback;
import com.veldavan.face.log.RecordLevel;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.ocr.api.IDTOCRContentFragment;
import com.veldavan.face.ocr.api.IDTOCRTakePhotoFragment;
import com.veldavan.face.ocr.api.IOCRCallback;
import com.veldavan.face.ocr.ui.OCRActivity;

/**
 * Runs the camera (android.hardware.Camera, the back camera when there is one) behind the
 * take-photo page: preview on the page's surface, the shot turned upright, the flash as a torch.
 * A confirmed shot goes to the content screen, which also closes the page.
 */
public class OCRTakePhotoPresenter implements ITakePhotoPresenter, IDTOCRTakePhotoFragment.ITakePhotoCallback, SurfaceHolder.Callback {
    private final IDTOCRContentFragment content;
    private OCRActivity activity;
    private IDTOCRTakePhotoFragment fragment;
    private IOCRCallback ocrCallback;
    /**
     * Null while no camera is open; openCamera opens only when it is null, and releaseCamera sets
     * it back so the next surface reopens.
     */
    private Camera camera;
    /** Degrees the camera's image turns to stand upright on the screen. */
    private int rotation;

    public OCRTakePhotoPresenter(IDTOCRContentFragment content) {
        this.content = content;
    }

    @Override
    public void newFragment(OCRActivity activity, IDTOCRTakePhotoFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        fragment.setOCRCallback(this);
    }

    @Override
    public void setOCRCallBack(IOCRCallback callback) {
        ocrCallback = callback;
    }

    @Override
    public OCRConst.OCRStage getStage() {
        // With no OCR callback set yet, the stage falls back to the front-side stage.
        return ocrCallback == null ? OCRConst.OCRStage.DTFOCRVerifyFront : ocrCallback.getCurrentStage();
    }

    @Override
    public SurfaceView getSurfaceView() {
        // Needs the activity from newFragment as its context.
        SurfaceView surfaceView = new SurfaceView(activity);
        // Registering this presenter as the holder callback makes the camera open and close with
        // the surface.
        surfaceView.getHolder().addCallback(this);
        return surfaceView;
    }

    private void openCamera() {
        // Both surfaceCreated and surfaceChanged call this, so an open camera is kept; with no
        // camera at all the field stays null.
        if (camera != null || Camera.getNumberOfCameras() == 0) {
            return;
        }
        // Falls back to camera 0 when no back-facing camera is found.
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                id = i;
                break;
            }
        }
        // Reloaded because, when the loop finds no back camera, info still holds the last camera's
        // data rather than camera 0's.
        Camera.getCameraInfo(id, info);
        // The display's rotation constant (0 to 3) times 90 gives 0, 90, 180 or 270 degrees.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Example: a back camera with orientation 90 gives (90 - 0 + 360) % 360 = 90 on an
        // unturned display, and 0 when the display is at 90; a front camera with orientation 270
        // and degrees 0 gives (360 - 270) % 360 = 90.
        rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        // Can throw; both callers catch and log it.
        camera = Camera.open(id);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Failures are only logged; camera stays null and surfaceChanged tries again.
        try {
            openCamera();
        } catch (Throwable t) {
            RecordService.getInstance().recordException(t);
        }
    }

    /** Starts the preview at the largest size the camera offers and tells the page its shape. */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            openCamera();
            // Without a camera the preview stays blank and the page is never told a size.
            if (camera == null) {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "ocrCamera", "errMsg", "noCamera");
                return;
            }
            // The preview is stopped before its parameters change and restarted below.
            camera.stopPreview();
            Camera.Parameters parameters = camera.getParameters();
            // Starts from the current size, so a null list of supported sizes keeps it.
            Camera.Size size = parameters.getPreviewSize();
            if (parameters.getSupportedPreviewSizes() != null) {
                for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
                    // Keeps the largest area, and the earlier size on a tie: 1920x1080 (2073600
                    // pixels) beats 1280x720 (921600).
                    size = s.width * s.height > size.width * size.height ? s : size;
                }
            }
            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
            // The preview turns by the same degrees as the picture does later.
            camera.setDisplayOrientation(rotation);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // At 90 or 270 degrees width and height swap, so a 1920x1080 preview is reported as
            // 1080x1920.
            boolean turned = rotation % 180 != 0;
            fragment.onSurfaceChanged(turned ? size.height : size.width, turned ? size.width : size.height);
        } catch (Throwable t) {
            RecordService.getInstance().recordException(t);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The preview stops before release, and the null afterwards makes later actions skip.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onClickTakePhoto() {
        if (camera == null) {
            return;
        }
        // Only the JPEG callback is given; the preview stops after the picture is taken, and
        // reTakePhoto starts it again.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                // Null data or bytes that do not decode are logged, and the page gets no picture.
                Bitmap picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (picture == null) {
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "ocrTakePhoto", "errMsg", "pictureUnreadable");
                    return;
                }
                // Turned to match the preview; at 90 degrees a 4000x3000 picture becomes
                // 3000x4000, and at 0 no copy is made.
                if (rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
                }
                fragment.setTakenPicture(picture);
            }
        });
    }

    @Override
    public void onClickConfirmPhoto(Bitmap bitmap, RectF cardRectPercent) {
        // Photos are tagged with the photo source; the rectangle is the one the page passes.
        content.onPhotoTakenCompleted(bitmap, cardRectPercent, OCRConst.SOURCE_PHOTO);
    }

    @Override
    public void onClickClose() {
        // Released first, so surfaceDestroyed later finds camera null and does nothing.
        releaseCamera();
        content.finishTakePhotoPage();
    }

    @Override
    public void reTakePhoto() {
        if (camera != null) {
            // Restarts the preview that takePicture stopped.
            camera.startPreview();
        }
    }

    /** Torch on or off; answers the mode the camera then reports. */
    @Override
    public void switchFlash(boolean open, ICamCallback<Boolean> callback) {
        Boolean isOpen = null;
        try {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(open ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                // Read back rather than assumed, so a camera that keeps another flash mode answers
                // false.
                isOpen = Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
            }
        } catch (Throwable t) {
            RecordService.getInstance().recordException(t);
        }
        // Always answers, and does so at once: null when there is no camera or a call threw.
        callback.onResult(isOpen);
    }
}
