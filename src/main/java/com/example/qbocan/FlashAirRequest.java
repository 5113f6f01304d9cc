/*
 * Talks to a FlashAir card's CGI over plain HTTP with no shared state: getString reads a whole GET
 * reply as UTF-8 text, and upload posts one file as a single-part multipart/form-data body. Both
 * turn any I/O failure into a result value (empty string or false), so callers test the result
 * instead of catching.
 */
package com.example.qbocan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// FlashAir (Wi-Fi SD card) の CGI へ HTTP で要求を送る
public class FlashAirRequest {

    // GET を送り、カードの応答を文字列で返す。接続できない時は空文字列
    public static String getString(String command) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(command).openConnection();
            InputStream is = con.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // Chunks of up to 1024 bytes are collected until read reports end of stream.
            while ((len = is.read(buf)) > 0) {
                bytes.write(buf, 0, len);
            }
            is.close();
            return bytes.toString("UTF-8");
        } catch (IOException error) {
            // A failed connection gives the same empty string as an empty reply, so callers cannot
            // tell them apart.
            return "";
        }
    }

    // ファイルを multipart/form-data で POST し、カードが受け取ったかを返す
    public static boolean upload(String uploadUrl, String fileName, byte[] data) {
        // The time suffix makes the boundary differ between uploads; the closing delimiter must
        // repeat it with two trailing dashes.
        String boundary = "FlashAirBoundary" + System.currentTimeMillis();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(uploadUrl).openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream os = con.getOutputStream();
            os.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            os.write(data);
            os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            os.close();
            // Reading the status completes the request; only 200 counts as received.
            return con.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException error) {
            return false;
        }
    }
}
