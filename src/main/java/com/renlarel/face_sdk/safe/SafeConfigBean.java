/*
 * Holds a serializable configuration made of four lists: file entries, exec entries, property
 * entries, and app names. Each list stays null until it is set or appended to. The append methods
 * create an ArrayList on first use and add to it. The setters store the caller's list reference
 * directly.
 */
package com.renlarel.face_sdk.safe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Every nested bean is a static Serializable class, so the whole object tree can be serialized as
 * long as the stored lists are serializable.
 */
public class SafeConfigBean implements Serializable {

    private List<FilesBean> files;
    private List<ExecBean> exec;
    private List<PropertyBean> property;
    private List<String> appList;

    /**
     * A null argument throws NullPointerException from addAll. If setAppList stored an
     * unmodifiable list earlier, addAll throws UnsupportedOperationException.
     */
    public void appendAppList(List<String> apps) {
        if (appList == null) {
            appList = new ArrayList<>();
        }

        // Duplicates are kept. For example, appending ["a"] twice gives ["a", "a"].
        appList.addAll(apps);
    }

    public void appendExec(List<ExecBean> bean) {
        if (exec == null) {
            exec = new ArrayList<>();
        }
        exec.addAll(bean);
    }

    public void appendFiles(List<FilesBean> files) {
        if (this.files == null) {
            this.files = new ArrayList<>();
        }

        // Appends into the list given to setFiles when one was stored there, so the caller's list
        // is changed too.
        this.files.addAll(files);
    }

    public void appendProperty(List<PropertyBean> property) {
        if (this.property == null) {
            this.property = new ArrayList<>();
        }

        this.property.addAll(property);
    }

    /**
     * Returns null if neither setAppList nor appendAppList has run.
     */
    public List<String> getAppList() {
        return appList;
    }

    public List<ExecBean> getExec() {
        return exec;
    }

    public List<FilesBean> getFiles() {
        return files;
    }

    public List<PropertyBean> getProperty() {
        return property;
    }

    public void setAppList(List<String> appList) {
        this.appList = appList;
    }

    public void setExec(List<ExecBean> exec) {
        this.exec = exec;
    }

    public void setFiles(List<FilesBean> files) {
        this.files = files;
    }

    public void setProperty(List<PropertyBean> property) {
        this.property = property;
    }

    /**
     * A file entry with a path, a type string, and a list of content strings, all of them null
     * until set.
     */
    public static class FilesBean implements Serializable {

        private String path;
        private String type;
        private List<String> content;

        public List<String> getContent() {
            return content;
        }

        public String getPath() {
            return path;
        }

        public String getType() {
            return type;
        }

        public void setContent(List<String> content) {
            this.content = content;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * A named entry with a list of detail strings.
     */
    public static class ExecBean implements Serializable {

        private String name;
        private List<String> detail;

        public List<String> getDetail() {
            return detail;
        }

        public String getName() {
            return name;
        }

        public void setDetail(List<String> detail) {
            this.detail = detail;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Has the same shape as ExecBean but is kept in its own property list.
     */
    public static class PropertyBean implements Serializable {

        private String name;
        private List<String> detail;

        public List<String> getDetail() {
            return detail;
        }

        public String getName() {
            return name;
        }

        public void setDetail(List<String> detail) {
            this.detail = detail;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
