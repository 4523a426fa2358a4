/*
 * An emoji-capable edit field that catches the back key before the soft keyboard sees it and
 * reports it to an optional listener set through setOnImeBackKeyPressListener.
 */
package com.renrilin.advantage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.text.emoji.widget.EmojiEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class EmojiEditTextBackKeyIntercept extends EmojiEditText {

    /**
     * Stays null until a listener is set, and back presses are still consumed while it is null.
     */
    OnImeBackKeyPressListener backKeyListener;

    public interface OnImeBackKeyPressListener {
        void onBackKeyPressed();
    }

    public EmojiEditTextBackKeyIntercept(Context context) {
        super(context);
    }

    public EmojiEditTextBackKeyIntercept(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiEditTextBackKeyIntercept(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EmojiEditTextBackKeyIntercept(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setOnImeBackKeyPressListener(OnImeBackKeyPressListener listener){
        backKeyListener = listener;
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key code is checked, not the action, so one press produces a down event and an
        // up event and the listener runs for each.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            if (backKeyListener!=null) {
                backKeyListener.onBackKeyPressed();
            }
            // Returning true consumes the event, so the input method never receives this back key.
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
