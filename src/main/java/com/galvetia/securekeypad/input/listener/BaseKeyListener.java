/*
 * Turns KeyboardView key events into single characters for a subclass's onCharTyped, applying the
 * current keyboard's shift state to key presses. The other listener callbacks are left empty here.
 */
package com.galvetia.securekeypad.input.listener;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;

/**
 * 보안 키패드 리스너의 공통 처리. 특수 키(음수 코드)를 제외한 키 입력을 문자로 바꾸어
 * onCharTyped 로 전달한다.
 */
public abstract class BaseKeyListener implements KeyboardView.OnKeyboardActionListener {

    private final KeyboardView keyboardView;

    public BaseKeyListener(KeyboardView keyboardView) {
        this.keyboardView = keyboardView;
    }

    public KeyboardView getKeyboardView() {
        return keyboardView;
    }

    /** 키보드를 처음 상태로 되돌린다. */
    public void resetKeyboard() {
        // A null keyboard view is accepted; the reset then does nothing.
        if (keyboardView != null) {
            keyboardView.invalidateAllKeys();
        }
    }

    /** 입력된 문자 하나. Shift 상태의 키보드에서는 대문자로 전달된다. */
    public abstract void onCharTyped(char ch);

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Keyboard's own special keys, such as shift and delete, use negative codes; they and code
        // 0 are dropped here and never reach onCharTyped.
        if (primaryCode <= 0) {
            return;     // 특수 키
        }
        // The code is cast straight to a char, so 97 gives a, or A when the keyboard is shifted.
        char ch = (char) primaryCode;
        Keyboard keyboard = keyboardView == null ? null : keyboardView.getKeyboard();
        if (keyboard != null && keyboard.isShifted()) {
            ch = Character.toUpperCase(ch);
        }
        onCharTyped(ch);
    }

    @Override
    public void onText(CharSequence text) {
        // A key's output text goes out character by character, with no shift applied.
        for (int i = 0; i < text.length(); i++) {
            onCharTyped(text.charAt(i));
        }
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
