/*
 * Hands any broadcast it receives to MiletixService.checkConnectivity for the service given at
 * construction. The intent itself is never read, so registration alone decides when it fires.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miletix.satprep.MiletixService;

/**
 * Rechecks the service's network flag on every connectivity change.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
	
	final MiletixService service;
	
	public ConnectivityReceiver(MiletixService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		MiletixService.checkConnectivity(this.service);
	}
}
