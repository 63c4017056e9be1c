/*
 * Hands out one shared AvEngine and one shared AvScanFileFactory. Each is created by reflection on
 * first request and cached in a static field. Both getters are synchronized on the class, so
 * concurrent first calls create only one instance of each. A reflection failure becomes an
 * AvException with the matching error type and leaves the field null, so a later call tries again.
 */
package com.ralsavo.antivirus.sdk.av;

import com.ralsavo.antivirus.sdk.util.SDKConfig;

public final class AvModule {
	
	private AvModule() {
	}
	
	private static AvEngine avEngine;

	public static synchronized AvEngine getAvEngine() throws AvException {
		if (avEngine == null) {
			Class<?> c = null;
			try {
				// SDKConfig.configSet picks the engine class. The raw Android, mallist and test
				// sets load AndroidAvEngine, and the Linux and Windows sets load DesktopAvEngine.
				if ((SDKConfig.configSet == SDKConfig.ConfigSet.ForAndroidRaw)
						|| (SDKConfig.configSet == SDKConfig.ConfigSet.ForAndroidMallist)
						|| (SDKConfig.configSet == SDKConfig.ConfigSet.ForTestCase)) {
					c = Class.forName("com.ralsavo.antivirus.sdk.av.impl.AndroidAvEngine");
				}else if ((SDKConfig.configSet == SDKConfig.ConfigSet.ForLinux)
						|| (SDKConfig.configSet == SDKConfig.ConfigSet.ForWindows)) {
					c = Class.forName("com.ralsavo.antivirus.sdk.av.impl.DesktopAvEngine");
				}
				avEngine = (AvEngine) c.newInstance();
			}catch(ClassNotFoundException e){
				throw new AvException(AvErrorType.AV_ENGINE_INIT_FAILURE, e);
			}catch(IllegalAccessException e){
				throw new AvException(AvErrorType.AV_ENGINE_INIT_FAILURE, e);
			} catch (InstantiationException e) {
				throw new AvException(AvErrorType.AV_ENGINE_INIT_FAILURE, e);
			}
		}
		return avEngine;
	}
	
	/**
	 * This field is cached separately from avEngine, so either object can be created without the
	 * other.
	 */
	private static AvScanFileFactory avFileFactory;

	public static synchronized AvScanFileFactory getAvScanFileFactory() throws AvException {
		if(avFileFactory == null){
			try {
				Class<?> clazz = 
						Class.forName("com.ralsavo.antivirus.sdk.av.impl.DefaultAvScanFileFactory");
				avFileFactory = AvScanFileFactory.class.cast(clazz.newInstance());
			}catch(ClassNotFoundException e){
				throw new AvException(AvErrorType.AV_SCAN_FILE_FACTORY_INIT_FAILURE, e);
			}catch(IllegalAccessException e){
				throw new AvException(AvErrorType.AV_SCAN_FILE_FACTORY_INIT_FAILURE, e);
			} catch (InstantiationException e) {
				throw new AvException(AvErrorType.AV_SCAN_FILE_FACTORY_INIT_FAILURE, e);
			}
		}
		return avFileFactory;
	}

}
