// Stand-in for the Play Store's purchase screen that a billing BUY_INTENT opens (not available here), answering as
// MDRSCommonsApiBillingFragment.onActivityResult reads it.
package standin.playstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A purchase that never completes: the screen closes at once with RESULT_CANCELED and RESPONSE_CODE
 * BILLING_RESPONSE_RESULT_USER_CANCELED, and no purchase data.
 */
public class PlayStoreBuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", PlayStoreBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED));
        finish();
    }
}
