/*
 * Small replacement for the UPnP stack's Device (no served version has getChipId()): a device
 * built from its description document, with only the members this library calls.
 */
package org.cybergarage.upnp;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Device {
    private final String mFriendlyName;
    private final String mUDN;
    private final String mChipId;
    private final HashMap<String, String> mControlURLs = new HashMap<>();
    private final HashMap<String, String> mSCPDURLs = new HashMap<>();

    /**
     * location is the URL the description was read from; the services' URLs are resolved
     * against it.
     */
    public Device(String location, String description) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(description.getBytes("UTF-8")));
        Element device = (Element) doc.getElementsByTagName("device").item(0);
        mFriendlyName = text(device, "friendlyName");
        mUDN = text(device, "UDN");
        mChipId = text(device, "chipId");
        NodeList services = device.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String type = text(service, "serviceType");
            mControlURLs.put(type, new URL(new URL(location), text(service, "controlURL")).toString());
            mSCPDURLs.put(type, new URL(new URL(location), text(service, "SCPDURL")).toString());
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getUDN() {
        return mUDN;
    }

    public String getChipId() {
        return mChipId;
    }

    /**
     * Absolute control URL of the service of this type, or null when the device has none.
     */
    public String getControlURL(String serviceType) {
        return mControlURLs.get(serviceType);
    }

    public String getSCPDURL(String serviceType) {
        return mSCPDURLs.get(serviceType);
    }
}
