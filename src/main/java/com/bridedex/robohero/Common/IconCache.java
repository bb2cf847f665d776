/*
 * Holds bitmaps by string key in insertion order; once more than MAX_CACHE_NUMBER are stored, it
 * drops and recycles the oldest ten.
 */
package com.bridedex.robohero.Common;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public class IconCache {
    public static int MAX_CACHE_NUMBER = 35;
    LinkedHashMap<String,Bitmap> cache = new LinkedHashMap<>();
    public void putMap(String key,Bitmap bitmap){
        cache.put(key,bitmap);
        // Example: the 36th put removes the ten earliest inserted keys, leaving 26. Re-putting an
        // existing key keeps its old position.
        if(cache.size() > MAX_CACHE_NUMBER){
            // evict the oldest entries
            for(int i = 0 ; i < 10 ; i++){
                Map.Entry<String,Bitmap> entry = cache.entrySet().iterator().next();
                Bitmap del = entry.getValue();
                cache.remove(entry.getKey());
                del.recycle();
            }
            System.gc();
        }
    }
    public boolean hasMap(String key){
        return cache.containsKey(key);
    }
    public Bitmap getMap(String key){
        if(cache.containsKey(key))
            return cache.get(key);
        else
            return null;
    }
}
