package sk.renvavia.profiler;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/** Plays the phone's SMS service: it sends on its one subscription. */
@Implements(SmsManager.class)
public class SmsService extends ShadowSmsManager {
    @Implementation
    protected int getSubscriptionId() {
        return 1;
    }
}
