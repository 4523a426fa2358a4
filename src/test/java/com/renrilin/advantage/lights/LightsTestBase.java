/*
 * Gives the lights tests their shared steps on top of AppTestBase: opening a screen by name,
 * fetching a list row once it is laid out, reading texts and the header message, and taking each
 * command's requests from StandInController in turn. AppPrefs' process-wide caches are cleared
 * before each test. The seen counts make sent hand out each command's requests in order within one
 * test.
 */
package com.renrilin.advantage.lights;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrilin.advantage.AppPrefs;
import com.renrilin.advantage.AppTestBase;
import com.renrilin.advantage.myair4.R;
import com.renrilin.advantage.standin.StandInController;

import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/** Helpers of the lights screens' tests. */
abstract class LightsTestBase extends AppTestBase {

    /**
     * JUnit runs a superclass's Before methods before a subclass's, so preferences are cleared
     * before a wall test moves to the wall screen.
     */
    @Before
    public void freshPreferences() {
        // cached by AppPrefs for the life of the process
        ReflectionHelpers.setStaticField(AppPrefs.class, "scenesFavourites", null);
        ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
    }

    void open(String screen) {
        activity.navigateTo(screen, 0);
        // If the screen never shows, the failure message is the screen's name.
        assertTrue(screen, runUntil(() -> screen().equals(screen), 5000));
    }

    /** The row at the position of a list on screen, once it is laid out. */
    View row(int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // A RecyclerView has a holder only for a position it has laid out, so the list is first
        // scrolled there and then polled until the holder exists.
        list.scrollToPosition(position);
        assertTrue("row " + position, runUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Counts, per command, how many requests sent has already handed out. It lasts for one test,
     * since JUnit makes a new instance for each test.
     */
    private final Map<String, Long> seen = new HashMap<>();

    private static long count(String command) {
        return StandInController.requests().stream().filter(r -> r.command.equals(command)).count();
    }

    /** The JSON of the next request of this command that reaches the stand-in controller. */
    JsonObject sent(String command) {
        // Waits for a request beyond the last count and then records the new count, so the first
        // setLight call needs one request and the next needs a second. If several arrive in the
        // meantime, the count jumps past all of them and only the latest is returned.
        long before = seen.getOrDefault(command, 0L);
        assertTrue(command + " sent", runUntil(() -> count(command) > before, 10000));
        seen.put(command, count(command));
        return new JsonParser().parse(StandInController.lastRequest(command).params.get("json")).getAsJsonObject();
    }

    /** The message shown in the header bar. */
    String headerMessage() {
        TextView text = activity.findViewById(R.id.snackbar_text_long_message);
        // The long-message view is used when it shows text; otherwise the short snackbar text is
        // used, and that view must exist.
        if (text == null || text.getText().length() == 0) {
            text = activity.findViewById(R.id.snackbar_text);
        }
        assertNotNull(text);
        return text.getText().toString();
    }

    /** Whether a text view below the view shows this text. */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        // Searches the children depth-first, and the instanceof test in the loop condition stops
        // at views that have no children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
