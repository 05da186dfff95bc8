/*
 * Runs a dialog step that sends home network credentials to a cast device and then finds that
 * device on the network. doCommit joins the device's own AP (mConfig.mTubiAp) when the phone is
 * not already on it, then doNextStepClick sends the live SSID, password and name through
 * MemoTVCastSDK.sendHomeLiveWifi. The device's status reports come back to mSetWifiTvListener,
 * which rejoins the live network, starts searches and shows alerts; onDeviceAdd matches the device
 * that appears and closes the dialog. mDeviceStatusPacket and mConnecting carry state between
 * these callbacks. m4GMode, fixed in onCreate, switches every step between home Wi-Fi and the
 * phone's own hotspot.
 */
package com.seltetra.uiwidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seltetra.WeakHandler;
import com.seltetra.cable.ApCacheEntry;
import com.seltetra.cable.DeviceManager;
import com.seltetra.cable.IpSearchUtil;
import com.seltetra.cast.R;
import com.seltetra.connection.AccessPoint;
import com.seltetra.connection.ApCache;
import com.seltetra.connection.HotspotManager;
import com.seltetra.connection.MemoWifiManager;
import com.seltetra.connection.WifiAdmin;
import com.seltetra.remote.CastSessionManager;
import com.seltetra.remote.RemoteDevice;
import com.seltetra.remote.StepConfig;
import com.seltetra.sdk.MemoTVCastSDK;
import com.seltetra.utils.TestXlog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.Device;

