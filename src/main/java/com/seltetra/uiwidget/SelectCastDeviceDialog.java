/*
 * Shows a dialog that lists cast targets: discovered devices from DeviceManager first, then access
 * points from RemoteDevice whose names are not already matched to a listed device through ApCache.
 * initData builds that merged list. It runs when the view is set up, on each DeviceManager add or
 * remove event, and from a timer every 5 seconds after a 3-second delay, and its result replaces
 * mDataList on the main thread. The dialog dismisses itself whenever the rebuilt list is empty.
 * Picking a device row opens the controller for that device, and picking an access point row
 * starts the Wi-Fi setup steps.
 */
package com.seltetra.uiwidget;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltetra.CastMediaInfo;
import com.seltetra.CastMediaInfoConstract;
import com.seltetra.cable.ApCacheEntry;
import com.seltetra.cable.DeviceManager;
import com.seltetra.cable.MemoDeviceServiceHelper;
import com.seltetra.cable.StringPair;
import com.seltetra.cast.R;
import com.seltetra.connection.AccessPoint;
import com.seltetra.connection.ApCache;
import com.seltetra.remote.CastSessionManager;
import com.seltetra.remote.RemoteDevice;
import com.seltetra.remote.RemoteMediaClient;
import com.seltetra.utils.TestXlog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.cybergarage.upnp.Device;

/**
 * Registers itself as a DeviceManager listener in onAttach and unregisters in onDestroy, so device
 * events refresh the list only while the fragment exists.
 */
public class SelectCastDeviceDialog extends BaseCastDialogFragment implements DeviceManager.DeviceEventListener {
    private String sTag = SelectCastDeviceDialog.class.getSimpleName();
    /**
     * Rows backing the adapter. Each change clears the list and refills it from a fresh initData
     * result on the main thread, and is then followed by notifyDataSetChanged or a dismiss.
     */
    private ArrayList<DeviceAndAp> mDataList = new ArrayList<>();
    private ListView mContentRv;
    private ItemsAdapter mAdapter;
    private int mTitleDrawable;
    private String mTitleContent;
    private CastMediaInfo mCastMediaInfo;
    FragmentManager mFragmentManager;
    /**
     * Created with the looper of the thread that constructs the fragment. Timer work and device
     * callbacks post their view updates through it, so the code relies on that being the UI
     * thread.
     */
    public Handler mHandler = new Handler();
    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Stores no cast_info, so a device click later gets media info from CastSessionManager's
     * callback instead. commitAllowingStateLoss lets the add go through even after the activity
     * has saved its state, but then the add is not kept across a restore.
     */
    public static void showSelectCastDeviceDialog(FragmentActivity activity, String dlnaSource, int titleDrawable) {
        SelectCastDeviceDialog dialogFragment = new SelectCastDeviceDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title_content", dlnaSource);
        bundle.putInt("title_drawable", titleDrawable);
        dialogFragment.setArguments(bundle);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(dialogFragment, SelectCastDeviceDialog.class.getSimpleName());
        ft.commitAllowingStateLoss();
    }

    /**
     * Same as the three-argument form, but stores mediaInfo under cast_info so that a device click
     * opens the controller with it directly.
     */
    public static void showSelectCastDeviceDialog(FragmentActivity activity, String dlnaSource, int titleDrawable, CastMediaInfo mediaInfo) {
        SelectCastDeviceDialog dialogFragment = new SelectCastDeviceDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title_content", dlnaSource);
        bundle.putInt("title_drawable", titleDrawable);
        bundle.putSerializable("cast_info", mediaInfo);
        dialogFragment.setArguments(bundle);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(dialogFragment, SelectCastDeviceDialog.class.getSimpleName());
        ft.commitAllowingStateLoss();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_select_cast_device;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Kept for showing follow-up dialogs from click handlers that run after attach.
        mFragmentManager = getActivity().getSupportFragmentManager();
        DeviceManager.getInstance().addListener(this);
        // Arguments are expected to come from one of the show methods. When the three-argument
        // form was used, cast_info is absent and mCastMediaInfo stays null.
        Bundle args = getArguments();
        mTitleDrawable = args.getInt("title_drawable");
        mTitleContent = args.getString("title_content");
        mCastMediaInfo = (CastMediaInfo) args.getSerializable("cast_info");
    }

