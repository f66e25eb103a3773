package com.galvetia.securekeypad.input;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 키보드의 각 열(Row)에 정의된 간격 키(코드 -8)를 임의로 선택된 키 앞에 배치하여
 * 열 내 키들의 위치를 난수화한다.
 */
public class ShuffledKeyboard extends SecureKeyboard {
    
    /**
     * Both maps go from a row's y to that row's keys. They have no initializer because
     * createKeyFromXml fills them from the superclass constructor, and an initializer would then
     * wipe them.
     */
    private HashMap specialKeysByRow;   // 간격 키 (코드 -8)
    private HashMap normalKeysByRow;    // 문자, 숫자 등이 위치한 키
    
    public ShuffledKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }
    
    /*
      *  Row 내에서 키들을 배치하기 위한 위치 결정
      */
     private HashMap shuffleRowKeys() {

        // 각 Row를 구성하고 있는 키들을 셔플 처리한다.
        HashMap shuffledRowKeys = new HashMap();
        // Collections.shuffle reorders the lists stored in normalKeysByRow in place, and subList
        // returns a view over that shuffled list.
        for(Integer k: (Set<Integer>) getNormalKeys().keySet()){
            
            List keys = (List) getNormalKeys().get(k);
            Collections.shuffle(keys);

            int spacingKeyOffset = 1;
            // Defaults to 1 for a row without spacing keys; that chosen key is then left alone by
            // arrangeKeys. A row needs at least this many normal keys, or subList throws.
            if (getSpecialKeys().get(k) != null) spacingKeyOffset = ((List) getSpecialKeys().get(k)).size();
            
            // 간격 키 수만큼의 키를 간격 키 앞에 배치할 대상으로 선택한다.
            shuffledRowKeys.put(k, keys.subList(0, spacingKeyOffset));
        }
         
        return shuffledRowKeys;
     }

    @Override
    public void arrangeKeys() {
        
        // This assumes getKeys() is not empty and lists keys row by row with one y per row. A new
        // y restarts the packing and the spacing-key index.
        int currentY = getKeys().get(0).y;
        HashMap shuffledRowKeys = shuffleRowKeys();
        Key previousKey = null, key = null, specialKey = null;
        int index = 0;
        // 각 Row를 구성하고 있는 키들의 위치 조정
        for (int i = 0; i < getKeys().size(); i++) {
            
            key = getKeys().get(i);
            if (currentY != key.y) {
                index = 0;
                currentY = key.y;
                previousKey = null;
            }
            
            // 간격 키(-8)가 아닌 키는 직전 키 바로 오른쪽에 배치한다.
            if (previousKey != null && key.codes[0] != -8) {
                // Normal keys are packed left to right in list order. Spacing keys never become
                // previousKey, so they only move when a chosen key places them.
                key.x = previousKey.x + previousKey.width;
            }
            
            /*
             * key가 shuffledRowKeys.get(key.y)에 선택된 키이면 해당 Row의 간격 키를
             * key의 위치에 두고 key를 그 오른쪽으로 옮긴다.
             */
            if (shuffledRowKeys.get(key.y) != null && ((List)shuffledRowKeys.get(key.y)).contains(key)) {
                // index walks the row's spacing keys in list order. Example: a chosen key at x=20
                // with a spacing key of width 5 puts the spacing key at x=20 and the key at x=25.
                if (getSpecialKeys().get(key.y) != null && ((List)getSpecialKeys().get(key.y)).size() > index) {
                    specialKey = (Key) ((List)getSpecialKeys().get(key.y)).get(index);
                    specialKey.x = key.x;
                    key.x = specialKey.x + specialKey.width;
                    ++index;
                }
            }
            if (key.codes[0] != -8) previousKey = key;
        }
        
    }
        
    @Override
	protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
		Key key = new StatefulKey(res, parent, x, y, parser);
        
		// 난수화 대상
        if(key.edgeFlags != EDGE_LEFT && !key.modifier) {
            if(!getNormalKeys().containsKey(y)) {
                getNormalKeys().put(y, new ArrayList());
            }
            if (key.codes[0] == -8) {
                if(!getSpecialKeys().containsKey(y)) {
                    getSpecialKeys().put(y, new ArrayList());
                }
                ((List)getSpecialKeys().get(y)).add(key);
            } else
                ((List)getNormalKeys().get(y)).add(key);
        }
        return key;
    }

    /*
     * 간격 키들을 열(Row) 별로 관리한다.
     */
    public HashMap getSpecialKeys() {
        // Created lazily because this is first called from the superclass constructor, before this
        // class's fields are set up.
        if(specialKeysByRow  == null){
            specialKeysByRow = new HashMap();
        }

        return specialKeysByRow;
    }
    
    /*
     * 난수 대상 키들을 열(Row) 별로 관리한다.
     */
    public HashMap getNormalKeys() {
        if(normalKeysByRow == null){
            normalKeysByRow = new HashMap();
        }

        return normalKeysByRow;
    }

}
