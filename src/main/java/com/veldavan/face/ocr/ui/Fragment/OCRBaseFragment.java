package com.veldavan.face.ocr.ui.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldavan.face.ocr.ui.OCRActivity;

/** Base of the OCR pages: inflates getLayoutID(), keeps the root and the hosting OCR activity. */
public abstract class OCRBaseFragment extends Fragment {
    protected View mRootView;
    protected OCRActivity mOCRActivity;

    public abstract int getLayoutID();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OCRActivity) {
            mOCRActivity = (OCRActivity) context;
        }
    }

    public OCRActivity getOCRActivity() {
        return mOCRActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutID(), container, false);
        initView();
        return mRootView;
    }

    /** Runs once the root is inflated; pages wire their views here. */
    public void initView() {
    }

    public View findViewById(int id) {
        return mRootView == null ? null : mRootView.findViewById(id);
    }
}
