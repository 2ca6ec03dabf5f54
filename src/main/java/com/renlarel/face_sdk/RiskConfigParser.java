/*
 * Converts a risk-check configuration between JSON and SafeConfigBean, and filters a parsed config
 * against the running device. parseConfig builds the bean from four optional sections (files,
 * appList, property and exec) using the parse helpers. configToJson and the toJson helpers turn
 * the bean back into JSON. filterWithChecks passes each entry to methods looked up by reflection
 * on ProtectorLoader's protector class. The static usbConnectCheck flag is reset by parseConfig
 * and set by parseExecs when it reads an exec named CHECK_USB_CONNECT, so it reflects the most
 * recent parse.
 */
package com.renlarel.face_sdk;

import android.content.Context;

import com.renlarel.face_sdk.safe.SafeConfigBean;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiskConfigParser {
    public static SafeConfigBean config;
    public static boolean usbConnectCheck;

    /**
     * Never returns null. A null json or an exception returns a bean holding whatever sections
     * were appended before that point.
     */
    public static SafeConfigBean parseConfig(JSONObject json) {
        usbConnectCheck = false;
        // This local variable shadows the static config field, so parsing never updates
        // RiskConfigParser.config.
        SafeConfigBean config = new SafeConfigBean();
        try {
            if (json != null) {
                // Each section is optional, and a missing key simply skips its append call.
                if (json.has("files")) {
                    List<SafeConfigBean.FilesBean> filesBeanList = parseFiles(json);
                    config.appendFiles(filesBeanList);
                }

                if (json.has("appList")) {
                    List<String> applist = new ArrayList<>();
                    // When appList is not a JSON array, the exception is printed and an empty list
                    // is still appended.
                    try {
                        JSONArray appList = json.getJSONArray("appList");
                        for (int i = 0; i < appList.length(); i++) {
                            String name = appList.optString(i);
                            applist.add(name);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    config.appendAppList(applist);
                }

                if (json.has("property")) {
                    List<SafeConfigBean.PropertyBean> properties = parseProperties(json);
                    config.appendProperty(properties);
                }

                if (json.has("exec")) {
                    List<SafeConfigBean.ExecBean> execs = parseExecs(json);
                    config.appendExec(execs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * A JSONException stops the loop and returns the entries parsed so far, so one bad element
     * hides all later ones. Missing type or path values become empty strings through optString.
     */
    public static List<SafeConfigBean.FilesBean> parseFiles(JSONObject json) {
        List<SafeConfigBean.FilesBean> fileList = new ArrayList<>();
        try {
            JSONArray files = json.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                SafeConfigBean.FilesBean filesBean = new SafeConfigBean.FilesBean();
                JSONObject object = files.getJSONObject(i);
                String type = object.optString("type");
                filesBean.setType(type);
                String path = object.optString("path");
                filesBean.setPath(path);
                if (object.has("content")) {
                    String content = object.optString("content", "");
                    // The text check lets only array-like content reach getJSONArray. Content
                    // whose text is "null" or has no bracket is skipped, and so is an entry
                    // without content: it gets no content list set.
                    if (!content.equals("null") && content.contains("[")) {
                        List<String> contentList = new ArrayList<>();
                        JSONArray contents = object.getJSONArray("content");
                        for (int j = 0; j < contents.length(); j++) {
                            contentList.add(contents.optString(j));
                        }
                        filesBean.setContent(contentList);
                    }
                }
                fileList.add(filesBean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fileList;
    }

    /**
     * Each property needs a detail array. A missing one throws, ends the loop and returns the
     * properties parsed before it.
     */
    public static List<SafeConfigBean.PropertyBean> parseProperties(JSONObject json) {
        List<SafeConfigBean.PropertyBean> propertyList = new ArrayList<>();
        try {
            JSONArray properties = json.getJSONArray("property");
            for (int i = 0; i < properties.length(); i++) {
                JSONObject object = properties.getJSONObject(i);
                SafeConfigBean.PropertyBean propertyBean = new SafeConfigBean.PropertyBean();
                String name = object.optString("name");
                propertyBean.setName(name);
                JSONArray details = object.getJSONArray("detail");
                List<String> detailList = new ArrayList<>();
                for (int j = 0; j < details.length(); j++) {
                    detailList.add(details.optString(j));
                }
                propertyBean.setDetail(detailList);
                propertyList.add(propertyBean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return propertyList;
    }

    /**
     * Same rules as parseProperties: a missing detail array ends parsing and returns the earlier
     * execs.
     */
    public static List<SafeConfigBean.ExecBean> parseExecs(JSONObject json) {
        List<SafeConfigBean.ExecBean> execList = new ArrayList<>();
        try {
            JSONArray execs = json.getJSONArray("exec");
            for (int i = 0; i < execs.length(); i++) {
                JSONObject object = execs.getJSONObject(i);
                SafeConfigBean.ExecBean execBean = new SafeConfigBean.ExecBean();
                String name = object.optString("name");
                execBean.setName(name);
                // The flag is set before detail is read, so it stays set even if this entry's
                // detail is missing and parsing stops here.
                if ("CHECK_USB_CONNECT".equals(execBean.getName())) {
                    usbConnectCheck = true;
                }
                JSONArray details = object.getJSONArray("detail");
                List<String> detailList = new ArrayList<>();
                for (int j = 0; j < details.length(); j++) {
                    detailList.add(details.optString(j));
                }
                execBean.setDetail(detailList);
                execList.add(execBean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return execList;
    }

    /**
     * Returns an empty object for a null config. Otherwise all four keys are written, each
     * possibly an empty array, unless an exception stops the writing part way.
     */
    public static JSONObject configToJson(SafeConfigBean config) {
        JSONObject result = new JSONObject();
        if (config != null) {
            try {
                result.put("files", filesToJson(config.getFiles()));
                List<String> appList = config.getAppList();
                JSONArray appListJson = new JSONArray();
                if (appList != null) {
                    try {
                        if (appList.size() > 0) {
                            for (int j = 0; j < appList.size(); j++) {
                                appListJson.put(j, appList.get(j));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                result.put("appList", appListJson);
                result.put("property", propertiesToJson(config.getProperty()));
                result.put("exec", execsToJson(config.getExec()));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Writes type and path for every file and adds content only when the list is non-empty. A file
     * with no content is therefore read back by parseFiles without a content list.
     */
    public static JSONArray filesToJson(List<SafeConfigBean.FilesBean> files) {
        JSONArray json = new JSONArray();
        if (files != null) {
            try {
                if (files.size() > 0) {
                    for (int i = 0; i < files.size(); i++) {
                        SafeConfigBean.FilesBean file = files.get(i);
                        JSONObject object = new JSONObject();
                        object.put("type", file.getType());
                        object.put("path", file.getPath());
                        if (file.getContent() != null && file.getContent().size() > 0) {
                            List<String> content = file.getContent();
                            JSONArray arrays = new JSONArray();
                            for (int j = 0; j < content.size(); j++) {
                                arrays.put(j, content.get(j));
                            }
                            object.put("content", arrays);
                        }
                        json.put(i, object);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Leaves out properties whose detail is null or empty, so only entries with at least one
     * detail string are written.
     */
    public static JSONArray propertiesToJson(List<SafeConfigBean.PropertyBean> properties) {
        JSONArray json = new JSONArray();
        if (properties != null) {
            try {
                if (properties.size() > 0) {
                    for (int i = 0; i < properties.size(); i++) {
                        SafeConfigBean.PropertyBean property = properties.get(i);
                        List<String> detail = property.getDetail();
                        if (detail != null && detail.size() > 0) {
                            JSONObject object = new JSONObject();
                            JSONArray array = new JSONArray();
                            for (int j = 0; j < detail.size(); j++) {
                                array.put(detail.get(j));
                            }
                            object.put("name", property.getName());
                            object.put("detail", array);
                            json.put(object);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Same rule as propertiesToJson: execs with a null or empty detail are left out.
     */
    public static JSONArray execsToJson(List<SafeConfigBean.ExecBean> execs) {
        JSONArray json = new JSONArray();
        if (execs != null) {
            try {
                if (execs.size() > 0) {
                    for (int i = 0; i < execs.size(); i++) {
                        SafeConfigBean.ExecBean exec = execs.get(i);
                        List<String> detail = exec.getDetail();
                        if (detail != null && detail.size() > 0) {
                            JSONObject object = new JSONObject();
                            JSONArray array = new JSONArray();
                            for (int j = 0; j < detail.size(); j++) {
                                array.put(detail.get(j));
                            }
                            object.put("name", exec.getName());
                            object.put("detail", array);
                            json.put(object);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Appends a CHECK_USB_CONNECT exec with detail ["1"] to the list getExec returns. It does
     * nothing when that list is null, does not check for an existing entry (two calls add two
     * entries), leaves usbConnectCheck unchanged and swallows any exception.
     */
    public static void addUsbConnectCheck(SafeConfigBean config) {
        if (config == null) {
            return;
        }
        try {
            List<SafeConfigBean.ExecBean> execBeans = config.getExec();
            SafeConfigBean.ExecBean bean = new SafeConfigBean.ExecBean();
            bean.setName("CHECK_USB_CONNECT");
            List<String> detail = new ArrayList<>();
            detail.add("1");
            bean.setDetail(detail);
            if (execBeans != null) {
                execBeans.add(bean);
            }
        } catch (Throwable e) {
        }

    }

    // Runs each configured check through the protector class loaded at runtime and
    // keeps only the entries that matched, replacing their details with the runtime values.
    public static SafeConfigBean filterWithChecks(Context context, SafeConfigBean config) {
        // config must be non-null. Its lists are changed in place, and the same object is
        // returned. With no protector class loaded, every file of type 1 or 2, every app, every
        // exec and every property is dropped, except a system property whose detail contains an
        // empty string.
        List<SafeConfigBean.FilesBean> files = config.getFiles();
        if (files != null && files.size() > 0) {
            // Walks backwards so that removing the current entry does not shift the entries still
            // to be visited.
            for (int i = files.size() - 1; i >= 0; i--) {
                SafeConfigBean.FilesBean file = files.get(i);
                // Type 1 keeps the entry only when checkFileExist returns true for its path.
                if (file.getType().equals("1")) {
                    String path = file.getPath();
                    boolean fileCheck = false;
                    Class<?> protectorClass = ProtectorLoader.getInstance().protectorClass;
                    if (protectorClass != null) {
                        try {
                            fileCheck = (Boolean) protectorClass.getMethod("checkFileExist", String.class)
                                    .invoke(null, path);
                        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                            // A reflection failure is printed and counts as the file not being
                            // found.
                            e.printStackTrace();
                        }
                    }
                    if (fileCheck) {
                        continue;
                    }
                } else if (files.get(i).getType().equals("2")) {
                    // Type 2 sends the required hashes and keeps the entry only when a non-empty
                    // list comes back. That list then replaces the entry's content.
                    List<String> requiredHashs = file.getContent();
                    String path = file.getPath();
                    List<String> runtimeHashs = new ArrayList<>();
                    Class<?> protectorClass = ProtectorLoader.getInstance().protectorClass;
                    if (protectorClass != null) {
                        try {
                            // getDeclaredMethod, unlike the getMethod calls elsewhere in this
                            // method, looks only at methods declared on the protector class
                            // itself.
                            runtimeHashs = (List<String>) protectorClass
                                    .getDeclaredMethod("checkFilesByPath", String.class, List.class)
                                    .invoke(null, path, requiredHashs);
                        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                    if (runtimeHashs != null
                            && runtimeHashs.size() != 0
                           ) {
                        file.getContent().clear();
                        file.getContent().addAll(runtimeHashs);
                        continue;
                    }
                } else {
                    // Any other type is kept unchanged with no check.
                    continue;
                }
                // Reached only when the type 1 or type 2 check did not match.
                files.remove(file);
            }
        }

        List<String> appList = config.getAppList();
        if (appList != null && appList.size() > 0) {
            List<String> runtimeAppList = new ArrayList<>();
            Class<?> protectorClass = ProtectorLoader.getInstance().protectorClass;
            if (protectorClass != null) {
                try {
                    // checkAppList receives the configured list, and its result becomes the new
                    // app list.
                    runtimeAppList = (List<String>) protectorClass.getMethod("checkAppList", Context.class, List.class)
                            .invoke(null, context, appList);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            // The list is cleared only after the call, because appList itself is what gets passed
            // to checkAppList. It ends up empty when the call fails or returns nothing.
            appList.clear();
            if (runtimeAppList != null && runtimeAppList.size() > 0) {
                appList.addAll(runtimeAppList);
            }
        }

        List<SafeConfigBean.PropertyBean> properties = config.getProperty();
        if (properties != null && properties.size() > 0) {
            for (int i = properties.size() - 1; i >= 0; i--) {
                SafeConfigBean.PropertyBean property = properties.get(i);
                String name = property.getName();
                List<String> detail = property.getDetail();
                boolean systemProperty = false;
                for (String systemPropertyKey : SystemPropertyKeys.keys) {
                    // The match against SystemPropertyKeys is exact and case-sensitive.
                    if (name.equals(systemPropertyKey)) {
                        systemProperty = true;
                        break;
                    }
                }
                if (systemProperty) {
                    // Turns the config name into a property key, e.g. RO_BUILD_TAGS becomes
                    // ro.build.tags.
                    String propertyKey = name.toLowerCase().replace("_", ".");
                    String systemValue = "";
                    Class<?> protectorClass = ProtectorLoader.getInstance().protectorClass;
                    if (protectorClass != null) {
                        try {
                            systemValue = (String) protectorClass.getMethod("getProperty", String.class)
                                    .invoke(null, propertyKey);
                        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                    boolean checked = false;
                    if (systemValue != null) {
                        // Keeps the entry when the value contains any detail string. E.g. detail
                        // ["x", "y"] with value "ay" matches on "y", and detail becomes ["ay"].
                        for (String s : detail) {
                            if (systemValue.contains(s)) {
                                detail.clear();
                                detail.add(systemValue);
                                checked = true;
                                // The break must follow the change to detail, because moving on
                                // through the list after clearing it could throw
                                // ConcurrentModificationException.
                                break;
                            }
                        }
                    }
                    if (checked) {
                        continue;
                    }
                } else {
                    // Names not in SystemPropertyKeys go to getCustomProperty with the configured
                    // details. A non-empty result replaces them and keeps the entry.
                    List<String> runtimeDetails = new ArrayList<>();
                    Class<?> protectorClass = ProtectorLoader.getInstance().protectorClass;
                    if (protectorClass != null) {
                        try {
                            runtimeDetails = (List<String>) protectorClass
                                    .getMethod("getCustomProperty", Context.class, String.class, List.class)
                                    .invoke(null, context, name, detail);
                        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                    if (runtimeDetails != null && runtimeDetails.size() > 0) {
                        detail.clear();
                        detail.addAll(runtimeDetails);
                        continue;
                    }
                }
                // Reached when nothing matched, including when the protector call failed.
                properties.remove(property);
            }
        }

        List<SafeConfigBean.ExecBean> execs = config.getExec();
        if (execs != null && execs.size() > 0) {
            // An explicit iterator is used so entries can be removed safely while walking forward.
            Iterator<SafeConfigBean.ExecBean> iterator = execs.iterator();
            while (iterator.hasNext()) {
                SafeConfigBean.ExecBean exec = iterator.next();
                String name = exec.getName();
                List<String> detail = exec.getDetail();
                List<String> runtimeDetail = new ArrayList<>();
                Class<?> protectorClass = ProtectorLoader.getInstance().protectorClass;
                if (protectorClass != null) {
                    try {
                        // Only the name is passed. The configured detail is not sent to exec_cus,
                        // and a non-empty result replaces it completely.
                        runtimeDetail = (List<String>) protectorClass.getMethod("exec_cus", Context.class, String.class)
                                .invoke(null, context, name);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
                if (runtimeDetail != null && runtimeDetail.size() > 0) {
                    detail.clear();
                    detail.addAll(runtimeDetail);
                } else {
                    iterator.remove();
                }

            }
        }
        return config;
    }


}
