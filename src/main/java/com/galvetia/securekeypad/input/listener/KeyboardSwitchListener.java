/*
 * Key listener that switches among three keyboards: a primary one, a secondary one reached by the
 * mode change key, and a tertiary one reached by shift from the secondary. It keeps a shift flag
 * for the primary keyboard and a symbol mode flag. It consumes the shuffle, mode change, shift and
 * spacing codes and hands every other code to the base listener. Shift on the primary keyboard
 * lasts for one character, because onCharTyped clears it.
 */
package com.galvetia.securekeypad.input.listener;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;

import com.galvetia.securekeypad.input.ShuffledKeyboard;

/**
 * 단축 스페셜 키 처리 및 키보드 전환을 제어하는 이벤트 리스너에 해당한다.
 */
public abstract class KeyboardSwitchListener extends BaseKeyListener {

    private ShuffledKeyboard primaryKeyboard;
    private ShuffledKeyboard secondaryKeyboard;
    private ShuffledKeyboard tertiaryKeyboard;

    /**
     * Shift state of the primary keyboard only; the secondary and tertiary keyboards carry their
     * shift through setShifted calls.
     */
    private boolean shifted = false;
    private boolean symbolMode = false;

    public KeyboardSwitchListener(KeyboardView keyboardView, ShuffledKeyboard primaryKeyboard, ShuffledKeyboard secondaryKeyboard, ShuffledKeyboard tertiaryKeyboard) {
        super(keyboardView);
        if(primaryKeyboard == null || secondaryKeyboard == null || tertiaryKeyboard == null){
            throw new IllegalArgumentException("Keyboards cannot be null");
        }
        this.primaryKeyboard = primaryKeyboard;
        this.secondaryKeyboard = secondaryKeyboard;
        this.tertiaryKeyboard = tertiaryKeyboard;
    }

    @Override
    public void resetKeyboard() {
        symbolMode = false;
        if (getKeyboardView() != null) {
            getKeyboardView().setKeyboard(primaryKeyboard);
            if (shifted) {
                // Flips only when set, so shifted is always false after this point.
                shifted ^= true;
            }
            primaryKeyboard.setShifted(shifted);
            getKeyboardView().invalidateAllKeys();
            // Redraws the shift key on its own so that its icon follows the cleared shift.
            getKeyboardView().invalidateKey(getKeyboardView().getKeyboard().getShiftKeyIndex());

        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        switch (primaryCode) {
            // Reshuffles all three keyboards, not just the one shown, so a later switch also shows
            // a new layout.
            case -7:    // 셔플 키
                // 각 키보드 Row 단위로 버튼 셔플 처리.
                this.primaryKeyboard.arrangeKeys();
                this.secondaryKeyboard.arrangeKeys();
                this.tertiaryKeyboard.arrangeKeys();
                getKeyboardView().invalidateAllKeys();
                break;
            case Keyboard.KEYCODE_MODE_CHANGE:    // 모드 전환 키
                // Shift never changes symbolMode, so pressing mode change on the tertiary keyboard
                // turns it false and returns to the primary keyboard.
                symbolMode ^= true;     // 기본 키보드와 특수 문자 및 숫자 키보드상호 전환
                // 숫자, 특수문자 키보드로 전환
                if (symbolMode) {
                    // 특수문자, 숫자 키보드를 현재의 키보드로 지정.
                    getKeyboardView().setKeyboard(secondaryKeyboard);
                    // 숫자 및 특수문자 키보드의 shift 상태를 해제한다.
                    this.secondaryKeyboard.setShifted(false);
                } else {
                    // 기본 키보드로 전환
                    getKeyboardView().setKeyboard(primaryKeyboard);
                }
                getKeyboardView().invalidateAllKeys();
                break;
            case Keyboard.KEYCODE_SHIFT:    // Shift 키
                toggleShift();
                break;
            case -8:    // 간격 키
                break;
            default:
                super.onKey(primaryCode, keyCodes);
                break;
        }

    }

    @Override
    public void onCharTyped(char ch) {
        resetShift();
    }

    private void toggleShift() {

        Keyboard keyboard = getKeyboardView().getKeyboard();
        if (primaryKeyboard == keyboard) {
            shifted ^= true;
            primaryKeyboard.setShifted(shifted);
            getKeyboardView().invalidateAllKeys();
        } else if (secondaryKeyboard == keyboard) {
            secondaryKeyboard.setShifted(true);
            getKeyboardView().setKeyboard(tertiaryKeyboard);
            tertiaryKeyboard.setShifted(true);
        } else if (tertiaryKeyboard == keyboard) {
            secondaryKeyboard.setShifted(false);
            getKeyboardView().setKeyboard(secondaryKeyboard);
            tertiaryKeyboard.setShifted(false);
        }
    }

    /**
     * Clears shift only on the primary keyboard; the symbol keyboards keep their layer after a
     * character is typed.
     */
    private void resetShift() {

        Keyboard keyboard = getKeyboardView().getKeyboard();
        if (primaryKeyboard == keyboard && shifted) {
            shifted ^= true;
            primaryKeyboard.setShifted(shifted);
            getKeyboardView().invalidateAllKeys();
            getKeyboardView().invalidateKey(getKeyboardView().getKeyboard().getShiftKeyIndex());
        }
    }

}
