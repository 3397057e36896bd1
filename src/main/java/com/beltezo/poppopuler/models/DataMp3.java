package com.beltezo.poppopuler.models;

/**
 * One track of a playlist: path is what is played (a URL or a file path), downloadPath where the
 * track is fetched from.
 */
public class DataMp3 {

    private final String title;
    private final String name;
    private final String path;
    private final String downloadPath;

    public DataMp3(String title, String name, String path, String downloadPath) {
        this.title = title;
        this.name = name;
        this.path = path;
        this.downloadPath = downloadPath;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getDownloadPath() {
        return downloadPath;
    }
}
