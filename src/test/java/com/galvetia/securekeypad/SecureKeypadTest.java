/*
 * Exercises the secure keypad's view, keyboards and listeners on a plain Application, without the
 * app's host. One test feeds keys straight to a ReshuffleKeyListener on a NumericKeyboard and
 * checks the typed characters and reshuffling. The other drives a KeyboardSwitchListener over
 * three ShuffledKeyboards, partly with real touches once the view is laid out in an activity, and
 * checks shift and mode switching. Characters that reach onCharTyped are collected in the shared
 * typed buffer.
 */
package com.galvetia.securekeypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.view.MotionEvent;


import com.galvetia.securekeypad.input.NumericKeyboard;
import com.galvetia.securekeypad.input.ShuffledKeyboard;
import com.galvetia.securekeypad.input.listener.KeyboardSwitchListener;
import com.galvetia.securekeypad.input.listener.ReshuffleKeyListener;
import com.galvetia.securekeypad.view.widget.SecureKeypadView;
import com.skshieldus.skcs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecureKeypadTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fresh for each test, since JUnit makes a new instance for every test method.
     */
    private final StringBuilder typed = new StringBuilder();

    /**
     * Reads the digit keys in layout order; a pad laid out 1 to 9 then 0 gives "1234567890", and
     * keys whose first code is not a digit are skipped.
     */
    private static String digitOrder(Keyboard keyboard) {
        StringBuilder order = new StringBuilder();
        for (Keyboard.Key key : keyboard.getKeys()) {
            if (key.codes[0] >= '0' && key.codes[0] <= '9') order.append((char) key.codes[0]);
        }
        return order.toString();
    }

    /** A finger on the key of this code, as a user touches it, then a frame drawn. */
    private static void touch(SecureKeypadView view, int code) {
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            if (key.codes[0] != code) continue;
            // Aims at the key's center in view coordinates: key positions exclude padding, so a
            // key at x 10, width 40, with left padding 5 is touched at 5 + 10 + 20 = 35.
            float x = view.getPaddingLeft() + key.x + key.width / 2f, y = view.getPaddingTop() + key.y + key.height / 2f;
            long time = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
            // Lets the callbacks posted to the main looper for the press and release run.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Needs a laid-out view, since a zero-sized bitmap cannot be created; that is why the
            // test puts the view in an activity first.
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
            return;
        }
        // Reached only when no key on the current keyboard has this first code.
        throw new AssertionError("no key " + code);
    }

    @Test
    public void numericKeysReachTheListenerAndShuffleReordersDigits() {
        SecureKeypadView view = new SecureKeypadView(context, null);
        NumericKeyboard numeric = new NumericKeyboard(context, R.xml.secure_keypad_numeric);
        view.setKeyboard(numeric);
        ReshuffleKeyListener listener = new ReshuffleKeyListener(view) {
            @Override
            public void onCharTyped(char ch) {
                typed.append(ch);
            }
        };
        view.setOnKeyboardActionListener(listener);

        listener.onKey('1', null);
        listener.onKey('9', null);
        listener.onKey(-1, null);           // shift is swallowed
        assertEquals("19", typed.toString());

        String before = digitOrder(numeric);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Each -7 reshuffles the numeric pad in place, so digitOrder reads the new order from
            // the same keyboard object.
            listener.onKey(-7, null);
            seen.add(digitOrder(numeric));
        }
        for (String order : seen) {
            assertEquals(10, order.chars().distinct().count());     // still every digit once
        }
        // The five orders are compared as one joined string, so a single order that differs from
        // the start is enough to pass.
        assertNotEquals(before + before + before + before + before, String.join("", seen));
    }

    @Test
    public void modeKeySwitchesKeyboardsAndShiftTypesCapitals() {
        SecureKeypadView view = new SecureKeypadView(context, null);
        ShuffledKeyboard primary = new ShuffledKeyboard(context, R.xml.secure_keypad_qwerty);
        ShuffledKeyboard secondary = new ShuffledKeyboard(context, R.xml.secure_keypad_symbols);
        ShuffledKeyboard tertiary = new ShuffledKeyboard(context, R.xml.secure_keypad_symbols_shift);
        view.setKeyboard(primary);
        KeyboardSwitchListener listener = new KeyboardSwitchListener(view, primary, secondary, tertiary) {
            @Override
            public void onCharTyped(char ch) {
                typed.append(ch);
                super.onCharTyped(ch);
            }
        };

        view.setOnKeyboardActionListener(listener);
        // The view is placed in an activity and the looper idled so it is measured and laid out
        // before touch reads key positions.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();
        touch(view, -1);                    // shift: the pad draws its letters upper-cased
        touch(view, 'a');
        listener.onKey('b', null);          // the typed capital cleared the shift
        assertEquals("Ab", typed.toString());

        // -2 moves from the letter pad to the symbols pad.
        listener.onKey(-2, null);
        assertSame(secondary, view.getKeyboard());
        StringBuilder pad = new StringBuilder();    // each symbol key's label, and what it types when that differs
        for (Keyboard.Key key : secondary.getKeys()) {
            // Skips modifier keys and keys with negative codes, leaving only keys that type a
            // character.
            if (key.modifier || key.codes[0] < 0) continue;
            // Appends =char only where the label differs from the typed character; identical pairs
            // add nothing.
            pad.append(key.label).append(key.label.equals(String.valueOf((char) key.codes[0])) ? "" : "=" + (char) key.codes[0]);
        }
        assertEquals("1234567890!@#$%^&*()-_=+?/", pad.toString());
        // On the symbols pad, shift moves to the third pad, and mode from there returns to the
        // letters.
        listener.onKey(-1, null);
        assertSame(tertiary, view.getKeyboard());
        listener.onKey(-2, null);
        assertSame(primary, view.getKeyboard());
    }
}
