/*
 * Base for keyboards that rearrange their keys. The constructor calls arrangeKeys right after the
 * platform parses the layout, before any subclass constructor body runs, so overrides can use only
 * state built during parsing.
 */
package com.galvetia.securekeypad.input;

import android.content.Context;
import android.inputmethodservice.Keyboard;

public abstract class SecureKeyboard extends Keyboard {

    public String inputType = "text";

    public SecureKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
        this.arrangeKeys();
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }
    
    public abstract void arrangeKeys();
}
