// Stand-in of the crash-reporting library's post entity (com.netease.androidcrashhandler), written for
// this project from the calls in CrashHunter4U3D: a URL, form fields and one file of a multipart POST.
package com.netease.androidcrashhandler;

import java.util.LinkedHashMap;
import java.util.Map;

public class MyPostEntity {
    String url;
    final Map<String, String> params = new LinkedHashMap<>();
    String fileContent;
    String fileName;
    String contentType;

    public MyPostEntity() {
    }

    /** Starts from the other entity's URL, fields and file; later changes to either stay apart. */
    public MyPostEntity(MyPostEntity other) {
        synchronized (other) {
            url = other.url;
            params.putAll(other.params);
            fileContent = other.fileContent;
            fileName = other.fileName;
            contentType = other.contentType;
        }
    }

    public synchronized void setURL(String url) {
        this.url = url;
    }

    public synchronized void setParam(String key, String value) {
        params.put(key, value);
    }

    public synchronized void setFile(String content, String fileName, String contentType) {
        this.fileContent = content;
        this.fileName = fileName;
        this.contentType = contentType;
    }
}