public class StepDeviceWiFiEditorFragment extends BaseCastDialogFragment implements View.OnClickListener, DeviceManager.DeviceEventListener, MemoWifiManager.NetworkStateListener {
    /**
     * Message codes handled by MainHandler. ACTION_RECIVE_UDPMSG expects msg.obj to be the String
     * it shows as a toast.
     */
    private static final int ACTION_RECIVE_UDPMSG = 0x00010005;
    private static final int CONNECT_AP_FAILD = 0x00010006;
    private static final int CONNECT_WIFI_FAILD = 0x00010007;
    /**
     * True while a connectAp call from this class is pending and cleared by its callbacks.
     * onNetworkStateChanged reads it so that it does not start a second join while one is running.
     */
    private boolean mConnecting = false;
    /**
     * StepConfig taken from the CastSessionManager singleton. The spinner writes mLiveWifiAp back
     * into this same object.
     */
    private StepConfig mConfig;
    private MainHandler mMainHandler;
    private FragmentActivity mActivity;
    /**
     * Reset each time the view is created and set true once credentials have been handed to
     * sendHomeLiveWifi.
     */
    private boolean pswMessageSended = false;
    private List<AccessPoint> mWifiList;
    /**
     * Last spinner position. The password is cleared only when a selection differs from it. It
     * starts at 0, so the first automatic selection of row 0 keeps the field as it is.
     */
    private int mLiveApSelectIndex;
    /**
     * Last status report accepted from the device. doCommit sets it back to null, so the first
     * report after a commit is compared against status 0. onNetworkStateChanged, onDeviceAdd,
     * prepareSearchFromIp and onSearchDeviceTimeUp all read it.
     */
    private ApCacheEntry mDeviceStatusPacket = null;
    /**
     * Receives the device's replies after sendHomeLiveWifi. Each report is compared with the
     * previous one, and the transition between them decides the next step.
     */
    MemoTVCastSDK.ISetTvWifiListener mSetWifiTvListener = new MemoTVCastSDK.ISetTvWifiListener() {
        @Override
        public void onSendFail() {

        }

        @Override
        public void onApStateChanged(final ApCacheEntry packetStatus, boolean homeApSSIDFine) {
            // Status of the previous accepted report, or 0 when none has been accepted since the
            // last commit.
            int lastPacketTubiApStatus = mDeviceStatusPacket != null ? mDeviceStatusPacket.status : 0;
            // A null report is acted on only before any report has been accepted. Hotspot mode
            // then enables the soft AP; Wi-Fi mode joins the live network in fast mode and shows a
            // toast. Either way nothing is stored, so mDeviceStatusPacket stays null.
            if (packetStatus == null) {
                if (lastPacketTubiApStatus == 0) {
                    TestXlog.i(sTag, "onApStateChanged connectSelectAp");
                    if (m4GMode) {
                        TestXlog.i(sTag, "onApStateChanged setSoftApEnable");
                        MemoTVCastSDK.setSoftApEnable();
                    } else {
                        connectSelectAp(true);
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The activity is checked again when the posted runnable runs,
                                // because the fragment may have been detached after the post.
                                if (mActivity != null) {
                                    Toast.makeText(mActivity, mActivity.getString(R.string.cast_start_to_connect) + getLiveSSID(),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
                return;
            } else if ((packetStatus.status == 3
                    && !packetStatus.apName.equalsIgnoreCase(mConfig.mTubiAp.ssid))) {
                TestXlog.i2(String.format("packet apname:%s is not same as tubiap config:%s",
                        packetStatus.apName, mConfig.mTubiAp.ssid));
                return;
            }
            // The report is stored before the switch, so the next callback compares against this
            // one.
            mDeviceStatusPacket = packetStatus;
            switch (packetStatus.status) {
                // Status 1 leads to action only when it follows status 2: the loading dialog
                // closes, the wrong-password alert shows, and the timeout is cancelled. A status 1
                // arriving first does nothing more.
                case 1:
                    TestXlog.i(sTag, "onApStateChanged status == 1");
                    if (lastPacketTubiApStatus == 2) {
                        dismissLoadingDialog();
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mActivity != null) {
                                    CastAlertDialog.startAlert(mActivity,
                                            getAlertTitle(),
                                            getString(R.string.cast_label_wifi_psw_wrong));
                                    // clearMessages removes only the sWhatTimeUp message, so the
                                    // timeout alert cannot follow this alert.
                                    getSearchDeviceHandler().clearMessages();
                                }
                            }
                        });
                    }
                    break;
                // In hotspot mode, a move from status 0 or 1 to status 2 enables the soft AP,
                // shows the connecting dialog and schedules a live-device search 6000 ms later. In
                // Wi-Fi mode status 2 is only stored here, and onNetworkStateChanged uses it.
                case 2:
                    TestXlog.i(sTag, "onApStateChanged status == 2");
                    if (lastPacketTubiApStatus <= 1
                            && m4GMode) {
                        TestXlog.i(sTag, "onApStateChanged setSoftApEnable");
                        MemoTVCastSDK.setSoftApEnable();
                        if (mActivity != null) {
                            showWaitDialog(getConnectingLabel());
                        }
                        // Removing before sending keeps at most one delayed search pending when
                        // several reports arrive.
                        getSearchDeviceHandler().removeMessages(SearchDeviceHandle.sWhatSearchLiveDevice);
                        getSearchDeviceHandler().sendEmptyMessageDelayed(SearchDeviceHandle.sWhatSearchLiveDevice, 6000);
                    }
                    break;
                case 3:
                    // Status 3 is acted on only on entry. A repeated status 3 report reconnects
                    // nothing.
                    if (lastPacketTubiApStatus != 3) {
                        TestXlog.i(sTag, "onApStateChanged status == 3");
                        String liveSSID = packetStatus.ssid;
                        // The SSID in the report equals the chosen live network. Hotspot mode goes
                        // straight to searching; Wi-Fi mode rejoins the live network only if
                        // apName equals mConfig.mTubiAp.ssid. This comparison is case-sensitive,
                        // so a name differing only in letter case passes the filter above but
                        // skips the rejoin.
                        if (TextUtils.equals(liveSSID, getLiveSSID())) {
                            if (m4GMode) {
                                mConnecting = false;
                                MemoTVCastSDK.startSearchLiveDevice(mActivity);
                                showWaitDialog(mActivity.getString(R.string.cast_label_device_searching));
                            } else {
                                TestXlog.i(sTag, "select tubicast ap name is:" + mConfig.mTubiAp.ssid + ",and packet ap name is " + packetStatus.apName);
                                if (TextUtils.equals(mConfig.mTubiAp.ssid, packetStatus.apName)) {
                                    connectSelectAp(true);
                                }
                            }
                        } else {
                            // The report names a different network: join it with the password the
                            // report carries. An empty SSID is skipped.
                            if (!TextUtils.isEmpty(liveSSID)) {
                                connectPacketWifi(liveSSID, packetStatus.password);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    public String mHomeWifiSSID = "@null";
    private String sTag = StepDeviceWiFiEditorFragment.class.getSimpleName();
    private EditText mPasswdEdt;
    private EditText mDeviceNameEdt;
    private TextView mCommitBtn;
    private TextView mCancelBtn;
    private Spinner mApSelector;
    private EditorSpinnerAdater mSpinerAdapter;
    private HotspotManager mWifiHotspotManager;
    private TextView mReadyConnectSSidTv;
    private String mPasswd;
    private String mDeviceName;
    /**
     * Created once by prepareSearchFromIp and reused. It is removed from mMainHandler when a
     * device is added or when connectPacketWifi succeeds.
     */
    Runnable mDelayForSearchAll = null;
    /**
     * Set in the delayed close after a match. mDelayForSearchAll checks it so that no search by IP
     * runs afterwards.
     */
    private boolean isDeviceAdded = false;
    SearchDeviceHandle mSearchDeviceHandle;
    private boolean m4GMode = false;
    private TextView mLabelWifiMode;
    /**
     * Milliseconds from commit until onSearchDeviceTimeUp, that is 60 s.
     */
    private int mConnectStationTimeout = 60000;
    /**
     * Loading dialog reused by showWaitDialog across steps and closed by dismissLoadingDialog.
     */
    private CastLoadingDialog mProgressDialog;
    private ImageView mPasswordSwitch;

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        TestXlog.i(sTag, "editor onNetworkStateChanged:" + isConnected);
        if (!m4GMode
                && !isConnected
                && mDeviceStatusPacket != null
                && mDeviceStatusPacket.status == 2
                && !mConnecting) {
            connectSelectAp(false);
        }
    }

    @Override
    public void onClick(View view) {
        // The icon's selected state records whether the password is shown. The input type is
        // flipped to match it.
        if (view.getId() == R.id.iv_see_psw) {
            boolean isPasswordVisible = mPasswordSwitch.isSelected();
            mPasswordSwitch.setSelected(!isPasswordVisible);
            if (!isPasswordVisible) {
                mPasswdEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                mPasswdEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            // The cursor is put back at the end of the text after the input type change, when
            // there is text.
            if (!TextUtils.isEmpty(mPasswdEdt.getText().toString())) {
                mPasswdEdt.setSelection(mPasswdEdt.getText().length());
            }
        }
    }

    ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    /**
     * Holds the fragment weakly and hands it to onHandleMessage. It shows the UDP toast and the
     * two connection-failure alerts.
     */
    private static class MainHandler extends WeakHandler<StepDeviceWiFiEditorFragment> {
        public MainHandler(StepDeviceWiFiEditorFragment fragment) {
            super(fragment);
        }

        @Override
        public void onHandleMessage(Message msg, StepDeviceWiFiEditorFragment fragment) {
            switch (msg.what) {
                case ACTION_RECIVE_UDPMSG:
                    String toast = (String) msg.obj;
                    Toast.makeText(fragment.getContext(), toast, Toast.LENGTH_SHORT).show();
                    break;
                case CONNECT_AP_FAILD: {
                    // The AP failure alert is skipped unless the fragment is both visible and
                    // added. Unlike CONNECT_WIFI_FAILD, no click listener is set on it.
                    if (!fragment.isVisible()) {
                        return;
                    }
                    if (!fragment.isAdded()) {
                        return;
                    }
                    fragment.dismissLoadingDialog();
                    CastAlertDialog.startAlert(fragment.mActivity,
                            fragment.getAlertTitle(),
                            fragment
                                    .getResources()
                                    .getString(R.string.cast_label_wifi_connection_weak),
                            "",
                            fragment.getResources().getString(R.string.cast_retry));
                }
                break;
                case CONNECT_WIFI_FAILD:
                    // Any click on this alert, cancel included because isCancel is ignored, runs
                    // doCommit(null) and restarts from joining the device AP.
                    if (fragment.isAdded()) {
                        CastAlertDialog.startAlert(fragment.mActivity,
                                fragment.getAlertTitle(),
                                fragment
                                        .getResources()
                                        .getString(R.string.cast_label_wifi_connection_weak),
                                "",
                                fragment.getResources().getString(R.string.cast_retry))
                                .setOnClickListener(new CastAlertDialog.IViewClickListener() {
                                    @Override
                                    public void onViewClick(boolean isCancel, DialogFragment dlg) {
                                        fragment.doCommit(null);
                                    }
                                });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The dialog text names the live SSID, using the hotspot wording in hotspot mode and the Wi-Fi
     * wording otherwise.
     */
    private String getConnectingLabel() {
        if (m4GMode) {
            return mActivity.getString(R.string.cast_label_hotspot_connecting, getLiveSSID());
        } else {
            return mActivity.getString(R.string.cast_label_wifi_connecting, getLiveSSID());
        }
    }

    /**
     * Joins the network named in a device report, with the cipher type looked up for that SSID. On
     * success it cancels a pending search by IP, starts the live-device search and shows the
     * searching dialog. On failure it posts CONNECT_WIFI_FAILD.
     */
    public void connectPacketWifi(String apName, String password) {
        TestXlog.i(sTag, "connectPacketWifi");
        if (mActivity == null)
            return;
        mConnecting = true;
        TestXlog.i(sTag, String.format("to send params is ssid %s", apName));
        MemoTVCastSDK.connectAp(mActivity, apName, password, MemoTVCastSDK.getCipherType(mActivity, apName).value()
                , new MemoWifiManager.IConnectWifiListener() {
                    @Override
                    public void connectComlete(String name) {
                        TestXlog.i(sTag, "connectSelectAp complete");
                        if (mDelayForSearchAll != null) {
                            mMainHandler.removeCallbacks(mDelayForSearchAll);
                        }
                        mConnecting = false;
                        if (mActivity != null) {
                            MemoTVCastSDK.startSearchLiveDevice(mActivity);
                            showWaitDialog(mActivity.getString(R.string.cast_label_device_searching));
                        }

                    }

                    @Override
                    public void connectFaild(String name) {
                        mConnecting = false;
                        TestXlog.i(sTag, "connectSelectAp connectFaild");
                        mMainHandler.sendEmptyMessage(CONNECT_WIFI_FAILD);
                    }
                });
    }


    @Override
    public int getLayoutId() {
        return R.layout.dialog_device_wifi_editor;
    }

    public void setSSIDLabel(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            mReadyConnectSSidTv.setText("@null");
        } else {
            mReadyConnectSSidTv.setText(ssid);
        }
    }

    @Override
    public void initView(View view) {
        setTitle(getAlertTitle(), R.drawable.cast_ic_back);
        setCancelable(true);
        mPasswdEdt = (EditText) view.findViewById(R.id.password_edt);
        mDeviceNameEdt = (EditText) view.findViewById(R.id.tv_name_edt);
        mCommitBtn = (TextView) view.findViewById(R.id.btn_ok);
        mCancelBtn = (TextView) view.findViewById(R.id.btn_cancel);
        mLabelWifiMode = (TextView) view.findViewById(R.id.tv_label_wifi);
        mCommitBtn.setText(R.string.cast_connect2);
        mCancelBtn.setText(R.string.cast_cancel2);
        mCancelBtn.setVisibility(View.VISIBLE);
        mReadyConnectSSidTv = (TextView) view.findViewById(R.id.ready_connect_ssid_tv);
        mCommitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!m4GMode
                        && (TextUtils.isEmpty(mHomeWifiSSID) || TextUtils.equals(mReadyConnectSSidTv.getText().toString(), "@null"))) {
                    CastAlertDialog.startAlert(mActivity,
                            getAlertTitle(),
                            mActivity.getString(R.string.cast_set_home_wifi))
                            .setOnClickListener(new CastAlertDialog.IViewClickListener() {
                                @Override
                                public void onViewClick(boolean isCancel, DialogFragment dlg) {
                                    if (!isCancel) {
                                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                        mActivity.startActivity(intent);
                                    }
                                }
                            });
                } else {
                    doCommit(v);
                }
            }
        });
        // Only hotspot mode shows the SSID label; Wi-Fi mode hides it and uses the spinner
        // instead.
        if (m4GMode) {
            init4GView();
            mLabelWifiMode.setText(R.string.cast_hotspot2);
        } else {
            mReadyConnectSSidTv.setVisibility(View.GONE);
        }
        // A tap on the label opens the wireless settings in hotspot mode and the Wi-Fi settings
        // otherwise.
        mReadyConnectSSidTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m4GMode) {
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    mActivity.startActivity(intent);
                } else {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    mActivity.startActivity(intent);
                }
            }
        });
        // The password field is cleared 300 ms later rather than now, so text put into it during
        // that window is also discarded.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPasswdEdt != null)
                    mPasswdEdt.setText("");
            }
        }, 300);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the inherited handAction flag before closing, as the title back click in
                // showWaitDialog also does.
                handAction = true;
                StepDeviceWiFiEditorFragment.this.dismiss();
            }
        });
        mApSelector = (Spinner) view.findViewById(R.id.cast_wifi_spinner);
        // Hotspot mode has no network to pick, so the spinner is hidden and never filled.
        if (m4GMode) {
            mApSelector.setVisibility(View.GONE);
        } else {
            mApSelector.setVisibility(View.VISIBLE);
            initApList();
        }
        initPasswordSwitch();
    }

    /**
     * The switch starts unselected with masked input, which matches onClick reading selected as
     * visible.
     */
    private void initPasswordSwitch() {
        mPasswordSwitch = (ImageView) mRootView.findViewById(R.id.iv_see_psw);
        mPasswordSwitch.setOnClickListener(this);
        mPasswordSwitch.setSelected(false);
        mPasswdEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainHandler = new MainHandler(this);
        mConfig = CastSessionManager.getInstance().stepConfig;
        m4GMode = mConfig.mode == 1;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Starts device AP work only when ApCache reports no connection, then lets the base class
        // build the view.
        pswMessageSended = false;
        if (!ApCache.getInstance().isConnected()) {
            MemoTVCastSDK.startDeviceApWork();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Hotspot mode returns the SSID from the HotspotManager config, which needs
     * mWifiHotspotManager to have been set in onResume. Wi-Fi mode returns the spinner's choice,
     * or "" when nothing has been chosen.
     */
    private String getLiveSSID() {
        String liveSSID = "";
        if (m4GMode || mConfig.mLiveWifiAp != null) {
            liveSSID = m4GMode ? mWifiHotspotManager.getConfig().SSID : mConfig.mLiveWifiAp.ssid;
        }
        return liveSSID;
    }


    /**
     * Turns Wi-Fi on and clears the last report so the next report is handled as the first. If the
     * phone is already on the device AP, credentials are sent now. Otherwise they are sent 2000 ms
     * after joining it. Both paths start the 60 s timeout and show the connecting dialog at once,
     * before any join completes.
     */
    private void doCommit(View view) {
        MemoTVCastSDK.openWifi();
        String tubiApSSID = MemoTVCastSDK.getSSID();
        mDeviceStatusPacket = null;
        if (TextUtils.equals(tubiApSSID, mConfig.mTubiAp.ssid)) {
            doNextStepClick(view);
        } else {
            connectTubicastAp(new Runnable() {
                @Override
                public void run() {
                    doNextStepClick(null);
                }
            });
        }

        startCountTime();
        showWaitDialog(getConnectingLabel());
    }


    /**
     * On API 23 and above, without permission to write system settings, an alert is shown. Its
     * confirm button opens ACTION_MANAGE_WRITE_SETTINGS for this package.
     */
    private void init4GView() {
        mReadyConnectSSidTv.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mActivity != null && !Settings.System.canWrite(mActivity)) {
                CastAlertDialog.startAlert(mActivity,
                        getAlertTitle()
                        , getString(R.string.cast_label_hotspot_enable))
                        .setOnClickListener(new CastAlertDialog.IViewClickListener() {
                            @Override
                            public void onViewClick(boolean isCancel, DialogFragment dlg) {
                                if (!isCancel) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + mActivity.getPackageName()));
                                    startActivity(intent);
                                }
                            }
                        });
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mActivity is set here and cleared in onDetach. Callbacks test it for null to detect a
        // detached fragment.
        mActivity = (FragmentActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onResume() {
        // Falls back to getActivity when onAttach left mActivity unset. The device listener is
        // removed only in onDestroy and the network listener in onPause, so device events still
        // arrive while paused. Hotspot mode shows the hotspot SSID on the label.
        super.onResume();
        if (mActivity == null) {
            mActivity = getActivity();
        }
        DeviceManager.getInstance().addListener(this);
        MemoTVCastSDK.addOnNetworkStateChangedListener(this);
        if (m4GMode) {
            if (mWifiHotspotManager == null && mActivity != null) {
                mWifiHotspotManager = HotspotManager.getInstance(mActivity);
            }
            setSSIDLabel(mWifiHotspotManager.getConfig().SSID);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MemoTVCastSDK.removeOnNetworkStateChangedListener(this);
        // Only the timeout is cancelled; a pending sWhatSearchLiveDevice message still runs.
        if (mSearchDeviceHandle != null) {
            mSearchDeviceHandle.clearMessages();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The typed password is dropped along with the view.
        mPasswdEdt.setText("");
    }


    /**
     * Creates the IP search runnable once. Later calls remove its pending post before posting
     * again, so at most one is queued. With a stored report, the report's IP is registered and
     * searched 2000 ms later, unless a device was added meanwhile or the fragment is not visible.
     * The searching dialog is shown in every case.
     */
    private void prepareSearchFromIp() {
        if (mDelayForSearchAll == null) {
            mDelayForSearchAll = new Runnable() {
                @Override
                public void run() {
                    if (!isDeviceAdded) {
                        if (isVisible()) {
                            TestXlog.i(sTag, "searchDeviceFromIp");
                            MemoTVCastSDK.searchDeviceFromIp(mDeviceStatusPacket.ip, mDeviceStatusPacket.chipId, null);
                        }
                    }
                }
            };
        } else {
            mMainHandler.removeCallbacks(mDelayForSearchAll);
        }
        if (mDeviceStatusPacket != null) {
            TestXlog.i(sTag, "searchDeviceFromIp prepare");
            IpSearchUtil.addSearchIp(mDeviceStatusPacket.ip);
            mMainHandler.postDelayed(mDelayForSearchAll, 2000);
        }
        if (mActivity != null) {
            showWaitDialog(mActivity.getString(R.string.cast_label_device_searching));
        }
    }

    /**
     * Joins the live network with mPasswd, which check() set from the password field, and starts
     * the live-device search on success. Fast mode also schedules a search by IP on success, and
     * on failure it cancels the timeout and shows the retry alert. Non-fast mode only clears
     * mConnecting on failure.
     */
    private void connectSelectAp(boolean isFastMode) {
        TestXlog.i(sTag, "connectSelectAp");
        mConnecting = true;
        if (mActivity == null) {
            TestXlog.i(sTag, "connectSelectAp but activity is null");
            return;
        }
        String ssid = getLiveSSID();
        TestXlog.i(sTag, String.format("to send params is ssid %s", ssid));
        MemoTVCastSDK.connectAp(mActivity, getLiveSSID(), mPasswd, MemoTVCastSDK.getCipherType(mActivity, getLiveSSID()).value()
                , new MemoWifiManager.IConnectWifiListener() {
                    @Override
                    public void connectComlete(String name) {
                        TestXlog.i(sTag, "connectSelectAp complete");
                        if (isFastMode) {
                            prepareSearchFromIp();
                        }
                        if (mActivity != null) {
                            MemoTVCastSDK.startSearchLiveDevice(mActivity);
                        }
                        mConnecting = false;

                    }

                    @Override
                    public void connectFaild(String name) {
                        mConnecting = false;
                        TestXlog.i(sTag, "connectSelectAp connectFaild");
                        if (isFastMode) {
                            getSearchDeviceHandler().clearMessages();
                            mMainHandler.sendEmptyMessage(CONNECT_WIFI_FAILD);
                        }
                    }
                });
    }

    private void connectTubicastAp(final Runnable runnable) {
        // Without a context, or with an invalid cipher type for the device AP, it returns without
        // joining and the runnable never runs.
        if (getContext() == null) {
            return;
        }
        mConnecting = true;
        TestXlog.i(sTag, "connectTubicastAp start");

        WifiAdmin.WifiCipherType type = MemoTVCastSDK.getCipherType(getContext(), mConfig.mTubiAp.ssid);
        if (type == WifiAdmin.WifiCipherType.WIFICIPHER_INVALID) {
            return;
        }

        // the device AP password is the part of its SSID after '_'
        String[] v = mConfig.mTubiAp.ssid.split("_");
        // Example: ssid "AB_1234" splits into two parts, so pwd is "1234". "A_B_C" splits into
        // three parts and "AB" into one, so pwd stays "".
        String pwd = "";
        if (v.length == 2) {
            pwd = v[1];
        }

        MemoTVCastSDK.connectAp(getContext(), mConfig.mTubiAp.ssid, pwd, type.value()
                , new MemoWifiManager.IConnectWifiListener() {
                    @Override
                    public void connectComlete(String name) {
                        TestXlog.i(sTag, "connectTubicastAp connectComlete");
                        // The runnable is delayed 2000 ms after the join completes before
                        // credentials are sent.
                        mMainHandler.postDelayed(runnable, 2000);
                        mConnecting = false;
                    }

                    @Override
                    public void connectFaild(String name) {
                        TestXlog.i(sTag, "connectTubicastAp connectFaild");
                        // The failure alert and the timeout cancel happen only when a runnable was
                        // given. doCommit always passes one.
                        if (runnable != null) {
                            mMainHandler.sendEmptyMessage(CONNECT_AP_FAILD);
                            mConnecting = false;
                            getSearchDeviceHandler().clearMessages();
                        }
                    }
                });
    }

    /**
     * check() copies the fields into mPasswd and mDeviceName before the send. Hotspot mode also
     * queues a live-device search after 6000 ms. doCommit can pass a null view, and then
     * hideKeyboard does nothing.
     */
    private void doNextStepClick(View v) {
        if (check() && (mActivity != null)) {
            TestXlog.i(sTag, "connectTubicastAp sendHomeLiveWifi");
            MemoTVCastSDK.sendHomeLiveWifi(mActivity, getLiveSSID(), mPasswd, mDeviceName, m4GMode, mSetWifiTvListener);
            pswMessageSended = true;
            if (m4GMode) {
                getSearchDeviceHandler().sendEmptyMessageDelayed(SearchDeviceHandle.sWhatSearchLiveDevice, 6000);
            }
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mActivity != null) {
                        Toast.makeText(mActivity, R.string.cast_label_wifi_psw_wrong, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        hideKeyboard(v);

    }


    /**
     * Returns true only when an activity exists, the input method is active and a view was given
     * for its window token.
     */
    private boolean hideKeyboard(View v) {
        if (mActivity != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                if (v != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the password and device name from the fields. An empty name becomes a fixed default;
     * otherwise newlines are removed and the ends trimmed, so "  Living\nRoom " becomes
     * "LivingRoom". The bytes are then decoded again as UTF-8. It returns true after this
     * normalising.
     */
    private boolean check() {
        mPasswd = mPasswdEdt.getText().toString();
        mDeviceName = mDeviceNameEdt.getText().toString();

        if (TextUtils.isEmpty(mDeviceName)) {
            mDeviceName = "TubiCast";
        } else {
            mDeviceName = mDeviceName.replace("\n", "");
            mDeviceName = mDeviceName.trim();
        }
        byte buf[] = mDeviceName.getBytes();
        try {
            mDeviceName = new String(buf, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onDeviceAdd(final Device dev) {
        TestXlog.i(sTag, "onDeviceAdd");
        if (mActivity == null || TextUtils.isEmpty(mDeviceName)) {
            return;
        }
        if (dev.getFriendlyName().contains(mDeviceName)
                || (mDeviceStatusPacket != null && TextUtils.equals(dev.getChipId(), mDeviceStatusPacket.chipId))
                || (mDeviceStatusPacket != null && !TextUtils.isEmpty(mDeviceStatusPacket.friendlyName)
                && TextUtils.equals(dev.getFriendlyName(), mDeviceStatusPacket.friendlyName))) {
            TestXlog.i(sTag, "mDeviceName is:" + mDeviceName);
            DeviceManager.getInstance().addDevice(dev);
            // Waits 1000 ms before closing. isDeviceAdded and the removed callback stop any
            // pending search by IP from firing afterwards. A fragment detached in the meantime
            // opens no picker and has nothing left to close.
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    TestXlog.i(sTag, "StepDeviceWiFiEditorFragment dismiss");
                    fixPacketInfo(dev.getChipId());
                    isDeviceAdded = true;
                    if (mDelayForSearchAll != null) {
                        mMainHandler.removeCallbacks(mDelayForSearchAll);
                    }
                    if (mActivity == null) {
                        return;
                    }
                    if (CastSessionManager.getInstance().getCastMediaInfoCallBack() != null) {
                        SelectCastDeviceDialog.showSelectCastDeviceDialog(mActivity, mActivity.getString(R.string.cast_select_device_title), -1);
                    }
                    dismissAllowingStateLoss();
                }
            }, 1000);


        }
    }

    /**
     * Fills an empty apName on the cached entry for this chip id with the device AP SSID from the
     * config. Entries that are missing or already named are left alone.
     */
    private void fixPacketInfo(String chipId) {
        ApCacheEntry entry = ApCache.entries.get(chipId);
        if (entry != null && TextUtils.isEmpty(entry.apName) && mConfig.mTubiAp != null) {
            entry.apName = mConfig.mTubiAp.ssid;
            TestXlog.i(sTag, "set packet apname :" + entry.apName);
        }
    }

    /**
     * Created on first use and kept for the fragment's life, so every caller shares one message
     * queue.
     */
    private SearchDeviceHandle getSearchDeviceHandler() {
        if (mSearchDeviceHandle == null) {
            mSearchDeviceHandle = new SearchDeviceHandle(this);
        }
        return mSearchDeviceHandle;
    }

    /**
     * Clearing first means a repeated commit restarts the 60 s timeout instead of stacking another
     * one.
     */
    private void startCountTime() {
        if (mActivity == null) {
            return;
        }
        getSearchDeviceHandler().clearMessages();
        getSearchDeviceHandler().sendEmptyMessageDelayed(SearchDeviceHandle.sWhatTimeUp, mConnectStationTimeout);
    }

    /**
     * Closes the loading dialog. If a report was stored, it marks the cached entry with status 1
     * and shows an alert picked by the last status: 1, 2, 3 and 7001 each map to a string, and any
     * other status gives an empty message. With no report, no alert is shown.
     */
    private void onSearchDeviceTimeUp() {
        dismissLoadingDialog();
        if (mActivity == null) {
            return;
        }
        if (mDeviceStatusPacket != null) {
            ApCacheEntry entry = ApCache.entries.get(mDeviceStatusPacket.chipId);
            entry.status = 1;
            String msg = "";
            switch (mDeviceStatusPacket.status) {
                case 1:
                    msg = mActivity.getString(R.string.cast_device_not_receive_wifi_config);
                    break;
                case 2:
                    if (m4GMode) {
                        msg = mActivity.getString(R.string.cast_label_wifi_connection_weak);
                    } else {
                        msg = mActivity.getString(R.string.cast_label_wifi_connection_weak);
                    }
                    break;
                case 3:
                    msg = mActivity.getString(R.string.cast_error_msg_device_search_fail);
                    break;
                case 7001:
                    msg = mActivity.getString(R.string.cast_label_wifi_psw_wrong);
                    break;
                default:
                    break;
            }
            CastAlertDialog.startAlert(mActivity,
                    getAlertTitle(),
                    msg);
        }

    }

    /**
     * Carries the search timeout and the delayed live-device search. clearMessages removes only
     * sWhatTimeUp.
     */
    private static class SearchDeviceHandle extends WeakHandler<StepDeviceWiFiEditorFragment> {
        public static final int sWhatTimeUp = 0x000003f1;
        public static final int sWhatSearchLiveDevice = 0x00000405;

        public SearchDeviceHandle(StepDeviceWiFiEditorFragment fragment) {
            super(fragment);
        }

        public void clearMessages() {
            removeMessages(sWhatTimeUp);
        }

        @Override
        public void onHandleMessage(Message msg, StepDeviceWiFiEditorFragment fragment) {
            if (fragment == null) {
                return;
            }
            // Messages that arrive after the fragment is detached are dropped.
            if (fragment.isDetached()) {
                return;
            }
            if (msg.what == sWhatTimeUp) {
                fragment.onSearchDeviceTimeUp();
            } else if (msg.what == sWhatSearchLiveDevice) {
                MemoTVCastSDK.startSearchLiveDevice(fragment.mActivity);
            }
        }
    }

    @Override
    public void onDeviceRemove(Device dev) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DeviceManager.getInstance().removeListener(this);
    }


    /**
     * Title used for every alert and loading dialog, chosen by mode.
     */
    public String getAlertTitle() {
        return m4GMode ? getString(R.string.cast_lte_hotspot) : getString(R.string.cast_wifi_mode);
    }

    /**
     * Posted, so it runs after the caller returns and checks the activity again. It reuses
     * mProgressDialog while it still has a Dialog, updating the message and showing it again if
     * hidden; otherwise it creates a new one. Each call sets a new title back listener.
     */
    protected void showWaitDialog(final String msg) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mActivity == null) {
                    return;
                }
                FragmentActivity activity = mActivity;
                String title = getAlertTitle();
                if (mProgressDialog != null && mProgressDialog.getDialog() != null) {
                    mProgressDialog.setCancelable(true);
                    TestXlog.i(sTag, "progress dialog set message:" + msg);
                    mProgressDialog.setMessage(msg);
                    if (mProgressDialog.getDialog() != null && !mProgressDialog.getDialog().isShowing()) {
                        mProgressDialog.getDialog().show();
                    }
                } else {
                    mProgressDialog = CastLoadingDialog.startCastLoading(mActivity, title, msg);
                    mProgressDialog.setCancelable(true);
                }

                mProgressDialog.setTitleBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The back click rejoins the live network in non-fast mode when the phone
                        // is not on it, then hides only the inner Dialog, leaving the fragment for
                        // reuse.
                        handAction = true;
                        String liveSSID = MemoTVCastSDK.getSSID();
                        if (!TextUtils.equals(getLiveSSID(), liveSSID)) {
                            connectSelectAp(false);
                        }
                        mProgressDialog.getDialog().dismiss();
                    }
                });
            }
        });
    }

    protected void dismissLoadingDialog() {
        // An exception thrown by dismiss is caught and dropped, so it does not reach the caller.
        try {
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        } catch (Exception e) {

        }

    }

    /**
     * If the first scan finds nothing, Wi-Fi is enabled and the list is collected again 3000 ms
     * later, and the adapter is refreshed when networks appear. Selecting a row stores its
     * AccessPoint in mConfig.mLiveWifiAp and its SSID in mHomeWifiSSID.
     */
    private void initApList() {
        collectAplist();
        if (mWifiList == null || mWifiList.isEmpty()) {
            MemoTVCastSDK.setWifiEnabled(true);
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    collectAplist();
                    if (mWifiList != null && mWifiList.size() > 0) {
                        mSpinerAdapter.notifyDataSetChanged();
                    }
                }
            }, 3000);
        }
        mSpinerAdapter = new EditorSpinnerAdater(getActivity());
        mApSelector.setAdapter(mSpinerAdapter);
        mApSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                TestXlog.i(sTag, "onItemSelected:pos" + pos);
                mConfig.mLiveWifiAp = mWifiList.get(pos);
                mHomeWifiSSID = mWifiList.get(pos).ssid;
                if (mLiveApSelectIndex != pos) {
                    mPasswdEdt.setText("");
                }
                mLiveApSelectIndex = pos;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Asks RemoteDevice to scan, then copies its list keeping the first entry for each SSID. For
     * example, [A, B, A] becomes [A, B]. A null or empty result leaves the previous list
     * unchanged.
     */
    private void collectAplist() {
        RemoteDevice.getInstance().collectWifilist();
        List<AccessPoint> newapList = RemoteDevice.getInstance().getWifiList();
        List<String> ssids = new ArrayList<>();
        if (mWifiList == null) {
            mWifiList = new ArrayList<>();
        }
        if (newapList != null && newapList.size() > 0) {
            mWifiList.clear();
            for (int i = 0; i < newapList.size(); i++) {
                AccessPoint ap = newapList.get(i);
                if (!ssids.contains(ap.ssid)) {
                    ssids.add(ap.ssid);
                    mWifiList.add(ap);
                }
            }
        }
    }

    /**
     * Row holder stored in the view's tag so a recycled row reuses its TextView.
     */
    public class SpinerItemHolder {
        public TextView mApName;
    }


    /**
     * Reads mWifiList directly, so changes from collectAplist show after notifyDataSetChanged.
     */
    private class EditorSpinnerAdater extends BaseAdapter {
        private Context mContext;

        public EditorSpinnerAdater(Context context) {
            mContext = context;
        }

        public int getCount() {
            return mWifiList.size();
        }

        public Object getItem(int i) {
            return mWifiList.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * The inflated row root is itself the TextView. Each row is set to 42 dp high with 16 dp
         * side padding, and its current position is stored under R.id.cast_tag_id for the layout
         * listener.
         */
        public View getView(final int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            final SpinerItemHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.cast_spinner_item, null);
                holder = new SpinerItemHolder();
                holder.mApName = (TextView) view;
                view.setTag(holder);
            } else {
                holder = (SpinerItemHolder) view.getTag();
            }
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DipUtil.dip2px(mContext, 42)));
            holder.mApName.setPadding(DipUtil.dip2px(mContext, 16), 0, DipUtil.dip2px(mContext, 16), 0);
            holder.mApName.setText(mWifiList.get(i).ssid);
            final TextView tv = holder.mApName;
            holder.mApName.setTag(R.id.cast_tag_id, i);
            // Only rows 0 and 1 get a one-shot layout listener. It paints the row's parent white
            // when the view still holds the same position, which stops recycled views from
            // painting the wrong row. mLayoutListener is shared, so each listener removes itself,
            // and removeOnGlobalLayoutListener exists only from API 16.
            if (i == 0 || i == 1) {
                mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final int curPos = (int) tv.getTag(R.id.cast_tag_id);
                        TestXlog.i(sTag, String.format("onGlobalLayout,pos is %d,i is %d", curPos, i));
                        if (curPos == i) {
                            ViewGroup viewGroup = (ViewGroup) tv.getParent();
                            if (viewGroup != null && !(viewGroup instanceof Spinner)) {
                                TestXlog.i(sTag, "viewGroup1.setBackgroundColor");

                                viewGroup.setBackgroundColor(Color.parseColor("#ffffff"));
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                };
                holder.mApName.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
            }
            return view;
        }
    }
}
