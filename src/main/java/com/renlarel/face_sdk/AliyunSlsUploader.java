/*
 * Posts one log line to a web-tracking URL, running as a Runnable, meant for a background thread.
 * The URL is built from the config's code (the endpoint), the project as a subdomain and the
 * logstore. The content goes out as the only entry of the __logs__ array. The response code is
 * read but not checked, and any exception is printed and dropped.
 */
package com.renlarel.face_sdk;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends one tracking event to the log service named by sls_config (endpoint, project, logstore)
 * through its web-tracking endpoint. A failed send is dropped.
 */
public class AliyunSlsUploader implements Runnable {
    public final ErrorInfo config;
    public final String project;
    public final String content;
    public final String logstore;
    public final Object callback;

    public AliyunSlsUploader(ErrorInfo config, String project, String content, String logstore, Object callback) {
        this.config = config;
        this.project = project;
        this.content = content;
        this.logstore = logstore;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            String endpoint = config.code.replaceFirst("^https?://", "");
            URL url = new URL("https://" + project + "." + endpoint + "/logstores/" + logstore + "/track");
            JSONObject body = new JSONObject();
            JSONObject log = new JSONObject();
            log.put("content", content);
            body.put("__logs__", new JSONArray().put(log));
            connection = (HttpURLConnection) url.openConnection();
            // Both the connect and the read timeout use the shared RequestManager.timeoutMs.
            connection.setConnectTimeout(RequestManager.timeoutMs);
            connection.setReadTimeout(RequestManager.timeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("x-log-apiversion", "0.6.0");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Reading the response code makes the request complete; its value is discarded.
            connection.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // Runs whether the send succeeded or failed, once a connection was opened.
                connection.disconnect();
            }
        }
    }
}
