/*
 * Shows a single layout whose only action is an OK image. onCreate remembers the fragment name it
 * was given, and tapping OK reopens ActivityMain with that same name and closes this activity.
 */
package com.renrilin.advantage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.renrilin.advantage.myair4.R;

public class ActivityAA4Dialog extends Activity implements View.OnClickListener {

    private String fragmentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent=getIntent();
        // This may be null when the launching intent carries no such extra, and it is forwarded
        // unchanged either way.
        fragmentName=intent.getStringExtra("com.renrilin.advantage.FRAGMENT_NAME");

        setContentView(R.layout.fragment_no_temperatures);

        ImageView im = findViewById(R.id.imgOKButtton);
        im.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {

        if (view.getId()==R.id.imgOKButtton){
            Intent intent = new Intent(this,ActivityMain.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing ActivityMain instead of stacking a new
            // one, and drops any activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("com.renrilin.advantage.FRAGMENT_NAME",fragmentName);
            startActivity(intent);
            finish();
        }
    }
}
