package com.weather.live.today.channel.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking GET helper; call it off the main thread, since it opens the connection and reads the
 * whole body synchronously.
 */
public class HttpFetcher {


    /**
     * Returns the body with line breaks removed, or null when the URL is malformed, the connection
     * or the read fails or the server answers with an error status.
     */
    public String fetch(String urlStr) {
        HttpURLConnection httpcon = null;

        InputStream inputStream = null;

        String resultString = null;

        try {

            URL url = new URL(UrlBuilder.resolve(urlStr));
            httpcon = (HttpURLConnection) url.openConnection();

            httpcon.setRequestMethod("GET");
            httpcon.connect();


            inputStream = httpcon.getInputStream();
            resultString = readStream(inputStream);
            Log.d("response", resultString);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            // A connection is disconnected even when no stream was opened.
            if (httpcon != null) {
                try {
                    httpcon.disconnect();
                    if (inputStream != null) inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return resultString;
    }


    private String readStream(InputStream is) throws Exception {
        BufferedReader bReader = null;
        // available() is only a capacity hint for the builder; the loop reads until end of stream
        // regardless.
        StringBuilder stringBuilder = new StringBuilder(is.available());
        try {
            String inputLine;
            bReader = new BufferedReader(new InputStreamReader(is));
            // readLine drops line terminators, so multi-line bodies are joined into one line.
            while ((inputLine = bReader.readLine()) != null) {
                stringBuilder.append(inputLine);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A body cut short is not returned as if whole; fetch then returns null.
            throw e;
        } finally {
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringBuilder.toString();
    }

}
