package com.seltetra.cable;

/**
 * Two strings, such as a media title and its duration.
 */
public class StringPair {
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
