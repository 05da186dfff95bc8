/*
 * Provides a shared base for centered cast dialogs: subclasses supply a layout id and fill the
 * inflated view, while the base removes the title bar, sizes the window on each resume and
 * registers the instance in a map of soft references held by CastSessionManager. The handAction
 * flag records whether the user closed the dialog by a key press, the title icon or a subclass's
 * own handler. On dismiss, a dialog closed without such an action, and not a CastLoadingDialog,
 * dismisses every other registered dialog and empties the map; otherwise it removes only its own
 * entry. Keys are simple class names, so two live dialogs of one class share a single entry.
 */
package com.seltetra.uiwidget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltetra.cast.R;
import com.seltetra.remote.CastSessionManager;
import com.seltetra.utils.TestXlog;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BaseCastDialogFragment extends DialogFragment{
    /**
     * Application context taken in onCreate, so it outlives the activity; getBodyHeight reads the
     * screen size through it.
     */
    public Context mContext;

    public static final String sTag = BaseCastDialogFragment.class.getSimpleName();

    public abstract int getLayoutId();

    public abstract void initView(View rootView);

    /**
     * Set in onCreateView; setTitle searches inside it, so setTitle only works once inflation has
     * run, for example from initView.
     */
    View mRootView;

    private TextView mTipTv;

    private ImageView mTipIv;

    /**
     * Set by any key-down, by the title icon click, or by a subclass; onDismiss reads it to choose
     * between removing only this dialog and closing all registered ones.
     */
    public boolean handAction = false;//是否是手动消失

    /**
     * Detaches rather than removes, so the fragment stays in the manager; does nothing when the
     * activity is null or the fragment is not added.
     */
    public void detach(FragmentActivity activity) {
        FragmentTransaction t;
        if (activity != null && isAdded()) {
            t = activity.getSupportFragmentManager().beginTransaction();
            t.detach(this);
            t.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The activity is attached by the time onCreate runs, so getActivity() is available here.
        mContext = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Done before the dialog's content view is set, which DialogFragment does only after
        // onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The returned view becomes mRootView and is what initView and setTitle search.
        mRootView = inflater.inflate(getLayoutId(), container);
        setCancelable(true);
        initView(mRootView);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Any key, Back included, counts as a manual action; returning false keeps the
                // default key handling, so Back still cancels.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    handAction = true;
                    TestXlog.i(sTag, "onKey ACTION_DOWN");
                }
                return false;
            }
        });
        return mRootView;
    }

    /**
     * An imgRes of zero or below hides the icon; a positive id shows it and makes a click close
     * the dialog as a manual action. Nothing happens when the layout lacks the title block.
     */
    public void setTitle(String msg, int imgRes) {
        if (mRootView.findViewById(R.id.layout_dialog_title) != null) {

            mTipIv = (ImageView) mRootView.findViewById(R.id.tip_iv);
            mTipTv = (TextView) mRootView.findViewById(R.id.tip_tv);
            mTipTv.setText(msg);

            if (imgRes <= 0) {
                mTipIv.setVisibility(View.GONE);
            } else {
                mTipIv.setImageResource(imgRes);
                mTipIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handAction = true;
                        dismissAllowingStateLoss();
                    }
                });
            }

        }
    }

    /**
     * Replaces the close handler set by setTitle; a listener passed before setTitle has found the
     * icon is dropped.
     */
    public void setTitleBackClickListener(View.OnClickListener listener) {
        if (mTipIv != null) {
            mTipIv.setOnClickListener(listener);
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered under the runtime subclass's simple name, e.g. "CastAlertDialog", replacing
        // any earlier entry with that name.
        settleSelf(this.getClass().getSimpleName(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window is only reachable while both activity and dialog exist.
        if (getActivity() == null || getDialog() == null) return;
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // Width is a fixed 292 dp in pixels; height comes from getBodyHeight, which subclasses may
        // override.
        params.width = DipUtil.dip2px(getActivity().getApplicationContext(), 292.0F);
        params.height = getBodyHeight();
        TestXlog.i(sTag, String.format("size width is %d,height is %d", params.width, params.height));
        params.dimAmount = 0.5f;
        window.setBackgroundDrawableResource(R.color.transparent_color);
        window.setAttributes(params);
    }

    /**
     * 47.5% of the screen height, truncated: a 1920 px screen gives 912.
     */
    public int getBodyHeight() {

        return (int) (0.475f * getScreenWidthAndHeight(mContext)[1]);
    }

    /**
     * Returns {width, height} in pixels of the default display.
     */
    public static int[] getScreenWidthAndHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        return new int[]{width, height};
    }

    @Override
    public void onPause() {
        super.onPause();
        TestXlog.i(sTag, "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TestXlog.i(sTag, "onDestroy");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TestXlog.i(sTag, "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TestXlog.i(sTag, "onDetach");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        String tag = getClass().getSimpleName();
        TestXlog.i(sTag, "onDismiss:" + tag);

        HashMap<String, SoftReference<DialogFragment>> fragmentRefMap = CastSessionManager.getInstance().getFragmentRef();
        // Only a dismissal that was not manual, from a dialog other than the loading one, closes
        // the other registered dialogs.
        if (!handAction && !TextUtils.equals(CastLoadingDialog.class.getSimpleName(), tag)) {
            if (fragmentRefMap != null && fragmentRefMap.size() > 0) {
                TestXlog.i(sTag, "onDismiss: do something");
                Iterator<Map.Entry<String, SoftReference<DialogFragment>>> iterator = fragmentRefMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, SoftReference<DialogFragment>> entry = iterator.next();
                    String key = entry.getKey();
                    SoftReference<DialogFragment> softReference = entry.getValue();
                    if (softReference != null) {
                        // Skips this dialog's own entry and references already cleared by the
                        // collector.
                        if (softReference.get() != null && !TextUtils.equals(key, tag))
                            softReference.get().dismiss();
                    }
                }
            }
            // The map is emptied after the loop, so entries of dialogs dismissed here are dropped
            // too.
            fragmentRefMap.clear();
        } else {
            // A manual close, or the loading dialog closing, leaves the other dialogs open and
            // only unregisters this one.
            fragmentRefMap.remove(tag);
        }
    }

    /**
     * A soft reference so the shared map alone does not keep the dialog reachable.
     */
    public void settleSelf(String tag, DialogFragment me) {
        CastSessionManager.getInstance().getFragmentRef().put(tag, new SoftReference<DialogFragment>(me));
    }
}
