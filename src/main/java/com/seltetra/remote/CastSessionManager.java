/*
 * Process-wide singleton that keeps one CastSession per device chip id and tells registered
 * listeners when sessions start, resume or end. getDeviceSession creates or retargets a session
 * for a given Device and notifies listeners, while getCurrentCastSession does the same for
 * DeviceManager's current device without notifying anyone. Both release methods close the session,
 * drop it from the map and report its end with error code 0. prepareCastWork runs startup work
 * once, and changeSelectDevice releases every session's media info presenter before starting
 * bottom work on the selected device's session.
 */
package com.seltetra.remote;

import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.seltetra.CastMediaInfoConstract;
import com.seltetra.cable.DeviceManager;
import com.seltetra.net.StatManager;
import com.seltetra.sdk.MemoTVCastSDK;
import com.seltetra.utils.TestXlog;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cybergarage.upnp.Device;

public class CastSessionManager
{
    public StepConfig stepConfig = new StepConfig();
    /**
     * Maps a key to soft references of shown dialog fragments; getFragmentRef returns this same
     * map, so callers add and remove entries on it directly.
     */
    private HashMap<String, SoftReference<DialogFragment>> mShowingFragments = new HashMap<>();
    public HashMap<String, SoftReference<DialogFragment>> getFragmentRef()
    {
        return mShowingFragments;
    }
    public interface SessionManagerListener
    {
        public void onSessionStarted(CastSession session, String sessionId);

        public void onSessionResumed(CastSession session, boolean wasSuspended);

        public void onSessionEnded(CastSession session, int error);
    }

    public boolean inited = false;

    static CastSessionManager sCastSessionManager = null;
    private HashMap<String, CastSession> mSessions = new HashMap<>();

    CastMediaInfoConstract.CastMediaInfoCallback mCastMediaInfoCallBack;
    private CastSessionManager()
    {

    }

    public static CastSessionManager getInstance()
    {
        // Creation happens under a lock on the class, so concurrent first calls still end up
        // sharing a single instance.
        synchronized (CastSessionManager.class)
        {
            if (null == sCastSessionManager)
            {
                sCastSessionManager = new CastSessionManager();
            }
            return sCastSessionManager;
        }
    }

    public void setCastMediaInfoCallBack(CastMediaInfoConstract.CastMediaInfoCallback castMediaInfoCallBack) {
        mCastMediaInfoCallBack = castMediaInfoCallBack;
    }

    public CastMediaInfoConstract.CastMediaInfoCallback getCastMediaInfoCallBack() {
        return mCastMediaInfoCallBack;
    }

    //cache
    public CastSession getDeviceSession(Device device)
    {
        String deviceId = device.getChipId();
        // Sessions are keyed by chip id, so a second Device object with the same chip id reuses
        // the stored session and goes through setDevice, which retargets the existing client onto
        // the new object; onSessionResumed is always called with false.
        CastSession session = mSessions.get(deviceId);
        if (null == session)
        {
            session = new CastSession(device);
            mSessions.put(deviceId, session);
            for (SessionManagerListener listener : mListeners) listener.onSessionStarted(session, deviceId);
        }
        else
        {
            session.setDevice(device);
            for (SessionManagerListener listener : mListeners) listener.onSessionResumed(session, false);
        }
        return session;
    }

    public CastSession getCurrentCastSession()
    {
        DeviceManager deviceManager = DeviceManager.getInstance();
        // Returns null when nothing is selected; a session created here is built by chip id lookup
        // and no listener hears of it.
        if (null == deviceManager.getCurrentDevice())
            return null;
        String deviceId = deviceManager.getCurrentDevice().getChipId();
        CastSession session = mSessions.get(deviceId);
        if (null == session)
        {
            session = new CastSession(deviceId);
            mSessions.put(deviceId, session);
        }
        return session;
    }

    private List<SessionManagerListener> mListeners = new ArrayList<SessionManagerListener>();

    public void addSessionManagerListener(SessionManagerListener listener)
    {
        // Duplicates are skipped through contains, which compares with equals; removal ignores a
        // null listener.
        if (null != mListeners && !mListeners.contains(listener))
        {
            mListeners.add(listener);
        }
    }
    public void removeSessionManagerListener(SessionManagerListener listener)
    {
        if (null != listener)
        {
            mListeners.remove(listener);
        }
    }

    public void releaseCurrentSession()
    {
        Device currentUsedDevice = DeviceManager.getInstance().getCurrentDevice();
        if (null != currentUsedDevice)
        {
            CastSession session = mSessions.get(currentUsedDevice.getChipId());
            if (null != session)
            {
                // The session is closed before listeners run, so onSessionEnded receives a session
                // whose device and media info are already null. Nothing happens when no device is
                // selected or it has no stored session.
                session.close();
                mSessions.remove(currentUsedDevice.getChipId());
                for (SessionManagerListener listener : mListeners) listener.onSessionEnded(session, 0);
            }
        }
    }

    public void releaseSession(String chipId)
    {
        // Same steps as releaseCurrentSession for an explicit chip id; an unknown id is a no-op.
        CastSession session = mSessions.get(chipId);
        if (null != session)
        {
            session.close();
            mSessions.remove(chipId);
            for (SessionManagerListener listener : mListeners) listener.onSessionEnded(session, 0);
        }
    }


    public void prepareCastWork(Context context)
    {
        // Only the first call starts the live device search, the Wi-Fi scan and the init report.
        // Later calls return at once.
        if (inited)
            return;
        MemoTVCastSDK.startSearchLiveDevice(context);
        RemoteDevice.getInstance().startScan();
        StatManager.getInstance().sendInit();
        // The flag is set only after all three calls return, so if one of them throws, the next
        // call repeats all three.
        inited = true;
    }

    /**
     * 设备选择改变时，媒体信息和进度信息定时器停止，并重新定时器开始工作
     */
    public void changeSelectDevice(Device device) {
        TestXlog.i(DeviceMediaInfoPresenter.sTag, "changeSelectDevice");
        if (mSessions != null && mSessions.size() > 0) {
            Iterator<Map.Entry<String, CastSession>> it = mSessions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, CastSession> entry = it.next();
                CastSession castSession = entry.getValue();
                // getRemoteMediaClient creates a client for any session that lacks one, so this
                // check can build clients just to read their presenter.
                DeviceMediaInfoPresenter presenter = castSession.getRemoteMediaClient().getMediaInfoPresenter();
                TestXlog.i(DeviceMediaInfoPresenter.sTag, "presenter is " + (presenter == null ? "null" : "not null"));
                if (presenter != null) {
                    presenter.release();
                }
            }
        }

        // This runs after the loop, so if the selected device already had a session, its old
        // presenter has been released as well; getDeviceSession also fires onSessionStarted or
        // onSessionResumed first.
        getDeviceSession(device).getRemoteMediaClient().startBottomWork();
    }
}
