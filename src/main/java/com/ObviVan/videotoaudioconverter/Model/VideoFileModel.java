/*
 * Holds one saved file's display name, file name, Uri and path, filled in through setters. Only
 * the Uri and the path can be read back.
 */
package com.ObviVan.videotoaudioconverter.Model;

import android.net.Uri;

/** One saved file of the app directory, as AudioFilesFragment lists it. */
public class VideoFileModel {
    private String name;
    private String filename;
    private Uri uri;
    private String path;

    public void setName(String name) {
        this.name = name;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
