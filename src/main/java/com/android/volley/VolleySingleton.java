/*
 * Keeps one process-wide Volley request queue, created on the first synchronized getInstance call;
 * later calls ignore their Context and reuse that queue.
 */
package com.android.volley;

import android.content.Context;

import com.android.volley.toolbox.Volley;

/**
 * 应用内共用的Volley请求队列
 */
public class VolleySingleton {

	private static VolleySingleton instance;

	private RequestQueue requestQueue;

	private VolleySingleton(Context ctx) {
		// The application context keeps the long-lived queue from holding the caller's Activity.
		requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
	}

	public static synchronized VolleySingleton getInstance(Context ctx) {
		if (instance == null) {
			instance = new VolleySingleton(ctx);
		}
		return instance;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		requestQueue.add(req);
	}
}
