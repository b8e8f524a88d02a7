/*
 * Bound service that, when created, starts location updates, a WorkerThread and an app update
 * check. Location is requested every five minutes in network-first mode. Clients that bind get a
 * NetServiceBinder whose getService returns this instance. Location and the worker are stopped on
 * destroy.
 */
package com.dradatra.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.baidu.location.LocationClientOption;
import com.dradatra.SelfMobileCheck.R;
import com.dradatra.global.G;
import com.dradatra.location.BaiduLocation;
import com.dradatra.updateapp.UpdateApp;

public class NetService extends Service {

	/**
	 * 1000*60*5 = 300000 ms, used as the location scan span.
	 */
	private static final int RefreshTime = 1000 * 60 * 5;
	public static  double m_lo=0.0;
	public static  double m_la=0.0;
	private NetService mService;
	private NetServiceBinder mBinder;
	private BaiduLocation mBaiduLocation = null;
	private WorkerThread work = null;
	private UpdateApp updateapp =null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		mService = this;
		mBinder = new NetServiceBinder(mService);
		LocationClientOption bLocationOption = new LocationClientOption();
		bLocationOption.setScanSpan(RefreshTime);
		// Coordinates are requested in the "bd09ll" system.
		bLocationOption.setCoorType("bd09ll");
		// Network positioning is preferred over GPS.
		bLocationOption.setPriority(LocationClientOption.NetWorkFirst);
		mBaiduLocation = new BaiduLocation(mService.getApplicationContext(),bLocationOption);
		mBaiduLocation.start();

		work = new WorkerThread(mService);
		work.start();
		
		//检测升级
		String MODULENAME=getString(R.string.app_MODULENAME);
        String appStoragePath =G.STORAGEPATH;
        String VersionID=G.getVersionID(this);
        // The query carries the module name from resources and the installed version from
        // G.getVersionID.
        String appUrl = "http://" + G.RequestAddress + "/webservice/requestnewversion.aspx?modulename="
		           + MODULENAME + "&versionid=" + VersionID;
        // The last argument is passed as null.
        updateapp=new UpdateApp(mService,appUrl,appStoragePath,null);
        updateapp.startUpdate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// All the work starts in onCreate, so further start commands add nothing; the system does
		// not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mBaiduLocation != null) {
			mBaiduLocation.stop();
		}
		if(work!=null)
		{
			work.stop();
		}
	}

	public interface IService {

		Service getService();
	}

	/**
	 * Hands bound clients the Service given at construction, which onCreate sets to this instance.
	 */
	class NetServiceBinder extends Binder implements IService {
		private Service mSve;

		public NetServiceBinder(Service s) {
			mSve = s;
		}

		@Override
		public Service getService() {
			return mSve;
		}
	}
}
