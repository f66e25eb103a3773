package com.galvetia.securekeypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.inputmethodservice.Keyboard;


import com.galvetia.securekeypad.input.NumericKeyboard;
import com.galvetia.securekeypad.input.ShuffledKeyboard;
import com.galvetia.securekeypad.input.listener.KeyboardSwitchListener;
import com.galvetia.securekeypad.input.listener.ReshuffleKeyListener;
import com.galvetia.securekeypad.view.widget.SecureKeypadView;
import com.skshieldus.skcs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecureKeypadTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final StringBuilder typed = new StringBuilder();

    private static String digitOrder(Keyboard keyboard) {
        StringBuilder order = new StringBuilder();
        for (Keyboard.Key key : keyboard.getKeys()) {
            if (key.codes[0] >= '0' && key.codes[0] <= '9') order.append((char) key.codes[0]);
        }
        return order.toString();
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
            listener.onKey(-7, null);
            seen.add(digitOrder(numeric));
        }
        for (String order : seen) {
            assertEquals(10, order.chars().distinct().count());     // still every digit once
        }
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

        listener.onKey(-1, null);           // shift
        listener.onKey('a', null);
        listener.onKey('b', null);          // the typed capital cleared the shift
        assertEquals("Ab", typed.toString());

        listener.onKey(-2, null);
        assertSame(secondary, view.getKeyboard());
        listener.onKey(-1, null);
        assertSame(tertiary, view.getKeyboard());
        listener.onKey(-2, null);
        assertSame(primary, view.getKeyboard());
    }
}
