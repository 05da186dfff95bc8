package com.seltetra.cable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Device IPs learnt from the Wi-Fi setup. Each live-device search also asks them directly.
 */
public class IpSearchUtil {
    private static LinkedHashSet<String> sSearchIps = new LinkedHashSet<>();

    public static synchronized void addSearchIp(String ip) {
        if (ip != null && !ip.isEmpty()) {
            sSearchIps.add(ip);
        }
    }

    public static synchronized List<String> getSearchIps() {
        return new ArrayList<>(sSearchIps);
    }
}
