/*
 * Drives the ID-document OCR content screen. It finds the stage, card photo, info, bottom button,
 * title and overlay views in the layout, forwards user actions to the IOCRCallback given through
 * setOCRCallback, and renders the results pushed back through the IDTOCRContentFragment methods.
 * Tapping the card opens either the photo-source chooser or, after a permission check, a
 * take-photo fragment in a full-screen container. onPhotoTakenCompleted crops the capture and
 * sends it to startOCRIdentify, and onIdentityResult crops it again to the recognised card box and
 * shows it with the name and number. onClickNext validates the front-side info, asks the callback
 * for the next stage and redraws through updateStateUI.
 */
package com.veldavan.face.ocr.ui.Fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.api.IDTUICallBack;
import com.veldavan.face.api.IDTUIListener;
import com.veldavan.face.camera.utils.DisplayUtil;
import com.veldavan.face.log.RecordLevel;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.model.OCRInfo;
import com.veldavan.face.ocr.ITakePhotoPresenter;
import com.veldavan.face.ocr.OCRConst;
import com.veldavan.face.ocr.OCRCustomConfigUtil;
import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.api.IDTOCRContentFragment;
import com.veldavan.face.ocr.api.IDTOCRTakePhotoFragment;
import com.veldavan.face.ocr.api.IOCRCallback;
import com.veldavan.face.ocr.entify.ErrorModel;
import com.veldavan.face.ocr.ui.overlay.OcrCommonOverlay;
import com.veldavan.face.ocr.ui.overlay.OcrLoadingOverlay;
import com.veldavan.face.ocr.ui.overlay.OcrPhotoRequiredOverlay;
import com.veldavan.face.ocr.ui.widget.PhotoSourceChooseOverlay;
import com.veldavan.face.ocr.verify.DTFOcrFacade;
import com.veldavan.face.utils.ClientConfigUtil;
import com.veldavan.face.utils.CustomConfigUtil;
import com.veldavan.face.utils.MiscUtil;
import com.veldavan.face.utils.MultiLangUtils;
import com.veldavan.face.verify.IOcrResultCallback;

import ocrverify.MessageBoxOverlayListener;

/**
 * The view fields double as caches for the getters below. onCreateView fills them once and later
 * code reads the fields directly, so a view missing from the layout stays null and each use is
 * guarded.
 */
public class OCRContentFragment extends OCRBaseFragment implements IDTOCRContentFragment {
    private View ocrContainer;
    private FrameLayout takePhotoFragmentContainer;
    private IDTOCRContentFragment.IGuideStageView iGuideStageView;
    private IDTOCRContentFragment.ICardPhotoView iCardPhotoView;
    private IDTOCRContentFragment.IInfoView iOCRInfoView;
    private IDTOCRContentFragment.IBottomBtnView iBottomBtnView;

    /**
     * Non-null from the moment showTakePhotoFragment shows a fragment until closeTakePhotoFragment
     * clears it. onBackPressed uses it to choose between closing the camera page and asking to
     * exit.
     */
    private Fragment ocrTakePhotoFragment;
    private IOCRCallback iOCRCallback;

    private View infoView;
    private View bottomView;
    private View livenessGuide;
    private View loadingView;
    private View takeRequiredDialog;
    private View commonDialog;
    private View photoSourceChooseOverlay;

    /**
     * Debounce window in milliseconds, shared by the card tap and the bottom button, each with its
     * own timestamp. Both timestamps start at -1, so the first tap always passes:
     * currentTimeMillis minus -1 is far above 1000.
     */
    private final long minDoubleClickInterval = 1000;
    private long lastBottomClickTime = -1;
    private long imageClickTime = -1;

    /**
     * Latest captured image, already cut to the capture-time rectangle. onIdentityResult reads its
     * size to turn server pixel coordinates into fractions and may replace it with a tighter crop.
     */
    private Bitmap bitmapCrop = null;

    /**
     * Screen width in pixels, read in onCreateView. finishTakePhotoPage slides the camera
     * container by this distance, which moves it fully past the right edge.
     */
    private int screenWidth;
    /**
     * Created on the main looper each time the camera page is closed. It carries the delayed
     * fallback close and is emptied when the slide-out ends and in onDestroyView.
     */
    private Handler handler = null;

    /**
     * Posted 500 ms after a 250 ms slide-out starts, so the fragment is still removed if
     * onAnimationEnd is never delivered. closeTakePhotoFragment checks isAdded and nulls its
     * field, so a second run skips the removal.
     */
    private final Runnable closeTakePhotoRunnable = new Runnable() {
        @Override
        public void run() {
            closeTakePhotoFragment();
        }
    };

