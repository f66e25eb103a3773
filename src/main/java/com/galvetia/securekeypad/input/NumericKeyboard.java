/*
 * Numeric keypad that gives its digit keys a fresh random order of 0 to 9 each time arrangeKeys
 * runs; the base constructor runs it once after the layout is parsed. Keys are built as
 * StatefulKey so they report their own pressed and checked states.
 */
package com.galvetia.securekeypad.input;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NumericKeyboard extends SecureKeyboard {

    public NumericKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }
    
    /**
     * 0 ~ 9 까지의 숫자를 난수로 재배열하여 리턴한다.
     * 
     * @return 섞인 0 ~ 9 숫자 목록
     */
    private List shuffleDigits() {
        List digits = new ArrayList();
        int i = 0;
        while (i <= 9) {
            digits.add(Integer.valueOf(i++));
        }
        // Shuffles the list in place, so each call returns a new permutation of the ten digits.
        Collections.shuffle(digits);
        return digits;
    }

    @Override
    public void arrangeKeys() {

        List digits = shuffleDigits();
        int index = 0;
        for (int i = 0; i < getKeys().size(); i++) {
            
            Key key = getKeys().get(i);
            
            // 숫자 버튼('0' ~ '9')만 셔플 처리
            if (key.codes[0] >= 48 && key.codes[0] <= 57) {
                // Only keys whose primary code is an ASCII digit ('0' is 48, '9' is 57) are
                // rewritten, taking digits in list order: if the shuffle puts 7 first, the first
                // digit key gets code 55 and label "7".
                int number = Integer.valueOf(digits.get(index).toString());
                key.codes[0] = String.valueOf(number).charAt(0);
                key.label = String.valueOf(number);
                index++;
            }
        } // end for

    }
    
    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        Key key = new StatefulKey(res, parent, x, y, parser);
        return key;
    }

}
