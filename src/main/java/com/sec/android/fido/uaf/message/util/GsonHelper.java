package com.sec.android.fido.uaf.message.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The one Gson instance that the UAF messages share to read and write their JSON.
 */
public final class GsonHelper {
	private static final Gson sGson = new Gson();

	public static Gson getGson() {
		return sGson;
	}

	public static String toJson(Object object) {
		return sGson.toJson(object);
	}

	public static <T> T fromJson(String json, Class<T> classOfT) {
		return sGson.fromJson(json, classOfT);
	}

	public static <T> T fromJson(String json, Type typeOfT) {
		return sGson.fromJson(json, typeOfT);
	}

	private GsonHelper() {
	}
}
