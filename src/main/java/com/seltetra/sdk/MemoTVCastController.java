/*
 * Builds each SOAP envelope by string concatenation, posts it with a shared OkHttp client and
 * reads the answer with a regex instead of an XML parser. Every call funnels into action, which
 * returns the raw response body or null. Getters pull one element out of that body with value;
 * setters only test it for non-null. Playing takes two requests in order: SetAVTransportURI
 * carrying DIDL-Lite metadata, then Play. The chip-id overloads look the device up in
 * DeviceManager on each call, so an unlisted chip gives a null device, and the call fails without
 * sending anything.
 */
package com.seltetra.sdk;

import android.text.TextUtils;

import com.seltetra.cable.DeviceManager;
import com.seltetra.cable.RemoteDeviceController;
import com.seltetra.cable.StringPair;
import com.seltetra.utils.TestXlog;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cybergarage.upnp.Device;

/**
 * Controls a device through its UPnP AVTransport and RenderingControl services (SOAP over HTTP).
 * The String forms take a chip id and act on the listed device that has it.
 */
public class MemoTVCastController implements RemoteDeviceController {
    private static final String sTag = "MemoTVCastController";
    public static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final MediaType sXml = MediaType.parse("text/xml; charset=\"utf-8\"");
    /**
     * One client serves all devices and also MemoTVCastSDK's description fetches. The 3 s connect
     * and 5 s read limits make a silent device fail the call rather than block it.
     */
    static final OkHttpClient sHttpClient = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();

    /**
     * Linear scan in list order, and the first match wins; TextUtils.equals also matches a null
     * chipId with a device whose chip id is null.
     */
    private static Device findDevice(String chipId) {
        for (Device device : DeviceManager.getInstance().getDevices()) {
            if (TextUtils.equals(chipId, device.getChipId())) {
                return device;
            }
        }
        return null;
    }

    public boolean setWifi(String chipId, String option) {
        return setWifi(findDevice(chipId), option);
    }

    public boolean stop(String chipId, boolean beforePlay) {
        return stop(findDevice(chipId), beforePlay);
    }

    public boolean play(String chipId, String url, String name) {
        return play(findDevice(chipId), url, name);
    }

    public boolean playDrmContent(String chipId, String url, String name, String userName, String userPsw,
                                  String fbToken, String contentID, String contentType) {
        return playDrmContent(findDevice(chipId), url, name, userName, userPsw, fbToken, contentID, contentType);
    }

    /**
     * Vendor action carrying an option such as "option:goto_ap" or "option:goto_av_play".
     */
    @Override
    public boolean setWifi(Device device, String option) {
        // Any answer without an HTTP error counts as success; the reply body is not inspected.
        return action(device, AVTRANSPORT, "X_SetWifi", "Option", option) != null;
    }

    /**
     * beforePlay marks the stop that clears the device for a new URL; the request is the same.
     */
    @Override
    public boolean stop(Device device, boolean beforePlay) {
        return action(device, AVTRANSPORT, "Stop") != null;
    }

    @Override
    public boolean play(Device device, String url, String name) {
        return playWithMetaData(device, url, didl(name, url, ""));
    }

    /**
     * The DRM fields travel in the media's metadata.
     */
    @Override
    public boolean playDrmContent(Device device, String url, String name, String userName, String userPsw,
                                  String fbToken, String contentID, String contentType) {
        // Each field is XML-escaped, and a null field becomes an empty element.
        String drm = "<drm:userName>" + escape(userName) + "</drm:userName>"
                + "<drm:userPsw>" + escape(userPsw) + "</drm:userPsw>"
                + "<drm:fbToken>" + escape(fbToken) + "</drm:fbToken>"
                + "<drm:contentID>" + escape(contentID) + "</drm:contentID>"
                + "<drm:contentType>" + escape(contentType) + "</drm:contentType>";
        return playWithMetaData(device, url, didl(name, url, drm));
    }

    private boolean playWithMetaData(Device device, String url, String metaData) {
        // The && short-circuit sends Play only after SetAVTransportURI succeeded; a failed URI
        // step sends nothing more.
        return action(device, AVTRANSPORT, "SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", metaData) != null
                && action(device, AVTRANSPORT, "Play", "Speed", "1") != null;
    }

    private static String didl(String name, String url, String extra) {
        // The title and URL are escaped, but extra is inserted as it is, so it must already be
        // well-formed markup. action escapes the whole DIDL string once more, because it travels
        // as the text of CurrentURIMetaData.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
                + " xmlns:drm=\"urn:seltetra-com:drm\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + escape(name) + "</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class>" + extra
                + "<res protocolInfo=\"http-get:*:*:*\">" + escape(url) + "</res></item></DIDL-Lite>";
    }

    @Override
    public boolean pause(Device device) {
        return action(device, AVTRANSPORT, "Pause") != null;
    }

    /**
     * Resumes from position ("HH:MM:SS") when one is given.
     */
    @Override
    public boolean goon(Device device, String position) {
        // An empty or null position resumes where the device paused, with no Seek sent.
        if (!TextUtils.isEmpty(position)) {
            seek(device, position);
        }
        return action(device, AVTRANSPORT, "Play", "Speed", "1") != null;
    }

    @Override
    public boolean seek(Device device, String targetPosition) {
        // REL_TIME makes targetPosition a time within the track, for example "00:01:30".
        return action(device, AVTRANSPORT, "Seek", "Unit", "REL_TIME", "Target", targetPosition) != null;
    }

