/*
 * Shows a loading dialog whose title and message travel in its arguments Bundle. startCastLoading
 * stores both there, initView reads them once the view is built, and setMessage updates the Bundle
 * and also the TextView when it already exists.
 */
package com.seltetra.uiwidget;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.seltetra.cast.R;

/**
 * Waiting dialog with a title, a spinner and a message.
 */
public class CastLoadingDialog extends BaseCastDialogFragment {
    /**
     * Null until initView runs. setMessage checks it because startCastLoading returns the dialog
     * before its view is created.
     */
    private TextView mMsgTv;

    /**
     * Committed with state loss allowed and returned before its views exist.
     */
    public static CastLoadingDialog startCastLoading(FragmentActivity activity, String title, String msg) {
        Bundle bd = new Bundle();
        bd.putString("loading_title", title);
        bd.putString("loading_msg", msg);
        CastLoadingDialog dialog = new CastLoadingDialog();
        dialog.setArguments(bd);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, CastLoadingDialog.class.getSimpleName());
        transaction.commitAllowingStateLoss();
        return dialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_loading;
    }

    @Override
    public void initView(View root) {
        setTitle(getArguments().getString("loading_title"), R.drawable.cast_ic_back);
        mMsgTv = (TextView) root.findViewById(R.id.tv_msg);
        mMsgTv.setText(getArguments().getString("loading_msg"));
    }

    public void setMessage(String msg) {
        // Writing the arguments first means an initView that runs after this call shows the newest
        // message rather than the one passed to startCastLoading.
        getArguments().putString("loading_msg", msg);
        if (mMsgTv != null) {
            mMsgTv.setText(msg);
        }
    }
}
