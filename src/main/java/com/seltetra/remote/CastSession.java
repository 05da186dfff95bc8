/*
 * Holds one device's cast state: the UPnP Device, a RemoteMediaClient built lazily from it, and
 * the media info being cast. getRemoteMediaClient builds the client from whatever mDevice holds at
 * its first call, so a constructor or setDevice has to supply the device before then; close and
 * stopPlay act on the client only if it exists.
 */
package com.seltetra.remote;

import android.text.TextUtils;

import com.seltetra.CastMediaInfo;
import com.seltetra.cable.DeviceManager;

import java.util.List;

import org.cybergarage.upnp.Device;

public class CastSession
{
    Device mDevice;
    private RemoteMediaClient mRemoteMediaClient;
    private String mDeviceId;
    private CastMediaInfo mCastMediaInfo;

    public CastMediaInfo getCastMediaInfo()
    {
        return mCastMediaInfo;
    }

    public RemoteMediaClient getRemoteMediaClient()
    {
        if (null == mRemoteMediaClient)
        {
            create();
        }
        return mRemoteMediaClient;
    }


    public CastSession(String deviceId)
    {
        this.mDeviceId = deviceId;
        List<Device> realList = DeviceManager.getInstance().getDeviceList();
        for (Device dev : realList)
        {
            // If no listed device has this chip id, mDevice stays null, and that null is what
            // create later passes to RemoteMediaClient.
            if (TextUtils.equals(deviceId, dev.getChipId()))
            {
                mDevice = dev;
                break;
            }
        }
    }

    public CastSession(Device avTransportDevice) {
        mDevice = avTransportDevice;
    }

    public void setDevice(Device realDevice)
    {
        mDevice = realDevice;
        // mDevice is assigned first so that a client created by this very call is already built on
        // the new device and the identity check skips setDevice; an existing client is retargeted
        // only when it holds a different object.
        if (getRemoteMediaClient().getSessionDevice() != mDevice)
        {
            getRemoteMediaClient().setDevice(realDevice);
        }
    }

    public void create() {
        mRemoteMediaClient = new RemoteMediaClient(mDevice);
    }

    /**
     * Closes the client, if one was ever created by getRemoteMediaClient.
     */
    public void close() {
        if (null != mRemoteMediaClient)
        {
            mRemoteMediaClient.close();
        }
        mDevice = null;
        mCastMediaInfo = null;
    }

    public void setCastMediaInfo(CastMediaInfo castMediaInfo)
    {
        mCastMediaInfo = castMediaInfo;
    }

    public void stopPlay()
    {
        if (null != mRemoteMediaClient)
        {
            mRemoteMediaClient.stop();
            mCastMediaInfo = null;
        }
    }
}
