/*
 * Checks RequestParams.encodeParams and ByteStrings.bytesToString. The first test needs the SDK's
 * context, which a search aimed at a closed loopback port sets. It then shows that data entries
 * override the common parameters, null values are dropped, and special characters survive the
 * URL-safe Base64 JSON payload. The second shows that null input returns null and that an unknown
 * charset becomes an IllegalStateException whose message starts with the charset name.
 */
package com.seltetra.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltetra.CastTestSupport;
import com.seltetra.sdk.MemoTVCastSDK;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 15: encodeParams' merge rules and URL-safe payload, ByteStrings' error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestParamsTest {
    @Before
    public void setUp() throws Exception {
        CastTestSupport.resetLibrary();
    }

    @Test
    public void encodeParamsMergesDataOverCommonParamsAndDropsNullValues() throws Exception {
        // the common params need the SDK's context: a search that finds nothing keeps it
        DatagramSocket closed = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        MemoTVCastSDK.ssdpHost = "127.0.0.1";
        MemoTVCastSDK.ssdpPort = closed.getLocalPort();
        closed.close();
        MemoTVCastSDK.searchTimeout = 100;
        MemoTVCastSDK.startSearchLiveDevice(RuntimeEnvironment.getApplication());

        Map<String, String> data = new HashMap<>();
        data.put("p3", "from-data");
        data.put("gone", null);
        // Query delimiters, a slash and a non-ASCII letter; decoding with the URL-safe decoder and
        // reading the bytes as UTF-8 must give them back unchanged.
        data.put("title", "a?b&c=d/é>>>");
        String encoded = RequestParams.encodeParams(data);
        JSONObject json = new JSONObject(new String(Base64.getUrlDecoder().decode(encoded), "UTF-8"));
        // p3 is also a common parameter (DeviceDiscoveryTest sees the package name there), and the
        // data value replaces it.
        assertEquals("from-data", json.getString("p3"));
        assertEquals("30020", json.getString("cast_sdk_vercode"));
        assertEquals("a?b&c=d/é>>>", json.getString("title"));
        assertFalse(json.has("gone"));
    }

    @Test
    public void byteStringsPassNullThroughAndWrapUnknownEncoding() {
        assertNull(ByteStrings.bytesToString(null, "UTF-8"));
        try {
            ByteStrings.bytesToString(new byte[]{65}, "no-such-encoding");
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().startsWith("no-such-encoding"));
        }
    }
}
