package com.melnovio.gallery;

/**
 * Parallel arrays: urls[i] and paths[i] describe the same file.
 */
public class FileListPair {
    String[] urls;
    String[] paths;

    public FileListPair(int i, int j) {
        // Both lengths must match so that every url has a slot for its preview or thumbnail path.
        if(i != j)
            throw new IllegalArgumentException("the two length must be equal");
        urls = new String[i];
        paths = new String[j];
    }
}
