/*
 * Runs a short background thread that checks, up to three times, whether the current key may use
 * the abroad map. run only queues three main-looper messages, at 0, 30 and 60 seconds. Each
 * message hands one shared runnable to ep.a().a. That runnable asks a j request for its result. A
 * non-null result with d false, a request error not matched as a network failure, or a third
 * attempt with no answer all disable the helper, show a notice and report an exception. The
 * attempt counter and the finished flag are static, so every instance shares them, and
 * constructing or interrupting any instance resets both.
 */
package com.autonavi.amap.mapbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amap.api.mapcore.util.ds;
import com.amap.api.mapcore.util.ep;
import com.amap.api.mapcore.util.eq;
import com.amap.api.mapcore.util.ft;
import com.amap.api.mapcore.util.hd;
import com.amap.api.mapcore.util.j;
import com.amap.api.maps.AMapException;

import java.lang.ref.WeakReference;

/**
 * 授权海外图鉴权失败降级
 */
public class AuthAbroadTask extends Thread {

	private static int counter = 0;                                     //心跳请求的次数计数
	private static int MAX_AUTH_COUNT = 3;                              //最大心跳作业数
	private static long AUTH_PERIOD = 30000L;                           //心跳周期 30s
	private static final String GLOBAL_AUTH_URL = "/kds/cap/basemap";         //海外图授权URL

	/**
	 * Weak references, so a pending check does not keep the helper or context alive. If either has
	 * been collected by the time the runnable is first built, it is built without it.
	 */
	private WeakReference<AMapMapBoxHelper> mapMapBoxHelperReference;
	private WeakReference<Context> authProContextReference = null;
	private MyProAuthRunnable proAuthRunnable = null;
	private Handler authHandler;


	/**
	 * Once true, queued messages and later runs return at once. Nothing in the task clears it
	 * except resetState.
	 */
	private static boolean isProAuthFinish = false;


	public AuthAbroadTask(Context context, AMapMapBoxHelper aMapMapBoxHelper){
		// Bound to the main looper, so handleMessage runs on the main thread. It builds the
		// runnable on the first message and reuses it, so the j request it creates is also reused
		// across attempts.
		this.authHandler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(isProAuthFinish){
					return;
				}
				if(proAuthRunnable == null){
					proAuthRunnable = new MyProAuthRunnable(mapMapBoxHelperReference == null ? null : mapMapBoxHelperReference.get(),
							authProContextReference == null ? null : authProContextReference.get());
				}
				ep.a().a(proAuthRunnable);
			}
		};
		if(context!=null){
			this.authProContextReference = new WeakReference<>(context);
		}
		if(aMapMapBoxHelper != null){
			this.mapMapBoxHelperReference = new WeakReference<>(aMapMapBoxHelper);
		}
		resetState();
	}

	/**
	 * Static, so calling it restarts the attempt count for all instances, not just this one.
	 */
	public static void resetState() {
		counter = 0;
		isProAuthFinish = false;
	}
	
	@Override
	public void run() {
		try{
			authForPro();
		} catch (Throwable throwable) {
			hd.c(throwable, "AMapDelegateImpGLSurfaceView", "mVerfy");
			throwable.printStackTrace();
		}
	}

	private void authForPro(){
		if(!isProAuthFinish){
			for(int i=0;i < MAX_AUTH_COUNT;i++){
				// Delays are i times the period, giving 0, 30000 and 60000 ms for the three
				// attempts.
				this.authHandler.sendEmptyMessageDelayed(0,i*AUTH_PERIOD);
			}
		}
	}
	
    @Override
	public void interrupt() {
        mapMapBoxHelperReference = null;
		authProContextReference = null;
		if (this.authHandler != null){
			this.authHandler.removeCallbacksAndMessages(null);
		}
		this.authHandler = null;
		this.proAuthRunnable = null;
		resetState();
		super.interrupt();
	}
	
	
	static class MyProAuthRunnable implements Runnable{
    	private WeakReference<AMapMapBoxHelper> aMapMapBoxHelperWeakReference = null;
		private WeakReference<Context> contextReference = null;
		private j authRequest;

		public MyProAuthRunnable(AMapMapBoxHelper aMapMapBoxHelper, Context context){
    		this.aMapMapBoxHelperWeakReference = new WeakReference<>(aMapMapBoxHelper);
    		if(context != null){
				contextReference = new WeakReference<>(context);
			}

		}
		@Override
		public void run() {
			try{
				// Counted before the finished check, so each delivered message adds one even after
				// the outcome is known.
				counter += 1;
				if(isProAuthFinish){
					return;
				}
				if(authRequest == null && contextReference != null && contextReference.get() != null ){
					authRequest = new j(contextReference.get(), "", GLOBAL_AUTH_URL, false);
				}

				if(authRequest != null){
					try{
						// Any non-null result ends the check. Only a result whose d is false
						// disables the map.
						j.a result = (j.a)authRequest.getData();
						if(result != null){
							if(!result.d){
								defaultPauseMap();
							}
							isProAuthFinish = true;
							return;
						}
					}catch(ft ftE){
						// Only these two error messages are treated as network trouble, leaving
						// the check open for the next attempt. Any other ft error counts as a
						// final failure.
						if("http或socket连接失败 - ConnectionException".equals(ftE.a()) || "IO 操作异常 - IOException".equals(ftE.a())){
							//网络原因
						}else{
							defaultPauseMap();
							isProAuthFinish  = true;
							return;
						}
					}
				}
				
				// With three attempts, the third run that reaches this point without an answer
				// disables the map. For example, two network errors and then a third gives counter
				// 3.
				if(counter >= MAX_AUTH_COUNT){
					isProAuthFinish  = true;
					defaultPauseMap();
				}
			} catch (Throwable e) {
				hd.c(e, "authForPro", "loadConfigData_uploadException");
			}
		}
		
		/**
		 * Does nothing if the helper has been collected. Otherwise it marks auth as failed,
		 * disables the helper, shows the notice through ds.a with the context if still present,
		 * and passes the exception to eq.a.
		 */
		private void defaultPauseMap(){
			if(aMapMapBoxHelperWeakReference != null && aMapMapBoxHelperWeakReference.get() != null){
				AMapMapBoxHelper aMapMapBoxHelper = aMapMapBoxHelperWeakReference.get();
				if(aMapMapBoxHelper != null){
					aMapMapBoxHelper.setMapAuthFailed();
					aMapMapBoxHelper.setEnable(false);
					ds.a(contextReference == null ? null : contextReference.get(), "鉴权失败，当前key没有海外图的使用权限，海外图相关内容，将不会呈现！");
					eq.a(new AMapException("海外鉴权失败"));
				}
			}
		}
	};

}
