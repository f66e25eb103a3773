package com.galvetia.bizmob.base;

/**
 * 
 * override를 강제하기 위한 base <br/>
 * 
 */
public abstract class BizMobBase {
	public BizMobBase() {
		
	}
}
