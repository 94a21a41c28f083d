/*
 * Opens a connection for the URL, rejects status codes from 400 up, and reads the body line by
 * line as UTF-8; any exception becomes a null return, and the connection is disconnected in every
 * case.
 */
package com.zaltedex.dishari.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP GET of JSON text. Callers run it off the main thread; it returns the
 * body, or null when the request fails or the server answers with an error status.
 */
public class HttpHandler {

    public String httpGet(String reqUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(reqUrl).openConnection();
            conn.setRequestMethod("GET");
            // getResponseCode sends the request; 4xx and 5xx statuses return null before any body
            // is read.
            if (conn.getResponseCode() >= 400) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line endings, so each line gets '\n' back; a body of {} comes
                    // back as "{}\n".
                    sb.append(line).append('\n');
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
