/*
 * Keyboard key that works out its drawable state from its on, modifier, sticky and pressed flags,
 * so a key background selector can tell checked, checkable and single-purpose keys apart. The
 * shared constant arrays are returned as they are.
 */
package com.galvetia.securekeypad.input;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

/**
 * {@code Keyboard.Key} 중 버튼 누름 상태에 따른 키의 UI 이미지를 변경하는 이벤트 처리 유형을 추가하기 위한 Keyboard.Key의 서브클래스다.
 */
public class StatefulKey extends Keyboard.Key {

    private static final int[] STATE_CHECKABLE_CHECKED = {
        android.R.attr.state_checkable, android.R.attr.state_checked
    };

    private static final int[] STATE_PRESSED_CHECKABLE_CHECKED = {
        android.R.attr.state_pressed, android.R.attr.state_checkable, android.R.attr.state_checked
    };

    private static final int[] STATE_CHECKABLE = {
        android.R.attr.state_checkable
    };

    private static final int[] STATE_PRESSED_CHECKABLE = {
        android.R.attr.state_pressed, android.R.attr.state_checkable
    };

    private static final int[] STATE_SINGLE = {
        android.R.attr.state_single
    };

    private static final int[] STATE_PRESSED_SINGLE = {
        android.R.attr.state_pressed, android.R.attr.state_single
    };

    private static final int[] STATE_NONE = {};

    private static final int[] STATE_PRESSED = {
        android.R.attr.state_pressed
    };

    public StatefulKey(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
        super(res, parent, x, y, parser);
    }

    @Override
    public int[] getCurrentDrawableState() {
        // Starts from the empty state, which a plain key keeps while it is not pressed.
        int[] states = STATE_NONE;

        // The on flag is tested first, so an on key never reports a checkable-only set. An on
        // modifier reports state_single, and any other on key reports checkable and checked.
        if (on) {
            if (modifier) {
                if (pressed) {
                    states = STATE_PRESSED_SINGLE;
                } else {
                    states = STATE_SINGLE;
                }
            } else {
                if (pressed) {
                    states = STATE_PRESSED_CHECKABLE_CHECKED;
                } else {
                    states = STATE_CHECKABLE_CHECKED;
                }
            }
        } else {
            // When the key is off, sticky is checked before modifier: a pressed sticky modifier
            // key yields {state_pressed, state_checkable}, not the single set.
            if (sticky) {
                if (pressed) {
                    states = STATE_PRESSED_CHECKABLE;
                } else {
                    states = STATE_CHECKABLE;
                }
            } else if (modifier) {
                if (pressed) {
                    states = STATE_PRESSED_SINGLE;
                } else {
                    states = STATE_SINGLE;
                }
            } else if (pressed) {
                states = STATE_PRESSED;
            }
        }
        return states;
    }
}
