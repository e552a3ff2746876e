package com.ixnenex.sms_over_xmpp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's radio under SmsManager (the start and the tests). Robolectric's SmsManager only
 * records what the app hands it; the radio answers each text as the phone does: the message is
 * written into the SMS store (the sent box, or the failed box on an error) and the sent
 * PendingIntent fires with the result code.
 */
public final class RadioHost {

    private static final List<String> sent = new CopyOnWriteArrayList<>();
    private static Thread radio;

    private RadioHost() {
    }

    /** From now on every text the app sends is answered with resultCode (Activity.RESULT_OK or an SmsManager error). */
    public static synchronized void answer(final int resultCode) {
        if (radio != null) {
            radio.interrupt();
        }
        sent.clear();
        ShadowServiceManager.addBinderService("isms", ISms.class, new SmsService());
        radio = new Thread(() -> {
            ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
            while (!Thread.currentThread().isInterrupted()) {
                ShadowSmsManager.TextSmsParams text = smsManager.getLastSentTextMessageParams();
                if (text != null) {
                    smsManager.clearLastSentTextMessageParams();
                    ContentValues v = new ContentValues();
                    v.put(Telephony.Sms.ADDRESS, text.getDestinationAddress());
                    v.put(Telephony.Sms.BODY, text.getText());
                    v.put(Telephony.Sms.DATE, System.currentTimeMillis());
                    String box = resultCode == Activity.RESULT_OK ? "sent" : "failed";
                    RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/" + box), v);
                    sent.add(text.getText());
                    try {
                        text.getSentIntent().send(resultCode);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                Host.sleep(5);
            }
        }, "host-radio");
        radio.setDaemon(true);
        radio.start();
    }

    /** The phone's SMS service, as far as SmsManager.divideMessage asks it: one subscription, no IMS. */
    private static final class SmsService extends ISmsImplBase {
        @Override
        public int getPreferredSmsSubscription() {
            return 1;
        }

        @Override
        public boolean isImsSmsSupportedForSubscriber(int subId) {
            return false;
        }
    }

    /** The texts the radio took, in order. */
    public static List<String> sent() {
        return new ArrayList<>(sent);
    }
}
