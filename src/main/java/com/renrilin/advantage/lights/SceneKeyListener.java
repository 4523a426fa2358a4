/*
 * Back cancels the fragment's scene edit and is consumed; other keys return false so default
 * handling proceeds.
 */
package com.renrilin.advantage.lights;

import android.content.DialogInterface;
import android.view.KeyEvent;

class SceneKeyListener implements DialogInterface.OnKeyListener {

    SceneFragment fragment;

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            fragment.cancelEdit();
            return true;
        }

        return false;
    }
}
