/*
 * Inflates the loading layout and keeps two flags, one for loading and one for the guide. Each
 * show or hide method sets its flag and then calls applyVisibility, so the last requested state
 * survives until the view exists and is applied again in onCreateView. The title bar's back and
 * close buttons forward to the close callback when one is set. showMessageBox builds a
 * non-cancelable dialog, and when the fragment has no activity it answers OK by itself.
 */
package com.veldavan.face.ui.toyger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.api.IDTLoadingFragment;
import com.veldavan.face.baseverify.R;

/**
 * The default loading screen: a title bar (back, title, close), the guide page's progress bar and
 * container, and the loading indicator.
 */
public class FaceLoadingFragment extends Fragment implements IDTLoadingFragment {

    private IDTFragment.ICloseCallBack closeCallBack;
    private View rootView;
    // Kept so that calls made before the view exists apply once it is created.
    private boolean loadingShown;
    private boolean authShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.dtf_fragment_face_loading, container, false);
        rootView.findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeCallBack != null) {
                    closeCallBack.onBack();
                }
            }
        });
        rootView.findViewById(R.id.title_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeCallBack != null) {
                    closeCallBack.onClose();
                }
            }
        });
        applyVisibility();
        return rootView;
    }

    private void applyVisibility() {
        if (rootView != null) {
            // The indicator is set to INVISIBLE and keeps its space, while the guide container is
            // set to GONE and gives its space up.
            rootView.findViewById(R.id.iOSLoadingView).setVisibility(loadingShown ? View.VISIBLE : View.INVISIBLE);
            rootView.findViewById(R.id.guide_container).setVisibility(authShown ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onUILoadSuccess() {
        showLoadingView();
    }

    @Override
    public void setCloseCallBack(IDTFragment.ICloseCallBack cb) {
        closeCallBack = cb;
    }

    @Override
    public void showLoadingView() {
        loadingShown = true;
        applyVisibility();
    }

    @Override
    public void hideLoadingView() {
        loadingShown = false;
        applyVisibility();
    }

    @Override
    public void showAuthorizationView() {
        authShown = true;
        applyVisibility();
    }

    @Override
    public void hideAuthorizationView() {
        authShown = false;
        applyVisibility();
    }

    @Override
    public FrameLayout getAuthorizationViewContainer() {
        // Returns null until onCreateView has run.
        return rootView == null ? null : rootView.findViewById(R.id.guide_container);
    }

    @Override
    public void showMessageBox(String title, String msg, String ok, String cancel, String code, final IMessageBoxCB cb) {
        Activity activity = getActivity();
        if (activity == null) {
            // No window to ask in: take the default answer so the flow still ends.
            cb.onOK();
            return;
        }
        // The dialog is not cancelable, so back or an outside tap cannot close it without an
        // answer. An empty ok label falls back to the system's OK text.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(TextUtils.isEmpty(ok) ? activity.getString(android.R.string.ok) : ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cb.onOK();
                            }
                        });
        // With an empty cancel label only the positive button exists, so this dialog never calls
        // cb.onCancel.
        if (!TextUtils.isEmpty(cancel)) {
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cb.onCancel();
                }
            });
        }
        builder.show();
    }
}
