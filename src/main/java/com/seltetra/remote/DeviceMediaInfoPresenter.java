/*
 * Polls a cast device on a Timer, first after 2000 ms and then every 4000 ms, asking the client's
 * cast controller for transport state, media info and position and pushing each answer to the
 * matching RemoteMediaClient update method. The public counters decide which queries a tick makes,
 * so steady playback mostly costs a single position query. A tick releases the presenter when
 * DeviceManager's selected device no longer matches the client's session device. release stops the
 * timer and detaches the client, and stopPlay resets the counters the same way a stopped transport
 * state does.
 */
package com.seltetra.remote;

import android.text.TextUtils;

import com.seltetra.cable.DeviceManager;
import com.seltetra.cable.StringPair;
import com.seltetra.uiwidget.MiniController;
import com.seltetra.utils.TestXlog;

import java.util.Timer;
import java.util.TimerTask;

import org.cybergarage.upnp.Device;

/**
 * @desc 媒体信息和进度信息的辅助类
 *
 * 注意 ：这里一定要判断当前选中设备与 mRemoteMediaClient.getSessionDevice() 是否匹配，
 *        避免出现当前选中设备为空时，仍然对正在播放的设备连接，而引起配置打开以后，进度与信息定时器一直在请求通信
 */
public class DeviceMediaInfoPresenter {

    public final static String sTag = "DeviceMediaInfoPresenter";

    private RemoteMediaClient mRemoteMediaClient;
    public int position; //播放时间位置
    public int duration; //媒体总时长
    public int stayTime, posDx; //位置未变化的连续次数，及与上次位置的差值
    /**
     * Zero means no stop is being counted; after a stop each skipped tick raises it, and only when
     * it is a multiple of 3 does a tick query again. Trace: the stop sets 1, the next two ticks
     * move it to 2 and 3 and return, and the tick at 3 rechecks the state, so a stopped device is
     * asked roughly every third tick.
     */
    public int stopFlag=0;

    public final static String sStatePlaying = "PLAYING";
    public final static String sStateStop = "STOPPED";
    public final static String sStateMediaNotPresent = "NO_MEDIA_PRESENT";
    public final static String sStatePaused = "PAUSED_PLAYBACK";
    public final static String ZEROTIME = "00:00:00";

    private Timer timer;
    private TimerTask timerTask;
    StringPair mDeviceMediaInfo;
    /**
     * Milliseconds between ticks.
     */
    private final static int sPeriod = 4000;


    public void release() {
        TestXlog.i(sTag, "release");
        // Timer.cancel may be called from inside a running task, which lets a tick release itself;
        // nulling the client makes any later tick return at its first check.
        if (timer != null) {
            timer.cancel();
            timerTask.cancel();
            timer = null;
            timerTask = null;
        }
        if (mRemoteMediaClient != null) {
            mRemoteMediaClient.clearMediaView();
        }
        mRemoteMediaClient = null;
    }

