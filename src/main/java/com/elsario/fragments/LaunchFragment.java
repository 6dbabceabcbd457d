/*
 * Launch screen that, each time its view is created, checks for an active network connection and
 * then for Google Play Services. When both pass, it waits 1.5 seconds and then either starts an
 * automatic sign-in with the stored number and pin or asks MainActivity to show the login screen.
 * When the network check fails, it shows a non-cancelable alert whose left button reruns the
 * checks and whose right button opens the Wi-Fi settings. When Play Services are missing, it shows
 * the library's error dialog, and dismissing that dialog finishes the activity.
 */
package com.elsario.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elsario.AsyncedServerResponses;
import com.elsario.CustomAlert;
import com.elsario.DataStorage;
import com.elsario.MainActivity;
import com.elsario.kaliviapackage.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LaunchFragment extends Fragment{
	private final static String TAG = "com.autotaxi";
	
	Context mainContext;
	MainActivity mainActivity;
	
	DataStorage dataStorage;
	
	/**
	 * onAttach later overwrites all three fields with the attached context and a new DataStorage,
	 * so the no-argument constructor also works when the system recreates the fragment.
	 */
	public LaunchFragment(Context context, DataStorage dataStorage){
		mainContext = context;
		mainActivity = (MainActivity) mainContext;
		
		this.dataStorage = dataStorage;
	}

	public LaunchFragment(){}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mainContext = context;
		mainActivity = (MainActivity) mainContext;
		dataStorage = new DataStorage(context);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.launchscreen, container, false);

		// The checks run before the layout is returned, so the launch screen stays visible while
		// the timer or the dialogs are pending.
		initiateOperations();
		
		return rootView;
	}
	
	private void initiateOperations(){
		if(areResourcesAvailable()){
			switchToNextFragment();
		}
	}
	
	private void switchToNextFragment(){
		// The tick interval equals the total time, so this acts as a single 1500 ms delay, and
		// only onFinish does any work.
		CountDownTimer countDownTimer = new CountDownTimer(1500, 1500) {

			@Override
			public void onTick(long millisUntilFinished) {
				//nothing to do
			}
			
			@Override
			public void onFinish() {
				String number = dataStorage.getData("number");
		        String userpin = dataStorage.getData("userpin");
				
		        // Both stored values must differ from the string "empty" for automatic sign-in; if
		        // either equals it, the login fragment is shown instead.
		        if(!number.equals("empty") && !userpin.equals("empty")){
		           String url = "https://backend.example/develop/" + "scripts/elsario2/register.php?" + "action=register2&" + "number=" + number
			    						     + "&" + "userpin=" + Uri.encode(userpin) + "&" + "version=" + mainActivity.getAppVersion();
		           
		           // The server reply is handled by AsyncedServerResponses under the "autoSignIn"
		           // tag; this branch does not switch fragments itself.
		           new AsyncedServerResponses(mainContext, "autoSignIn").execute(url);
		        }else{
		           mainActivity.whichFragmentToDisplay("LOGIN");    	
		        }				
			}
		};
		countDownTimer.start();
	}
	
	/**
	 * this function checks if google play services are available and if there is 
	 * internet connection.
	 * @return true if both are available
	 */
	private boolean areResourcesAvailable(){
		boolean areAvailable;
		
		// The network is checked first, so the Play Services dialog can appear only when a
		// connection exists; each failure path shows its own dialog.
		if(isNetworkAvailable()){
			if(areGooglePlayServicesAvailable()){				
				areAvailable = true;
			}else{
				areAvailable = false;
			}
		}else{
			useInternetAlert();
			areAvailable = false;
		}
		
		return areAvailable;
	}
	
	/**
	 * this function checks for available internet connection.
	 * @return boolean
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager  = (ConnectivityManager) mainContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo(); 
	    // getActiveNetworkInfo returns null when no network is active, which counts as
	    // unavailable.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected(); 
	}
	
	/**
	 * this function informs the user about the unavailable internet connection
	 */
	private void useInternetAlert(){
		final CustomAlert internetAlert = new CustomAlert(mainContext);
		
		internetAlert.tvAlert.setText(getString(R.string.launch_no_internet));
		internetAlert.etAlert.setVisibility(View.GONE);
		internetAlert.btLeft.setText(getString(R.string.no_internet_enter));
		internetAlert.btRight.setText(getString(R.string.no_internet_settings));
		
		
		// The alert cannot be cancelled, so the user must pick one of the two buttons to proceed.
		internetAlert.dialog.setCancelable(false);
		 
		internetAlert.btLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Close the alert and run the checks again
				internetAlert.dialog.dismiss();
				// Retrying reruns the whole check chain, and it creates a fresh alert if the
				// device is still offline.
				initiateOperations();
			}
		});
		
		internetAlert.btRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Go to Internet settings of the phone
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
	}
	
	/**
	 * 
	 * @return true if the google play services are available.
	 * Otherwise shows the error dialog and returns false.
	 */
	private boolean areGooglePlayServicesAvailable(){
		boolean areAvailable;
		
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		final int code = apiAvailability.isGooglePlayServicesAvailable(mainContext);
		

		if(code == ConnectionResult.SUCCESS) {
			Log.d(TAG, "Google Play Services available.");  
			areAvailable = true;
		}else{
			Log.d(TAG, "Google Play Services unavailable. Prompting user for download...");
			// The request code 1 goes to the library's resolution activity, which the error dialog
			// can launch to install or update Play Services.
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, 
					mainActivity, 1);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Because the dialog cannot be cancelled, any dismissal through its button
					// ends the activity, and the app does not continue without Play Services.
					mainActivity.finish();
				}
			});
			dialog.setCancelable(false);
			dialog.show();
			areAvailable = false;
		}
		
		return areAvailable;
	}
	
}
