/*
 * Keeps one process-wide instance that reads and writes typed values in named private
 * SharedPreferences files, picking the getter or putter from the runtime type of the value passed
 * in. The Context given to the first getInstance call is the one every later read and write uses.
 */
package com.wk.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsHelper {
	private Context context;

	/**
	 * volatile lets threads that read the field outside the lock in getInstance see a fully
	 * constructed object.
	 */
	private static volatile PrefsHelper instance = null;

	private static Object lock = new Object();

	private PrefsHelper(Context context) {
		this.context = context;
	}

	/**
	 * Double-checked locking: only the first caller's context is stored, and contexts passed on
	 * later calls are ignored.
	 */
	public static PrefsHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new PrefsHelper(context);
				}
			}
		}
		return instance;
	}

	/**
	 * The type of defaultValue picks the getter, e.g. 0 reads an int and "" reads a String; a
	 * default of any other type, or null, returns null without reading.
	 */
	public Object getValue(String preferences, String key, Object defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(preferences,
				Context.MODE_PRIVATE);
		Object obj =null;
		
		if(defaultValue instanceof String){
		    obj =sp.getString(key, (String) defaultValue);
		}
		else if(defaultValue instanceof Integer){
		    obj =sp.getInt(key, (Integer) defaultValue);
		}
		else if(defaultValue instanceof Boolean){
		    obj =sp.getBoolean(key, (Boolean) defaultValue);
		}
		else if(defaultValue instanceof Float){
		    obj =sp.getFloat(key,(Float) defaultValue);
		}
		else if(defaultValue instanceof Long){
		    obj =sp.getLong(key,(Long) defaultValue);
		}
		return obj;
	}

	public void putValue(String preferences, String key, Object obj) {
		SharedPreferences sp = context.getSharedPreferences(preferences,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		if (obj instanceof String) {
			String value = (String) obj;
			editor.putString(key, value);
		}
		else if (obj instanceof Integer) {
			int value = (Integer) obj;
			editor.putInt(key, value);
		}
		else if (obj instanceof Boolean) {
			boolean value = (Boolean) obj;
			editor.putBoolean(key, value);
		}
		else if (obj instanceof Float) {
			float value = (Float) obj;
			editor.putFloat(key, value);
		}
		else if (obj instanceof Long) {
			long value = (Long) obj;
			editor.putLong(key, value);
		}
		else
		{
			// Values of other types are stored as their toString() text, so reading them back
			// needs a String default.
			String value = obj.toString();
			editor.putString(key, value);
		} 
		// commit writes synchronously and blocks the calling thread until the file is stored.
		editor.commit();
	}
	
}
