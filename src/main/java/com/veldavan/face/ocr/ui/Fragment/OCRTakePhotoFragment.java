/*
 * Runs the photo-taking screen of the document capture flow: the camera preview, a darkened mask
 * with a cut-out frame, and buttons to shoot, retake, confirm, close and toggle the flash. Every
 * user action is passed to the ITakePhotoCallback set through setOCRCallback, which also supplies
 * the SurfaceView and the front/back stage. The callback should be set before onCreateView,
 * because the preview surface is attached only there. After the camera reports its size through
 * onSurfaceChanged, initRectMaskUI sizes the preview, the taken-picture view and the mask.
 * setTakenPicture then switches to review mode and records the crop rectangle that confirm hands
 * back together with the bitmap.
 */
package com.veldavan.face.ocr.ui.Fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.api.IDTUICallBack;
import com.veldavan.face.api.IDTUIListener;
import com.veldavan.face.camera.ICamCallback;
import com.veldavan.face.camera.utils.DisplayUtil;
import com.veldavan.face.log.RecordLevel;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.ocr.OCRConst;
import com.veldavan.face.ocr.OCRCustomConfigUtil;
import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.api.IDTOCRTakePhotoFragment;
import com.veldavan.face.ocr.ui.OCRUIUtil;
import com.veldavan.face.ocr.ui.widget.RectMaskView;
import com.veldavan.face.utils.MultiLangUtils;
import com.veldavan.face.utils.ResourceUtil;

public class OCRTakePhotoFragment extends OCRBaseFragment implements IDTOCRTakePhotoFragment {
    View viewPhotoRect;
    /**
     * Holds the flash state the camera last reported, not the last one requested; it chooses both
     * the icon and the value sent on the next toggle.
     */
    boolean isFlashOpen = false;
    /**
     * Receives every user action; while it is null the shoot, confirm and flash clicks do nothing
     * and closing is a no-op.
     */
    ITakePhotoCallback iOCRTakePhotoCallback;
    /**
     * Resolved lazily by isFront and then kept, so a later change of callback does not change the
     * stage.
     */
    public OCRConst.OCRStage stage;

    /**
     * Screen size in dp as last seen; onConfigurationChanged compares against it to detect a width
     * change.
     */
    private Point screenSizeDp = new Point(0, 0);

    private View btnTakePhoto;
    private View btnClose;
    private View btnRetake;
    private View viewMask;
    private View btnFlash;
    private View btnConfirmPhoto;
    private ImageView ivTakenPhoto;
    private SurfaceView surfaceView;
    /**
     * The bitmap passed to setTakenPicture, later handed to the callback on confirm.
     */
    private Bitmap takenPicture;
    /**
     * Crop area as fractions of the mask view, captured when a picture arrives; it stays null if
     * the mask is not a RectMaskView.
     */
    private RectF rectCrop = null;
    /**
     * Mask opacity while the live preview shows; the 0.8 default is replaced from the document
     * config in initView.
     */
    private double takePhotoAlpha = 0.8f;

    /**
     * Gives the taken-picture view and the mask the same pixel size as the preview surface, so the
     * mask frame lines up with both the live and the frozen image.
     */
    private void adjustPictureViews(int width, int height) {
        ivTakenPhoto = getIvTakenPhoto();
        if (ivTakenPhoto != null) {
            ViewGroup.LayoutParams params = ivTakenPhoto.getLayoutParams();
            params.width = width;
            params.height = height;
            ivTakenPhoto.setLayoutParams(params);
        }

        viewMask = getMask();
        if (viewMask != null) {
            ViewGroup.LayoutParams params = viewMask.getLayoutParams();
            params.width = width;
            params.height = height;
            viewMask.setLayoutParams(params);
        }
    }

    // Crop rect as fractions of the mask view's size
    private RectF getCropRect() {
        // Each edge is divided by the mask size to get a fraction of the image. For example, a
        // 1000x1500 mask with a frame at left 60, top 300, 880 wide and 560 tall gives left 0.06,
        // top 0.2, right 0.94 and bottom about 0.573.
        if (viewMask != null && viewMask instanceof RectMaskView) {
            RectMaskView view = (RectMaskView) viewMask;
            int previewW = view.getWidth();
            int previewH = view.getHeight();
            int rectLeft = (int) view.getRectLeft();
            int rectTop = (int) view.getRectTop();

            int rectW = (int) view.getRectWidth();
            int rectH = (int) view.getRectHeigth();

            RectF rectF = new RectF();
            rectF.left = rectLeft / (float) previewW;
            rectF.top = rectTop / (float) previewH;
            rectF.right = rectF.left + rectW / (float) previewW;
            rectF.bottom = rectF.top + rectH / (float) previewH;
            return rectF;
        }
        // Falls back to the stored rectCrop, which is null unless it was set earlier.
        return rectCrop;
    }

