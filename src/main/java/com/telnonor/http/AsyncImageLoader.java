package com.telnonor.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches bitmaps by URL behind soft references, so an entry can vanish under memory pressure. The
 * downloads fill the cache from worker threads, hence a synchronized map.
 */
public class AsyncImageLoader {
	public Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	private final Handler handler = new Handler();

	public Bitmap loadDrawable(final String imageUrl, final ImageCallback callback) {
		// A cleared reference is removed here and the image is downloaded again.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
			// Read once: the reference may be cleared between two reads.
			Bitmap cached = softReference.get();
			if(cached!=null){
				Log.i("MyDebug", "图片存在缓存中.");
				return cached;
			}else{
				Log.i("MyDebug", "图片已经被回收");
				imageCache.remove(imageUrl);
			} 
		}
		// Returns null at once when a download starts. The bitmap reaches the callback later, on
		// the thread that created this loader's Handler.
		HttpProcess.sExecutorService.submit(new Runnable() {
			public void run() {
				try {
					Log.i("MyDebug", "下载图片..." );
					final Bitmap image = loadImageFromUrl(imageUrl);
					// A failed decode caches and delivers null. The next call sees an empty
					// reference and downloads again.
					imageCache.put(imageUrl, new SoftReference<Bitmap>(image));
					handler.post(new Runnable() {
						public void run() {
							callback.imageLoaded(image);
						}
					});
				} catch (Exception e) {
					Log.e("MyDebug", "", e);
				}
			}
		});
		return null;
	}

	protected Bitmap loadImageFromUrl(String imageUrl) {
		Bitmap bitmap = null;
		try (InputStream in = new URL(imageUrl).openStream()) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Log.e("MyDebug", "", e);
		}
		return bitmap;
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap);
	}

	/**
	 * Recycles every live cached bitmap, so callers must not draw those bitmaps afterwards.
	 */
	public void cleanCache() {
		if (imageCache != null) {
			// Iterating a synchronized map needs its lock.
			synchronized (imageCache) {
				for (Map.Entry<String, SoftReference<Bitmap>> e : imageCache
						.entrySet()) {
					Bitmap drawable = e.getValue().get();
					if (drawable != null) {
						drawable.recycle();
					}
				}

				imageCache.clear();
			}
		}
	}

}
