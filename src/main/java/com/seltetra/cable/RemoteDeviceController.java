/*
 * Every method takes its target Device as the first argument, so one implementation can drive any
 * listed device; MemoTVCastController implements it over UPnP SOAP.
 */
package com.seltetra.cable;

import org.cybergarage.upnp.Device;

/**
 * Playback and volume control of one device. A failed call gives false, -1 or null.
 */
public interface RemoteDeviceController {
    boolean setWifi(Device device, String option);

    boolean stop(Device device, boolean beforePlay);

    boolean play(Device device, String url, String name);

    boolean playDrmContent(Device device, String url, String name, String userName, String userPsw,
                           String fbToken, String contentID, String contentType);

    boolean pause(Device device);

    /**
     * The resume position is passed as text, in the form "HH:MM:SS".
     */
    boolean goon(Device device, String position);

    boolean seek(Device device, String targetPosition);

    String getTransportState(Device device);

    String getPositionInfo(Device device);

    StringPair getMediaInfo(Device device);

    int getVoice(Device device);

    boolean setVoice(Device device, int volume);

    int getMaxVolumeValue(Device device);

    String getMute(Device device);

    /**
     * Mute is exchanged as text both ways, matching what getMute returns.
     */
    boolean setMute(Device device, String mute);
}
