package com.seltetra.uiwidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.seltetra.CastMediaInfo;
import com.seltetra.WeakHandler;
import com.seltetra.cable.ChipAuthManager;
import com.seltetra.cable.DeviceManager;
import com.seltetra.cable.RemoteDeviceController;
import com.seltetra.cable.StringPair;
import com.seltetra.cast.R;
import com.seltetra.remote.CastSession;
import com.seltetra.remote.CastSessionManager;
import com.seltetra.remote.RemoteMediaClient;
import com.seltetra.sdk.MemoTVCastController;
import com.seltetra.sdk.MemoTVCastSDK;
import com.seltetra.utils.TestXlog;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cybergarage.upnp.Device;

/**
 * Serves as the click listener for its own buttons, as a DeviceManager listener between onResume
 * and onPause, and as the IDeviceRemoteProxy whose overridden methods are the panel's entry
 * points.
 */
public class DeviceRemoteImpl implements View.OnClickListener, DeviceManager.DeviceEventListener, IDeviceRemoteProxy {
    public static String sTag = DeviceRemoteImpl.class.getSimpleName();
    /**
     * Media being cast. It is set from the host's arguments in onResume or by playNew. dismissBig
     * clears it, and so does onRespMediainfo when the device reports a different title; null then
     * means the device's media was not cast from here.
     */
    CastMediaInfo mCastingMediaInfo;

    private Toolbar mToolbar;
    /**
     * Set by onPause and cleared by onResume under the class-wide lock, which every instance
     * shares. isAliving reads it so that position polling and duration retries stop while the
     * panel is in the background.
     */
    private boolean mOperationPaused = false;
    /**
     * Written on a worker by seek. getPositionInfo discards positions for 7 s after this stamp,
     * then resets it to 0.
     */
    private long mSeekAtTime = 0;       // 进行seek的时的时间，用于判断获取的播放位置是否是最新的

    /**
     * Values for Message.what in messages to ActionHandler; each value only needs to differ from
     * the others.
     */
    private static final int ACTION_PLAY = 0X00010001;
    private static final int ACTION_GET_POSITION_INFO = 0X00010002;
    private static final int ACTION_SET_MUTE = 0X00010003;
    private static final int ACTION_SET_VOICE = 0X00010004;
    private static final int ACTION_GET_MEDIE_DURATION = 0X00010005;
    private static final int ACTION_SEEK = 0X00010006;
    private static final int ACTION_PAUSE = 0X00010007;
    private static final int ACTION_GET_VOICE = 0X00100008;
    private static final int ACTION_GET_TRANSPORT = 0X00100009;
    private static final int ACTION_DEVICE_ADD = 0X00100010;
    private static final int ACTION_STOP = 0X00010011;
    private static final int ACTION_INIT_FAVORITE = 0X00010012;
    private static final int AUTO_INCREASING_TIME_SHORT = 2500;
    /**
     * Counts STOPPED or NO_MEDIA_PRESENT reports in a row from the session listener. Any other
     * state, a positive media duration, onDismiss and dismissBig reset it to 0.
     */
    private long mStopScanTimes = 0;    //轮询停止的次数

    /**
     * True while a play or pause request from the buttons is pending, so onClick ignores further
     * taps. ACTION_PLAY and ACTION_PAUSE handling clear it, and so do goon's worker as soon as it
     * starts and play(url, name) when no device can be selected.
     */
    private boolean mStarting;
    private Object mLockStarting = new Object();
    @SuppressLint("HandlerLeak")
    private int index;

    /**
     * Read under mLockStarting because both the main thread and pool threads write the flag.
     */
    private boolean isStarting() {
        synchronized (mLockStarting) {
            return mStarting;
        }
    }

    public void setIsStarting(boolean value) {
        synchronized (mLockStarting) {
            mStarting = value;
        }
    }

    @Override
    public void onDeviceAdd(Device device) {
        if (DeviceManager.getInstance().getDevices().size() == 1) {
            DeviceManager.getInstance().setSelectedDevice(device);
        }
        mActionHandler.sendEmptyMessage(ACTION_DEVICE_ADD);
    }

