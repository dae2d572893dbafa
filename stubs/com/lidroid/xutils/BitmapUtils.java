// Stand-in for xUtils 2's BitmapUtils (not served by any registry): shows the default image, then loads the
// image at the URL with HttpURLConnection on a background thread and shows it on the main looper if it
// decodes. No cache.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtils {

	private int defaultLoadingImage;

	public BitmapUtils(Context context) {
	}

	public BitmapUtils configDefaultLoadingImage(int resId) {
		defaultLoadingImage = resId;
		return this;
	}

	public void display(final ImageView container, final String uri) {
		if (defaultLoadingImage != 0) {
			container.setImageResource(defaultLoadingImage);
		}
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				try {
					// Only what java.net.URL can open is loaded here, whereas xUtils 2 also loads
					// local file paths and assets; after any failure the loading image simply
					// stays.
					HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
					conn.setConnectTimeout(15 * 1000);
					conn.setReadTimeout(15 * 1000);
					InputStream in = conn.getInputStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					return;
				}
				if (bitmap != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							container.setImageBitmap(bitmap);
						}
					});
				}
			}
		}, "BitmapUtils");
		thread.setDaemon(true);
		thread.start();
	}
}
