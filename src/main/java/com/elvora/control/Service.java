package com.elvora.control;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import com.elvora.control.core.ControlStub;
import com.elvora.control.core.DeviceManager;
import com.elvora.control.core.IrBlasterBinder;
import com.elvora.control.core.KeyNames;
import com.elvora.control.core.QSApp;
import com.elvora.control.core.QuickSetService;
import com.elvora.control.core.SetupBinder;
import com.elvora.filelog.FileLogger;
import com.elvora.quickset.online.GetSoftwareVersionResponse;
import com.elvora.quickset.online.VersionApi;

import java.util.Timer;

/**
 * The bound service: starts the engine, the blaster, the device manager and the setup and control
 * binders, and hands a client the binder its intent action names.
 */
public class Service extends android.app.Service {

	public static String versionName = "";
	public static int versionCode = 0;

	/** IR database type the engine starts on (1: "qs_" files). */
	private static final int DATABASE_TYPE = 1;
	/** How long the service keeps its own binding while the engine starts. */
	private static final long INTERNAL_BINDING_MS = 30000;

	private static IrBlasterBinder blaster = null;

	FileLogger logger = null;
	IBinder boundBinder = null;
	QuickSetService controller = null;
	private DeviceManager deviceManager = null;
	private SetupBinder setup = null;
	private ControlStub control = null;
	private ServiceBindingListener bindingListener = null;
	private final Timer timer = new Timer();

	public static IrBlasterBinder getBlaster() {
		return blaster;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		logger = FileLogger.getOrCreate(this);
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (Exception e) {
			logger.logException(e);
		}

		controller = QuickSetService.create(getApplicationContext(), QuickSetService.MODE_PRIMARY, DATABASE_TYPE, QSApp.getKeys());
		KeyNames.loadTables(this);
		blaster = new IrBlasterBinder(this);
		deviceManager = new DeviceManager(this, blaster, controller);
		controller.setCallback(deviceManager);
		blaster.setCallback(deviceManager);
		setup = new SetupBinder(deviceManager, blaster, QuickSetService.MODE_PRIMARY, DATABASE_TYPE, QSApp.getKeys());
		control = new ControlStub(deviceManager, blaster);
		deviceManager.initialize();

		new ServiceWorkerThread(this).start();
		bindingListener = new ServiceBindingListener(this);
		bindService(new Intent(IControl.class.getName()).setPackage(getPackageName()), bindingListener, Context.BIND_AUTO_CREATE);
		timer.schedule(new ServiceTimerTask(this), INTERNAL_BINDING_MS);
		new Thread(this::checkForUpdate).start();
	}

	/** The binder for the intent's action: the client interface's class name. */
	@Override
	public IBinder onBind(Intent intent) {
		String action = intent.getAction();
		if (IQuickSet.class.getName().equals(action)) {
			return controller;
		} else if (ISetup.class.getName().equals(action)) {
			return setup;
		} else if (IControl.class.getName().equals(action)) {
			return control;
		} else if (IBlaster.class.getName().equals(action)) {
			return blaster;
		}
		return null;
	}

	final void unbindControlService() {
		if (bindingListener != null) {
			unbindService(bindingListener);
			bindingListener = null;
			boundBinder = null;
		}
	}

	/** Asks the online service for the newest version and announces a newer one. */
	private void checkForUpdate() {
		GetSoftwareVersionResponse latest = VersionApi.fetchSoftwareVersion(QSApp.getActivationUrl(), getPackageName());
		if (latest != null && latest.versionCode > versionCode) {
			QSApp.getHandler().post(new UpdateNotifier(this, latest.versionName));
		}
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		unbindControlService();
		deviceManager.shutdown();
		blaster.disconnectBlasters();
		QSApp.shutdown();
		super.onDestroy();
	}
}