    /**
     * Toggles between live mode (shoot button and frame shown) and review mode (frozen bitmap plus
     * the retake/confirm container shown); the other group is made invisible in each case.
     */
    private void showTakenPicture(boolean show, Bitmap bitmap) {
        btnTakePhoto = getBtnTakePhoto();
        View btnConfirm = findViewById(R.id.ocr_take_photo_button_retry_confirm);
        viewPhotoRect = getPhotoRect();

        RectMaskView rectMaskView = null;
        viewMask = getMask();
        if (viewMask != null && viewMask instanceof RectMaskView) {
            rectMaskView = (RectMaskView)viewMask;
        }

        ivTakenPhoto = getIvTakenPhoto();

        if (show) {
            if (ivTakenPhoto != null) {
                ivTakenPhoto.setImageBitmap(bitmap);
            }
            DisplayUtil.setVisibility(View.INVISIBLE, btnTakePhoto, viewPhotoRect);
            DisplayUtil.setVisibility(View.VISIBLE, btnConfirm
                    , ivTakenPhoto);
        } else {
            DisplayUtil.setVisibility(View.INVISIBLE, ivTakenPhoto, btnConfirm);
            DisplayUtil.setVisibility(View.VISIBLE, btnTakePhoto, viewPhotoRect);
        }

        if (rectMaskView != null) {
            // In review the mask is made fully opaque, and in live mode it goes back to the
            // configured alpha.
            rectMaskView.setAlpha((float) (show ? 1f : takePhotoAlpha));
        }
    }

    /**
     * This and the following getters look up their view once, cache it in the field, and return
     * null if the layout lacks that id.
     */
    public View getBtnTakePhoto() {
        if (btnTakePhoto == null) {
            btnTakePhoto = findViewById(R.id.ocr_do_take_picture);
        }
        return btnTakePhoto;
    }

    public View getBtnConfirm() {
        if (btnConfirmPhoto == null) {
            btnConfirmPhoto = findViewById(R.id.ocr_take_photo_confirm);
        }
        return btnConfirmPhoto;
    }

    public View getBtnRetake() {
        if (btnRetake == null) {
            btnRetake = findViewById(R.id.ocr_take_photo_retry);
        }
        return btnRetake;
    }

    public View getBtnClose() {
        if (btnClose == null) {
            btnClose = findViewById(R.id.ocr_take_photo_close);
        }
        return btnClose;
    }

    public View getPhotoRect() {
        if (viewPhotoRect == null) {
            viewPhotoRect = findViewById(R.id.ocr_photo_rect);
        }
        return viewPhotoRect;
    }

    public View getMask() {
        if(viewMask == null) {
            viewMask = findViewById(R.id.ocr_take_photo_rect_mask);
        }
        return viewMask;
    }

    public View getBtnFlash() {
        if (btnFlash == null) {
            btnFlash = findViewById(R.id.ocr_take_photo_shark);
        }
        return btnFlash;
    }

    public ImageView getIvTakenPhoto() {
        if (ivTakenPhoto == null) {
            ivTakenPhoto = (ImageView) findViewById(R.id.ocr_taken_picture_img);
        }
        return ivTakenPhoto;
    }

    /**
     * With no stage and no callback, the stage defaults to front, so the front-side tip is shown.
     */
    public boolean isFront() {
        if (stage == null) {
            if (iOCRTakePhotoCallback != null) {
                stage = iOCRTakePhotoCallback.getStage();
            } else {
                stage = OCRConst.OCRStage.DTFOCRVerifyFront;
            }
        }
        return OCRConst.OCRStage.DTFOCRVerifyFront == stage;
    }

