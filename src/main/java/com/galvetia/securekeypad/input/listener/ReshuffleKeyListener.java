package com.galvetia.securekeypad.input.listener;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;

import com.galvetia.securekeypad.input.SecureKeyboard;

/**
 * 셔플 키 입력 시 현재 키보드의 버튼 위치를 재배열하며,
 * Shift 및 모드 전환 키는 무시하고 그 외 키는 일반 이벤트 처리된다.
 */
public abstract class ReshuffleKeyListener extends BaseKeyListener {
    
    public ReshuffleKeyListener(KeyboardView keyboardView) {
        super(keyboardView);

    }
    
    @Override
    public void resetKeyboard() {
        super.resetKeyboard();
    }
    
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        
        switch(primaryCode){

        // Only the keyboard currently shown is reshuffled, and only if it is a SecureKeyboard.
        case -7:    // 셔플 키
            // 현재 키보드의 버튼 셔플 처리.
            if (getKeyboardView().getKeyboard() instanceof SecureKeyboard) {
                ((SecureKeyboard)getKeyboardView().getKeyboard()).arrangeKeys();
                getKeyboardView().invalidateAllKeys();
            }
            break;
        // Shift and mode keys are swallowed. Spacing keys (-8) are not handled here and go to the
        // base handler.
        case Keyboard.KEYCODE_SHIFT:    // Shift 키
        case Keyboard.KEYCODE_MODE_CHANGE:    // 모드 전환 키
            break;
            
        default:
            super.onKey(primaryCode, keyCodes);
            break;
        }
    }
    
}
