/*
 * Reports whether the device has at least one network in the connected state, asking the system
 * connectivity service afresh on each call.
 */
package com.cynoria.guru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Checks whether any network connection is up
 */
public class ConnectionDetector {
	
	/**
	 * Used only to look up the connectivity service on each check.
	 */
	private Context context;
	
	public ConnectionDetector(Context context){
        this.context = context;
    }
 
	/**Checking for all possible internet providers**/
	public boolean isConnectingToInternet(){
		ConnectivityManager connectivity = 
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		  // From API 21 on, each network from getAllNetworks is checked; earlier releases use the
		  // older getAllNetworkInfo array instead.
		  if (android.os.Build.VERSION.SDK_INT > 20 ) {
			Network[] networks = connectivity.getAllNetworks();
			for (Network network : networks) {
				NetworkInfo networkInfo = connectivity.getNetworkInfo(network);
				if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED))
					return true;
			}
	      } else { 
	          if (connectivity != null) { 
	              NetworkInfo[] info = connectivity.getAllNetworkInfo(); 
	              if (info != null) 
	                  for (int i = 0; i < info.length; i++) 
	                      if (info[i].getState() == NetworkInfo.State.CONNECTED)
	                      {
	                          return true;
	                      }
	          }
	      }
		  // Reached when no network is connected, including when the list of networks is empty.
		  return false;
	}
 
}
