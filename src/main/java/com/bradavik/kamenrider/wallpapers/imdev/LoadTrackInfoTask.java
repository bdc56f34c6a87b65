/*
 * Turns a stream URI into station statistics. The status page next to the stream is fetched, its
 * HTML tags are stripped, and the seven comma-separated fields become a LoadedAudio. The
 * LoadedAudio holds the song title and six integer counters. Any network, status or parse failure
 * is thrown out of load.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station status from its server's status page, "/7.html" beside the
 * stream, whose body is "current listeners,status,peak listeners,max listeners,unique
 * listeners,bitrate,song title".
 */
public class LoadTrackInfoTask extends TrackInfoTask<String> {

    public LoadTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    LoadedAudio load(String streamUri) throws Exception {
        Uri uri = Uri.parse(streamUri);
        URL url = new URL(uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connect and each read wait up to 10 s, and a timeout throws out of load.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Status pages answer browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        StringBuilder page = new StringBuilder();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Reading stops once the task is cancelled, and the partial page is then parsed as it
            // stands.
            for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                page.append(line);
            }
            reader.close();
        } finally {
            connection.disconnect();
        }
        // "<body>5,1,10,100,7,128,Artist, Song</body>" gives seven fields, the last being "Artist,
        // Song"; the limit of 7 keeps commas inside the title.
        String[] values = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            throw new IOException("Not a status page");
        }
        LoadedAudio loadedAudio = new LoadedAudio(values[6].trim(), null);
        // Integer.parseInt throws NumberFormatException on a non-numeric field, which load passes
        // up.
        loadedAudio.currentListeners = Integer.parseInt(values[0].trim());
        loadedAudio.status = Integer.parseInt(values[1].trim());
        loadedAudio.peakListeners = Integer.parseInt(values[2].trim());
        loadedAudio.maxListeners = Integer.parseInt(values[3].trim());
        loadedAudio.uniqueListeners = Integer.parseInt(values[4].trim());
        loadedAudio.bitrate = Integer.parseInt(values[5].trim());
        return loadedAudio;
    }
}