    public void startWork()
    {
        // Each tick runs on the Timer's own background thread, so the client update methods are
        // called off the main thread.
        TestXlog.i(sTag, "startwork");

        timer = new Timer();
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                TestXlog.i(sTag, "time task run");
                if (mRemoteMediaClient == null) {
                    TestXlog.i(sTag, "mRemoteMediaClient == null");
                    return;
                }

                Device currentDevice = DeviceManager.getInstance().getCurrentDevice();
                // Tick trace: if the selected object differs but has the same chip id, polling
                // goes on; a different chip id or no selection at all releases the presenter and
                // ends the tick.
                if (currentDevice != mRemoteMediaClient.getSessionDevice()) {
                    if (currentDevice != null && !TextUtils.equals(currentDevice.getChipId(), mRemoteMediaClient.getSessionDevice().getChipId())) {
                        TestXlog.i(sTag, String.format("d:%s, remoteclient :%s,hash code :%d,%d",
                                currentDevice.getChipId(),
                                mRemoteMediaClient.getSessionDevice().getChipId(),
                                currentDevice.hashCode(), mRemoteMediaClient.getSessionDevice().hashCode()));
                        release();
                        return;
                    }
                    if (currentDevice == null) {
                        TestXlog.i(sTag, "release but select device is null");
                        release();
                        return;
                    }
                }

                if (stopFlag!=0&&stopFlag%3!=0){
                    stopFlag++;
                    return;
                }
                String transportState="";
                // Transport state is asked only while position is 0, meaning nothing is known yet
                // or the state was just reset, or once the position has stayed the same on two or
                // more ticks in a row, as when paused.
                if (position==0||stayTime>1) {
                    transportState = getTransportState();
                    TestXlog.i(sTag, "getTransportState："+transportState);

                    if (mRemoteMediaClient!=null)
                        mRemoteMediaClient.updateTransportInfo(transportState);
                    // Stopped or no media clears every counter and starts the stop count; any
                    // other state clears stopFlag below.
                    if (TextUtils.equals(transportState, sStateStop) || TextUtils.equals(transportState, sStateMediaNotPresent)) {
                        stayTime = 0;
                        posDx = 0;
                        mDeviceMediaInfo = null;
                        position = 0;
                        duration = 0;
                        stopFlag++;
                        return;
                    }
                    stopFlag = 0;
                }

                boolean mediaInfoUpdated = false;
                // Media info is fetched when none is cached, or when the last position step went
                // backwards or grew by more than 12000 in getIntLength's units.
                if (mDeviceMediaInfo == null || posDx < 0 || posDx > 12000) {
                    if (stopFlag>0){
                        TestXlog.i(sTag, "stopFlag>0");
                        return;
                    }
                    TestXlog.i(sTag, String.format("getMediaInfo() mdeviceMediaInfo is %s, posDx is %d", (mDeviceMediaInfo == null ? "null" : "not null"), posDx));
                    StringPair mediaInfo = getMediaInfo();
                    if (mRemoteMediaClient != null) {
                        TestXlog.i(sTag, "updateMediaInfoComplete()");
                        mRemoteMediaClient.updateMediaInfoComplete(mediaInfo);
                    }
                    mediaInfoUpdated = true;

                    //视频长度不为0才更新
                    if (mediaInfo != null && MiniController.getIntLength(mediaInfo.second) > 0) {
                        duration = MiniController.getIntLength(mediaInfo.second);
                        mDeviceMediaInfo = mediaInfo;
                    }
                }

                //位置差值<0或>12000时立刻更新进度
                if (!mediaInfoUpdated || posDx < 0 || posDx > 12000) {
                    TestXlog.i(sTag, "getPosition()");

                    String pos = getPosition();
                    if (mRemoteMediaClient != null) {
                        TestXlog.i(sTag, "updateVideoProgressInfo()");
                        mRemoteMediaClient.updateVideoProgressInfo(pos);
                    }
                    // Trace from position 30000: a reading of 30000 gives stayTime 1 and posDx 0,
                    // and a second such reading makes stayTime 2, which triggers the state check;
                    // 34000 gives stayTime 0 and posDx 4000; a seek back to 10000 gives posDx
                    // -20000 and a media info refetch. An empty reading changes nothing.
                    if (!TextUtils.isEmpty(pos)) {
                        int posInt = MiniController.getIntLength(pos);
                        if (posInt == position) {
                            stayTime++;
                            posDx = 0;
                        } else {
                            stayTime = 0;
                            posDx = posInt - position;
                        }
                        position = posInt;
                    }
                }
            }
        };
        timer.schedule(timerTask, 2000, sPeriod);

    }

    public String getPosition()
    {
        // Each query goes to the client's session device, not to DeviceManager's selection; once
        // the client is detached these return an empty string or null.
        if (mRemoteMediaClient != null)
        {
            return mRemoteMediaClient.getCastController().getPositionInfo(mRemoteMediaClient.getSessionDevice());
        }
        else return "";
    }

    public StringPair getMediaInfo()
    {

        if (mRemoteMediaClient != null)
        {
            return mRemoteMediaClient.getCastController().getMediaInfo(mRemoteMediaClient.getSessionDevice());
        }
        else return null;
    }

    public String getTransportState() {

        if (mRemoteMediaClient != null)
        {
            return mRemoteMediaClient.getCastController().getTransportState(mRemoteMediaClient.getSessionDevice());
        }
        else
            return null;

    }

    public DeviceMediaInfoPresenter(RemoteMediaClient remoteMediaClient)
    {
        mRemoteMediaClient = remoteMediaClient;
    }

    public void stopPlay()
    {
        // Resets the same fields as the stopped branch of a tick and reports STOPPED to the client
        // without asking the device; the client must still be attached.
        stayTime = 0;
        posDx = 0;
        mDeviceMediaInfo = null;
        position = 0;
        duration = 0;
        stopFlag++;
        mRemoteMediaClient.updateTransportInfo(sStateStop);
    }

}