    /**
     * Colours come from the document config, with the given colour resources as fallbacks. This
     * runs at the end of onCreateView, after updateStateUI, and getContainer resolves the
     * container field here if it is still empty.
     */
    private void applyUIConfig() {
        ocrContainer = getContainer();
        if (ocrContainer != null) {
            ocrContainer.setBackgroundColor(OCRCustomConfigUtil.getDocConfig().getInfoPageBgColor(ToygerConfig.getInstance().getContext(), R.color.dtf_ocr_white));
        }

        View divider = findViewById(R.id.view_divider);
        if (divider != null) {
            divider.setBackgroundColor(OCRCustomConfigUtil.getDocConfig().getInfoDividerColor(ToygerConfig.getInstance().getContext(), R.color.dtf_ocr_background_gray));
        }
    }

    /**
     * Redraws the screen for a stage. The card photo is always reset to an empty placeholder; the
     * side comes from isFront, which reads the callback's stage, not this argument. The back stage
     * hides the info panel and disables the button. The transition stage shows the liveness guide,
     * hides the OCR guide and shows loading. Any other stage only updates the stage indicator.
     */
    private void updateStateUI(OCRConst.OCRStage stage) {
        if (iGuideStageView != null) {
            iGuideStageView.setStage(stage);
        }
        if (iCardPhotoView != null) {
            iCardPhotoView.setCardPhoto(isFront(), null);
        }

        if (OCRConst.OCRStage.DTFOCRVerifyBack == stage) {
            infoView = getInfoView();
            DisplayUtil.setVisibility(View.INVISIBLE, infoView);
            if (iBottomBtnView != null) {
                iBottomBtnView.setTxtAndEnable(MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_ocr_next_step, "nextTxt"), false);
            }
        } else if (OCRConst.OCRStage.DTFOCRVerifyTransition == stage) {
            livenessGuide = getLivenessGuide();
            DisplayUtil.setVisibility(View.VISIBLE, livenessGuide);

            DisplayUtil.setVisibility(View.GONE, findViewById(R.id.ll_ocr_guide));
            // True switches the loading overlay's text to the liveness loading message.
            setLoadingVisibility(View.VISIBLE, true);
        }
    }

    @Override
    public int getLayoutID() {
        return R.layout.dtf_fragment_ocr_content;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the root view, which is stored before any lookup below runs.
        this.mRootView = super.onCreateView(inflater, container, savedInstanceState);
        getOCRActivity().fixStatusBar(true, true);

        screenWidth = DisplayUtil.getScreenMetrics(ToygerConfig.getInstance().getContext()).x;
        View titleView = getTitleView();
        // A click on the title is treated as back, so it gets the same handling: close the
        // chooser, close the camera, or show the exit dialog.
        if (titleView instanceof IDTOCRContentFragment.ITitleView) {
            ((IDTOCRContentFragment.ITitleView) titleView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        View stageView = getStageView();
        if (stageView instanceof IDTOCRContentFragment.IGuideStageView) {
            iGuideStageView = (IDTOCRContentFragment.IGuideStageView) stageView;
        }

        View photoView = getCardPhotoView();
        if (photoView != null && photoView instanceof IDTOCRContentFragment.ICardPhotoView) {
            iCardPhotoView = (IDTOCRContentFragment.ICardPhotoView) photoView;
            iCardPhotoView.setOnClickListener(new IDTOCRContentFragment.ICardPhotoView.IClickListener() {
                @Override
                public void onRequireClick() {
                    showRequireDialog();
                }

                @Override
                public void onCardClick() {
                    // Taps within 1000 ms of the last accepted tap are ignored. If a tap is
                    // accepted at t=5000, one at 5800 is dropped, and one at 6001 passes and
                    // becomes the new reference.
                    long currTime = System.currentTimeMillis();
                    if((currTime - imageClickTime) > minDoubleClickInterval) {
                        imageClickTime = currTime;
                        // When album import is enabled, the chooser overlay is shown instead of
                        // the camera and the method returns. Only when that overlay is missing
                        // does it log and fall through to the camera path.
                        if(ClientConfigUtil.isOCRSourceAlbumEnable()) {
                            if(photoSourceChooseOverlay != null) {
                                if(photoSourceChooseOverlay instanceof PhotoSourceChooseOverlay) {
                                    final PhotoSourceChooseOverlay chooseOverlay = (PhotoSourceChooseOverlay) photoSourceChooseOverlay;

                                    final Activity activity = mOCRActivity;
                                    chooseOverlay.setVisibility(View.VISIBLE);
                                    // 处理动画
                                    final LinearLayout llContainer = chooseOverlay.findViewById(R.id.ll_container);

                                    if (llContainer != null) {
                                        try {
                                            DisplayMetrics dm = new DisplayMetrics();
                                            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

                                            // Height is 0 before the panel's first layout, so 164
                                            // dp is used as the slide distance. The panel starts
                                            // that far below its place and decelerates up to 0
                                            // over 300 ms.
                                            int height = llContainer.getHeight();
                                            if (height == 0) {
                                                height = (int) DisplayUtil.dip2px(activity, 164f);
                                            }
                                            llContainer.setTranslationY(height);

                                            ObjectAnimator animator = ObjectAnimator.ofFloat(llContainer, "translationY", height, 0.0f);

                                            animator.setDuration(300);
                                            animator.setInterpolator(new DecelerateInterpolator());

                                            animator.start();
                                        } catch (Throwable throwable) {
                                            RecordService.getInstance().recordException(throwable);
                                            // If the animation setup throws, the panel is simply
                                            // made visible without sliding.
                                            llContainer.setVisibility(View.VISIBLE);
                                        }
                                    }

                                } else {
                                    photoSourceChooseOverlay.setVisibility(View.VISIBLE);
                                }
                                return;
                            } else {
                                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "ocrSourceEx", new String[]{"errMsg", "photoSourceChooseOverlayIsNull"});
                            }
                        }
                        // A false checkPermission ends the tap without opening the camera;
                        // onPermissionGranted opens it on a separate path. With no callback set,
                        // the tap does nothing here.
                        if (iOCRCallback != null) {
                            if (!iOCRCallback.checkPermission()) {
                                return;
                            }
                            showTakePhotoFragment();
                        }
                    }
                }
            });
        }

        // The info panel stays invisible until a front-side recognition succeeds in
        // onIdentityResult.
        infoView = getInfoView();
        if (infoView != null) {
            if (infoView instanceof IDTOCRContentFragment.IInfoView) {
                iOCRInfoView = (IDTOCRContentFragment.IInfoView) infoView;
            }
            DisplayUtil.setVisibility(View.INVISIBLE, infoView);
        }

        bottomView = getBottomBtnView();
        if (bottomView != null && bottomView instanceof IDTOCRContentFragment.IBottomBtnView) {
            iBottomBtnView = (IDTOCRContentFragment.IBottomBtnView) bottomView;
            iBottomBtnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long currTime = System.currentTimeMillis();
                    // Same 1000 ms debounce as the card tap, so a double tap cannot advance two
                    // stages.
                    if((currTime - lastBottomClickTime) > minDoubleClickInterval){
                        lastBottomClickTime = currTime;
                        onClickNext();
                    }
                }
            });
            // The button starts disabled; onIdentityResult enables it after a successful
            // recognition.
            iBottomBtnView.setTxtAndEnable(MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_ocr_next_step, "nextTxt"), false);
        }

        // The getter also registers the OK handler of the required-photo overlay.
        takeRequiredDialog = getTakeRequiredDialog();
        commonDialog = getCommonDialog();

        photoSourceChooseOverlay = getPhotoSourceChooseView();
        if(photoSourceChooseOverlay != null && photoSourceChooseOverlay instanceof IDTOCRContentFragment.IPhotoSourceChooseView) {
            ((IDTOCRContentFragment.IPhotoSourceChooseView)photoSourceChooseOverlay).setPhotoSourceChooseClickListener(new IDTOCRContentFragment.IPhotoSourceChooseView.PhotoSourceChooseClickListener() {
                @Override
                public void onTakePhotoClick() {
                    // The camera opens only if the permission check passes at this moment.
                    if (iOCRCallback != null && iOCRCallback.checkPermission()) {
                        showTakePhotoFragment();
                    }
                }

                @Override
                public void onChoosePhotoFromAlbum() {
                    if (iOCRCallback != null) {
                        iOCRCallback.choosePhoto();
                    }
                }
            });

        }

        // Without a callback, the screen starts on the front stage.
        OCRConst.OCRStage currStage = OCRConst.OCRStage.DTFOCRVerifyFront;
        if (iOCRCallback != null) {
            currStage = iOCRCallback.getCurrentStage();
        }
        updateStateUI(currStage);

        applyUIConfig();

        onUILoadSuccess();

        return this.mRootView;
    }

    /**
     * Empty hook, called as the last step of onCreateView after every view is wired and styled,
     * for subclasses to override.
     */
    public void onUILoadSuccess() {

    }

    /**
     * 退出拍照页面
     */
    @Override
    public void finishTakePhotoPage() {
        // Restores the status bar. Then, only when a camera fragment is open, it slides the
        // container from 0 to screenWidth over 250 ms and removes the fragment when the slide
        // ends.
        getOCRActivity().fixStatusBar(true, true);
        if (ocrTakePhotoFragment != null) {

            takePhotoFragmentContainer = getTakePhotoFragmentContainer();
            // A new Handler replaces the previous one on every call.
            Looper mainLooper = Looper.getMainLooper();
            if(mainLooper != null) {
                handler = new Handler(mainLooper);
            }
            Animator reverseTranslateAnimation = ObjectAnimator.ofFloat(takePhotoFragmentContainer, "translationX", 0.0F, screenWidth).setDuration(250);
            reverseTranslateAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (handler != null) {
                        // Clearing the queue first stops the 500 ms fallback from running the
                        // close a second time.
                        handler.removeCallbacksAndMessages(null);
                    }
                    closeTakePhotoFragment();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            reverseTranslateAnimation.start();
            // Fallback in case the animation end callback never fires
            if (handler != null) {
                handler.postDelayed(closeTakePhotoRunnable, 500);
            }
        }

    }

    /**
     * Removes the camera fragment only if it is attached and not already detached or being
     * removed. The field and container are reset in every case. translationX goes back to 0 so the
     * next showTakePhotoFragment appears on-screen, not past the right edge.
     */
    public void closeTakePhotoFragment() {
        Fragment fragment = ocrTakePhotoFragment;
        try {
            if (fragment != null && fragment.isAdded() && !fragment.isDetached() && !fragment.isRemoving()) {
                FragmentManager fmManager = getFragmentManager();
                if (fmManager != null) {
                    FragmentTransaction ft = fmManager.beginTransaction();
                    if (ft != null) {
                        ft.remove(fragment);
                        ft.commit();
                    }
                }
            }

            ocrTakePhotoFragment = null;
            if (takePhotoFragmentContainer != null) {
                DisplayUtil.setVisibility(View.INVISIBLE, takePhotoFragmentContainer);
                takePhotoFragmentContainer.setTranslationX(0.0F);
            }
        } catch (Throwable throwable) {
            RecordService.getInstance().recordException(throwable);
        }
    }

    @Override
    public void onPermissionGranted() {
        // Opens the camera once permission has been granted.
        showTakePhotoFragment();
    }

    @Override
    public void onPhotoTakenCompleted(Bitmap bitmap, RectF cardRectPercent, String photoSource) {
        // cardRectPercent holds fractions of the image size; when it is null, the full bitmap is
        // sent. The result is kept in bitmapCrop because onIdentityResult crops it again and
        // displays it.
        bitmapCrop = bitmap;
        if (cardRectPercent != null){
            bitmapCrop = MiscUtil.cropBitmap(bitmapCrop, cardRectPercent);
        }

        if (iOCRCallback != null) {
            iOCRCallback.startOCRIdentify(bitmapCrop, photoSource);
        }

    }

    public void onClickNext() {
        // On the front stage, the edited name and number go to the callback first. Any of the four
        // validation codes below shows a toast and stops before the stage advances. On other
        // stages, or without an info view, validation is skipped.
        boolean isFront = isFront();
        if (isFront && iOCRInfoView != null) {
            OCRInfo ocrInfo = iOCRInfoView.getInfo();
            if (ocrInfo != null && iOCRCallback != null) {
                String errCode = iOCRCallback.updateOcrInfo(ocrInfo);
                if("ocr_cert_no_invalid_empty".equals(errCode)) {
                    Toast.makeText(ToygerConfig.getInstance().getContext(), MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_ocr_empty_cert_no,"emptyCertNo"), Toast.LENGTH_SHORT).show();
                    return;
                } else if ("ocr_cert_no_invalid".equals(errCode)){
                    Toast.makeText(ToygerConfig.getInstance().getContext(), MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_ocr_invalid_cert_no,"invalidCertNo"), Toast.LENGTH_SHORT).show();
                    return;
                } else if ("ocr_cert_name_empty".equals(errCode)) {
                    Toast.makeText(ToygerConfig.getInstance().getContext(), MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_ocr_empty_cert_name,"emptyCertName"), Toast.LENGTH_SHORT).show();
                    return;
                } else if ("ocr_cert_name_invalid".equals(errCode)){
                    Toast.makeText(ToygerConfig.getInstance().getContext(), MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_ocr_invalid_cert_name,"invalidCertName"), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        OCRConst.OCRStage nextStage;
        // nextStage reports failure through errorModel. The UI is redrawn only while errCode stays
        // empty, so a failed step leaves the current screen as it is.
        ErrorModel errorModel = new ErrorModel();
        if (iOCRCallback != null) {
            nextStage = iOCRCallback.nextStage(errorModel);
            if (TextUtils.isEmpty(errorModel.errCode)) {
                updateStateUI(nextStage);
            }
        }
    }

    /**
     * The stage, card photo and title views are looked up on each call, without caching;
     * onCreateView reads each of them once.
     */
    public View getStageView() {
        return findViewById(R.id.view_stage);

    }

    public View getCardPhotoView() {
        return findViewById(R.id.view_photo);

    }

    /**
     * Looked up once and then served from the field. The same pattern applies to the bottom
     * button, liveness guide, loading view, container and source chooser.
     */
    public View getInfoView() {
        if (infoView == null) {
            infoView = findViewById(R.id.view_ocr_info);
        }
        return infoView;
    }

    public View getBottomBtnView() {
        if (bottomView == null) {
            bottomView = findViewById(R.id.view_ocr_bottom);
        }
        return bottomView;
    }

    public View getTitleView() {
        return findViewById(R.id.view_title);
    }

    public View getLivenessGuide() {
        if (livenessGuide == null) {
            livenessGuide = findViewById(R.id.view_liveness_guide);
        }
        return livenessGuide;
    }

    public View getLoadingView() {
        if (loadingView == null) {
            loadingView = findViewById(R.id.view_loading);
        }
        return loadingView;
    }

    public View getContainer() {
        if (ocrContainer == null) {
            ocrContainer = findViewById(R.id.ocr_container);
        }

        return ocrContainer;
    }

    /**
     * The OK handler is registered again on every call. OK restarts capture: it shows the source
     * chooser when album import is enabled and the layout has one, otherwise it opens the camera as
     * the card tap does, once the permission check passes.
     */
    public View getTakeRequiredDialog() {
        if (takeRequiredDialog == null) {
            takeRequiredDialog = findViewById(R.id.view_require_overlay);
        }
        if (takeRequiredDialog instanceof OcrPhotoRequiredOverlay) {
            ((OcrPhotoRequiredOverlay) takeRequiredDialog).setOnClickListener(new IDTUICallBack.MessageBoxCallBack() {
                @Override
                public void onOK() {
                    if(ClientConfigUtil.isOCRSourceAlbumEnable() && photoSourceChooseOverlay != null) {
                        photoSourceChooseOverlay.setVisibility(View.VISIBLE);
                    } else if (iOCRCallback != null && iOCRCallback.checkPermission()) {
                        showTakePhotoFragment();
                    }
                }

                @Override
                public void onCancel() {
                }
            });
        }

        return takeRequiredDialog;
    }

    /**
     * Unlike the other getters, this always looks the view up again and overwrites the field.
     */
    public View getCommonDialog() {
        commonDialog = findViewById(R.id.common_overlay);
        return commonDialog;
    }

    public View getPhotoSourceChooseView() {
        if(photoSourceChooseOverlay == null) {
            photoSourceChooseOverlay = findViewById(R.id.view_photo_source_choose);
        }
        return photoSourceChooseOverlay;
    }

    /**
     * True when no callback is set or the current stage is front; every other stage, including
     * transition, counts as not front.
     */
    public boolean isFront() {
        boolean isFront = true;
        if (iOCRCallback != null) {
            isFront = OCRConst.OCRStage.DTFOCRVerifyFront == iOCRCallback.getCurrentStage();
        }
        return isFront;
    }

    @Override
    public void onIdentityResult(final OCRInfo ocrInfo, final ErrorModel errorModel) {
        // Here "front" means anything except the back stage, so a result with no callback or with
        // any non-back stage is treated as front. This differs from isFront(), which is true only
        // for the front stage.
        final boolean isFront = !(iOCRCallback != null && OCRConst.OCRStage.DTFOCRVerifyBack.equals(iOCRCallback.getCurrentStage()));
        RectF cardRectPercent = null;
        // A null errorModel or errCode "1000" takes the success branch. "Z6001" shows the message
        // box built from the model and leaves the card UI untouched. Any other code shows the
        // error overlay for the model's source and resets the photo, info panel and button.
        if (errorModel != null && !"1000".equals(errorModel.errCode)) {
            if ("Z6001".equals(errorModel.errCode)) {
                onMessageBoxShow(errorModel.title, errorModel.message, errorModel.passTip, errorModel.cancelTip, errorModel.errCode, errorModel.messageBoxCallBack);
            } else {
                showIdentifyErrDialog(errorModel.source);
                if (iCardPhotoView != null) {
                    iCardPhotoView.setCardPhoto(isFront, null);
                }
                if (isFront) {
                    DisplayUtil.setVisibility(View.INVISIBLE, infoView);
                }
                if (iBottomBtnView != null) {
                    iBottomBtnView.setTxtAndEnable(MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_ocr_next_step, "nextTxt"), false);
                }
            }
        } else {
            // On the front side, the recognised name and number are shown. The button is enabled
            // with the confirm text on the front and the next-step text on the back.
            if (isFront) {
                if (iOCRInfoView != null && ocrInfo != null) {
                    iOCRInfoView.setInfo(ocrInfo.name, ocrInfo.num);
                    DisplayUtil.setVisibility(View.VISIBLE, infoView);
                } else {
                    RecordService.getInstance().recordEvent(3, "ocrContentEx", new String[]{"errMsg", iBottomBtnView == null ? "iBottomBtnViewIsNull": "OcrInfoIsNull", "isFront", String.valueOf(isFront)});
                }
            }
            if (iBottomBtnView != null) {
                iBottomBtnView.setTxtAndEnable(isFront ? MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_action_id_info_sure, "confirmTxt") : MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_ocr_next_step, "nextTxt"), true);
            } else {
                RecordService.getInstance().recordEvent(3, "ocrContentEx", new String[]{"errMsg", "iBottomBtnViewIsNull", "isFront", String.valueOf(isFront)});
            }

            try {
                // The card box arrives as pixel strings relative to bitmapCrop and is turned into
                // fractions. A 1000x600 bitmap with left 100, top 60, width 800 and height 480
                // gives RectF(0.1, 0.1, 0.9, 0.9). Any throw inside this block is caught, leaving
                // cardRectPercent null and the image uncropped.
                if (ocrInfo != null && !TextUtils.isEmpty(ocrInfo.cardLeft) && !TextUtils.isEmpty(ocrInfo.cardTop) && !TextUtils.isEmpty(ocrInfo.cardWidth) && !TextUtils.isEmpty(ocrInfo.cardHeight)) {
                    int h = bitmapCrop.getHeight();
                    int w = bitmapCrop.getWidth();
                    cardRectPercent = new RectF(Float.parseFloat(ocrInfo.cardLeft) / w, Float.parseFloat(ocrInfo.cardTop) / h,
                            (Float.parseFloat(ocrInfo.cardLeft) + Float.parseFloat(ocrInfo.cardWidth)) / w, (Float.parseFloat(ocrInfo.cardTop) + Float.parseFloat(ocrInfo.cardHeight)) / h);
                }
            } catch (Throwable e) {
                RecordService.getInstance().recordException(e);
            }

            if (cardRectPercent != null) {
                // bitmapCrop is overwritten, so anything that reads it later works on this smaller
                // image.
                bitmapCrop = MiscUtil.cropBitmap(bitmapCrop, cardRectPercent);
            }

            // Shows the cropped image on the side chosen above.
            if (iCardPhotoView != null && bitmapCrop != null) {
                iCardPhotoView.setCardPhoto(isFront, bitmapCrop);
            }
        }
    }

    @Override
    public void showLoading() {
        setLoadingVisibility(View.VISIBLE, false);
    }

    @Override
    public void hideLoading() {
        setLoadingVisibility(View.INVISIBLE, false);
    }

    public void setLoadingVisibility(int visibility, boolean isLivenessLoading) {
        // getLoadingView fills loadingView, so the instanceof check below sees the cached view.
        // The text is changed only for liveness loading.
        DisplayUtil.setVisibility(visibility, getLoadingView());
        if (isLivenessLoading && loadingView instanceof OcrLoadingOverlay) {
            ((OcrLoadingOverlay) loadingView).setLoadingText(MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_ocr_face_guid_loading, "livenessLoadingMsg"));
        }
    }

    /**
     * Calls setTexts on the required-photo overlay with true and the failing source, then shows it.
     * showRequireDialog calls it with false and OCRConst.SOURCE_PHOTO instead.
     */
    public void showIdentifyErrDialog(String source) {
        if (takeRequiredDialog != null) {
            if (takeRequiredDialog instanceof OcrPhotoRequiredOverlay) {
                ((OcrPhotoRequiredOverlay) takeRequiredDialog).setTexts(true, source);
            }
            DisplayUtil.setVisibility(View.VISIBLE, takeRequiredDialog);
        }
    }

    public void showRequireDialog() {
        if (takeRequiredDialog != null) {
            if (takeRequiredDialog instanceof OcrPhotoRequiredOverlay) {
                ((OcrPhotoRequiredOverlay) takeRequiredDialog).setTexts(false, OCRConst.SOURCE_PHOTO);
            }
            DisplayUtil.setVisibility(View.VISIBLE, takeRequiredDialog);
        }

    }

    @Override
    public void onVerifyBegin() {

    }

    @Override
    public void onVerifyEnd() {

    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed in every branch. An open source chooser is hidden first. Next, an open
        // camera page is slid away. Only on the content page itself does the exit dialog appear;
        // its OK calls onExit, and its Cancel hides the common overlay.
        if(photoSourceChooseOverlay != null && photoSourceChooseOverlay.getVisibility() == View.VISIBLE) {
            photoSourceChooseOverlay.setVisibility(View.GONE);
            return true;
        }
        if (ocrTakePhotoFragment != null) {
            finishTakePhotoPage();
        } else {
            onMessageBoxShow(MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_ocr_exit_title, "dialogExitTitle"),
                    MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), -1, "dialogExitMsg"),
                    MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_ocr_exit_sure, "dialogExitConfirm"),
                    MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_ocr_exit_cancel, "dialogExitCancel"),
                    "Z1008",
                    new IDTUICallBack.MessageBoxCallBack() {
                        @Override
                        public void onOK() {
                            if (iOCRCallback != null) {
                                iOCRCallback.onExit();
                            }
                        }

                        @Override
                        public void onCancel() {
                            DisplayUtil.setVisibility(View.INVISIBLE, commonDialog);
                        }
                    });
        }

        return true;
    }

    @Override
    public boolean onMessageBoxShow(String title, String message, String passTip, String cancelTip, String errCode, IDTUICallBack.MessageBoxCallBack messageBoxCallBack) {
        // errCode selects the per-code dialog config, applied before the texts. When no common
        // overlay was found, nothing is shown and the method returns false.
        final OcrCommonOverlay commonOverlay = (OcrCommonOverlay) commonDialog;
        CustomConfigUtil.applyDialogConfig(commonOverlay, OCRCustomConfigUtil.getDocDialogConfig(ToygerConfig.getInstance().getContext(), errCode));
        if (commonOverlay != null) {
            // A null cancelTip gives a single button; an empty string still gives two.
            boolean isDoubleBtn = cancelTip != null;
            commonOverlay.setButtonType(isDoubleBtn);

            commonOverlay.setCommAlertOverlayListener(new MessageBoxOverlayListener(commonOverlay, messageBoxCallBack));

            // The facade's global result listener, when set, may supply a UI listener whose
            // answers replace the given texts.
            IOcrResultCallback contentCallback = DTFOcrFacade.ocrListener;
            IDTUIListener uiCustomListener = null;
            if (contentCallback != null) {
                uiCustomListener = contentCallback.getUiCustomListener();
            }

            // Custom texts from the listener win unless empty
            boolean isCustom = false;
            String titleCustom;
            if (uiCustomListener != null && !TextUtils.isEmpty(titleCustom = uiCustomListener.onAlertTitle(title))) {
                isCustom = true;
            } else {
                titleCustom = title;
            }
            commonOverlay.setTitleText(titleCustom, isCustom);

            isCustom = false;
            String messageCustom;
            if (uiCustomListener != null && !TextUtils.isEmpty(messageCustom = uiCustomListener.onAlertMessage(message))) {
                isCustom = true;
            } else {
                messageCustom = message;
            }
            commonOverlay.setMessageText(messageCustom, isCustom);

            isCustom = false;
            String cancelCustom;
            // The cancel and OK overrides are asked with the fixed exit-dialog strings, not with
            // cancelTip or passTip. Those two are used only as fallbacks.
            if (uiCustomListener != null && !TextUtils.isEmpty(cancelCustom = uiCustomListener.onAlertCancelButton(MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_ocr_exit_cancel, "dialogExitCancel")))) {
                isCustom = true;
            } else {
                cancelCustom = cancelTip;
            }
            commonOverlay.setCancelText(cancelCustom, isCustom);

            isCustom = false;
            String okCustom;
            if (uiCustomListener != null && !TextUtils.isEmpty(okCustom = uiCustomListener.onAlertOKButton(MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(), R.string.dtf_ocr_exit_sure, "dialogExitConfirm")))) {
                isCustom = true;
            } else {
                okCustom = passTip;
            }
            commonOverlay.setConfirmText(okCustom, isCustom);
            DisplayUtil.setVisibility(View.VISIBLE, commonOverlay);
            return true;
        }

        return false;
    }

    @Override
    public void setOCRCallback(IOCRCallback callback) {
        // Set this before onCreateView. Otherwise the screen starts on the front stage, and card
        // taps stop after the chooser step because every camera path checks this callback.
        iOCRCallback = callback;
    }

    public void showTakePhotoFragment() {
        // Requires iOCRCallback to be set. Only a fragment implementing IDTOCRTakePhotoFragment is
        // shown and remembered; the presenter is then bound to it and given the same callback. A
        // null from getFragment leaves the container hidden.
        ITakePhotoPresenter presenter = iOCRCallback.getOCRTakePhotoPresenter();
        Fragment fragment = getFragment();
        if (fragment != null && fragment instanceof IDTOCRTakePhotoFragment) {
            takePhotoFragmentContainer = getTakePhotoFragmentContainer();
            DisplayUtil.setVisibility(View.VISIBLE, takePhotoFragmentContainer);

            ocrTakePhotoFragment = fragment;
            IDTOCRTakePhotoFragment iTakePhotoFragment = (IDTOCRTakePhotoFragment) fragment;
            presenter.newFragment(getOCRActivity(), iTakePhotoFragment);
            presenter.setOCRCallBack(iOCRCallback);
        }
    }

    public Fragment getFragment() {
        // The tag combines this class's simple name, the container id and the class, so a fragment
        // created earlier is found and re-attached instead of duplicated. A new instance goes into
        // the container with replace. One that lacks the interface is logged and triggers
        // invalidFragmentExit, yet is still returned. commitAllowingStateLoss lets the commit
        // proceed after state is saved, and exceptions are logged.
        Fragment fragment = null;
        int resourceId = R.id.fl_ocr_take_photo_container;

        Class clz = getFragmentClass();
        if (clz == null) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "OCRActivityInit", new String[]{"msg", "OCRTakePhotoFragmentClz Null"});
            return null;
        }

        try {
            String simpleName = getClass().getSimpleName();
            String tag = simpleName + ":" + resourceId + ":" + clz;
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            fragment = fm.findFragmentByTag(tag);
            if (fragment != null) {
                ft.attach(fragment);
            } else {
                fragment = (Fragment) clz.newInstance();
                if (fragment instanceof IDTOCRTakePhotoFragment) {
                    ft.replace(resourceId, fragment, tag);
                } else {
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "invalidOCRTakePhotoFragment", new String[]{"errMsg", fragment.getClass().getName()});
                    getOCRActivity().invalidFragmentExit();
                }
            }

            ft.commitAllowingStateLoss();
        } catch (Throwable e) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "OCRActivityInit", new String[]{"msg", RecordService.getStackTraceString(e)});
        }

        return fragment;
    }

    private FrameLayout getTakePhotoFragmentContainer() {
        if (takePhotoFragmentContainer == null) {
            takePhotoFragmentContainer = (FrameLayout) findViewById(R.id.fl_ocr_take_photo_container);
        }

        return takePhotoFragmentContainer;
    }

    public Class getFragmentClass() {
        // A configured class that is not a Fragment subclass is discarded. With no usable config
        // the default is OCRTakePhotoFragment, so this method never returns null.
        Class clz = OCRCustomConfigUtil.getInstance().getOcrTakePhotoFragment();
        if (clz != null && !Fragment.class.isAssignableFrom(clz)) {
            clz = null;
        }

        if (clz == null) {
            clz = OCRTakePhotoFragment.class;
        }

        return clz;
    }

    @Override
    public void onDestroyView() {
        // Drops any pending fallback close so it cannot run after the view is gone.
        super.onDestroyView();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

}
