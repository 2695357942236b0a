/*
 * Loads the images that widgets draw, either from the packaged assets or from files under the
 * folder that UtilsFile.getPath("default") returns, and keeps decoded results in static maps. The
 * map and car-icon getters pick their source with UtilsVar.cfgVer(), scale to sizes derived from
 * density, and cache under their own keys. getDrawable, getBitmap and getBackground route a name
 * by a fixed rule: empty means the transparent placeholder, '@' or an unset skin means assets, and
 * anything else means files. setSkin and setSkinColor empty _bitmap and _draw so the next lookups
 * decode again, while _maps is emptied only by clear(). A failed load falls back to
 * "images/transparent.png", and an out-of-memory error raises an alert that carries finishHandler.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class AssetsUtil {
	/**
	 * Car icon drawables keyed "car_<color>", filled by getIconCar and emptied whenever the skin
	 * or the skin color changes.
	 */
	public static Map<String, Drawable> _draw = new TreeMap<String, Drawable>();
	/**
	 * Decoded bitmaps keyed by asset or file name, stored only when the caller passes brun as
	 * true; scaleBitmap checks this map so that it never recycles a bitmap that is still cached
	 * here.
	 */
	public static Map<String, Bitmap> _bitmap = new TreeMap<String, Bitmap>();
	/**
	 * Scaled map images keyed "history", "map_<color>" or "trip_<trip>"; skin changes leave this
	 * map alone, so these images stay until clear() is called.
	 */
	public static Map<String, Bitmap> _maps = new TreeMap<String, Bitmap>();
	/**
	 * Substituted for "/skin/" in '$'-prefixed names by drawableAssetFile; an empty value or "0"
	 * selects the "/0/" folder.
	 */
	public static String _skinColor = "";
	/**
	 * An empty value, "000000" or "0" makes name lookups read from assets; any other value makes
	 * them read from files.
	 */
	public static String _skin = "";

	/**
	 * Both name caches are emptied so the next lookup decodes under the new color; the scaled map
	 * images in _maps are kept.
	 */
	public static void setSkinColor(String skinColor){
		_skinColor = skinColor;
		_bitmap.clear();
		_draw.clear();
	}
	public static void setSkin(String skin) {
		_skin = skin;
		_bitmap.clear();
		_draw.clear();
	}

	public static void clear() {
		_draw.clear();
		_bitmap.clear();
		_maps.clear();
	}

	/**
	 * The height from the config only decides, together with the width, whether the default width
	 * applies; the output height is always w*128/58 by integer division. For example, if dip2px
	 * gives 40, then h = 5120/58 = 88.
	 */
	public static synchronized Bitmap getMapHistory(TreeNode info){
		MyApplication appContext = MyApplication.getInstance();
	    String path = info.get("widget.map.config.trip.image");
	    int width = info.getInt("widget.map.config.size.width");
	    int height = info.getInt("widget.map.config.size.height");
	    Bitmap bm = null;
	    if(_maps.get("history") != null) 
	    	return _maps.get("history");
	    int w = 0, h = 0;
	    if(width==0||height==0){
	    	w = DensityUtil.dip2px(appContext, width_def);
	    	h = w * 128/58;
	    }else{
		    w = DensityUtil.dip2px(appContext, width);
		    h = w*128/58;
	    }
	    // brun is false, so the unscaled source is never placed in _bitmap, and scaleBitmap may
	    // therefore recycle it once the scaled copy exists.
	    if(UtilsVar.cfgVer().equals("0.0.0"))
		    bm = bitmapFromAssets(appContext, path, false);
	    else
			bm = bitmapExpFiles(appContext, path, false);
	    if(bm != null){
		    bm = scaleBitmap(bm, w, h);
	    	if(bm!=null) 		    _maps.put("history", bm);
	    }
	    return bm;
	}

	/**
	 * Works like getMapHistory, but the path and the cache key both depend on the vehicle color
	 * from UtilsField.getVeclColor, so each color is loaded and cached once.
	 */
	public static synchronized Bitmap getMapTrack(TreeNode info, TreeNode data) {
		MyApplication appContext = MyApplication.getInstance();
	    String color = UtilsField.getVeclColor(data);
	    String path = info.get("widget.map.config.car." + color);
	    int width = info.getInt("widget.map.config.size.width");
	    int height = info.getInt("widget.map.config.size.height");
	    String key = "map_" + color;
	    Bitmap bm = null;
	    if (_maps.get(key) != null) return _maps.get(key);
	    int w = 0, h = 0;
	    if (width == 0 || height == 0) {
	    	w = DensityUtil.dip2px(appContext, width_def);
	    	h = w * 128/58;
	    } else {
		    w = DensityUtil.dip2px(appContext, width);
		    h = w * 128/58;
	    }
	    if(UtilsVar.cfgVer().equals("0.0.0"))
		    bm = bitmapFromAssets(appContext, path, false);
	    else
			bm = bitmapExpFiles(appContext, path, false);	
	    if(bm != null){
	    	bm = scaleBitmap(bm, w, h);
	    	if(bm!=null) 		   _maps.put(key, bm);
	    }
	    return bm;
	}

	/**
	 * Makes a square image. A zero width uses width_def; otherwise the density-scaled width is
	 * enlarged by 1.5, so dip2px of 40 gives a 60x60 image.
	 */
	public static synchronized Bitmap getMapTrip(TreeNode info, String trip) {
		MyApplication appContext = MyApplication.getInstance();
	    String path = info.get("widget.map.config.trip." + trip);
	    int width = info.getInt("widget.map.config.size.width");
	    Bitmap bm = null;
	    String key = "trip_"+trip;
	    if (_maps.get(key) != null) return _maps.get(key);
	    int w = 0;
	    if(width==0) w = DensityUtil.dip2px(appContext, width_def);
	    else w = (int)(DensityUtil.dip2px(appContext, width) * 1.5F);
	    if(UtilsVar.cfgVer().equals("0.0.0"))
		    bm = bitmapFromAssets(appContext, path, false);
	    else
			bm = bitmapExpFiles(appContext, path, false);
	    if(bm != null){
	    	bm = scaleBitmap(bm, w, w);
	    	if(bm!=null) 		   _maps.put(key, bm);
	    }
	    return bm;
	}

	/**
	 * Returns the unscaled car icon for the vehicle's color, cached in _draw, and returns null
	 * only when no bitmap came back from the loader.
	 */
	public static synchronized Drawable getIconCar(TreeNode info, TreeNode data){
		Context appContext = MyApplication.getInstance();
	    String color = UtilsField.getVeclColor(data);
    	String path = info.get("widget.root.caricon."+color);
    	String key = "car_"+color; 

	    if(_draw.get(key) != null) return _draw.get(key);
		Drawable dr = null;
		Bitmap bm = null;
	    if(UtilsVar.cfgVer().equals("0.0.0"))
	        bm = bitmapFromAssets(appContext, path, false);
	    else
            bm = bitmapExpFiles(appContext, path, false);

	    if(bm != null) {
	    	dr = new BitmapDrawable(appContext.getResources(), bm);
	    	_draw.put(key, dr);
	    }
	    return dr;
	}
	
	/**
	 * Loads a bitmap from the assets; when brun is set the result is cached and a cached hit returns a copy.
	 */
	public static synchronized Bitmap bitmapFromAssetsInternet(Context context, String nameBitmap, boolean brun) {
		Bitmap bmp = null;
		// "transparent" is shorthand for the placeholder asset, so it also caches under the full
		// path.
		if (nameBitmap.equals("transparent")) {
			nameBitmap = "images/transparent.png";
		}
		MyApplication appContext = MyApplication.getInstance();
		if (brun) {
			bmp = _bitmap.get(nameBitmap);
			if (bmp != null) 
				return Bitmap.createBitmap(bmp);
		}
		AssetManager assetMag = appContext.getResources().getAssets();
		try {
			// When the asset cannot be opened, the IOException is logged and null is returned;
			// nothing is cached for that name.
			InputStream inputStream = assetMag.open(nameBitmap);
			bmp = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			if (brun) {
				_bitmap.put(nameBitmap, bmp);
			}
		} catch (IOException e) {
			Log.e("lzhAssetsUtil", nameBitmap);
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			Log.e("lzhAssetsUtil", e.getStackTrace().toString());
			UtilsDialog.showAlert("lang.sys.alert.outofmemory", finishHandler);
		}
		return bmp;
	}
	
	/**
	 * An empty name loads the placeholder. When the load yields null, the placeholder is decoded
	 * straight from assets without caching, and the result is still null only if that decode also
	 * fails.
	 */
	public static synchronized Bitmap bitmapFromAssets(Context context, String nameBitmap, boolean brun) {
		if(nameBitmap.isEmpty()) nameBitmap = "images/transparent.png";
		Bitmap bmp = bitmapFromAssetsInternet(context, nameBitmap, brun);
		if (bmp == null) {
			try {
				InputStream inputStream = context.getResources().getAssets().open("images/transparent.png");
				bmp = BitmapFactory.decodeStream(inputStream);
			} catch (IOException e) {
			} catch (OutOfMemoryError e) {
				UtilsDialog.showAlert("lang.sys.alert.outofmemory", finishHandler);
			}
		} 
		return bmp;
	}
	
	/**
	 * Scaling goes through scaleBitmap, which recycles the unscaled bitmap unless it is held in
	 * _bitmap.
	 */
	public static synchronized Bitmap bitmapFromAssets(Context context, String nameBitmap, int width, int height, boolean brun) {
		Bitmap bmp = bitmapFromAssets(context, nameBitmap, brun);
		return scaleBitmap(bmp, width, height);
	}
	
	/**
	 * Reads the file at getFilePath(name). Unlike bitmapFromAssetsInternet, a cache hit here
	 * returns the cached object itself. When the file cannot be read, the placeholder is decoded
	 * from assets instead, and a result is cached only when brun is set and the result is not
	 * null.
	 */
	public static synchronized Bitmap bitmapExpFiles(Context context, String nameBitmap, boolean brun) {
		Bitmap bitmap = null;
		if(nameBitmap.isEmpty()) nameBitmap = "images/transparent.png";
		Context appContext = MyApplication.getInstance();

		if (brun) {
			bitmap = _bitmap.get(nameBitmap);
			if (bitmap != null) return bitmap;
		}
		try {
			AssetManager assetMag = appContext.getResources().getAssets();
			String filepath = getFilePath(nameBitmap);
			try {
				InputStream inputStream = new FileInputStream(filepath);
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			} catch (IOException e) {
				Log.e("lzhAssetsUtil", nameBitmap);
				e.printStackTrace();
				try {
					InputStream inputStream = assetMag.open("images/transparent.png");
					bitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} catch (OutOfMemoryError e) {
			Log.e("lzhAssetsUtil", nameBitmap);
			e.printStackTrace();
			UtilsDialog.showAlert("lang.sys.alert.outofmemory", finishHandler);
		}
		if(brun && bitmap != null){
			_bitmap.put(nameBitmap, bitmap);
		}
		return bitmap;
	}
	
	/**
	 * The node's own value is used as the image name. Only when that value is empty does a
	 * non-empty "layer.mode" build a layer drawable through DensityUtil.getLayer; otherwise the
	 * method returns null.
	 */
	public static synchronized Drawable getDrawable(Context context, TreeNode info) {
		Context appContext = MyApplication.getInstance();
		String nameDrawable = info.get("");
		if (!nameDrawable.isEmpty())
				return getDrawable(appContext, nameDrawable);
		if(!info.get("layer.mode").isEmpty()) return DensityUtil.getLayer(info.node("layer"));
		return null;
	}

	public static synchronized Drawable getDrawable(Context context, String nameDrawable) {
		return getDrawable(context, nameDrawable, true);
	}

	public static synchronized Drawable getDrawable(Context context, String nameDrawable, boolean brun) {
		if(nameDrawable.isEmpty()) return drawableAssetFile(context, "images/transparent.png", brun);
		if (nameDrawable.charAt(0) == '@')
			return drawableAssetFile(context, nameDrawable.substring(1), brun);
		if (_skin.isEmpty() || _skin.equals("000000") || _skin.equals("0"))
            return drawableAssetFile(context, nameDrawable, brun);
		return drawableExpFiles(context, nameDrawable, brun);
	}
	
	/**
	 * Routes names the same way as the three-argument overload below, but always caches.
	 */
	public static synchronized Bitmap getBitmap(Context context, String nameBitmap) {
		if(nameBitmap.isEmpty()) return bitmapFromAssets(context, "images/transparent.png", true);
		if (nameBitmap.charAt(0) == '@')
			return bitmapFromAssets(context, nameBitmap.substring(1), true);
		if (_skin.isEmpty() || _skin.equals("000000") || _skin.equals("0"))
            return bitmapFromAssets(context, nameBitmap, true);
		return bitmapExpFiles(context, nameBitmap, true);
	}

	public static synchronized Bitmap getBitmap(Context context,
			String nameBitmap, boolean brun) {
		if(nameBitmap.isEmpty()) return bitmapFromAssets(context, "images/transparent.png", brun);
		if (nameBitmap.charAt(0) == '@')
			return bitmapFromAssets(context, nameBitmap.substring(1), brun);
		if (_skin.isEmpty() || _skin.equals("000000") || _skin.equals("0"))
            return bitmapFromAssets(context, nameBitmap, brun);
		return bitmapExpFiles(context, nameBitmap, brun);
	}

	/**
	 * Routes names like getDrawable but never caches, so each call decodes a fresh bitmap.
	 */
	public static synchronized Drawable getBackground(Context context, String nameDrawable) {
		if(nameDrawable.isEmpty()) return drawableAssetFile(context, "images/transparent.png", false);
		if (nameDrawable.charAt(0) == '@')
			return drawableAssetFile(context, nameDrawable.substring(1), false);
		if (_skin.isEmpty() || _skin.equals("000000") || _skin.equals("0"))
            return drawableAssetFile(context, nameDrawable, false);
		return drawableExpFiles(context, nameDrawable, false);
	}

	private static String getFilePath(String nameDrawable) {
		// The name is appended with no separator added, so a call with "images/x.png" reads the
		// path from getPath("default") followed directly by "images/x.png".
		return UtilsFile.getPath("default") + nameDrawable;
	}

	// to read images from assets
	public static synchronized Drawable drawableAssetFile(Context context,
			String nameDrawable, boolean brun) {
		Bitmap bm = null;
		// For '$' names, "/skin/" becomes the color folder and the '$' is dropped. For example,
		// "$/skin/a/b.png" with color "3" first tries "/3/a/b.png". bitmapFromAssetsInternet
		// returns null on failure, which lets the code fall back to "/0/a/b.png".
		if (nameDrawable.startsWith("$")) {
			if(!_skinColor.isEmpty() && !_skinColor.equals("0")){ // define as a skin file,"$/skin/a/b/c.png" 
				bm = bitmapFromAssetsInternet(context, nameDrawable.replace("/skin/", "/"+_skinColor+"/").substring(1), brun); 
				if(bm==null) bm = bitmapFromAssets(context, nameDrawable.replace("/skin/", "/0/").substring(1), brun);
			}
			else
				bm = bitmapFromAssets(context, nameDrawable.replace("/skin/", "/0/").substring(1), brun);
		}else
			bm = bitmapFromAssets(context, nameDrawable, brun);
		Drawable drawable = null;
		if (bm != null) {
			drawable = new BitmapDrawable(context.getResources(), bm);
		}
		return drawable;
	}
	

	// to read images from files
	public static synchronized Drawable drawableExpFiles(Context context,
			String nameDrawable, boolean brun) {
		// The file loader already substitutes the placeholder for a missing file, so the asset
		// placeholder here is used only after an out-of-memory failure.
		Bitmap bm = bitmapExpFiles(context, nameDrawable, brun);
		if (bm != null) {
			return new BitmapDrawable(context.getResources(), bm);
		} else {
			return drawableAssetFile(context, "images/transparent.png", true);
		}
	}
	
	/**
	 * Rotates the bitmap by degree around its center and recycles the original when a new one was made; returns it unchanged when degree is 0 or bitmap is null.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degree){
	    if(degree == 0 || bitmap == null) return bitmap;
		Matrix matrix = new Matrix();
		// Rotation is about the center, and filtering is on for smoother edges.
		matrix.setRotate(degree, bitmap.getWidth()/2, bitmap.getHeight()/2);
		Bitmap tempBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// The source is recycled unless the rotation hands back the same object, so callers
		// must use only the returned bitmap.
		if(tempBitmap != bitmap) bitmap.recycle();
		return tempBitmap;
	}

	// Zoom bitmap after loading bigger one
	private static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
		if (origin == null) return null;
		int height = origin.getHeight();
		int width = origin.getWidth();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
				false);
		// createBitmap may hand back the original when no scaling is needed; a cached original
		// stays for later lookups
		if (newBM != origin && !origin.isRecycled() && !_bitmap.containsValue(origin)) {
			origin.recycle();
		}
		return newBM;
	}

	/**
	 * Width in dip used when the configured map width is zero.
	 */
	final static int width_def = 20;
    final static int map_sacl = 10;

    /**
     * Runs on the main looper. It is handed to UtilsDialog.showAlert after an out-of-memory error,
     * and any message it receives finishes MainActivity._mainAct.
     */
    static Handler finishHandler = new Handler(Looper.getMainLooper()){
      	 @Override
          public void handleMessage(Message msg) {
         	MainActivity._mainAct.finish();
         }
    };
}
