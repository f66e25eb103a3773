package com.galvetia.bizmob.core.plugin;

import org.json.JSONObject;

/**
 * plugin event handling interface
 */
public interface PluginEventListener  {
	/**
	 * plugin의 이벤트를 전달한다.
	 * @param event
	 * @param key
	 * @param data
	 */
	void onPluginEvent(String event,String key,JSONObject data);
}
