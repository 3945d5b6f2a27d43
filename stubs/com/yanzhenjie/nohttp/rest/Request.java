/*
 * Stand-in for NoHttp's com.yanzhenjie.nohttp.rest.Request: NoHttp 1.1.x is not served by any
 * registry reachable here. Holds headers, form fields and files, and performs the request over
 * HttpURLConnection: GET puts the fields in the query; POST sends them url-encoded, or as
 * multipart/form-data when a file was added.
 * When the system property family.locator.server is set (e.g. http://127.0.0.1:8080), it takes
 * the place of the scheme, host and port of the URL; the path and query are kept.
 */
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Each execute() makes exactly one attempt and ignores the retry count from NoHttp.initialize,
 * unlike NoHttp, which retries failed requests. A status of 400 or more is still a response: its
 * body is read from the error stream, an empty array is used when there is none, and parseResponse
 * gets that body.
 */
public abstract class Request<T> {

    private final String url;
    private final RequestMethod method;
    private final List<String[]> headers = new ArrayList<>();
    private final List<String[]> params = new ArrayList<>();
    private final List<Object[]> files = new ArrayList<>();
    private Object cancelSign;

    protected Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    protected abstract T parseResponse(byte[] body);

    public void addHeader(String key, String value) {
        headers.add(new String[]{key, value});
    }

    /** A null value leaves the field out of the request. */
    public void add(String key, String value) {
        if (value != null) {
            params.add(new String[]{key, value});
        }
    }

    public void add(String key, int value) {
        add(key, String.valueOf(value));
    }

    public void add(String key, long value) {
        add(key, String.valueOf(value));
    }

    public void add(String key, double value) {
        add(key, String.valueOf(value));
    }

    public void add(String key, boolean value) {
        add(key, String.valueOf(value));
    }

    public void add(String key, File file) {
        files.add(new Object[]{key, file});
    }

    public void setCancelSign(Object sign) {
        cancelSign = sign;
    }

    public Object getCancelSign() {
        return cancelSign;
    }

    Response<T> execute() throws IOException {
        StringBuilder query = new StringBuilder();
        for (String[] param : params) {
            if (query.length() > 0) query.append('&');
            query.append(URLEncoder.encode(param[0], "UTF-8")).append('=').append(URLEncoder.encode(param[1], "UTF-8"));
        }
        String target = url;
        if (method == RequestMethod.GET && query.length() > 0) {
            target += (url.indexOf('?') < 0 ? "?" : url.endsWith("?") ? "" : "&") + query;
        }
        URL address = new URL(target);
        String server = System.getProperty("family.locator.server");
        if (server != null) {
            address = new URL(server + address.getFile());
        }
        HttpURLConnection connection = (HttpURLConnection) address.openConnection();
        try {
            connection.setConnectTimeout(NoHttp.getConnectionTimeout());
            connection.setReadTimeout(NoHttp.getReadTimeout());
            connection.setRequestMethod(method.name());
            for (String[] header : headers) {
                connection.addRequestProperty(header[0], header[1]);
            }
            if (method == RequestMethod.POST) {
                byte[] body;
                if (files.isEmpty()) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    body = query.toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    String boundary = "NoHttpFormBoundary" + System.nanoTime();
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    body = multipart(boundary);
                }
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            Logger.d(method + " " + address + " -> " + code);
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response<>(code, parseResponse(in == null ? new byte[0] : readAll(in)));
        } finally {
            connection.disconnect();
        }
    }

    private byte[] multipart(String boundary) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] param : params) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param[0]
                    + "\"\r\n\r\n" + param[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        for (Object[] part : files) {
            File file = (File) part[1];
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part[0]
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            body.write(readAll(new FileInputStream(file)));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
