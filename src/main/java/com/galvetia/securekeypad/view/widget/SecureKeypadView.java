/*
 * Keyboard view that, each time a key is invalidated, sets the view-wide preview option from that
 * key's code and gives the key's icon a state before the normal redraw.
 */
package com.galvetia.securekeypad.view.widget;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * 가상 키패드 View
 */
public class SecureKeypadView extends KeyboardView {

    public SecureKeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public SecureKeypadView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void invalidateKey(int keyIndex) {

        // A negative or too-large index skips this work but still reaches the base redraw.
        if (keyIndex >= 0 && keyIndex < getKeyboard().getKeys().size()) {
            Keyboard.Key key = getKeyboard().getKeys().get(keyIndex);
            // 아래 키들은 키 입력 및 클릭 시 미리보기 효과 제거.
            switch (key.codes[0]) {
            case Keyboard.KEYCODE_DELETE:    // 삭제
            case Keyboard.KEYCODE_SHIFT:    // Shift
            case Keyboard.KEYCODE_MODE_CHANGE:    // 모드 전환
            case -7:    // 셔플
            case 32:    // 공백
            case -8:    // 간격 키
                // Preview is a view-wide setting, so it follows whichever key was invalidated
                // last; these control keys turn it off and reset the popup offset.
                setPreviewEnabled(false);
                setPopupOffset(0, 0);
                break;
            default:
                setPreviewEnabled(true);
                break;
            }

            if(key.icon != null){
                if (key.pressed) {
                    key.icon.setState(new int[]{android.R.attr.state_pressed});
                } else {
                    key.icon.setState(new int[]{});
                    // A released shift key shows the selected state while the keyboard is shifted,
                    // so its icon marks that shift is active.
                    if(key.codes[0] == Keyboard.KEYCODE_SHIFT && getKeyboard().isShifted()){
                        // Shift 상태이면 Shift 키 아이콘을 선택 상태로 표시한다.
                        key.icon.setState(new int[]{android.R.attr.state_selected});
                    }
                }
            }
        }
        super.invalidateKey(keyIndex);

    }

    @Override
    public void setKeyboard(Keyboard keyboard) {
        super.setKeyboard(keyboard);
    }

}
