/*
 * Stand-in for a TV cast device (not a real device): answers SSDP search, serves its UPnP description and the
 * AVTransport/RenderingControl SOAP actions with plain state, and plays the device's part in Wi-Fi setup over UDP.
 * For tests and the example; runs on loopback.
 */
package com.seltetra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as a UPnP media renderer on loopback, with its Wi-Fi setup handled over UDP. start() must
 * run before the port getters and getLocation(), which read the live sockets. An SSDP search gets
 * a reply whose LOCATION points at the HTTP server. That server serves the description and SCPD
 * documents, and it passes SOAP POSTs to avTransport or renderingControl, which share the
 * synchronized playback state. Playback position is not ticked by a timer: advance() folds in
 * elapsed wall-clock time whenever state is read or changed. Wi-Fi setup answers with status 2 at
 * once, then 300 ms later with 3 or 1, depending on whether the password matched.
 */
public class StandInTv {
    private static final int MAX_VOLUME = 100;
    private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";

    private final String friendlyName;
    private final String udn;
    private final String chipId;
    private final String apSsid;
    private final String wifiPassword;
    private final int mediaLengthSeconds;

    private HttpServer http;
    private DatagramSocket ssdp;
    private DatagramSocket config;
    private ExecutorService httpExecutor;
    private ScheduledExecutorService scheduler;

    // Plain state, guarded by "this".
    private String uri;
    private String metaData = "";
    private String title;
    private String transportState = "NO_MEDIA_PRESENT";
    private long baseMillis;      // position when not playing, or when playing started
    private long playingSince;    // System.currentTimeMillis() when PLAYING began
    private int volume = 30;
    private boolean mute;
    private String vendorOption;
    private int wifiStatus = 1;
    private String homeSsid;