    @Override
    public int getLayoutID() {
        return R.layout.dtf_fragment_ocr_take_photo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base fragment's onCreateView provides the root view that findViewById and mRootView
        // depend on, so it has to run before anything below.
        super.onCreateView(inflater, container, savedInstanceState);

        fixImmersiveStyle();

        screenSizeDp = DisplayUtil.getScreenDp(null);

        // The SurfaceView comes from the callback and is added to the preview container here only;
        // if no callback is set yet, the screen has no preview.
        if (this.iOCRTakePhotoCallback != null) {
            FrameLayout preview = (FrameLayout) findViewById(R.id.preview_container);

            surfaceView = iOCRTakePhotoCallback.getSurfaceView();
            if (preview != null && this.surfaceView != null) {
                preview.addView(this.surfaceView);
            }
        }
        return mRootView ;
    }

    /**
     * Pulls the title bar and the clickable header down by the status bar height, so the content
     * stays below a transparent status bar.
     */
    public void fixImmersiveStyle() {
        getOCRActivity().fixStatusBar(false, false);

        int statusBarHeight = DisplayUtil.getStatusBarHeightPx(ToygerConfig.getInstance().getContext());

        View viewToolsBar = findViewById(R.id.rl_title_bar);
        // The casts require these views to exist and to sit in a LinearLayout and a FrameLayout
        // parent; any other layout throws here.
        LinearLayout.LayoutParams viewToolsBarParams = (LinearLayout.LayoutParams) viewToolsBar.getLayoutParams();
        viewToolsBarParams.topMargin = statusBarHeight;
        viewToolsBar.setLayoutParams(viewToolsBarParams);

        View viewToolsHead = findViewById(R.id.rl_title_click);
        FrameLayout.LayoutParams viewToolsHeadParams = (FrameLayout.LayoutParams) viewToolsHead.getLayoutParams();
        viewToolsHeadParams.topMargin = statusBarHeight;
        viewToolsHead.setLayoutParams(viewToolsHeadParams);
    }

