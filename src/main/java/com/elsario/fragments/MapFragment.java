/*
 * Shows the signed-in user's map as a web page. onCreateView reads the stored number and pin and
 * builds the page URL from them, the agent string and the system language. It loads that URL into
 * a WebView with JavaScript, DOM storage and a script bridge, and a cover image stays over the
 * view until 1.5 seconds after a page finishes loading. onActivityCreated builds the drawer and
 * registers for push messages with the same credentials, and the bridge lets the page select a
 * drawer entry.
 */
package com.elsario.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsario.DataStorage;
import com.elsario.MainActivity;
import com.elsario.MyWebViewClient;
import com.elsario.drawer.TheDrawer;
import com.elsario.kaliviapackage.R;
import com.elsario.push.PushRegistrator;

public class MapFragment extends Fragment {
	public View rootView;
	public WebView wvMap;
	public String mapUrl = "";
	String number = "";
	String pin = "";
	
	TextView tvLogo;
	ImageButton btMenu;
	ImageButton btInfo;
	
	Context mainContext;
	MainActivity mainActivity;
	TheDrawer theDrawer;
	DataStorage dataStorage;


	PushRegistrator pushRegistrator;

    /**
     * Keeps the given storage only until onAttach, which creates a new DataStorage.
     */
    public MapFragment(Context context, DataStorage dataStorage){
        this.mainContext = context;
        mainActivity = (MainActivity) mainContext;
        this.dataStorage = dataStorage;
    }

    public MapFragment(){}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to MainActivity, and the fragment stores itself in the activity's
        // mapFragment field.
        this.mainContext = context;
        mainActivity = (MainActivity) mainContext;
        mainActivity.mapFragment = this;
        this.dataStorage = new DataStorage(context);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        rootView = inflater.inflate(R.layout.mapscreen, container, false);

        setMapCoverBackground();

        tvLogo = (TextView) rootView.findViewById(R.id.tvTitle);
        tvLogo.setText(getString(R.string.app_name));
        
        // Read on every view creation; the getters return these values.
        number = dataStorage.getData("number");
        pin = dataStorage.getData("userpin");

        // The number is inserted as stored, while the pin goes through Uri.encode, so a pin "a b"
        // becomes "a%20b".
        String urlSuffix = "?number="+number+"&userpin="+Uri.encode(pin)+"&agent="+mainContext.getString(R.string.agent)+"&language="+MainActivity.getSystemLanguage();
        mapUrl = "https://backend.example/develop/scripts/elsario2/client/map/"+urlSuffix;
        Log.e("com.autotaxi", mapUrl.replace("&userpin="+Uri.encode(pin), "&userpin=***"));

        loadWebView();
		
        setMenuButtonListener();
        setInfoButtonListener();
        setWebviewLoadListener();
        
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// The drawer is built once per fragment instance and reused after the view is recreated;
    	// the menu button and the script bridge both need it.
    	if (theDrawer == null)
    		theDrawer = new TheDrawer(mainContext);
   
    	initiatePushNotifications();
    }


    private void initiatePushNotifications() {
        // Registers once per instance, and only when both stored values are non-null.
        if ( pushRegistrator == null && (number != null && pin != null)) {
            pushRegistrator = new PushRegistrator(mainContext);
            pushRegistrator.registerPushNotifications(number, pin);
        }
    }


	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebView(){
		
		wvMap = (WebView) rootView.findViewById(R.id.webview);
		setGeolocationPreferences(wvMap);
		wvMap.getSettings().setLoadWithOverviewMode(true);
		wvMap.getSettings().setUseWideViewPort(true);
        wvMap.getSettings().setDomStorageEnabled(true);
        // Page scripts reach this object under the name "AndroidFunction".
        wvMap.addJavascriptInterface(new MyJavaScriptInterface(mainContext), "AndroidFunction");
        wvMap.getSettings().setJavaScriptEnabled(true);
		// setWebviewLoadListener later installs its own WebViewClient in place of this one,
		// because a WebView keeps only the latest client.
		wvMap.setWebViewClient(new MyWebViewClient());
		wvMap.loadUrl(mapUrl);
	}
	

	// Lets the map page switch the selected drawer menu entry
	public class MyJavaScriptInterface {
		Context mContext;

	    MyJavaScriptInterface(Context c) {
	        mContext = c;
	    }

		@JavascriptInterface
	    public void changeMenu(String menuToShow) {
	    	// A non-numeric argument is ignored; the parsed index serves both as a child position
	    	// and as an adapter position.
	    	final int whichOne;
	    	try {
	    		whichOne = Integer.parseInt(menuToShow);
	    	} catch (NumberFormatException e) {
	    		return;
	    	}
	    	
	    	// The page calls this on the web view's own thread; the drawer's views change on the main one.
	    	mainActivity.runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			// getChildAt counts only the child views that currently exist, and returns
	    			// null for an index outside them.
	    			theDrawer.newSelectedView = theDrawer.mDrawerList.getChildAt(whichOne);
	    			theDrawer.mDrawerList.performItemClick(theDrawer.newSelectedView, 
	    					whichOne, theDrawer.mDrawerList.getAdapter().getItemId(whichOne));
	    		}
	    	});
	    }
	}


	public void setGeolocationPreferences(WebView webView){
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Grants geolocation to every requesting origin without a prompt, and asks the
				// WebView not to remember the grant.
				callback.invoke(origin, true, false);
			}
		});
	}

	// Hides the cover image shortly after the page has finished loading
	public void setWebviewLoadListener(){
		wvMap.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView webView, String url) {

				// The interval equals the duration, so onTick does no work and onFinish runs once,
				// 1500 ms later; this happens after every finished page, and the visibility check
				// in dismissCoverIfOpen turns repeat calls into no-ops.
				new CountDownTimer(1500, 1500){

					@Override
					public void onTick(long millisUntilFinished) {}

					@Override
					public void onFinish() {
						dismissCoverIfOpen();
					}
				}.start();
			}
		});
	}

	public void dismissCoverIfOpen(){
		ImageView imageView = (ImageView) rootView.findViewById(R.id.cover);

		// The cover is looked up again each time; the slide-out animation starts before the view
		// is set to GONE.
		if (imageView.getVisibility() == View.VISIBLE){
			Animation animHide = AnimationUtils.loadAnimation(mainContext, R.anim.slide_out_bottom);
			imageView.startAnimation(animHide);
			imageView.setVisibility(View.GONE);
		}
	}


    private void setMenuButtonListener(){
    	btMenu = (ImageButton) rootView.findViewById(R.id.bt_menu);
    	btMenu.setOnClickListener(new OnClickListener() {
    		
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				// Depends on theDrawer, which onActivityCreated creates.
				theDrawer.drawer.openDrawer(Gravity.START);
			}
		});
    }

    
    private void setInfoButtonListener(){
    	btInfo = (ImageButton) rootView.findViewById(R.id.bt_info);
    	btInfo.setOnClickListener(new OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				mainActivity.whichFragmentToDisplay("INFO");
			}
		});
    }


	private void setMapCoverBackground(){
		ImageView imageView = (ImageView) rootView.findViewById(R.id.cover);
		// Same lookup as the help image, with a "welcome_" name; if no drawable matches, the id is
		// 0.
		String imageName = "welcome_"+MainActivity.getSystemLanguage();
		Log.d("com.autotaxi", "Image name: "+imageName);
		int resID = getResources().getIdentifier(imageName, "drawable", mainActivity.getPackageName());
		imageView.setImageResource(resID);
	}

	public String getNumber() {
		return number;
	}

	public String getPin() {
		return pin;
	}
}