    @Override
    public String getTransportState(Device device) {
        // Gives a state such as "PLAYING", or null when the request fails or the element is
        // missing.
        return value(action(device, AVTRANSPORT, "GetTransportInfo"), "CurrentTransportState");
    }

    @Override
    public String getPositionInfo(Device device) {
        return value(action(device, AVTRANSPORT, "GetPositionInfo"), "RelTime");
    }

    public String getMediaDuration(Device device) {
        return value(action(device, AVTRANSPORT, "GetMediaInfo"), "MediaDuration");
    }

    /**
     * first is the media title, second its duration ("HH:MM:SS").
     */
    @Override
    public StringPair getMediaInfo(Device device) {
        String response = action(device, AVTRANSPORT, "GetMediaInfo");
        if (response == null) {
            return null;
        }
        // The metadata arrives escaped inside CurrentURIMetaData. The first value call unescapes
        // it back into DIDL, so the second can find dc:title, because value ignores the dc:
        // prefix. Either half of the pair can be null.
        return new StringPair(value(value(response, "CurrentURIMetaData"), "title"), value(response, "MediaDuration"));
    }

    @Override
    public int getVoice(Device device) {
        try {
            // Integer.parseInt(null) also throws NumberFormatException, so a failed request and a
            // non-numeric answer both give -1.
            return Integer.parseInt(value(action(device, RENDERING_CONTROL, "GetVolume", "Channel", "Master"), "CurrentVolume"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public boolean setVoice(Device device, int volume) {
        return action(device, RENDERING_CONTROL, "SetVolume", "Channel", "Master", "DesiredVolume", String.valueOf(volume)) != null;
    }

    /**
     * The maximum of the Volume variable in the RenderingControl description; 0 when it cannot be
     * read, so callers ask again later.
     */
    @Override
    public int getMaxVolumeValue(Device device) {
        if (device == null || device.getSCPDURL(RENDERING_CONTROL) == null) {
            return 0;
        }
        try {
            Response response = sHttpClient.newCall(new Request.Builder().url(device.getSCPDURL(RENDERING_CONTROL)).build()).execute();
            // DOTALL lets .*? cross lines, and the lazy match takes the first maximum after the
            // Volume variable's name; for example, <maximum>100</maximum> gives 100.
            Matcher matcher = Pattern.compile("<name>Volume</name>.*?<maximum>(\\d+)</maximum>", Pattern.DOTALL)
                    .matcher(response.body().string());
            return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
        } catch (Exception e) {
            TestXlog.i(sTag, "getMaxVolumeValue failed: " + e);
            return 0;
        }
    }

    @Override
    public String getMute(Device device) {
        return value(action(device, RENDERING_CONTROL, "GetMute", "Channel", "Master"), "CurrentMute");
    }

    @Override
    public boolean setMute(Device device, String mute) {
        return action(device, RENDERING_CONTROL, "SetMute", "Channel", "Master", "DesiredMute", mute) != null;
    }

    /**
     * Sends one SOAP action with InstanceID 0 and the given name/value pairs. Returns the response
     * body, or null when the device is missing, unreachable or answers with a fault.
     */
    private String action(Device device, String serviceType, String name, String... args) {
        // A device without this service, such as one with no RenderingControl, fails here before
        // any request is made.
        if (device == null || device.getControlURL(serviceType) == null) {
            return null;
        }
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
        // InstanceID 0 is always the first argument; UPnP AV uses it to pick the transport
        // instance.
        body.append("<u:").append(name).append(" xmlns:u=\"").append(serviceType).append("\"><InstanceID>0</InstanceID>");
        // args alternate name and value, and an odd trailing name is dropped. For example,
        // ("Speed", "1") gives <Speed>1</Speed>. Values are escaped; names are not.
        for (int i = 0; i + 1 < args.length; i += 2) {
            body.append('<').append(args[i]).append('>').append(escape(args[i + 1])).append("</").append(args[i]).append('>');
        }
        body.append("</u:").append(name).append("></s:Body></s:Envelope>");
        // The SOAPACTION header value is quoted serviceType#name, for example
        // "urn:schemas-upnp-org:service:AVTransport:1#Play".
        Request request = new Request.Builder()
                .url(device.getControlURL(serviceType))
                .header("SOAPACTION", "\"" + serviceType + "#" + name + "\"")
                .post(RequestBody.create(sXml, body.toString()))
                .build();
        try {
            Response response = sHttpClient.newCall(request).execute();
            String text = response.body().string();
            // A SOAP fault comes back with a non-2xx status. Its errorCode is logged and null is
            // returned, so callers see the same result as for an unreachable device.
            if (!response.isSuccessful()) {
                TestXlog.i(sTag, name + " failed: " + response.code() + " " + value(text, "errorCode"));
                return null;
            }
            return text;
        } catch (Exception e) {
            TestXlog.i(sTag, name + " failed: " + e);
            return null;
        }
    }

    /**
     * The unescaped text of the first element with this local name, or null.
     */
    static String value(String xml, String tag) {
        if (xml == null) {
            return null;
        }
        // The pattern allows an optional namespace prefix and attributes, so both
        // <u:CurrentVolume> and <CurrentVolume x="1"> match. tag goes into the pattern unquoted,
        // so it must be plain word characters. The lazy group stops at the first closing tag of
        // that name.
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + tag + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + tag + ">", Pattern.DOTALL)
                .matcher(xml);
        return matcher.find() ? unescape(matcher.group(1)) : null;
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        // & is replaced first, so the entities added after it are not escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String unescape(String text) {
        // &amp; is restored last; restoring it first would turn &amp;lt; into < instead of &lt;.
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
