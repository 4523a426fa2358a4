/*
 * Common base for the commissioning screens: they move between screens by passing
 * CommissioningData in the intent under DATA_IDENTIFIER, and the back key sends the user to the
 * main activity.
 */
package com.renrilin.advantage.config;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.CommissioningData;

class BaseCommissioningActivity extends Activity implements View.OnClickListener
{
    public static final String DATA_IDENTIFIER = "com.renrilin.advantage.COMMISSIONING_DATA";
    public static void launch(Activity activity, Class activityClass, CommissioningData dataTSCommissioning) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra(DATA_IDENTIFIER, dataTSCommissioning);
        // The caller finishes after starting the target, and CLEAR_TOP removes any screens above
        // an existing instance of the target.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ActivityMain.class);
        if (Messages.isDemo())
        {
            // Demo mode is passed as the string "true", not as a boolean.
            intent.putExtra("DEMO_MODE", "true");
        }
        startActivity(intent);
        this.finish();
    }

    void launch(Class activityClass, CommissioningData dataTSCommissioning) {
        launch(this, activityClass, dataTSCommissioning);
    }

    /**
     * Does nothing here; subclasses override it to handle their own buttons.
     */
    @Override
    public void onClick(View view) {

    }
}
