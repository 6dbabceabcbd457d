/*
 * Drives a registration and sign-in screen built around a phone number and an email address. Each
 * edit to the name, number or mail field runs a regular expression and stores the result in one of
 * three flags, and checkIfButtonShouldEnable redraws the two action buttons from those flags. A
 * button tap builds a GET URL from the trimmed, URL-encoded fields plus the country prefix, passes
 * it to AsyncedServerResponses and records the request kind in phase. The public analyzeResponse
 * methods take the server's reply for that phase: a sign-up reply of "1" opens a code dialog that
 * sends the second request, and an accepted reply stores number and pin and switches to the map.
 */
package com.elsario.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsario.AsyncedServerResponses;
import com.elsario.CountryAdapter;
import com.elsario.CustomAlert;
import com.elsario.DataStorage;
import com.elsario.KeyboardManagement;
import com.elsario.LicenseAgreement;
import com.elsario.MainActivity;
import com.elsario.kaliviapackage.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class LoginFragment extends Fragment {
	private static final String TAG = "com.autotaxi";
	public View rootView;
	public String phase = "";
	
	ImageButton btCountries;
	/**
	 * Country calling code without the plus sign, placed in front of the typed number in every
	 * request; setPrefix replaces it.
	 */
	public String prefix = "30";
	
	private Animation animShow, animHide;
	
	/**
	 * Two runs of 3 to 20 letters from any script (\p{L}), separated by at least one whitespace,
	 * with optional whitespace at either end; a first word of two letters fails.
	 */
	private Pattern namePattern = Pattern.compile("^\\s{0,}\\p{L}{3,20}\\s{1,}\\p{L}{3,20}\\s{0,}$");
	/**
	 * Used with matches(), so the whole input must be 5 to 15 digits or hyphens; "12-34" passes
	 * with five characters, while "1234" fails.
	 */
	private Pattern numberPattern = Pattern.compile("^[0-9-]{5,15}");
	private Pattern mailPattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
	/**
	 * All three flags start false, so both buttons stay disabled until each field has been edited
	 * into a matching value.
	 */
	private boolean isNameValid = false;
	private boolean isNumberValid = false;
	private boolean isMailValid = false;
	
	Context mainContext;
	/**
	 * Static, so it is shared by every instance, and each constructor call or attach overwrites
	 * it.
	 */
	static MainActivity mainActivity;
	Button btEggrafi;
	Button btEisodos;
	EditText etName;
	EditText etNumber;
	EditText etMail;
	String number = "";
	String serverPin = "";
	
	Button btHelp;
	DataStorage dataStorage;

    /**
     * Keeps the given storage only until onAttach, which sets the same fields again and creates a
     * new DataStorage.
     */
    public LoginFragment(Context context, DataStorage dataStorage){
        this.mainContext = context;
        this.dataStorage = dataStorage;
        mainActivity = (MainActivity) context;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor; onAttach then
     * supplies the context and storage.
     */
    public LoginFragment(){}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to MainActivity, so attaching to any other activity throws
        // ClassCastException; the fragment then stores itself in the activity's loginFragment
        // field.
        this.mainContext = context;
        this.dataStorage = new DataStorage(context);
        mainActivity = (MainActivity) context;
        mainActivity.loginFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        rootView = inflater.inflate(R.layout.loginscreen, container, false);
        
        TextView tvLogo = (TextView) rootView.findViewById(R.id.tv_logo);
        tvLogo.setText(getString(R.string.app_name));
        
        etName = (EditText) rootView.findViewById(R.id.et_alert);
        etNumber = (EditText) rootView.findViewById(R.id.editText2);
        etMail = (EditText) rootView.findViewById(R.id.editText3);
        
        // The order matters: the field views are looked up first, and both buttons are assigned
        // here before any text watcher can call checkIfButtonShouldEnable, which dereferences
        // them.
        initAnimation();
        setHelpScreen();
        setHelpListener();
        setEggrafiListener();
        setEisodosListener();
        setCountriesListener();

        setRegExListener(etName, namePattern);
        setRegExListener(etNumber, numberPattern);
        setRegExListener(etMail, mailPattern);

        // A new license dialog is built each time the view is created, including after recreation.
        showLicenseAgreement();
        
        return rootView;
    }

	
	// Validates the field against its pattern on every change and updates the buttons
	private void setRegExListener(final EditText et, final Pattern pattern){
		et.addTextChangedListener(new TextWatcher() {
			
			private boolean isValid(CharSequence input){
				return pattern.matcher(input).matches();
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The branch is chosen by object identity, so this works only with the three
				// Pattern fields passed in onCreateView; any other pattern changes no flag but
				// still redraws the buttons.
				if (pattern == namePattern){
					isNameValid = isValid(s.toString());
				} else if (pattern == numberPattern){
					isNumberValid = isValid(s.toString());
				} else if (pattern == mailPattern){
					isMailValid = isValid(s.toString());
				}
				
				Log.e("Info Validation ", isNameValid+"//"+isNumberValid+"//"+isMailValid);
				checkIfButtonShouldEnable();
			}
		});
	}
	
	/**
	 * Sign-up needs all three flags, while sign-in needs only number and mail; the disabled look
	 * uses the edit-text drawable and grey text.
	 */
	public void checkIfButtonShouldEnable(){
		if (isNameValid && isNumberValid && isMailValid){
			btEggrafi.setBackgroundResource(R.drawable.loginbuttonpressed);
			btEggrafi.setTextColor(Color.WHITE);
			btEggrafi.setEnabled(true);
		} else {
			btEggrafi.setBackgroundResource(R.drawable.edit_text_design);
			btEggrafi.setTextColor(Color.parseColor("#c2c2c2"));
			btEggrafi.setEnabled(false);
		}
		
		if (isNumberValid && isMailValid){
			btEisodos.setBackgroundResource(R.drawable.loginbuttonpressed);
			btEisodos.setTextColor(Color.WHITE);
			btEisodos.setEnabled(true);
		} else {
			btEisodos.setBackgroundResource(R.drawable.edit_text_design);
			btEisodos.setTextColor(Color.parseColor("#c2c2c2"));
			btEisodos.setEnabled(false);
		}
	}
	
	
	private void signUp(){
		String name = transformToTrimmedEncoded(etName);
		// Kept in a field because phase two and the response handlers store it later; with prefix
		// "30" and input " 12345 " it becomes "3012345".
		number = prefix + transformToTrimmedEncoded(etNumber);
		String mail = transformToTrimmedEncoded(etMail);
		// Name, number and mail are already encoded, but the agent string from resources is
		// inserted as it is.
		String url = "https://backend.example/develop/scripts/elsario2/register.php?action=register1&number="+number+"&email="+mail+"&agent="+mainContext.getString(R.string.agent)+"&name="+name;
		Log.e(TAG, "signUp1 " + url);
		new AsyncedServerResponses(mainContext,"signUp1").execute(url);
		phase = "signUp1";
	}
	
	private void signIn(){
		// Same number rule as signUp, without the name; the app version is sent as well.
		number = prefix + transformToTrimmedEncoded(etNumber);
		String mail = transformToTrimmedEncoded(etMail);

		String url = "https://backend.example/develop/scripts/elsario2/register.php?action=loginmanual&number="+number+"&email="+mail+"&agent="+mainContext.getString(R.string.agent)+"&version="+mainActivity.getAppVersion();
		Log.e(TAG, "signIn " + url);
		new AsyncedServerResponses(mainContext,"signIn").execute(url);
		phase = "signIn";
	}
	
	/**
	 * Uses the number set by the preceding signUp; the parameter is the code typed in the
	 * verification dialog, not the serverPin field.
	 */
	private void startSignUpPhaseTwo(String serverPin){
		String url = "https://backend.example/develop/scripts/elsario2/register.php?action=register2&number="+number+"&userpin="+serverPin+"&agent="+mainContext.getString(R.string.agent)+"&version="+mainActivity.getAppVersion();
		// The code is masked only where the exact "&userpin=" plus value appears in the URL.
		Log.e(TAG, "signUp2 " + url.replace("&userpin="+serverPin, "&userpin=***"));
		new AsyncedServerResponses(mainContext,"signUp2").execute(url);
		phase = "signUp2";
	}
	
	
	/**
	 * Trims and then URL-encodes as UTF-8, so inner spaces become "+" and "@" becomes "%40"; if
	 * the encoding throws, the result is an empty string.
	 */
	private String transformToTrimmedEncoded(EditText input){
		String output = "";
		try {
			output = URLEncoder.encode(input.getText().toString().trim(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return output;
	}


    // An empty response means the sign-in was rejected, otherwise it is the user pin
    public void analyzeResponseSignIn(String response){
        // A switch on a null string throws NullPointerException.
        switch (response){
            case "":
                useErrorAlert(getString(R.string.signin_wrong_data));
                break;

            default:
                // Any non-empty reply is stored as the pin, together with the number built in
                // signIn.
                dataStorage.saveData("number", number);
                dataStorage.saveData("userpin", response);
                mainActivity.whichFragmentToDisplay("MAP");
                break;
        }
    }
	
	public void analyzeResponseSignUp1(String response){
		// Only these five codes are handled; any other reply gives the user no feedback.
		switch (response){
		case "-3":
			useErrorAlert(getString(R.string.signup_invalid_data));
			break;
			
		case "-2":
			useErrorAlert(getString(R.string.signup_used_cell));
			break;
			
		case "-1":
			useErrorAlert(getString(R.string.signup_process_fail));
			break;
			
		case "1":
			useVerificationAlert();
			break;
			
		case "2":
			useErrorAlert(getString(R.string.signup_already_registered));
			break;
		}
	}
	
	public void analyzeResponseSignUp2(String status, String pin){
		// Only status "1" stores the number from signUp and the pin passed alongside; every other
		// status shows the wrong-code error.
		switch (status) {
			case "1":
				dataStorage.saveData("number", number);
				dataStorage.saveData("userpin", pin);
				mainActivity.whichFragmentToDisplay("MAP");
				break;

			default:
				useErrorAlert(getString(R.string.signup2_wrong_pin));
				break;
		}
	}


	private void useVerificationAlert(){
		final CustomAlert verificationAlert = new CustomAlert(mainContext);
		verificationAlert.btRight.setVisibility(View.GONE);
		// The dialog cannot be cancelled, so it closes only through the left button, which encodes
		// the typed code and starts phase two.
		verificationAlert.dialog.setCancelable(false);
		
		verificationAlert.btLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardManagement.toggle(mainActivity);
				
				String userPin = transformToTrimmedEncoded(verificationAlert.etAlert);
				verificationAlert.dialog.dismiss();
				
				startSignUpPhaseTwo(userPin);
			}
		});
	}
	
	private void useErrorAlert(String message){
		final CustomAlert errorAlert = new CustomAlert(mainContext);
		errorAlert.btRight.setVisibility(View.GONE);
		// The input field and right button are hidden, leaving the message and one button that
		// closes the dialog.
		errorAlert.etAlert.setVisibility(View.GONE);
		errorAlert.tvAlert.setText(message);
		
		errorAlert.btLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				errorAlert.dialog.dismiss();
			}
		});
	}

	
	private void showLicenseAgreement(){
		final LicenseAgreement licenseAgreement = new LicenseAgreement(mainContext);
		// Accepting only closes the dialog; nothing here records the acceptance.
		licenseAgreement.btAccept.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				licenseAgreement.dialog.dismiss();
			}
		});
	}

	
	private void setEggrafiListener(){
		// The sign-up button uses the btAccept id; it starts disabled until validation turns it
		// on.
		btEggrafi = (Button) rootView.findViewById(R.id.btAccept);
		btEggrafi.setEnabled(false);
		
		btEggrafi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				signUp();
			}
		});
	}
	
	private void setEisodosListener(){
		btEisodos = (Button) rootView.findViewById(R.id.btEisodos);
		btEisodos.setEnabled(false);
		
		btEisodos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}
	
	private void setCountriesListener(){
		btCountries = (ImageButton) rootView.findViewById(R.id.btCountries);
		btCountries.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new CountryAdapter is built on every tap.
				CountryAdapter countryAdapter = new CountryAdapter(mainContext, btCountries);
				countryAdapter.displayListAlert();
			}
		});
	}

	private void setHelpListener(){
		final ImageView ivHelp = (ImageView) rootView.findViewById(R.id.ivHelp);

		btHelp = (Button) rootView.findViewById(R.id.btHelp);
		btHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// setHelpScreen's touch listener hides the image again.
				ivHelp.setVisibility(View.VISIBLE);
				ivHelp.startAnimation(animShow);
			}
		});
	}

	/**
	 * Runs first in onCreateView, because the help listeners use these animations.
	 */
	private void initAnimation(){
		animShow = AnimationUtils.loadAnimation(mainContext, R.anim.view_show);
		animHide = AnimationUtils.loadAnimation(mainContext, R.anim.view_hide);
	}

	// Loads the help image for the system language; touching it hides it again
	private void setHelpScreen(){
		final ImageView ivHelp = (ImageView) rootView.findViewById(R.id.ivHelp);

		String imageName = "help_"+MainActivity.getSystemLanguage();
		Log.d(TAG, "Image name: "+imageName);
		// getIdentifier returns 0 when no drawable has that name; for example, if
		// getSystemLanguage returns "en", it looks up help_en.
		int resID = getResources().getIdentifier(imageName, "drawable", mainActivity.getPackageName());
		ivHelp.setImageResource(resID);

		ivHelp.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The listener returns true and so consumes every touch, which means the first
				// touch-down hides the image after the hide animation has started.
				ivHelp.startAnimation(animHide);
				ivHelp.setVisibility(View.GONE);

				return true;
			}
		});
	}

	public void setPrefix(String prefixNumber){
		// Needs onCreateView to have run first, since rootView is dereferenced; "44" is shown as
		// "+44" and stored without the plus.
		TextView tvPrefix = (TextView) rootView.findViewById(R.id.tvPrefix);
		tvPrefix.setText("+"+prefixNumber);

		this.prefix = prefixNumber;
	}
}
