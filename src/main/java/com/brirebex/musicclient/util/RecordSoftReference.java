/*
 * Keeps drawables decoded from raw resources in one process-wide LRU cache, bounded in bytes and
 * keyed by resource id. getbitmapDrawable returns the cached entry or decodes the resource, wraps
 * it in a BitmapDrawable and caches it. If decoding runs out of memory, it empties this cache and
 * the app's bitmap memory cache and returns null.
 */
package com.brirebex.musicclient.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.image.core.LruMemoryCache;
import com.brirebex.musicclient.image.core.Utils;

import java.io.InputStream;

public class RecordSoftReference {
	
	private static RecordSoftReference rsr;
	
	/**
	 * Byte budget of 8% of the memory class in megabytes; a memory class of 64 gives round(0.08 ×
	 * 64 × 1048576) = 5368709 bytes.
	 */
	private int memorySize = Math.round(0.08f * AppMRadar.getInstance().getMemoryClass() * 1024 * 1024);
	
	private LruMemoryCache<Integer, Drawable> cache = new LruMemoryCache<Integer, Drawable>(memorySize) {
		@Override
		protected int sizeOf(Integer key, Drawable value) {
			// Entries are weighed by their bitmap's byte size; only BitmapDrawables are put in, so
			// the cast holds.
			return Utils.getBitmapSize(((BitmapDrawable) value).getBitmap());
		}
	};
	
	private RecordSoftReference(){
		
	}
	public static RecordSoftReference getInstance(){
		if(rsr == null)
			rsr = new RecordSoftReference();
		return rsr;
	}
	
	private void addCacheBitmap(Drawable drawable, Integer id) {
    	if (cache != null) {
			// An entry already cached for the id is kept.
			if (cache.get(id) == null) {
				cache.put(id, drawable);
			}
		}
	}
	
	/**
     * 清除缓存图片
     */
    private void cleanCache(){
    	if (cache != null) {
			cache.evictAll();
		}
    }
	
	@SuppressWarnings("resource")
	public Drawable getbitmapDrawable(int id, Context context){
		
		Drawable bitmap = null;
		if(cache.get(id) != null){
			bitmap = cache.get(id);
			return bitmap;
		}
		
		if(bitmap ==  null){
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				InputStream in = context.getResources().openRawResource(id);
				Bitmap pic = BitmapFactory.decodeStream(in, null, opt);
				in.close();
				bitmap = new BitmapDrawable(pic);
			} catch (OutOfMemoryError e) {
				System.gc();   
				System.runFinalization();   
				AppMRadar.getInstance().getFinalBitmap().clearMemoryCache();
				clear();
				Logger.e("OOM", "OOOMMMMM");
		    }catch (Exception e) {
		    	e.printStackTrace();
			}
			if(bitmap != null){
				addCacheBitmap(bitmap, id);
			}
		}
		
		return bitmap;
	}
	
	private void clear(){
		cleanCache();
		System.gc();   
		System.runFinalization();   
	}

}