    @Override
    public void onDeviceRemove(Device device) {
        TestXlog.i(sTag, "remove device is " + device.getFriendlyName());
        if (DeviceManager.getInstance().getSelectedDevice() == null) {
            TestXlog.i(sTag, "remove device current select nothing");
            if (DeviceManager.getInstance().getDevices().size() == 0 || MemoTVCastSDK.getSelectedDevice() == null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissBig();
                    }
                });
            }
        } else {
            TestXlog.i(sTag, "remove device current select device is "
                    + DeviceManager.getInstance().getSelectedDevice().getFriendlyName());
        }
    }

    /**
     * Static nested class, so it holds no implicit reference to the outer instance. Each call
     * receives the owning DeviceRemoteImpl as remote. It applies results sent from pool threads to
     * the views.
     */
    public static class ActionHandler extends WeakHandler<DeviceRemoteImpl> {

        public ActionHandler(DeviceRemoteImpl owner) {
            super(owner);
        }

        @Override
        public void onHandleMessage(Message msg, final DeviceRemoteImpl remote) {
            switch (msg.what) {
                // arg1 comes from synControl: 0 for stopped, no media or empty state, 1 for
                // PLAYING, 2 for any other state.
                case ACTION_GET_TRANSPORT:
                    remote.performSyncControl(msg);
                    break;
                case ACTION_GET_VOICE:
                    // arg1 is the volume the device reported; only 0 is shown as muted.
                    if (msg.arg1 == 0) {
                        remote.initMuteImg(MUTE);
                    }
                    break;
                case ACTION_GET_POSITION_INFO:
                    // obj holds the device's position text and arg1 its value in seconds.
                    // setProgress also fires the seek bar listener, which rewrites the
                    // current-time label from the progress.
                    String unparsedCp = (String) msg.obj;
                    remote.setCurrentTime(unparsedCp);
                    remote.mSeekBar.setProgress(remote.getIntLength(unparsedCp));
                    // Treats a position within 4 s of the end as finished. For example, with max
                    // 3600 and progress 3597 the gap is 3, so the panel closes. The mMediaDuration
                    // > 0 test stops a seek bar whose max is still 0 from closing the panel at
                    // once.
                    if (remote.mMediaDuration > 0 && Math.abs(remote.mSeekBar.getProgress() - remote.mSeekBar.getMax()) <= 4) {
                        //说明到头了
                        remote.dismiss();
                        return;
                    }
                    break;
                case ACTION_GET_MEDIE_DURATION:
                    // obj is the duration text exactly as the device gave it. The max comes from
                    // mMediaDuration, which the worker has already parsed to seconds.
                    String duration = (String) msg.obj;
                    remote.mTotalTv.setText(duration);
                    remote.mSeekBar.setMax(remote.mMediaDuration);
                    break;
                case ACTION_SEEK:
                    // arg1 holds the target in seconds and obj the device result. The bar moves
                    // only if the seek succeeded.
                    boolean seekSuccess = (boolean) msg.obj;
                    int seekPosition = msg.arg1;
                    if (seekSuccess) {
                        remote.mSeekBar.setProgress(seekPosition);
                    }
                    break;
                case ACTION_PLAY:
                    // On success the controls are enabled and both times reset. On failure, if the
                    // host is still attached, the controls are disabled and an alert appears whose
                    // button stops playback and closes the panel. In either case showPlay(!result)
                    // shows the pause button after success and the play button after failure, the
                    // duration is fetched, and the starting flag is cleared.
                    boolean result = (boolean) msg.obj;
                    if (result) {
                        remote.mPlaying = true;
                        remote.enableBtn();
                        remote.setCurrentTime(ZEROTIME);
                        remote.setTotalTime(ZEROTIME);
                    } else if (remote.mHost != null && remote.mHost.isAdded()) {
                        FragmentActivity activity = remote.mHost.getActivity();
                        if (activity != null) {
                            remote.disableBtn();
                            String content = activity.getString(R.string.cast_label_controller_play_fail);
                            CastAlertDialog.startAlert(activity, activity.getString(R.string.cast_notice), content)
                                           .setOnClickListener(new CastAlertDialog.IViewClickListener() {
                                               @Override
                                               public void onViewClick(boolean confirmed, DialogFragment alertDialog) {
                                                   remote.stop();
                                                   remote.dismissBig();
                                               }
                                           });
                        }
                    }
                    remote.showPlay(!result);
                    remote.getMediaDuration();
                    remote.setIsStarting(false);
                    break;
                case ACTION_PAUSE:
                    // pause() has already shown the play button. A failed pause (false) shows the
                    // pause button again, and the flags change only when the pause succeeded.
                    boolean pause = (boolean) msg.obj;
                    remote.showPlay(pause);
                    if (pause) {
                        remote.mPaused = true;
                        remote.mPlaying = false;
                    }
                    remote.setIsStarting(false);
                    break;
                case ACTION_SET_MUTE:
                    // obj is the mute value that the device accepted ("1" or "0").
                    String value = (String) msg.obj;
                    remote.initMuteImg(value);
                    break;
                case ACTION_SET_VOICE:
                    if (msg.arg1 == 0) {
                        remote.initMuteImg(MUTE);
                    }
                    break;
                case ACTION_STOP:
                    // stop() always sends true, so this branch always disables the controls and
                    // clears the title.
                    boolean stop = (boolean) msg.obj;
                    //是否成功
                    if (stop) {
                        remote.disableBtn();
                        remote.setTitle("");
                    }
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * Delay in milliseconds before getMediaDuration tries again when the device gives no usable
     * duration.
     */
    private static final int RETRY_TIME = 1500; // 1.5s
    /**
     * Device reply for a value it cannot supply. Duration and position code treat it like an empty
     * value.
     */
    private static final String NOT_IMPLEMENTED = "NOT_IMPLEMENTED";
    /**
     * Media length in seconds, or 0 while unknown. It sets the seek bar max and the upper bound
     * for accepted positions.
     */
    private int mMediaDuration;
    private int mCurrentPosition;
    /**
     * Latest position text, written by the session listener and by syncPosOnce and read by
     * getPositionInfo. An empty string means no position yet.
     */
    private String mPositionInfoFromSession = "";
    /**
     * Created once and reused by every onResume.
     */
    RemoteMediaClient.RemoteMediaListener mRemoteMediaListener;

    /**
     * Reset text for both time labels; secToTime also returns it for zero or negative input.
     */
    private static final String ZEROTIME = "00:00:00";
    private static final String MUTE = "1";
    private static final String UNMUTE = "0";
    /**
     * Last volume read from or sent to the device. Buttons and volume keys step it and keep it
     * within 0..sMaxVolume before sending it.
     */
    private int mCurrentVolume;
    View rootView;
    /**
     * Gives a 100 ms vibration on each button tap and on each volume key the panel handles.
     */
    private Vibrator mVibrator;

    private ImageView mBtnPlay;
    private ImageView mBtnPause;
    private View mBtnVoiceUp;
    private View mBtnVoiceDown;
    private SeekBar mSeekBar;
    private TextView mCurrentTv;
    private TextView mTotalTv;
    private TextView mTitleTv;
    private TextView mDeviceNameTv;
    private TextView mExitPlayBtn;

    /**
     * Five worker threads carry every device call. Requests issued in sequence may finish in any
     * order, and their results come back only through mActionHandler or mMainHandler. Idle threads
     * end after 30 s, so an instance no longer used keeps none.
     */
    private ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(5, 5, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Bound to the main looper, so pool threads post view updates through it.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by onResume or startPlay; worker tasks call it, so it has to exist before
     * they run.
     */
    private RemoteDeviceController mController;
    private ActionHandler mActionHandler;

    private String mUrl;
    private String mRawUrl;
    private String mName;
    private String mPicUrl;
    /**
     * Serves only as a lock. play()'s worker holds it for the whole stop-then-play sequence. The
     * exit button takes the same lock, so its stop and dismiss wait until an in-flight play has
     * finished.
     */
    private byte[] mPlayBlock = new byte[1];

    private TextView mBtnChangeDevice;
    // true表示播放，false表示暂停
    private boolean mPaused;
    /**
     * mPlaying is true while the device plays and mPaused while it is paused; when both are false,
     * nothing is loaded. onClick picks pause, resume or a fresh play from these two flags.
     */
    private boolean mPlaying;
    /**
     * Static, so all instances share it. getMaxVolumn fetches it only while it is 0. Button steps
     * are a tenth of it: with a max of 100, each tap moves the volume by 10.
     */
    private static int sMaxVolume;

    private ImageView mImageCover;

    /**
     * Fragment that supplies the activity and the arguments and is dismissed to close the panel.
     * release and onDestroy set it to null, and onResume assigns it again.
     */
    private Fragment mHost;
    /**
     * True when onResume found no arguments, meaning the panel reopened over media already
     * playing. The session listener then closes after 2 stopped reports instead of 3 or 4.
     */
    boolean mComeInAgain = false;

    /**
     * Alert last shown by showAlert; it is dismissed before a new one opens.
     */
    private DialogFragment mNoticeAlertDialog;

    @Override
    public void playNew(String name, String url) {
        // Builds media info marked new, hands it to the host as its arguments and then resyncs, so
        // performSyncControl plays it whatever the device's state. With no host nothing happens.
        if (!TextUtils.equals(name, mUrl) && mHost != null) {
            Bundle bundle = new Bundle();
            mCastingMediaInfo = new CastMediaInfo.Builder().setPlayUrl(name)
                                                           .setVideoName(url)
                                                           .setRawUrl("")
                                                           .setNew(true)
                                                           .build();
            bundle.putSerializable("cast_media_info", mCastingMediaInfo);
            mHost.setArguments(bundle);
            synControl();
        }


    }

    public DeviceRemoteImpl(Fragment dialog) {
        // Lets the core threads time out too; without this the pool's 30 s idle limit would never
        // end its five core threads.
        this.mHost = dialog;
        mThreadPool.allowCoreThreadTimeOut(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        TestXlog.i(sTag, "onCreateView register");
        // Once built, the view is reused. It is first detached from its old parent, because
        // Android refuses to add a view that already has a parent. The handler and view lookups
        // run only on the first call.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ViewGroup oldParent = (ViewGroup) rootView.getParent();
                oldParent.removeView(rootView);
            }
            return rootView;
        }
        mActionHandler = new ActionHandler(this);
        rootView = inflater.inflate(R.layout.fragment_remote_controller, parent, false);
        // mHost must be attached here; its activity supplies the vibrator.
        mVibrator = (Vibrator) mHost.getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        mBtnPlay = (ImageView) rootView.findViewById(R.id.btn_0);
        mBtnPause = (ImageView) rootView.findViewById(R.id.btn_pause);
        mBtnVoiceUp = rootView.findViewById(R.id.btn_1);
        mBtnVoiceDown = rootView.findViewById(R.id.btn_3);
        mSeekBar = rootView.findViewById(R.id.bottom_seekbar);
        mCurrentTv = rootView.findViewById(R.id.bottom_time_current);
        mTotalTv = rootView.findViewById(R.id.bottom_time);
        mTitleTv = rootView.findViewById(R.id.tv_video_name);
        mTitleTv.setSelected(true);
        mExitPlayBtn = rootView.findViewById(R.id.exit_play_btn);
        mImageCover = rootView.findViewById(R.id.iv_video_cover);

        mBtnPause.setOnClickListener(this);
        mBtnPlay.setOnClickListener(this);
        mBtnVoiceUp.setOnClickListener(this);
        mBtnVoiceDown.setOnClickListener(this);
        mExitPlayBtn.setOnClickListener(this);
        //seekBar 改变进度的时候对应时间显示
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mCurrentTv.setText(secToTime(progress));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                TestXlog.i(sTag, "onStopTrackingTouch");
                seek(secToTime(progress));
            }
        });
        // Max stays 0 until a duration arrives through ACTION_GET_MEDIE_DURATION.
        mSeekBar.setProgress(0);
        mSeekBar.setMax(0);
        mTotalTv.setText(ZEROTIME);
        mCurrentTv.setText(ZEROTIME);

        mDeviceNameTv = (TextView) rootView.findViewById(R.id.tv_device_name);
        mBtnChangeDevice = (TextView) rootView.findViewById(R.id.btn_change_device);
        return rootView;
    }

    private void initTitleState() {
        // Shows the selected device's name. The change-device button first dismisses a dialog host
        // and then opens device selection with the current media, but only if any devices are
        // known; with none, the panel just closes.
        Device selectedDevice = DeviceManager.getInstance().getSelectedDevice();
        if (selectedDevice != null) {
            mDeviceNameTv.setText(selectedDevice.getFriendlyName());
        }
        mBtnChangeDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHost instanceof DialogFragment) {
                    ((DialogFragment) mHost).dismiss();
                }
                if (DeviceManager.getInstance().getDevices().size() <= 0) {
                    return;
                }
                SelectCastDeviceDialog.showSelectCastDeviceDialog(mHost.getActivity(),
                        v.getContext().getString(R.string.cast_select_device_title),
                        -1, mCastingMediaInfo);
            }
        });
    }

    @Override
    public String getPlayingUrl() {
        // Empty after dismissBig and null before the first startPlay.
        return mUrl;
    }

    /**
     * 控制音量
     *
     * @param keyCode 按键code
     * @return true if handled
     */
    @Override
    public boolean onKeyDown(int keyCode) {
        // Volume keys are taken only while something is playing or paused; otherwise false goes
        // back to the caller. Each key press moves the volume by a fixed 10, clamped: 95 plus 10
        // with a max of 100 gives 100. While sMaxVolume is still 0, volume up clamps to 0.
        boolean isIntercepted = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (!(mPlaying || mPaused)) {
                    break;
                }
                isIntercepted = true;
                if (mVibrator != null) {
                    mVibrator.vibrate(100);
                }
                mCurrentVolume += 10;
                if (mCurrentVolume > sMaxVolume) {
                    mCurrentVolume = sMaxVolume;
                }
                setVoice(mCurrentVolume);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!(mPlaying || mPaused)) {
                    break;
                }
                isIntercepted = true;
                if (mVibrator != null) {
                    mVibrator.vibrate(100);
                }
                mCurrentVolume -= 10;
                if (mCurrentVolume <= 0) {
                    mCurrentVolume = 0;
                }

                setVoice(mCurrentVolume);
                break;
            default:
                break;
        }
        return isIntercepted;
    }

    @Override
    public void release() {
        // Only drops the host; most later calls that need it check for null and do nothing.
        mHost = null;
    }

    /**
     * 使用选中的设备播放mCastingMediaInfo中的媒体。
     *
     * @param playMode 0->总是播放，其他->仅在媒体为新投送时播放
     * @return 是否发起了播放
     */
    @Override
    public boolean startPlay(int playMode) {
        TestXlog.i(sTag, "startPlay()");
        // With no selection and exactly one nearby device, that device is chosen; with several,
        // the method returns false.
        if (DeviceManager.getInstance().getSelectedDevice() == null) {
            List<Device> nearDevices = DeviceManager.getInstance().getDevices();
            if (nearDevices.size() == 1) {
                DeviceManager.getInstance().setSelectedDevice(nearDevices.get(0));
            }
        }
        if (DeviceManager.getInstance().getSelectedDevice() != null) {
            // Sets the same seek bar listener as onCreateView again, without its log line.
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mCurrentTv.setText(secToTime(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    seek(secToTime(progress));
                }
            });
            String url = "";
            String name = "";
            String rawUrl = "";
            String picUrl = "";
            boolean isNew = true;
            if (mCastingMediaInfo != null) {
                CastMediaInfo info = mCastingMediaInfo;
                if (info != null) {
                    url = info.realUrl;
                    name = info.name;
                    rawUrl = info.rawUrl;
                    picUrl = info.picUrl;
                    isNew = info.isNew;

                    TestXlog.i(sTag, String.format("getArgument: url is %s,name is %s,rawurl is %s", url, name, rawUrl));
                }
                try {
                    // Clearing the arguments means the next onResume sees none, sets mComeInAgain,
                    // and keeps the current media instead of loading it again. The catch covers a
                    // null host and Fragment.setArguments throwing once the fragment's state is
                    // saved.
                    mHost.setArguments(null); //avoid resume
                } catch (Exception e) {

                }
            }

            if (mController == null) {
                mController = new MemoTVCastController();
                TestXlog.i(sTag, "new MemoTVCastController();");
            }

            // An empty URL returns false before mUrl and the other fields change; the controller
            // is still created.
            if (TextUtils.isEmpty(url))
                return false;

            mRawUrl = rawUrl;
            mPicUrl = picUrl;
            mName = name;
            mUrl = url;
            boolean started = false;
            // For example, startPlay(1) with media that is not new plays nothing but still fetches
            // the volume, and returns false so performSyncControl mirrors the device instead.
            if (isNew || 0 == playMode) {
                play();
                TestXlog.i(sTag, "start play set title name is " + name);
                setTitle(name);
                // mCastingMediaInfo cannot be null here, because null media leaves url empty and
                // returns above. Clearing isNew stops later resyncs from playing the same media
                // again.
                mCastingMediaInfo.isNew = false;
                started = true;
            }
            getVoice();
            getMaxVolumn();
            return started;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // One handler serves both play and pause: playing leads to pause, paused leads to a resume
        // at the time on the current label, and anything else starts mUrl fresh. When no device
        // can be selected, the panel closes.
        int id = v.getId();
        if (id == R.id.btn_0 || id == R.id.btn_pause) {
            //用户行为，如果正在设置到ui上之前，就忽略用户的点击
            mVibrator.vibrate(100);
            if (isStarting()) return;
            if (!checkSelectDevice()) {
                dismissBig();
                return;
            }
            if (mPlaying) {
                pause();
            } else if (mPaused) {
                // The label holds "hh:mm:ss" text, which the seek bar listener keeps in step with
                // the progress.
                goon(mCurrentTv.getText().toString().trim());
            } else {
                play(getCurrentPlayPath(), getName());
            }
        } else if (id == R.id.btn_1) {
            //声音加
            mVibrator.vibrate(100);
            // For example, with a max of 100 and a volume of 95, the step of 10 gives 105, which
            // is clamped to 100.
            mCurrentVolume = mCurrentVolume + (sMaxVolume / 10);
            if (mCurrentVolume > sMaxVolume) {
                mCurrentVolume = sMaxVolume;
            }
            setVoice(mCurrentVolume);
        } else if (id == R.id.btn_3) {
            //声音减
            mVibrator.vibrate(100);
            mCurrentVolume = mCurrentVolume - (sMaxVolume / 10);
            if (mCurrentVolume <= 0) {
                mCurrentVolume = 0;
            }
            setVoice(mCurrentVolume);
        } else if (id == R.id.exit_play_btn) {
            mVibrator.vibrate(100);
            // Blocks the main thread until any play() worker releases mPlayBlock, so the stop
            // cannot land in the middle of its stop-then-play sequence.
            synchronized (mPlayBlock) {
                stop();
                dismissBig();
            }
        }
    }

    @Override
    public void onDestroy() {
        mHost = null;
    }


    @Override
    public void onResume() {
        initTitleState();
        synchronized (DeviceRemoteImpl.class) {
            mOperationPaused = false;
        }
        TestXlog.i(sTag, "onResume");
        DeviceManager.getInstance().addListener(this);

        if (mController == null) {
            mController = new MemoTVCastController();
            TestXlog.i(sTag, "new MemoTVCastController();");
        }

        if (mHost == null) {
            TestXlog.i(sTag, "mHost==null,TubiRemoteDialogFragment.getInstance()");
            // Falls back to the fragment from TubiRemoteDialogFragment.getInstance when release or
            // onDestroy has dropped the host.
            mHost = TubiRemoteDialogFragment.getInstance();
        }

        Bundle arguments;
        // Arguments are present when the host or playNew has supplied media. startPlay clears
        // them, so their absence means the panel is returning to media it already drives.
        if (mHost.getArguments() != null) {
            mComeInAgain = false;
            arguments = mHost.getArguments();
            CastMediaInfo castMediaInfo = (CastMediaInfo) arguments.getSerializable("cast_media_info");
            if (castMediaInfo != null) {
                mCastingMediaInfo = castMediaInfo;

                // New media resets the title, times and cover before the sync starts.
                if (mCastingMediaInfo.isNew) {
                    //first enter,have to reset the view
                    revertGuiState();
                }

                UiImageUtils.loadImageView(mHost.getActivity(), mImageCover, mCastingMediaInfo.coverUrl, R.drawable.cast_bg_cover);
            }
        } else {
            mComeInAgain = true;
        }

        // With no known devices there is nothing to control, so the panel closes at once.
        if (DeviceManager.getInstance().getDevices().size() != 0) {
            synControl();
        } else {
            // 没有可用的设备
            dismissBig();
        }
        // Adds the same listener instance on each resume; without a current session, no push
        // updates arrive.
        addRemoteMediaListener();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Makes the next opening count stopped reports from zero.
        mStopScanTimes = 0;
    }

    private void addRemoteMediaListener() {
        CastSession session = CastSessionManager.getInstance().getCurrentCastSession();
        if (session != null) {
            final RemoteMediaClient client = session.getRemoteMediaClient();
            if (mRemoteMediaListener == null) {
                mRemoteMediaListener = new RemoteMediaClient.RemoteMediaListener() {
                    @Override
                    public void castResult(boolean result) {

                    }

                    @Override
                    public void seekResult(boolean result) {

                    }

                    @Override
                    public void onRespMediaduration(String duration) {

                    }

                    @Override
                    public void onRespTransportState(final String state) {
                        // Empty state closes the panel. Stopped states are counted, as below. Any
                        // other state resets the counter and sets the buttons: PAUSED_PLAYBACK
                        // shows the play button, and every other state counts as playing.
                        TestXlog.i(sTag, "onRespTransportState:" + state);
                        if (TextUtils.isEmpty(state)) {
                            TestXlog.i(sTag, "state is null");
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    disableBtn();
                                    dismissBig();
                                }
                            });

                        } else if (TextUtils.equals(state, "STOPPED") ||
                                TextUtils.equals(state, "NO_MEDIA_PRESENT")) {

                            TestXlog.i(sTag, "state is stop");
                            ++mStopScanTimes;
                            // Thresholds: with a known duration, the panel closes on the 3rd
                            // stopped report in a row. With an unknown duration, it closes on the
                            // 4th, and only if media info is set. For example, a new cast whose
                            // duration never arrived closes on the 4th STOPPED report; without
                            // media info, this branch never closes it.
                            if (mStopScanTimes >= 3) {
                                if (mMediaDuration > 0) {
                                    mMainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            disableBtn();
                                            dismissBig();
                                        }
                                    });

                                } else {
                                    if (mCastingMediaInfo != null && mStopScanTimes >= 4) {
                                        mMainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                disableBtn();
                                                dismissBig();
                                            }
                                        });
                                    }
                                }

                            } else if (mStopScanTimes > 1 && mComeInAgain) {
                                // Reached at a count of exactly 2 when the panel reopened over
                                // existing media, so a stopped device closes it after two reports.
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        disableBtn();
                                        dismissBig();
                                    }
                                });
                            }
                        } else {
                            mStopScanTimes = 0;
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (TextUtils.equals("PAUSED_PLAYBACK", state)) {
                                        showPlay(true);
                                        mPlaying = false;
                                        mPaused = true;
                                    } else {
                                        showPlay(false);
                                        mPlaying = true;
                                        mPaused = false;
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onRespPositionInfo(String infoFromSession) {
                        // The value is stored even while paused, so polling can use it later.
                        // Checks against seeks, empty values and range happen in getPositionInfo
                        // on a worker.
                        mPositionInfoFromSession = infoFromSession;
                        if (!isAliving()) return;
                        getPositionInfo();
                    }

                    @Override
                    public void onRespMediainfo(final StringPair mediaInfo) {
                        TestXlog.i(sTag, "onRespMediainfo()");
                        if (mediaInfo != null) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String duration = mediaInfo.second;
                                    mName = mediaInfo.first;
                                    mMediaDuration = getIntLength(duration);
                                    if (mMediaDuration > 0) {
                                        mStopScanTimes = 0;
                                    }
                                    TestXlog.i(sTag,
                                            "onRespMediainfo Get media duration and the value is " + mMediaDuration);

                                    Message msg = mActionHandler.obtainMessage(ACTION_GET_MEDIE_DURATION, duration);
                                    mActionHandler.sendMessage(msg);
                                    TestXlog.i(sTag,
                                            String.format("onRespMediainfo casting name is %s, device mediainfo name is  %s",
                                                    mCastingMediaInfo == null ? "null" : mCastingMediaInfo.name, mName));
                                    // For example, casting "A" while the device reports "B" resets
                                    // the cover and sets mCastingMediaInfo to null, so later syncs
                                    // treat the media as external.
                                    if (mCastingMediaInfo == null || !TextUtils.equals(mCastingMediaInfo.name, mName)) {
                                        if (mCastingMediaInfo != null)
                                            mCastingMediaInfo.isNew = false;
                                        //外部投送过来的视频
                                        mImageCover.setImageResource(R.drawable.cast_bg_cover);
                                        mSeekBar.setProgress(0);
                                        mSeekBar.setMax(mMediaDuration);
                                        mCastingMediaInfo = null;
                                    }
                                    // The title changes only for a parsable duration above 0, so a
                                    // device answering NOT_IMPLEMENTED keeps the current title.
                                    if (!TextUtils.isEmpty(duration) && !NOT_IMPLEMENTED.equals(duration) &&
                                            mMediaDuration > 0) {
                                        mTitleTv.setText(mName);
                                    }

                                }
                            });
                        }


                    }
                };
            }
            client.addSessionManagerListener(mRemoteMediaListener);
        }
    }

    @Override
    public void onPause() {
        TestXlog.i(sTag, "onpause()");
        DeviceManager.getInstance().removeListener(this);
        synchronized (DeviceRemoteImpl.class) {
            mOperationPaused = true;
        }
        stopGetMediaDuration();
    }

    private void disableBtn() {
        // Also zeroes the progress and both labels. The volume buttons stay enabled.
        mBtnPlay.setEnabled(false);
        mBtnPause.setEnabled(false);
        mSeekBar.setEnabled(false);
        mSeekBar.setProgress(0);
        mCurrentTv.setText(ZEROTIME);
        mTotalTv.setText(ZEROTIME);
        TestXlog.i(sTag, "disableBtns");

    }

    private void enableBtn() {
        TestXlog.i(sTag, "enableBtn");
        mBtnPlay.setEnabled(true);
        mSeekBar.setEnabled(true);
        mBtnPause.setEnabled(true);
    }

    private boolean checkSelectDevice() {
        // Falls back to the first known device when none is selected; returns false only when the
        // list is empty.
        if (DeviceManager.getInstance().getSelectedDevice() == null) {
            if (DeviceManager.getInstance().getDevices().size() >= 1) {
                DeviceManager.getInstance().setSelectedDevice(DeviceManager.getInstance().getDevices().get(0));
                return true;
            }
            return false;
        }

        return true;
    }

    private boolean isAliving() {
        synchronized (DeviceRemoteImpl.class) {
            return !mOperationPaused;
        }

    }


    /**
     * arg1 1 (playing): new media is played through startPlay(1); otherwise the device is
     * mirrored. arg1 0 or 2 with cast media: new media or a stopped device is played with
     * startPlay(0), while a paused device with old media is mirrored as paused, with one position
     * sync. Without cast media or arguments, a stopped device only resets or disables the
     * controls, and a paused one is mirrored under a generic title.
     */
    private void performSyncControl(Message msg) {
        TestXlog.i(sTag, "performSyncControl()");
        if (mHost == null) return;

        if (msg.arg1 == 1) {
            boolean handle = false;
            TestXlog.i(sTag, "remote state playing");
            if (mCastingMediaInfo != null) {
                handle = startPlay(1);
            }
            if (!handle) {
                getMediaDuration();
                showPlay(false);
                enableBtn();
                getVoice();
                getMaxVolumn();
            }
        } else if (msg.arg1 == 0 || msg.arg1 == 2) {
            TestXlog.i(sTag, "remote state is pause or stop:" + msg.arg1);
            TestXlog.i(sTag, "current position is " + mCurrentPosition);
            if (mHost.getArguments() != null) {
                TestXlog.i(sTag, "mHost.getArguments() != null");
                if (mCastingMediaInfo != null) {
                    TestXlog.i(sTag, "mCastingMediaInfo!=null");
                    boolean isNew = mCastingMediaInfo.isNew;
                    if (isNew || 0 == msg.arg1) {
                        startPlay(0);
                    } else {
                        getMediaDuration();
                        showPlay(true);
                        setCurrentTime(ZEROTIME);
                        setTotalTime(ZEROTIME);
                        syncPosOnce();
                        enableBtn();
                        getVoice();
                        getMaxVolumn();
                    }

                } else {
                    TestXlog.i(sTag, "mCastingMediaInfo==null");
                    TestXlog.i(sTag,"start from onResume when screen off-->on");
                    // arg1 is 0 or 2 in this branch, so the else branch handles a paused device.
                    if(msg.arg1 == 0){
                        revertGuiState();
                        disableBtn();
                    }else {
                        if (mHost == null) {
                            return;
                        }

                        setTitle(mHost.getString(R.string.cast_video_playing));
                        getMediaDuration();
                        syncPosOnce();
                        showPlay(true);
                        enableBtn();
                        getVoice();
                        getMaxVolumn();
                    }

                }
            } else {
                TestXlog.i(sTag, "mHost.getArguments() == null");
                if(msg.arg1 == 0) {
                    disableBtn();
                    TestXlog.i(sTag,"remote state is stop");
                }else {
                    TestXlog.i(sTag,"remote state is pause or playing");
                    TestXlog.i(sTag, "perform sync controll settitle video_playing");
                    setTitle(mHost.getString(R.string.cast_video_playing));
                    getMediaDuration();
                    syncPosOnce();
                    showPlay(true);
                    enableBtn();
                    getVoice();
                    getMaxVolumn();

                }
            }
        }
    }

    private void initPlayState() {
        //更改状态
        revertGuiState();
        getMediaDuration();
        showPlay(false);
        enableBtn();
    }

    @Override
    public void synControl() {
        TestXlog.i(sTag, "synControl()");

        mThreadPool.execute(new Runnable() {

            public void run() {
                if (!checkSelectDevice()) {
                    return;
                }
                String state = mController.getTransportState(DeviceManager.getInstance().getSelectedDevice());
                TestXlog.i(sTag, "mController.getTransportState：" + state);
                if (TextUtils.isEmpty(state) || TextUtils.equals(state, "STOPPED") ||
                        TextUtils.equals(state, "NO_MEDIA_PRESENT")) {
                    mPlaying = false;
                    mActionHandler.sendMessage(mActionHandler.obtainMessage(ACTION_GET_TRANSPORT, 0, 0));
                } else if (TextUtils.equals(state, "PLAYING")) {
                    mPlaying = true;
                    mActionHandler.sendMessage(mActionHandler.obtainMessage(ACTION_GET_TRANSPORT, 1, 0));
                } else {
                    mPaused = true;
                    mPlaying = false;
                    mActionHandler.sendMessage(mActionHandler.obtainMessage(ACTION_GET_TRANSPORT, 2, 0));
                }
                if (mHost == null) return;
            }
        });
    }

    private String getName() {
        // Never returns null, so logs and titles get "" instead.
        return TextUtils.isEmpty(mName) ? "" : mName;
    }

    /**
     * 开始播放当前媒体
     */
    private void play() {
        // The views reset right away on the calling thread, which has to be the main thread. The
        // worker gives up without sending ACTION_PLAY if a dialog host is not visible, if no
        // device is available, if the chip status is -1, or if the URL or name is null. In those
        // cases the views stay in their reset state.
        TestXlog.i(sTag, "play()");
        if (TextUtils.isEmpty(mUrl)) {
            TestXlog.i(sTag, "mUrl is null");
            return;
        }

        mPaused = false;
        showPlay(true);

        setCurrentTime(ZEROTIME);
        setTotalTime(ZEROTIME);
        //reset time
        mCurrentPosition = 0;
        mPositionInfoFromSession = "";
        mSeekBar.setProgress(0);
        TestXlog.i(sTag, "perform  play() settitle name" + getName());
        setTitle(getName());

        mThreadPool.execute(new Runnable() {

            public void run() {
                synchronized (mPlayBlock) {
                    // windows can be gone
                    if (mHost != null && mHost instanceof DialogFragment && !((DialogFragment) mHost).isVisible()) return;
                    if (!checkSelectDevice()) {
                        return;
                    }

                    //检查芯片状态
                    int status = ChipAuthManager.getInstance().getChipStatus(DeviceManager.getInstance().getSelectedDevice()
                                                                                          .getChipId());
                    if (status == -1) {
                        return;
                    }

                    TestXlog.i(sTag, "mController.stop");
                    if (mUrl == null || mName == null)
                        return;
                    mController.setWifi(DeviceManager.getInstance().getSelectedDevice(), "option:goto_av_play");
                    // Playback starts only after the device has stopped what it had. playResult
                    // starts as stopResult, so a failed stop reports a failed play.
                    boolean stopResult = mController.stop(DeviceManager.getInstance().getSelectedDevice(),
                            true);
                    TestXlog.i(sTag, "mController.stop result:" + stopResult);
                    // Both literals are equal, so checkKey is true and playback goes through
                    // playDrmContent with the account fields from mCastingMediaInfo.
                    boolean checkKey = "tmcast".equals("tmcast");
                    boolean playResult = stopResult;
                    if (stopResult) {
                        TestXlog.i(sTag, "mController.play:" + mUrl);
                        if (checkKey) {
                            TestXlog.i(sTag, "play in this channel : tm");
                            playResult = mController.playDrmContent(DeviceManager.getInstance().getSelectedDevice(),
                                    mUrl, mName, mCastingMediaInfo.userName, mCastingMediaInfo.userPsw,
                                    mCastingMediaInfo.fbToken, mCastingMediaInfo.contentID,
                                    mCastingMediaInfo.contentType);
                        } else {
                            TestXlog.i(sTag, "play in this channel : normal");
                            playResult = mController.play(DeviceManager.getInstance().getSelectedDevice(), mUrl, mName);
                        }
                        //写入到session里面
                        if (CastSessionManager.getInstance().getCurrentCastSession() != null) {
                            CastSessionManager.getInstance().getCurrentCastSession().setCastMediaInfo(mCastingMediaInfo);
                        }
                        TestXlog.i(sTag, "mController.play result is " + playResult);
                        if (playResult && mHost != null) {
                            TestXlog.i(sTag, "===============RemoteImpl PlayListService.sActionCastManual=============");
                        }
                    }
                    mActionHandler.sendMessage(mActionHandler.obtainMessage(ACTION_PLAY, playResult));
                }
            }
        });
    }


    /**
     * The maximum is fetched on a worker only while the shared value is 0. A device answering 0 is
     * asked again on the next call.
     */
    synchronized private void getMaxVolumn() {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (mController == null) {
                    return;
                }
                if (sMaxVolume == 0) {
                    TestXlog.i(sTag, "getMaxVolumn()");
                    sMaxVolume = mController.getMaxVolumeValue(DeviceManager.getInstance().getSelectedDevice());
                }
            }
        });
    }

    private void updateVoice() {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                int volume;
                volume = mController.getVoice(DeviceManager.getInstance().getSelectedDevice());
                if (volume == -1) {
                    TestXlog.i(sTag, "get current voice failed");
                    volume = 0;
                } else {
                    TestXlog.i(sTag, "get current voice success");
                }
            }
        });
    }


    private void getMute() {
        // A null mute value counts as failure. The result is applied on the host activity's UI
        // thread, so mHost and its activity must still exist when the worker finishes.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final String mute = mController.getMute(DeviceManager.getInstance().getSelectedDevice());
                mHost.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mute == null) {
                            TestXlog.i(sTag, "get mute failed...");
                        } else {
                            TestXlog.i(sTag, "get mute success");
                            initMuteImg(mute);
                        }
                    }
                });
            }
        });
    }


    /**
     * Used by the play button when nothing is loaded. The title shows the URL itself. Unlike
     * play(), the worker plays at once with no stop, chip check or visibility check. synchronized
     * here guards only the scheduling, not the device call on the pool.
     */
    private synchronized void play(final String url, final String name) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        mPaused = false;
        showPlay(true);
        setCurrentTime(ZEROTIME);
        setTotalTime(ZEROTIME);
        setTitle(url);
        setIsStarting(true);
        mThreadPool.execute(new Runnable() {

            public void run() {
                if (checkSelectDevice()) {
                    TestXlog.i(sTag, "mController.play()");
                    boolean result = mController.play(DeviceManager.getInstance().getSelectedDevice(), url, name);
                    TestXlog.i(sTag, "mController.play() result is " + result);
                    mActionHandler.sendMessage(mActionHandler.obtainMessage(ACTION_PLAY, result));
                } else {
                    setIsStarting(false);
                }
            }
        });
    }

    /**
     * Shows the play button at once and blocks further taps. The pause goes through the session's
     * pauseSync. Without a session, false is sent, and ACTION_PAUSE then shows the pause button
     * again.
     */
    private synchronized void pause() {
        TestXlog.i(sTag, "method");
        showPlay(true);
        setIsStarting(true);
        mThreadPool.execute(new Runnable() {

            public void run() {
                TestXlog.i(sTag, "mController.pause");
                CastSession session = CastSessionManager.getInstance().getCurrentCastSession();
                if (session != null) {
                    boolean result = session.getRemoteMediaClient().pauseSync();
                    mActionHandler.sendMessage(mActionHandler.obtainMessage(ACTION_PAUSE,
                            result));
                } else {
                    mActionHandler.sendMessage(mActionHandler.obtainMessage(ACTION_PAUSE, false));
                }

            }
        });
    }

    /**
     * time is the "hh:mm:ss" text to resume from. The starting flag is cleared as soon as the
     * worker begins, before the device call. A chip status of -1 returns without updating the
     * views. After a successful resume, the session's transport info is set to PLAYING so its
     * listener agrees.
     */
    private synchronized void goon(final String time) {
        setIsStarting(true);
        mThreadPool.execute(new Runnable() {

            public void run() {
                setIsStarting(false);
                int status = ChipAuthManager.getInstance().getChipStatus(DeviceManager.getInstance().getSelectedDevice()
                                                                                      .getChipId());
                if (status == -1)
                    return;
                TestXlog.i(sTag, "mController.goon");
                boolean result = mController.goon(DeviceManager.getInstance().getSelectedDevice(), time);
                TestXlog.i(sTag, "mController.goon result is " + result);
                if (result)
                {
                    mPlaying = true;
                } else {
                    mPlaying = false;
                }
                if (mHost != null && mHost.getActivity() != null) {
                    final boolean success = result;
                    mHost.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPlay(!success);
                            CastSession session = CastSessionManager.getInstance().getCurrentCastSession();
                            if (session != null && success) {
                                session.getRemoteMediaClient().updateTransportInfo("PLAYING");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The stamp is taken before the request, so positions that arrive during a slow seek are also
     * discarded. For example, releasing the bar at 3725 sends "01:02:05", and ACTION_SEEK carries
     * 3725 in arg1.
     */
    private synchronized void seek(final String targetPosition) {
        mThreadPool.execute(new Runnable() {
            public void run() {
                if (checkSelectDevice()) {
                    TestXlog.i(sTag, "seek(" + targetPosition + ")");
                    final int targetSeconds = getIntLength(targetPosition);
                    mSeekAtTime = System.currentTimeMillis();
                    TestXlog.i(sTag, "mController.seek");
                    boolean result = mController.seek(DeviceManager.getInstance().getSelectedDevice(), targetPosition);
                    TestXlog.i(sTag, "mController.seek result is " + result);
                    mActionHandler.sendMessage(mActionHandler.obtainMessage(ACTION_SEEK, targetSeconds, 0, result));
                }
            }
        });
    }


    /**
     * Checks the latest session position on a worker and drops it if the panel is paused, if no
     * device is available, if less than 7 s have passed since a seek, if it is empty or
     * NOT_IMPLEMENTED, or if it lies outside 1..mMediaDuration. While the duration is 0, every
     * position is dropped. For example, with a duration of 600, "00:10:30" (630) is ignored.
     */
    private synchronized void getPositionInfo() {
        mThreadPool.execute(new Runnable() {
            public void run() {
                // 页面不在前台时不主动更新
                if (!isAliving()) {
                    return;
                }
                if (checkSelectDevice()) {
                    final String currentPosition = mPositionInfoFromSession;
                    final int currentP = getIntLength(currentPosition);
                    TestXlog.i(sTag, String.format("getPositionInfo currentPosition:%d,mSeekToPosition:%d", currentP,
                            mSeekAtTime));
                    if (mSeekAtTime > 0) {
                        if (Math.abs(System.currentTimeMillis() - mSeekAtTime) < 7 * 1000) {
                            TestXlog.i(sTag, "current position is old");
                            return;
                        }
                        TestXlog.i(sTag, "current position is normal");
                        // Once the 7 s window has passed, the stamp is cleared, so later positions
                        // skip this check.
                        mSeekAtTime = 0;
                    }
                    if (TextUtils.isEmpty(currentPosition) || NOT_IMPLEMENTED.equals(currentPosition)) {
                        return;
                    }

                    if (currentP <= 0 || currentP > mMediaDuration) {
                        return;
                    }
                    mCurrentPosition = currentP;
                    mActionHandler.sendMessage(mActionHandler.obtainMessage(ACTION_GET_POSITION_INFO, currentP,
                            0, currentPosition));
                }
            }
        });
    }

    private synchronized void stopGetMediaDuration() {
        // Removes only queued ACTION_GET_MEDIE_DURATION messages from mActionHandler.
        TestXlog.i(sTag, "stopGetMediaDuration()");
        mActionHandler.removeMessages(ACTION_GET_MEDIE_DURATION);
    }

    /**
     * Reads the title and duration on a worker, updates mName and mMediaDuration there, and sends
     * the raw duration for display. A usable duration also sets the title. An empty,
     * NOT_IMPLEMENTED or zero duration ("NOT_IMPLEMENTED" has no colon, so it parses to 0) retries
     * every RETRY_TIME while the panel is active and the host visible. A null reply is not
     * retried.
     */
    private synchronized void getMediaDuration() {
        mThreadPool.execute(new Runnable() {

            public void run() {
                if (checkSelectDevice()) {
                    TestXlog.i(sTag, "mController.getMediaDuration");
                    StringPair stringPair = mController.getMediaInfo(DeviceManager.getInstance().getSelectedDevice());
                    if (null != stringPair) {
                        final String duration = stringPair.second;
                        mName = stringPair.first;
                        mMediaDuration = getIntLength(duration);
                        if (mMediaDuration > 0) {
                            mStopScanTimes = 0;
                        }
                        TestXlog.i(sTag, "Get media duration and the value is " + mMediaDuration);
                        Message msg = mActionHandler.obtainMessage(ACTION_GET_MEDIE_DURATION, duration);
                        mActionHandler.sendMessage(msg);
                        if (!TextUtils.isEmpty(duration) && !NOT_IMPLEMENTED.equals(duration) &&
                                mMediaDuration > 0) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    TestXlog.i(sTag, "get mediaduration title name is " + mName);
                                    setTitle(mName);
                                }
                            });
                        } else {
                            if (!isAliving()) {
                                return;
                            }

                            if (mHost != null && mHost.isVisible()) {
                                // The retry is posted through mActionHandler, and getMediaDuration
                                // then schedules itself on the pool again.
                                mActionHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getMediaDuration();
                                    }
                                }, RETRY_TIME);
                            }
                        }
                    }
                }
            }
        });

    }

    private synchronized void setMute(final String targetValue) {
        mThreadPool.execute(new Runnable() {
            public void run() {
                boolean result = mController.setMute(DeviceManager.getInstance().getSelectedDevice(), targetValue);
                // The views update only when the device accepts the value.
                if (result) {
                    mActionHandler.sendMessage(mActionHandler.obtainMessage(ACTION_SET_MUTE, targetValue));
                }
            }
        });
    }

    private synchronized void setVoice(final int voice) {
        // Sends the value only if a device is available and accepts it. ACTION_SET_VOICE carries
        // it in arg1, and a value of 0 shows as muted.
        mThreadPool.execute(new Runnable() {
            public void run() {
                if (checkSelectDevice()) {
                    boolean result = mController.setVoice(DeviceManager.getInstance().getSelectedDevice(), voice);
                    if (result) {
                        mActionHandler.sendMessage(mActionHandler.obtainMessage(ACTION_SET_VOICE, voice, 0));
                    }
                }
            }
        });
    }

    private synchronized void getVoice() {
        // Waits 1 s on the worker before reading, then stores the reply in mCurrentVolume and
        // sends it as ACTION_GET_VOICE. Without a controller, nothing is read or sent.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (mController == null) {
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mCurrentVolume = mController.getVoice(DeviceManager.getInstance().getSelectedDevice());
                int result = mCurrentVolume;
                mActionHandler.sendMessage(mActionHandler.obtainMessage(ACTION_GET_VOICE, result, 0, null));
            }
        });
    }

    private synchronized void stop() {
        // The stop goes through the session on the calling thread. ACTION_STOP is sent with true
        // whether or not a session exists.
        TestXlog.i(sTag, "stop()");
        TestXlog.i(sTag, "stopAutoPlaying;stopAutoIncreasing");

        CastSession session = CastSessionManager.getInstance().getCurrentCastSession();
        if (session != null) {
            session.stopPlay();
        }
        mActionHandler.sendMessage(mActionHandler.obtainMessage(ACTION_STOP, true));
    }

    private synchronized void getTransportState() {
        mThreadPool.execute(new Runnable() {
            public void run() {
                if (checkSelectDevice()) {
                    TestXlog.i(sTag, "mController.getTransportState");
                    String result =
                            mController.getTransportState(DeviceManager.getInstance().getSelectedDevice());
                    TestXlog.i(sTag, "mController.getTransportState result is " + result);
                }

            }
        });
    }

    /**
     * 快进快退
     *
     * @param isNext true->fastforword,false->fastback
     */
    private synchronized void fastGoOrBack(boolean isNext) {
        int newPosition;
        String currentPositionText = mCurrentTv.getText().toString();
        if (isNext) {
            newPosition = getIntLength(currentPositionText) + 20;
            if (newPosition > mMediaDuration) {
                newPosition = mMediaDuration;
            }
        } else {
            newPosition = getIntLength(currentPositionText) - 20;
            if (newPosition < 0) {
                newPosition = 0;
            }
        }
        mSeekBar.setProgress(newPosition);
        seek(secToTime(newPosition));
    }

    private void setCurrentTime(String time) {
        mCurrentTv.setText(time);
    }

    private void setTotalTime(String time) {
        mTotalTv.setText(time);
    }

    /**
     * Posted to the main handler, so worker threads may call it. An empty title shows the generic
     * "playing" text.
     */
    private void setTitle(final String title) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                //可能存在无法判断的状态
                if (TextUtils.isEmpty(title)) {
                    mTitleTv.setText(R.string.cast_video_playing);
                } else {
                    mTitleTv.setText(title);
                }
            }
        });

    }

    /**
     * Called on the main thread from ActionHandler when media reaches its end. It clears the
     * title, name and cover URL and closes a dialog host, but leaves the playback fields alone,
     * unlike dismissBig.
     */
    private void dismiss() {
        mTitleTv.setText("");
        mName = "";
        mPicUrl = "";
        if (mHost != null && mHost instanceof DialogFragment) {
            ((DialogFragment) mHost).getDialog().dismiss();
        }

    }

    private void dismissBig() {
        // Only the view change and the dialog close are posted. The field resets below run at once
        // on the calling thread, and the session's media info is cleared as well.
        TestXlog.i(sTag, "dismissBig()");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mTitleTv.setText("");
                if (mHost != null && mHost instanceof DialogFragment) {
                    ((DialogFragment) mHost).getDialog().dismiss();
                }
            }
        });
        mPlaying = false;
        mPaused = false;
        mName = "";
        mPicUrl = "";
        mRawUrl = "";
        mUrl = "";
        mCurrentPosition = 0;
        mPositionInfoFromSession = "";
        mMediaDuration = 0;
        mCastingMediaInfo = null;
        mStopScanTimes = 0;
        if (CastSessionManager.getInstance().getCurrentCastSession() != null) {
            CastSessionManager.getInstance().getCurrentCastSession().setCastMediaInfo(null);
        }
    }


    /**
     * 一次性同步当前时间进度到gui
     */
    private void syncPosOnce() {

        // Reads the position straight from the device, not the session, and stores it as the
        // latest value. It sends the position with no seek-window or range check, so a paused
        // device's position shows even before its duration is known.
        mThreadPool.execute(new Runnable() {
            public void run() {
                if (!isAliving()) return;
                if (!checkSelectDevice()) {
                    return;
                }
                mPositionInfoFromSession =
                        mController.getPositionInfo(DeviceManager.getInstance().getSelectedDevice());
                final String currentPosition = mPositionInfoFromSession;
                final int currentP = getIntLength(currentPosition);
                if (TextUtils.isEmpty(currentPosition) || NOT_IMPLEMENTED.equals(currentPosition)) {
                    return;
                }
                mCurrentPosition = currentP;
                mActionHandler.sendMessage(mActionHandler.obtainMessage(ACTION_GET_POSITION_INFO, currentP,
                        0, currentPosition));
            }
        });
    }


    /**
     * true shows the play button and hides pause, meaning playback is paused or stopped; false
     * shows pause.
     */
    private void showPlay(boolean show) {
        if (show) {
            mBtnPause.setVisibility(View.GONE);
            mBtnPlay.setVisibility(View.VISIBLE);
        } else {
            mBtnPlay.setVisibility(View.GONE);
            mBtnPause.setVisibility(View.VISIBLE);
        }
    }

    private void initMuteImg(String mute) {
    }

    private String getCurrentPlayPath() {
        return mUrl;
    }

    /**
     * 将秒数换算成时分秒格式
     *
     * @param time 传入的秒级单位的时间
     * @return 转化后的时分秒格式
     */
    public static String secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (time <= 0) {
            return ZEROTIME;
        } else {
            minute = time / 60;
            if (minute < 60) {
                second = time % 60;
                timeStr = "00:" + unitFormat(minute) + ":" + unitFormat(second);
            } else {
                hour = minute / 60;
                if (hour > 99) {
                    return "99:59:59";
                }
                minute = minute % 60;
                second = time - hour * 3600 - minute * 60;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
            }
        }
        return timeStr;
    }

    /**
     * Pads 0..9 to two digits and returns 10..60 as they are; any other value gives "00".
     */
    public static String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10) {
            retStr = "0" + Integer.toString(i);
        } else if (i >= 10 && i <= 60) {
            retStr = "" + i;
        } else {
            retStr = "00";
        }
        return retStr;
    }

    /**
     * 将字符类型转换成整型
     *
     * @param str 00:00:00 the format of mediaduration
     * @return when exception happen ,return 0
     */

    private int getIntLength(String str) {
        if (TextUtils.isEmpty(str)) return 0;
        String[] strArr = str.split(":");
        int length = 0;
        try {
            if (strArr.length == 3) {
                length += Integer.parseInt(strArr[0]) * 60 * 60;
                length += Integer.parseInt(strArr[1]) * 60;
                length += Integer.parseInt(strArr[2]);
            } else if (strArr.length == 2) {
                length += Integer.parseInt(strArr[0]) * 60;
                length += Integer.parseInt(strArr[1]);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            length = 0;
        }

        return length;
    }

    private void showAlert(int resId) {
        // Needs an attached host with an activity. A showing alert is dismissed before the new one
        // replaces it.
        if (mHost == null) return;
        FragmentActivity activity = mHost.getActivity();
        if (activity == null) return;

        if (mNoticeAlertDialog != null && mNoticeAlertDialog.getDialog().isShowing()) {
            mNoticeAlertDialog.getDialog().dismiss();
        }
        mNoticeAlertDialog = CastAlertDialog.startAlert(activity,
                activity.getString(R.string.cast_notice),
                activity.getString(resId));
    }


    public void revertGuiState() {
        //重置状态
        TestXlog.i(sTag, "revertGuiState()");
        mTitleTv.setText("");
        mSeekBar.setMax(0);
        mSeekBar.setProgress(0);
        mCurrentPosition = 0;
        mPositionInfoFromSession = "";
        mMediaDuration = 0;
        mTotalTv.setText(ZEROTIME);
        mCurrentTv.setText(ZEROTIME);
        if (mImageCover != null)// 可能为null
            mImageCover.setImageResource(R.drawable.cast_bg_cover);

    }

}
