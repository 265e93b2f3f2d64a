/*
 * Pairs two parallel string arrays of equal length, sized once at construction, so that index i in
 * one matches index i in the other.
 */
package com.melnovio.gallery;

public class FileListPair {
    String[] urls;
    String[] paths;

    public FileListPair(int urlCount, int pathCount) {
        if(urlCount != pathCount)
            throw new IllegalArgumentException("the two length must be equal");
        urls = new String[urlCount];
        paths = new String[pathCount];
    }
}
