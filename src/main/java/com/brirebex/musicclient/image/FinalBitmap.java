package com.brirebex.musicclient.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.image.core.BitmapDisplayConfig;
import com.brirebex.musicclient.image.core.LruMemoryCache;
import com.brirebex.musicclient.image.core.Utils;
import com.brirebex.musicclient.image.display.Displayer;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads images by URL into views, with a memory cache keyed by URL and a disk cache in
 * SDPATH_DORESO_IMAGE. Every URL is fetched through MRadarRestClient.mapUrl. The registered
 * Displayers are told of every image shown and every load that failed.
 */
public class FinalBitmap {
	private static final String TAG = "FinalBitmap";

	private final LruMemoryCache<String, Bitmap> mMemoryCache;
	private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<String, Displayer> mDisplayers = new LinkedHashMap<String, Displayer>();

	public FinalBitmap(int memoryCacheSize) {
		mExecutor.allowCoreThreadTimeOut(true);
		mMemoryCache = new LruMemoryCache<String, Bitmap>(memoryCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return Utils.getBitmapSize(value);
			}
		};
	}

	/** Registers a displayer under tag; a second one under the same tag replaces the first. */
	public void addDisplayer(Displayer displayer, String tag) {
		synchronized (mDisplayers) {
			mDisplayers.put(tag, displayer);
		}
	}

	/**
	 * Shows the image at url in target: as its image for an ImageView, as its background for other
	 * views. From memory at once when cached there, else loaded on a worker thread (from disk, then
	 * from the network) and shown on the main thread unless the view has been given another URL
	 * meanwhile. diskCache: also keep the image on disk (artwork); avatars and icons stay in memory
	 * only. A null or empty url leaves the view as it is.
	 */
	public void display(final View target, final String url, final boolean diskCache) {
		if (target == null) {
			return;
		}
		target.setTag(R.id.finalbitmap_url, url);
		if (TextUtils.isEmpty(url)) {
			return;
		}
		final BitmapDisplayConfig config = new BitmapDisplayConfig(diskCache);
		Bitmap cached = mMemoryCache.get(url);
		if (cached != null) {
			show(target, cached, config);
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url, diskCache);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							addToMemoryCache(url, bitmap);
						}
						if (!url.equals(target.getTag(R.id.finalbitmap_url))) {
							return;
						}
						if (bitmap != null) {
							show(target, bitmap, config);
						} else {
							for (Displayer d : displayers()) {
								d.loadFailDisplay(target, null);
							}
						}
					}
				});
			}
		});
	}

	/** The image cached under key, in memory or on disk; null when neither has it. */
	public Bitmap getBitmapFromCache(String key) {
		if (key == null) {
			return null;
		}
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap == null) {
			File file = diskFile(key);
			if (file.isFile()) {
				bitmap = decodeFile(file);
				if (bitmap != null) {
					addToMemoryCache(key, bitmap);
				}
			}
		}
		return bitmap;
	}

	public void addToMemoryCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public void clearMemoryCache() {
		mMemoryCache.evictAll();
	}

	private List<Displayer> displayers() {
		synchronized (mDisplayers) {
			return new ArrayList<Displayer>(mDisplayers.values());
		}
	}

	@SuppressWarnings("deprecation")
	private void show(View target, Bitmap bitmap, BitmapDisplayConfig config) {
		if (target instanceof ImageView) {
			((ImageView) target).setImageBitmap(bitmap);
		} else {
			target.setBackgroundDrawable(new BitmapDrawable(target.getResources(), bitmap));
		}
		for (Displayer d : displayers()) {
			d.loadCompletedisplay(target, bitmap, config);
		}
	}

	private Bitmap load(String url, boolean diskCache) {
		File file = diskFile(url);
		if (file.isFile()) {
			Bitmap bitmap = decodeFile(file);
			if (bitmap != null) {
				return bitmap;
			}
		}
		byte[] data = download(url);
		if (data == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap != null && diskCache) {
			try {
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(data);
				} finally {
					out.close();
				}
			} catch (Exception e) {
				Logger.e(TAG, "cannot cache " + url + ": " + e);
				file.delete();
			}
		}
		return bitmap;
	}

	/** Reads the file whole and decodes the bytes; null when it cannot be read or decoded. */
	private static Bitmap decodeFile(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] data = readAll(in);
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static byte[] download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(MRadarRestClient.mapUrl(url)).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Logger.e(TAG, "cannot load " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** The disk cache file of a URL: its md5 in SDPATH_DORESO_IMAGE. */
	private static File diskFile(String url) {
		String name;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			name = sb.toString();
		} catch (Exception e) {
			name = String.valueOf(url.hashCode());
		}
		return new File(MRadar.SDPath.SDPATH_DORESO_IMAGE, name);
	}
}
