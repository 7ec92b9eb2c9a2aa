/*
 * Wraps one native video-mode call and loads its JNI library when the class initializes.
 */
package com.mediatek.tvout;

import android.util.Log;

public class TvOutVw {

	public TvOutVw(){
		;
	}
    static final public String TAG="TvOutVw";
    public native boolean disableVideoMode(boolean enable);

	static {
		Log.e(TAG, "load libmtktvout_vw_jni.so");
		// If loading fails, UnsatisfiedLinkError aborts class initialization.
		System.loadLibrary("mtktvout_vw_jni");
	}

}
