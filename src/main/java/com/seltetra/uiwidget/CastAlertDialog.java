/*
 * Shows an alert with a title, message and optional left and right button labels passed as
 * fragment arguments. The static starters build the arguments, add the dialog under its class name
 * and return it. Clicking either button marks the close as manual, dismisses the dialog and tells
 * an optional listener whether the cancel button was pressed.
 */
package com.seltetra.uiwidget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.seltetra.cast.R;

public class CastAlertDialog extends BaseCastDialogFragment implements View.OnClickListener {

    /**
     * Optional; set it on the dialog startAlert returns, before the user can click.
     */
    IViewClickListener mViewClickListener;
    public String mButtonL;
    public String mButtonR;

    public static CastAlertDialog startAlert(FragmentActivity activity, String title, String msg) {
        Bundle bd = new Bundle();
        bd.putString("alert_title", title);
        bd.putString("alert_body", msg);
        CastAlertDialog dialog = new CastAlertDialog();
        dialog.setArguments(bd);
        // The commit is asynchronous, so the returned dialog has no view yet when this method
        // returns.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, CastAlertDialog.class.getSimpleName());
        transaction.commitAllowingStateLoss();
        return dialog;
    }

    public static CastAlertDialog startAlert(FragmentActivity activity, String title, String msg, String buttonL, String buttonR) {
        Bundle bd = new Bundle();
        bd.putString("alert_title", title);
        bd.putString("alert_body", msg);
        bd.putString("button_left", buttonL);
        bd.putString("button_right", buttonR);
        CastAlertDialog dialog = new CastAlertDialog();
        dialog.setArguments(bd);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, CastAlertDialog.class.getSimpleName());
        transaction.commitAllowingStateLoss();
        return dialog;
    }

    public void setOnClickListener(IViewClickListener mViewClickListener) {
        this.mViewClickListener = mViewClickListener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_alert;
    }

    @Override
    public void initView(View root) {
        Bundle bundle = getArguments();
        String title = bundle.getString("alert_title");
        String body = bundle.getString("alert_body");
        String buttonL = bundle.getString("button_left");
        String buttonR = bundle.getString("button_right");
        TextView tv = (TextView) root.findViewById(R.id.tv_msg);
        tv.setText(body);
        // -1 hides the title icon, so the title has no close control.
        setTitle(title, -1);
        TextView tvButtonL = (TextView) root.findViewById(R.id.btn_cancel);
        TextView tvButtonR = (TextView) root.findViewById(R.id.btn_ok);
        // The left button becomes visible only with a non-empty label; an empty right label leaves
        // the layout's own text.
        if (!TextUtils.isEmpty(buttonL)) {
            tvButtonL.setText(buttonL);
            tvButtonL.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(buttonR)) {
            tvButtonR.setText(buttonR);
        }
        root.findViewById(R.id.btn_ok).setOnClickListener(this);
        root.findViewById(R.id.btn_cancel).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Set before dismiss so onDismiss removes only this entry instead of closing other
        // dialogs.
        handAction = true;
        if (v.getId() == R.id.btn_ok) {
            // The dialog is dismissed before the listener runs.
            dismiss();
            if (mViewClickListener != null) {
                mViewClickListener.onViewClick(false, this);
            }
        } else if (v.getId() == R.id.btn_cancel) {
            dismiss();
            if (mViewClickListener != null) {
                mViewClickListener.onViewClick(true, this);
            }
        }
    }

    /**
     * isCancel is true for the cancel button and false for OK.
     */
    public interface IViewClickListener {
        void onViewClick(boolean isCancel, DialogFragment fragment);
    }
}
