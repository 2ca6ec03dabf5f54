/*
 * Immutable value holding a part name, a file name and a File, all set once in the constructor and
 * exposed only through getters, with no null checks.
 */
package com.syvonix.lib.applet.net;

import java.io.File;

public final class FinHttpMultipartBody {

    private final String name;

    private final String fileName;

    private final File file;

    public FinHttpMultipartBody(String name, String fileName, File file) {
        this.name = name;
        this.fileName = fileName;
        this.file = file;
    }

    public final File getFile() {
        return file;
    }

    public final String getFileName() {
        return fileName;
    }

    public final String getName() {
        return name;
    }
}
