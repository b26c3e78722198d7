/*
 * Contract for logic that runs inside an Android Service, which passes in the service and asks it
 * for a binder and for lifecycle events.
 */
package com.sysabex.common.service;

import android.app.Service;
import android.os.IBinder;

public interface IHubService 
{		
	  void start(Service service);
	  IBinder getBinder();
	  void notifyTimeChanged();
	  void destroy();
}
