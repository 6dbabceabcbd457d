/*
 * Stores and reads string values by key in one private shared preferences file named "LoginData",
 * so both methods see the same data.
 */
package com.elsario;

import android.content.Context;
import android.content.SharedPreferences;

public class DataStorage {
    Context localContext;

    public DataStorage(Context paramContext) {
        localContext = paramContext;
    }

    public void saveData(String key, String toBeSaved) {

        SharedPreferences settings = localContext.getSharedPreferences("LoginData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, toBeSaved);
        // apply writes to disk asynchronously, but reads in the same process see the new value at
        // once.
        editor.apply();
    }

    public String getData(String key) {
        SharedPreferences prefs = localContext.getSharedPreferences("LoginData", Context.MODE_PRIVATE);
        // A missing key returns the literal "empty", so callers cannot tell an unset key from a
        // stored value "empty".
        return prefs.getString(key, "empty");
    }

}