    @Override
    public void initView(View view) {
        // The first rows are built synchronously, before the adapter exists, so the list shows
        // data as soon as it is attached.
        ArrayList<DeviceAndAp> list = initData();
        mDataList.clear();
        mDataList.addAll(list);
        mContentRv = (ListView) view.findViewById(R.id.content_rv);
        setTitle(mTitleContent, mTitleDrawable);
        mAdapter = new ItemsAdapter();
        mContentRv.setAdapter(mAdapter);

        // Posted rather than run inline, so the dismiss happens after initView returns. With no
        // devices and no access points, the dialog closes right after opening.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDataList.isEmpty()) {
                    dismiss();
                }
            }
        });
        // initData runs on the timer thread, and only its result is handed to the handler. A
        // refresh is posted only when the row count changes, so a change that keeps the same count
        // waits for the next device event.
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                final ArrayList<DeviceAndAp> resultList = initData();
                if (mDataList.size() != resultList.size()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDataList.clear();
                            mDataList.addAll(resultList);
                            if (mAdapter != null) {
                                if (mDataList.size() > 0) {
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    // An empty refreshed list closes the dialog. The state-loss
                                    // variant allows this even after the activity has saved its
                                    // state.
                                    SelectCastDeviceDialog.this.dismissAllowingStateLoss();
                                }
                            }
                        }
                    });
                }

            }
        };
        mTimer.schedule(mTimerTask, 3000, 5000);
    }

    /**
     * Maps a device chip id to the name of a cached access point. A null or empty id gives an
     * empty string. An empty or null ApCache, or no matching entry whose state is not DISABLED,
     * gives null. Otherwise the entry's name is returned. Callers treat both empty and null as no
     * match.
     */
    public String checkChipId(String chipId) {
        if (TextUtils.isEmpty(chipId)) {
            return "";
        }
        // Only the part before the first '#' is compared. For example, "abc#2" becomes "abc" and
        // matches the ApCache key "abc".
        if (chipId.contains("#")) {
            chipId = chipId.split("#")[0];
        }
        if (ApCache.entries == null || ApCache.entries.size() <= 0) {
            return null;
        }
        HashMap<String, ApCacheEntry> entries = ApCache.entries;
        if (entries != null && entries.size() > 0) {
            Set<Map.Entry<String, ApCacheEntry>> entrySet = entries.entrySet();
            for (Map.Entry<String, ApCacheEntry> entry : entrySet) {
                String entryChipId = entry.getKey();
                ApCacheEntry cacheEntry = entry.getValue();
                if (cacheEntry != null) {
                    // A disabled cached network is not linked to the device, so that access point
                    // keeps its own row in initData.
                    if (cacheEntry.state != WifiConfiguration.Status.DISABLED) {
                        if (TextUtils.equals(chipId, entryChipId)) {
                            return cacheEntry.name;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the merged row list. Device rows come first, in DeviceManager order. Access points
     * follow.
     */
    private synchronized ArrayList<DeviceAndAp> initData() {
        // synchronized so that the timer thread and main-thread callbacks never build lists at the
        // same time. Each call returns a new list and leaves mDataList alone.
        List<Device> devices = DeviceManager.getInstance().getDevices();
        List<AccessPoint> apList = RemoteDevice.getInstance().getApList();
        List<String> deviceApNames = new ArrayList<>();
        ArrayList<DeviceAndAp> resultList = new ArrayList<>();
        if (devices.size() > 0) {
            for (Device device : devices) {
                // A device that RemoteDevice holds in mToBeClearDevice gets no row. It is matched
                // by chip id, not by object identity.
                if (RemoteDevice.getInstance().mToBeClearDevice != null && TextUtils.equals(device.getChipId(), RemoteDevice.getInstance().mToBeClearDevice.getChipId())) {
                    continue;
                }
                resultList.add(new DeviceAndAp(device, null));
                // The matched AP name is remembered so that the same access point is not listed
                // again in the access point pass below.
                String apName = checkChipId(device.getChipId());
                if (!TextUtils.isEmpty(apName)) {
                    TestXlog.i(sTag, String.format("chip id is :%s,apname is %s ", device.getChipId(), apName));
                    deviceApNames.add(apName);
                }
            }
        }
        // Access points keep RemoteDevice order and are dropped only when their name equals a
        // device-matched AP name. Example: a device with chip "c1" maps through ApCache to
        // "TV-AP", so an access point named "TV-AP" gets no row, while "Other-AP" is appended
        // after the devices.
        if (apList.size() > 0) {
            for (AccessPoint ap : apList) {
                if (!deviceApNames.contains(ap.name)) {
                    resultList.add(new DeviceAndAp(null, ap));
                }
            }
        }
        return resultList;
    }

    /**
     * The event's device argument is not used; the whole list is rebuilt on the main thread. The
     * mAdapter check ignores events that arrive before initView has run.
     */
    @Override
    public void onDeviceAdd(Device device) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    ArrayList<DeviceAndAp> list = initData();
                    mDataList.clear();
                    mDataList.addAll(list);
                    if (mDataList.size() > 0) {
                        mAdapter.notifyDataSetChanged();
                    } else {
                        SelectCastDeviceDialog.this.dismissAllowingStateLoss();
                    }
                }
            }
        });
    }

    /**
     * Same rebuild as onDeviceAdd. A removal that leaves no devices and no access points closes
     * the dialog.
     */
    @Override
    public void onDeviceRemove(Device device) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    ArrayList<DeviceAndAp> list = initData();
                    mDataList.clear();
                    mDataList.addAll(list);
                    if (mDataList.size() > 0) {
                        mAdapter.notifyDataSetChanged();
                    } else {
                        SelectCastDeviceDialog.this.dismissAllowingStateLoss();
                    }
                }
            }
        });
    }

    /**
     * Reads mDataList directly, so each replacement of that list must happen on the main thread
     * and be followed by notifyDataSetChanged.
     */
    private class ItemsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycles row views through the holder kept in the view's tag. setUpView rebinds every
         * field, because a recycled row may have shown a different item.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ItemViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_tip_cast, null);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            holder.setUpView(position);
            return convertView;
        }
    }

    /**
     * Holds one row's views. Because rows are recycled, the asynchronous replies compare
     * mStateTv's tag with the position they were asked for before they write anything.
     */
    private class ItemViewHolder {

        public View rootView;
        public TextView mNameTv;
        public TextView mStateTv;
        public ImageView mBtnMore;
        public ImageView mDeviceIv;
        public int stateTag = 0;

        public ItemViewHolder(View itemView) {
            this.rootView = itemView;
            this.mNameTv = itemView.findViewById(R.id.name_tv);
            this.mDeviceIv = itemView.findViewById(R.id.iv_device);
            this.mBtnMore = itemView.findViewById(R.id.btn_more);
            this.mStateTv = itemView.findViewById(R.id.tv_state);
        }

        public void setUpView(final int position) {
            // Clears the state first and stores the position this row now shows in mStateTv's tag.
            // Callbacks from an earlier binding compare against this tag.
            mStateTv.setVisibility(View.GONE);
            mStateTv.setTag(position);
            mStateTv.setText("");
            final DeviceAndAp item = mDataList.get(position);
            if (item.device != null) {
                final Device device = item.device;
                // A new RemoteMediaClient and listener are created on each bind. getTransportState
                // below starts the query whose reply drives the state text.
                final RemoteMediaClient client = new RemoteMediaClient(device);
                client.addSessionManagerListener(new RemoteMediaClient.RemoteMediaListener() {
                    @Override
                    public void castResult(boolean success) {
                    }

                    @Override
                    public void seekResult(boolean success) {

                    }

                    @Override
                    public void onRespTransportState(final String transportState) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Drops a reply if the row was rebound to another position in the
                                // meantime.
                                if ((Integer) mStateTv.getTag() == position) {
                                    mStateTv.setVisibility(View.VISIBLE);
                                    // Empty, STOPPED and NO_MEDIA_PRESENT show NO MEDIA. PLAYING
                                    // and every other state write the state into mNameTv's tag and
                                    // request media info, whose handler reads that tag to choose a
                                    // prefix.
                                    if (TextUtils.isEmpty(transportState) || TextUtils.equals(transportState, "STOPPED") || TextUtils.equals(transportState, "NO_MEDIA_PRESENT")) {
                                        mStateTv.setText("NO MEDIA");
                                    } else if (TextUtils.equals(transportState, "PLAYING")) {
                                        mStateTv.setText("PLAYING");
                                        mNameTv.setTag("PLAYING");
                                        client.getMediaInfo();
                                    } else {
                                        mStateTv.setText("PAUSED");
                                        mNameTv.setTag("PAUSED");
                                        client.getMediaInfo();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onRespPositionInfo(String progress) {
                    }

                    @Override
                    public void onRespMediaduration(String duration) {
                    }

                    @Override
                    public void onRespMediainfo(final StringPair info) {
                        // Writes 500 ms after the reply, using the same position check. The prefix
                        // comes from mNameTv's tag: PAUSED gives "PAUSED " plus the title, any
                        // other tag gives "Casting " plus the title, and no tag gives "Casting"
                        // joined directly to the title. A null info shows "Playing".
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if ((Integer) mStateTv.getTag() == position) {
                                    mStateTv.setVisibility(View.VISIBLE);
                                    if (info != null) {
                                        String tag = (String) mNameTv.getTag();
                                        String first = "";
                                        if (!TextUtils.isEmpty(tag)) {
                                            if (TextUtils.equals(tag, "PAUSED")) {
                                                first = "PAUSED ";
                                            } else {
                                                first = "Casting ";
                                            }
                                        } else {
                                            first = "Casting";
                                        }
                                        mStateTv.setText(first + info.first);
                                    } else {
                                        mStateTv.setText("Playing");
                                    }
                                }
                            }
                        }, 500);
                    }
                });
                // Starts the transport-state query; the reply arrives through onRespTransportState
                // above.
                client.getTransportState();
                mNameTv.setText(item.device.getFriendlyName());
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Device> devices = DeviceManager.getInstance().getDevices();
                        // The state text is captured at click time, because the asynchronous
                        // branch checks it later, when the row may already show something else.
                        final String stateText = mStateTv.getText().toString();
                        // The row's own device is looked up in the device list, since a device held
                        // for clearing has no row and shifts the rows below it.
                        final int index = devices.indexOf(item.device);
                        if (index >= 0) {
                            // The index from DeviceManager's list is used to pick and select the
                            // device in MemoDeviceServiceHelper's list, so both lists are expected
                            // to share the same order.
                            final Device device = MemoDeviceServiceHelper.getInstance().getDevices().get(index);
                            MemoDeviceServiceHelper.getInstance().selectDevice(index);
                            // Media info passed to the show method is used first. Otherwise the
                            // session callback supplies it, either directly or through an
                            // asynchronous reply.
                            if (mCastMediaInfo != null) {
                                CastButton.showControler(getActivity(), device, mCastMediaInfo);
                                handAction = true;
                                dismiss();
                            } else {
                                CastMediaInfoConstract.CastMediaInfoCallback infoCallback = CastSessionManager.getInstance().getCastMediaInfoCallBack();
                                if (infoCallback != null) {
                                    if (infoCallback.isSyncPlayingInfo()) {
                                        CastMediaInfo cast = infoCallback.getSyncCastMediaInfo();
                                        // With no current media and a row showing PAUSED, the
                                        // remote dialog opens and this dialog stays open. In every
                                        // other case the controller opens, possibly with null
                                        // media info, and this dialog closes.
                                        if (cast == null && TextUtils.equals(stateText, "PAUSED")) {
                                            TubiRemoteDialogFragment.getInstance().show(mFragmentManager, "");
                                        } else {
                                            CastButton.showControler(getActivity(), device, cast);
                                            handAction = true;
                                            dismiss();
                                        }
                                    } else {
                                        infoCallback.getASyncCastMediaInfo(new CastMediaInfoConstract.AyncMediaInfoCallback() {
                                            @Override
                                            public void onResponseCastMediaInfo(final CastMediaInfo castMediaInfo) {
                                                // The asynchronous reply may arrive on another
                                                // thread, so the fragment and view work is posted to
                                                // the handler.
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (castMediaInfo == null && TextUtils.equals(stateText, "PAUSED")) {
                                                            TubiRemoteDialogFragment.getInstance().show(mFragmentManager, "");
                                                        } else {
                                                            CastButton.showControler(getActivity(), device, castMediaInfo);
                                                            handAction = true;
                                                            dismiss();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            }
                        }

                    }
                });
                // Only device rows show the details button; access point rows hide it in the else
                // branch, which matters because row views are recycled.
                mBtnMore.setVisibility(View.VISIBLE);
                mBtnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Device> devices = DeviceManager.getInstance().getDevices();
                        // Same row-to-device lookup as the row click.
                        int index = devices.indexOf(item.device);
                        if (index >= 0) {
                            Device device = MemoDeviceServiceHelper.getInstance().getDevices().get(index);
                            DeviceDetailFragment.start(getActivity()).setDevice(device);
                        }
                    }
                });
            } else {
                mBtnMore.setVisibility(View.GONE);
                // An access point row shows the AP name. A click stores that AP in the session's
                // stepConfig before the Wi-Fi mode step reads the setup state.
                final AccessPoint ap = item.ap;
                mNameTv.setText(ap.name);
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeviceAndAp deviceAndAp = mDataList.get(position);
                        CastSessionManager.getInstance().stepConfig.mTubiAp = deviceAndAp.ap;
                        StepWifiModeDialog stepWifiModeDialog = new StepWifiModeDialog();
                        stepWifiModeDialog.show(mFragmentManager, SelectCastDeviceDialog.class.getSimpleName());

                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Unregisters the device listener and cancels the polling timer, so no new refresh runs are
     * scheduled after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DeviceManager.getInstance().removeListener(this);
        mTimer.cancel();
        mTimerTask.cancel();
        mTimerTask = null;
        mTimer = null;
    }

    /**
     * Toggles the conflict notice through the handler. mRootView comes from the base class and
     * must already be inflated when the posted work runs.
     */
    public void setConflict(final boolean isConflict) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    TextView tv_conflict = mRootView.findViewById(R.id.tv_conflict);
                    if (!isConflict) {
                        tv_conflict.setVisibility(View.GONE);
                    } else {
                        tv_conflict.setVisibility(View.VISIBLE);

                    }
                }
            });
        }
    }
}
