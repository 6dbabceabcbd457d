/*
 * Shows the info screen with a language-specific image, a back button that calls the activity's
 * onBackPressed, and a button that opens the license dialog. The host comes from the constructor
 * or from onAttach, and every listener uses the rootView stored in onCreateView.
 */
package com.elsario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.elsario.LicenseAgreement;
import com.elsario.MainActivity;
import com.elsario.kaliviapackage.R;

public class InfoFragment extends Fragment {
	View rootView;
	
	Context mainContext;
	MainActivity mainActivity;

	/**
	 * onAttach later overwrites these with the context the fragment is attached to.
	 */
	public InfoFragment(Context context){
		mainContext = context;
		mainActivity = (MainActivity) mainContext;
	}

	/**
	 * The framework recreates fragments through a no-argument constructor, and the host then comes
	 * only from onAttach.
	 */
	public InfoFragment(){}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mainContext = context;
		mainActivity = (MainActivity) mainContext;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.infoscreen, container, false);

		setInfoBackground();
		setBackButtonListener();

		setAgreementButtonListener();

		return rootView;
	}
	
	public void setBackButtonListener() {
		ImageButton btBack = (ImageButton) rootView.findViewById(R.id.bt_back);
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.onBackPressed();
			}
		});
	}
	
	/**
	 * LicenseAgreement builds the dialog; only its accept button is wired here, to dismiss it.
	 */
	private void showLicenseAgreement(){
		final LicenseAgreement licenseAgreement = new LicenseAgreement(mainContext);
		
		licenseAgreement.btAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				licenseAgreement.dialog.dismiss();	
			}
		});
	}

	private void setAgreementButtonListener() {
		Button btAgreement = (Button) rootView.findViewById(R.id.btAgreement);

		btAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLicenseAgreement();
			}
		});
	}
		
	private void setInfoBackground(){
		ImageView ivInfo = (ImageView) rootView.findViewById(R.id.ivInfo);
		
		// The name is the prefix followed by the system language, so each language needs its own
		// drawable; getIdentifier returns 0 when none matches.
		String imageName = "infoxoros_" + MainActivity.getSystemLanguage();
		Log.d("com.autotaxi", "Image name: " + imageName);

		int resID = getResources().getIdentifier(imageName, "drawable", mainActivity.getPackageName());

		ivInfo.setImageResource(resID);
	}

}
