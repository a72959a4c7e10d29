/*
 * Adds request headers to the image loader's network connections: when a display request passes a
 * Map as its extra, each entry becomes a header on the connection the base downloader opened.
 */
package com.cynoria.guru;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * The image loader's downloader: a network image is asked for with the headers that a display
 * request hands on through extraForDownloader (the Referer). Other schemes (assets://, file://,
 * drawable://) load as the base downloader loads them.
 */
public class CustomImageDownloader extends BaseImageDownloader {

	public CustomImageDownloader(Context context) {
		super(context);
	}

	@Override
	protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
		HttpURLConnection connection = super.createConnection(url, extra);
		// An extra that is not a Map, including null, leaves the connection as the base class made
		// it; String.valueOf below turns a null key or value into the text "null".
		if (extra instanceof Map) {
			for (Map.Entry<?, ?> header : ((Map<?, ?>) extra).entrySet()) {
				connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
			}
		}
		return connection;
	}
}