    @Override
    public void initView() {
        super.initView();
        takePhotoAlpha = OCRCustomConfigUtil.getDocConfig().getTakePhotoCoverAlpha();

        viewPhotoRect = getPhotoRect();

        btnTakePhoto = getBtnTakePhoto();
        if (btnTakePhoto != null) {
            btnTakePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shoot button is disabled before the capture is requested so a double tap
                    // cannot fire twice; enableTakePhotoButtons(true) on retake turns it back on.
                    if (iOCRTakePhotoCallback != null) {
                        btnTakePhoto.setEnabled(false);
                        iOCRTakePhotoCallback.onClickTakePhoto();
                    }
                }
            });

            Drawable drawable = OCRCustomConfigUtil.getOCRTakePhotoIcon();
            if (drawable != null) {
                OCRUIUtil.setViewDrawable(btnTakePhoto, drawable);
            }
        }

        btnConfirmPhoto = getBtnConfirm();
        if (btnConfirmPhoto != null) {
            btnConfirmPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disables all three buttons, hands over the bitmap and the fractional crop
                    // from setTakenPicture, then asks the callback to close, in that order.
                    if (iOCRTakePhotoCallback != null) {
                        enableTakePhotoButtons(false);
                        iOCRTakePhotoCallback.onClickConfirmPhoto(takenPicture, rectCrop);
                        iOCRTakePhotoCallback.onClickClose();
                    }
                }
            });

            Drawable drawable = OCRCustomConfigUtil.getOCRConfirmIcon();
            if (drawable != null) {
                OCRUIUtil.setViewDrawable(btnConfirmPhoto, drawable);
            } else {
                // With no custom icon, a drawable named ocr_take_photo_confirm is looked up, and
                // the bundled placeholder is used when no such resource is found.
                int placeHolderId = ResourceUtil.getResourceID("ocr_take_photo_confirm", R.drawable.dtf_ocr_take_photo_confirm_placeholder);

                if (btnConfirmPhoto instanceof ImageView) {
                    ImageView imageView = (ImageView)btnConfirmPhoto;
                    imageView.setImageResource(placeHolderId);

                    // A zero theme color means no tint; otherwise the value is used as a color
                    // resource id in getColor below.
                    int filterColor = ToygerConfig.getInstance().getDefaultThemeColor();

                    if (filterColor != 0) {
                        // Tint the check icon layer with the theme color
                        try {
                            Drawable imageDrawable = imageView.getDrawable();

                            if (imageDrawable instanceof LayerDrawable) {
                                LayerDrawable layerDrawable = (LayerDrawable)imageDrawable;
                                Drawable checkIcon = layerDrawable.findDrawableByLayerId(R.id.dtf_ocr_check_icon);

                                if (checkIcon != null) {
                                    checkIcon.mutate().setColorFilter(ToygerConfig.getInstance().getContext().getResources().getColor(filterColor), PorterDuff.Mode.SRC_IN);
                                }
                            }
                        } catch (Throwable e) {
                            RecordService.getInstance().recordException(e);
                        }

                    }
                } else {
                    // A view that is not an ImageView gets the placeholder as its background, but
                    // only on API 21 and later, where Context.getDrawable exists.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnConfirmPhoto.setBackground(ToygerConfig.getInstance().getContext().getDrawable(placeHolderId));
                    }
                }
            }
        }

        btnRetake = getBtnRetake();
        if (btnRetake != null) {
            btnRetake.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tells the callback to restart the preview, then returns the screen to live
                    // mode and enables the shoot, retake and confirm buttons again.
                    if (iOCRTakePhotoCallback != null) {
                        iOCRTakePhotoCallback.reTakePhoto();
                    }
                    btnRetake.setEnabled(false);
                    showTakenPicture(false, null);
                    enableTakePhotoButtons(true);
                }
            });

            Drawable drawable = OCRCustomConfigUtil.getOCRRetakeTakeIcon();
            if (drawable != null) {
                OCRUIUtil.setViewDrawable(btnRetake, drawable);
            }
        }

        btnClose = getBtnClose();
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same path as the system back key, so both end in the callback's
                    // onClickClose.
                    onBackPressed();
                }
            });

            Drawable drawable = OCRCustomConfigUtil.getOCRTakePhotoExitIcon();
            OCRUIUtil.setViewDrawable(btnClose, drawable);
        }

        btnFlash = getBtnFlash();
        if (btnFlash != null) {

            // The custom on/off icons are passed together with a bundled mipmap id for each state;
            // the first icon is chosen from the current isFlashOpen value.
            final Drawable flashOnIcon = OCRCustomConfigUtil.getOCRFlashOnIcon();
            final Drawable flashOffIcon = OCRCustomConfigUtil.getOCRFlashOffIcon();
            final View flashIconView = findViewById(R.id.ocr_close_shark_img);
            if (flashIconView != null) {
                if (isFlashOpen) {
                    OCRUIUtil.setViewDrawable(flashIconView, flashOnIcon, R.mipmap.dtf_ocr_open_shark);
                } else {
                    OCRUIUtil.setViewDrawable(flashIconView, flashOffIcon, R.mipmap.dtf_ocr_close_shark);
                }
            }
            btnFlash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (iOCRTakePhotoCallback != null) {
                        // Asks for the opposite of the current state. The result may arrive on
                        // another thread, so the icon is updated through runOnUiThread, and only
                        // after the camera confirms the new state.
                        iOCRTakePhotoCallback.switchFlash(!isFlashOpen, new ICamCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean isOpen) {
                                // A null result leaves isFlashOpen unchanged and is recorded as an
                                // event.
                                if (isOpen != null) {
                                    isFlashOpen = isOpen;

                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (flashIconView != null) {
                                                    if (isFlashOpen) {
                                                        OCRUIUtil.setViewDrawable(flashIconView, flashOnIcon, R.mipmap.dtf_ocr_open_shark);
                                                    } else {
                                                        OCRUIUtil.setViewDrawable(flashIconView, flashOffIcon, R.mipmap.dtf_ocr_close_shark);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    RecordService.getInstance().recordEvent(3, "ocrTakePhotoSwitchFlash", new String[] { "errMsg", "dataIsNull" });
                                }
                            }
                        });
                    }
                }
            });

        }

        // When a UI listener is set, it picks the side of the close button, and the flash button
        // is placed on the other side.
        IDTUIListener uiCustomListener = ToygerConfig.getInstance().getUiCustomListener();
        if(uiCustomListener != null) {
            boolean isLeft = uiCustomListener.onIsPageScanCloseImageLeft();
            DisplayUtil.setViewLeft(isLeft, btnClose, findViewById(R.id.ocr_close_icon));
            DisplayUtil.setViewLeft(!isLeft, btnFlash, findViewById(R.id.ocr_close_shark_img));
        }

        setTakePhotoTips();
    }

    /**
     * The tip color comes from the document config with white as the default; the text is the
     * front or back tip for the current stage, looked up by key for multi-language support.
     */
    public void setTakePhotoTips() {
        TextView tipsView = (TextView) findViewById(R.id.ocr_take_photo_rect_frame_tips);
        if (tipsView != null) {
            tipsView.setTextColor(OCRCustomConfigUtil.getDocConfig().getTakePhotoTipColor(ToygerConfig.getInstance().getContext(), R.color.dtf_ocr_white));
            if (isFront()) {
                tipsView.setText(MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_ocr_take_photo_front_tips, "takeFrontTips"));
            } else {
                tipsView.setText(MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_ocr_take_photo_back_tips, "takeBackTips"));
            }
        }
    }

    /**
     * The preview is scaled to cover the frame view. For a 1080x1920 frame and a 720x960 preview
     * the ratio is 1.333, which is below 1.778, so the width becomes 1920/1.333 = 1440 and the
     * height stays 1920. A preview with the frame's own ratio keeps 1080x1920. If the frame view
     * is missing, 0x0 is applied.
     */
    public void initRectMaskUI(double previewWidth, double previewHeight, float screenWidth)
    {
        int imageWidth = 0;
        int imageHeight = 0;

        View screenFrameView = findViewById(R.id.take_photo_screen_frame);
        if(screenFrameView != null)
        {
            imageWidth = screenFrameView.getWidth();
            imageHeight = screenFrameView.getHeight();
            // Scale the frame to the preview's aspect ratio
            double ratio = previewHeight / previewWidth;
            if(ratio < imageHeight / (double)imageWidth)
            {
                imageWidth = (int)(imageHeight / ratio);
            }
            else
            {
                imageHeight = (int)(imageWidth * ratio);
            }
        }

        if( surfaceView != null ) {
            ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
            params.width = imageWidth;
            params.height = imageHeight;
            surfaceView.setLayoutParams(params);
        }

        adjustPictureViews(imageWidth, imageHeight);

        int rectLeft;
        int rectTop = 0;
        int rectWeidth = 0;
        int rectHeigth = 0;

        // The mask's hole copies the size and top of the photo-rect view; the top is then moved
        // down by a fixed margin.
        if(viewPhotoRect != null)
        {
            rectWeidth = viewPhotoRect.getWidth();
            rectHeigth = viewPhotoRect.getHeight();
            rectTop = viewPhotoRect.getTop();
        }

        rectLeft = (int)ToygerConfig.getInstance().getContext().getResources().getDimension(R.dimen.dtf_comm_margin_size_30);
        rectTop = (int)(rectTop + ToygerConfig.getInstance().getContext().getResources().getDimension(R.dimen.dtf_comm_margin_size_30));

        viewMask = getMask();
        if(viewMask != null && viewMask instanceof RectMaskView)
        {
            RectMaskView rectMaskView = (RectMaskView)viewMask;
            rectMaskView.setRectTop(rectTop);
            // In landscape the hole is half the screen wide and starts a quarter of the way in,
            // which centres it. On a 2000px screen that gives left 500 and width 1000. In portrait
            // the left edge is the fixed margin and the width is the photo rect's own width.
            rectMaskView.setRectLeft(ToygerConfig.getInstance().isLand() ? (int) (screenWidth * 0.5 * 0.5) : rectLeft);
            rectMaskView.setRectWidth(ToygerConfig.getInstance().isLand() ? (int)(screenWidth * 0.5) : rectWeidth);
            rectMaskView.setRectHeight(rectHeigth);
            rectMaskView.setRectRoundCx(1);
            viewMask.setAlpha((float) takePhotoAlpha);
            rectMaskView.invalidate();
        }
    }

    @Override
    public void onSurfaceChanged(final double previewWidth, final double previewHeight)
    {
        if(mRootView != null) {
            // Posting defers the sizing until after layout, so the getWidth and getHeight calls in
            // initRectMaskUI return measured values instead of zero.
            mRootView.post(new Runnable() {
                @Override
                public void run() {
                    final float screenWidth = DisplayUtil.getScreenMetrics(ToygerConfig.getInstance().getContext()).x;

                    if(ToygerConfig.getInstance().isLand()) {
                        viewPhotoRect = getPhotoRect();

                        // In landscape the photo rect is first resized to half the screen, and
                        // initRectMaskUI is posted again on that view so it reads the new width
                        // after relayout.
                        ViewGroup.LayoutParams params = viewPhotoRect.getLayoutParams();
                        params.width = (int)(screenWidth * 0.5);
                        viewPhotoRect.setLayoutParams(params);
                        viewPhotoRect.post( new Runnable() {
                            @Override
                            public void run() {
                                // The double preview sizes are truncated to whole pixels before
                                // use.
                                initRectMaskUI((int)previewWidth, (int)previewHeight, screenWidth);
                            }
                        }) ;
                    } else {
                        initRectMaskUI((int)previewWidth, (int)previewHeight, screenWidth);
                    }
                }
            });
        }
    }

    @Override
    public void setOCRCallback(ITakePhotoCallback iocrCallback) {
        this.iOCRTakePhotoCallback = iocrCallback;
    }

    @Override
    public void setTakenPicture(final Bitmap takenPicture) {
        // Called off the main thread, the method reposts itself on the activity's UI thread. With
        // no activity, the picture is dropped and only an event is recorded.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (mOCRActivity != null) {
                mOCRActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTakenPicture(takenPicture);
                    }
                });
            } else {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "ocrTakePhoto", new String[] { "errMsg", "mOCRActivityIsNull" });
            }
        } else {
            this.takenPicture = takenPicture;

            // showTakenPicture runs first because it fills viewMask, which getCropRect reads
            // directly from the field.
            showTakenPicture(true, takenPicture);
            rectCrop = getCropRect();
        }
    }

    private void enableTakePhotoButtons(boolean enabled) {
        btnTakePhoto = getBtnTakePhoto();
        if (btnTakePhoto != null) {
            btnTakePhoto.setEnabled(enabled);
        }

        // The retake button is looked up again by id rather than through its getter; a missing
        // view leaves the field null.
        btnRetake = findViewById(R.id.ocr_take_photo_retry);
        if (btnRetake != null) {
            btnRetake.setEnabled(enabled);
        }

        btnConfirmPhoto = getBtnConfirm();
        if (btnConfirmPhoto != null) {
            btnConfirmPhoto.setEnabled(enabled);
        }
    }

    @Override
    public void onVerifyBegin() {}

    @Override
    public void onVerifyEnd() {}

    /**
     * Always reports the back press as handled, so closing goes only through the callback's
     * onClickClose.
     */
    @Override
    public boolean onBackPressed() {
        if (iOCRTakePhotoCallback != null) {
            iOCRTakePhotoCallback.onClickClose();
        }
        return true;
    }

    @Override
    public boolean onMessageBoxShow(String strTitle, String strMsg, String strPositive, String strNegative, String strDlgCustomID, IDTUICallBack.MessageBoxCallBack messageBoxCallBack) {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Point point = DisplayUtil.getScreenDp(newConfig);
        // A change of screen width in dp, for example in split-screen or on rotation, is recorded
        // and closes the screen through the callback. A zero new width is ignored, but the stored
        // size is overwritten either way.
        if (point.x != 0 && screenSizeDp.x != point.x) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "ocrScreenSizeChanged", new String[] { "screenSize", screenSizeDp.toString(), "newScreenSize", point.toString() });

            if (this.iOCRTakePhotoCallback != null) {
                this.iOCRTakePhotoCallback.onClickClose();
            }
        }
        screenSizeDp = point;
    }

    /**
     * On API 26 and later, entering slides the view in from the right screen edge over 250 ms with
     * an accelerating curve. Exiting returns an empty set, and older APIs get null.
     */
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        AnimatorSet animatorSet = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            animatorSet = new AnimatorSet();
            if (enter) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), "translationX", displayMetrics.widthPixels, 0.0f);
                animatorSet.setInterpolator(new AccelerateInterpolator());
                animatorSet.setDuration(250);
                animatorSet.play(animator);
            }
        }
        return animatorSet;
    }

    @Override
    public void onDestroy() {
        // Exceptions from the base onDestroy are recorded instead of being rethrown, so teardown
        // does not crash the host.
        try {
            super.onDestroy();
        } catch (Throwable th) {
            RecordService.getInstance().recordException(th);
        }
    }
}