    public StandInTv(String friendlyName, String udn, String chipId, String apSsid, String wifiPassword,
                     int mediaLengthSeconds) {
        this.friendlyName = friendlyName;
        this.udn = udn.startsWith("uuid:") ? udn : "uuid:" + udn;
        this.chipId = chipId;
        this.apSsid = apSsid;
        this.wifiPassword = wifiPassword;
        this.mediaLengthSeconds = mediaLengthSeconds;
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        httpExecutor = Executors.newCachedThreadPool(r -> daemon(r, "standin-http"));
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "standin-wifi"));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handleHttp);
        http.setExecutor(httpExecutor);
        // HttpServer's dispatcher thread inherits the daemon flag of the thread that starts it.
        Thread starter = daemon(http::start, "standin-start");
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // In this stub, SSDP uses a unicast socket on an ephemeral loopback port. It joins no
        // multicast group and sends no NOTIFY announcements. A UPnP device, by contrast, listens
        // on the SSDP multicast group at port 1900 and advertises itself there, so clients must
        // send M-SEARCH straight to getSsdpPort().
        ssdp = new DatagramSocket(0, loopback);
        config = new DatagramSocket(0, loopback);
        daemon(() -> receiveLoop(ssdp, true), "standin-ssdp").start();
        daemon(() -> receiveLoop(config, false), "standin-config").start();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (ssdp != null) ssdp.close();
        if (config != null) config.close();
        if (httpExecutor != null) httpExecutor.shutdownNow();
        if (scheduler != null) scheduler.shutdownNow();
    }

    public int getHttpPort() { return http.getAddress().getPort(); }
    public int getSsdpPort() { return ssdp.getLocalPort(); }
    public int getConfigPort() { return config.getLocalPort(); }
    public String getLocation() { return "http://127.0.0.1:" + getHttpPort() + "/description.xml"; }

    public synchronized String getUri() { return uri; }
    public synchronized String getTitle() { return title; }
    public synchronized String getMetaData() { return metaData; }
    public synchronized String getTransportState() { advance(); return transportState; }
    public synchronized int getPositionSeconds() { advance(); return (int) (baseMillis / 1000); }
    public synchronized int getVolume() { return volume; }
    public synchronized String getVendorOption() { return vendorOption; }
    public synchronized int getWifiStatus() { return wifiStatus; }
    public synchronized String getHomeSsid() { return homeSsid; }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // ---- playback state ----

    /** Folds elapsed play time into the position; reaching the end stops. Caller holds the lock. */
    private void advance() {
        if (!"PLAYING".equals(transportState)) return;
        long now = System.currentTimeMillis();
        baseMillis += now - playingSince;
        playingSince = now;
        if (baseMillis >= mediaLengthSeconds * 1000L) {
            baseMillis = mediaLengthSeconds * 1000L;
            transportState = "STOPPED";
        }
    }

    private boolean hasUri() { return uri != null && !uri.isEmpty(); }

    /** Runs one AVTransport action; returns its output arguments as name, value, name, value, ... */
    private synchronized String[] avTransport(String action, String body) throws UpnpError {
        advance();
        String length = hasUri() ? time(mediaLengthSeconds) : "00:00:00";
        String current = uri == null ? "" : uri;
        switch (action) {
            case "SetAVTransportURI": {
                String newUri = required(body, "CurrentURI");
                String meta = required(body, "CurrentURIMetaData");
                Matcher m = Pattern.compile("<dc:title>(.*?)</dc:title>", Pattern.DOTALL).matcher(meta);
                uri = newUri;
                metaData = meta;
                title = m.find() ? unescape(m.group(1)) : null;
                transportState = hasUri() ? "STOPPED" : "NO_MEDIA_PRESENT";
                baseMillis = 0;
                return out();
            }
            case "Play":
                if (!hasUri()) throw new UpnpError(701, "Transition not available");
                if (!"PLAYING".equals(transportState)) {
                    transportState = "PLAYING";
                    playingSince = System.currentTimeMillis();
                }
                advance();
                return out();
            case "Pause":
                if (!"PLAYING".equals(transportState)) throw new UpnpError(701, "Transition not available");
                transportState = "PAUSED_PLAYBACK";
                return out();
            case "Stop":
                if (hasUri()) transportState = "STOPPED";
                baseMillis = 0;
                return out();
            case "Seek": {
                String unit = required(body, "Unit");
                Matcher t = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.\\d+)?").matcher(required(body, "Target"));
                if (!"REL_TIME".equals(unit) || !t.matches()) throw new UpnpError(402, "Invalid Args");
                if (!hasUri()) throw new UpnpError(701, "Transition not available");
                long s = Long.parseLong(t.group(1)) * 3600 + Integer.parseInt(t.group(2)) * 60 + Integer.parseInt(t.group(3));
                baseMillis = Math.max(0, Math.min(s, mediaLengthSeconds)) * 1000L;
                playingSince = System.currentTimeMillis();
                advance();
                return out();
            }
            case "GetTransportInfo":
                return out("CurrentTransportState", transportState, "CurrentTransportStatus", "OK", "CurrentSpeed", "1");
            case "GetPositionInfo": {
                String pos = hasUri() ? time((int) (baseMillis / 1000)) : "00:00:00";
                return out("Track", "1", "TrackDuration", length, "TrackMetaData", metaData, "TrackURI", current,
                        "RelTime", pos, "AbsTime", pos, "RelCount", "0", "AbsCount", "0");
            }
            case "GetMediaInfo":
                return out("NrTracks", hasUri() ? "1" : "0", "MediaDuration", length, "CurrentURI", current,
                        "CurrentURIMetaData", metaData, "NextURI", "", "NextURIMetaData", "", "PlayMedium", "NETWORK",
                        "RecordMedium", "NOT_IMPLEMENTED", "WriteStatus", "NOT_IMPLEMENTED");
            case "X_SetWifi":
                vendorOption = required(body, "Option");
                if ("option:goto_ap".equals(vendorOption)) {
                    wifiStatus = 1;
                    homeSsid = null;
                }
                return out();
            default:
                throw new UpnpError(401, "Invalid Action");
        }
    }

    private synchronized String[] renderingControl(String action, String body) throws UpnpError {
        switch (action) {
            case "GetVolume":
                return out("CurrentVolume", Integer.toString(volume));
            case "SetVolume":
                try {
                    int v = Integer.parseInt(required(body, "DesiredVolume").trim());
                    if (v < 0 || v > MAX_VOLUME) throw new NumberFormatException();
                    volume = v;
                    return out();
                } catch (NumberFormatException e) {
                    throw new UpnpError(402, "Invalid Args");
                }
            case "GetMute":
                return out("CurrentMute", mute ? "1" : "0");
            case "SetMute": {
                String m = required(body, "DesiredMute").trim();
                if (!m.matches("0|1|true|false")) throw new UpnpError(402, "Invalid Args");
                mute = m.equals("1") || m.equals("true");
                return out();
            }
            default:
                throw new UpnpError(401, "Invalid Action");
        }
    }

    private static String[] out(String... namesAndValues) {
        return namesAndValues;
    }

    private static String time(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    // ---- HTTP ----

    private void handleHttp(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] in = readAll(ex.getRequestBody());
            if ("GET".equals(method) && path.equals("/description.xml")) {
                send(ex, 200, description());
            } else if ("GET".equals(method) && path.equals("/AVTransport/scpd.xml")) {
                send(ex, 200, scpd("", "SetAVTransportURI", "Play", "Pause", "Stop", "Seek", "GetTransportInfo",
                        "GetPositionInfo", "GetMediaInfo", "X_SetWifi"));
            } else if ("GET".equals(method) && path.equals("/RenderingControl/scpd.xml")) {
                send(ex, 200, scpd("<stateVariable sendEvents=\"no\"><name>Volume</name><dataType>ui2</dataType>"
                        + "<allowedValueRange><minimum>0</minimum><maximum>" + MAX_VOLUME + "</maximum><step>1</step>"
                        + "</allowedValueRange></stateVariable>", "GetVolume", "SetVolume", "GetMute", "SetMute"));
            } else if ("POST".equals(method) && (path.equals("/AVTransport/control")
                    || path.equals("/RenderingControl/control"))) {
                boolean isAvt = path.startsWith("/AVTransport");
                String header = ex.getRequestHeaders().getFirst("SOAPACTION");
                String action = header == null ? "" : header.replace("\"", "").trim();
                action = action.substring(action.indexOf('#') + 1);
                String body = new String(in, StandardCharsets.UTF_8);
                String serviceType = isAvt ? AVT : RC;
                try {
                    String[] out = isAvt ? avTransport(action, body) : renderingControl(action, body);
                    StringBuilder sb = new StringBuilder("<u:" + action + "Response xmlns:u=\"" + serviceType + "\">");
                    for (int i = 0; i < out.length; i += 2) {
                        sb.append('<').append(out[i]).append('>').append(escape(out[i + 1]))
                                .append("</").append(out[i]).append('>');
                    }
                    send(ex, 200, envelope(sb.append("</u:").append(action).append("Response>").toString()));
                } catch (UpnpError e) {
                    send(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                            + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + e.code
                            + "</errorCode><errorDescription>" + escape(e.getMessage())
                            + "</errorDescription></UPnPError></detail></s:Fault>"));
                }
            } else {
                // description() advertises an eventSubURL for each service, but requests to those
                // paths fall through to 404 here, and so does any SUBSCRIBE request. The stub
                // therefore offers no GENA eventing, unlike a UPnP device, whose event
                // subscription URL accepts SUBSCRIBE. Clients must poll with GetTransportInfo or
                // GetPositionInfo to see state changes.
                send(ex, 404, "");
            }
        } finally {
            ex.close();
        }
    }

    private String description() {
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
                + "<minor>0</minor></specVersion>\n<device><deviceType>" + DEVICE_TYPE + "</deviceType><friendlyName>"
                + escape(friendlyName) + "</friendlyName>\n<UDN>" + escape(udn) + "</UDN><chipId>" + escape(chipId)
                + "</chipId><serviceList>\n" + service(AVT, "AVTransport") + service(RC, "RenderingControl")
                + "</serviceList></device></root>\n";
    }

    private static String service(String type, String name) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + name
                + "</serviceId>\n<SCPDURL>/" + name + "/scpd.xml</SCPDURL><controlURL>/" + name
                + "/control</controlURL><eventSubURL>/" + name + "/event</eventSubURL></service>\n";
    }

    private static String scpd(String stateVariables, String... actions) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        for (String a : actions) sb.append("<action><name>").append(a).append("</name></action>");
        return sb.append("</actionList><serviceStateTable>").append(stateVariables)
                .append("</serviceStateTable></scpd>\n").toString();
    }

    private static String envelope(String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + inner + "</s:Body></s:Envelope>";
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    /** The unescaped text of {@code <name>…</name>} in a SOAP body (or "" for {@code <name/>}); 402 when missing. */
    private static String required(String body, String name) throws UpnpError {
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
        if (m.find()) return unescape(m.group(1));
        if (Pattern.compile("<" + name + "(?:\\s[^>]*)?/>").matcher(body).find()) return "";
        throw new UpnpError(402, "Invalid Args");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static final class UpnpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        UpnpError(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    // ---- UDP: SSDP and Wi-Fi setup ----

    private void receiveLoop(DatagramSocket socket, boolean isSsdp) {
        byte[] buf = new byte[8192];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (isSsdp) onSearch(text, p.getSocketAddress());
                else onWifiConfig(text, p.getSocketAddress());
            } catch (IOException e) {
                // closed by stop(), or one bad send: the loop condition decides
            }
        }
    }

    private void onSearch(String text, SocketAddress from) throws IOException {
        Matcher st = Pattern.compile("(?im)^ST:\\s*(.*?)\\s*$").matcher(text);
        if (!text.startsWith("M-SEARCH") || !st.find()) return;
        if (!st.group(1).equals(DEVICE_TYPE) && !st.group(1).equals("ssdp:all")) return;
        reply(ssdp, from, "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + getLocation()
                + "\r\nST: " + DEVICE_TYPE + "\r\nUSN: " + udn + "::" + DEVICE_TYPE + "\r\n\r\n");
    }

    private void onWifiConfig(String text, SocketAddress from) throws IOException {
        String ssid = jsonString(text, "ssid");
        boolean ok = wifiPassword.equals(jsonString(text, "password"));
        synchronized (this) {
            wifiStatus = 2;
        }
        reply(config, from, wifiJson(2, ssid, ""));
        scheduler.schedule(() -> {
            synchronized (this) {
                wifiStatus = ok ? 3 : 1;
                homeSsid = ok ? ssid : null;
            }
            try {
                reply(config, from, ok ? wifiJson(3, ssid, "127.0.0.1") : wifiJson(1, "", ""));
            } catch (IOException e) {
                // stopped meanwhile
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    private String wifiJson(int status, String ssid, String ip) {
        return "{\"status\":" + status + ",\"chipId\":" + json(chipId) + ",\"apName\":" + json(apSsid)
                + ",\"name\":" + json(apSsid) + ",\"friendlyName\":" + json(friendlyName) + ",\"ssid\":" + json(ssid)
                + ",\"ip\":" + json(ip) + "}";
    }

    private static void reply(DatagramSocket socket, SocketAddress to, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(b, b.length, to));
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** The string value of a top-level key in a small flat JSON object, or "" when absent. */
    private static String jsonString(String text, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
        if (!m.find()) return "";
        Matcher esc = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuffer sb = new StringBuffer();
        while (esc.find()) {
            String e = esc.group(1);
            char c = e.length() == 5 ? (char) Integer.parseInt(e.substring(1), 16)
                    : "btnfr".indexOf(e.charAt(0)) >= 0 ? "\b\t\n\f\r".charAt("btnfr".indexOf(e.charAt(0))) : e.charAt(0);
            esc.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
        }
        return esc.appendTail(sb).toString();
    }
}
