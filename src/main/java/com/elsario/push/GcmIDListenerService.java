/*
 * When the messaging instance token is refreshed, reloads the stored number and userpin and runs
 * push registration again so the server receives the new token.
 */
package com.elsario.push;

import com.elsario.DataStorage;
import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmIDListenerService extends InstanceIDListenerService{

    @Override
    public void onTokenRefresh() {
        DataStorage storage = new DataStorage(this);
        String number = storage.getData("number");
        String userpin = storage.getData("userpin");
        new PushRegistrator(this).registerPushNotifications(number, userpin);
    }
}
