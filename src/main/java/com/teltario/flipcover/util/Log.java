/*
 * Thin wrapper over android.util.Log in which every call is gated by the public, mutable LOG_FLAG.
 * Any exception thrown while logging is swallowed, so logging never passes errors to the caller.
 */
package com.teltario.flipcover.util;

public final class Log {
	/**
	 * Setting this to false silences all levels at once, since each method checks it before
	 * logging.
	 */
	public static boolean LOG_FLAG = true;

	public static final void e(String tag, String msg){
		try{
			if( LOG_FLAG ) android.util.Log.e(tag, msg);
		}catch(Exception e){
			
		}
	}
	
	public static final void e(String cls, Exception e){
		try{
			if( LOG_FLAG ) android.util.Log.e(cls, "", e);
		}catch(Exception e1){
			
		}
	}
	
	public static final void e(String cls, String content, Exception e){
		try{
			if( LOG_FLAG ) android.util.Log.e(cls, content, e);
		}catch(Exception e1){
			
		}
	}
	
	public static final void d(String tag,String msg){
		try{
			if( LOG_FLAG ) android.util.Log.d(tag, msg);
		}catch(Exception e){
			
		}
	}	
	public static final void v(String tag,String msg){
		try{
			if( LOG_FLAG ) android.util.Log.v(tag, msg);
		}catch(Exception e){
			
		}
	}
	
	public static final void i(String tag, String msg){
		try{
			if( LOG_FLAG ) android.util.Log.i(tag, msg);
		}catch(Exception e){
			
		}
	}
	public static final void w(String tag, String msg){
		try{
			if( LOG_FLAG ) android.util.Log.w(tag, msg);
		}catch(Exception e){
			
		}
	}

}
