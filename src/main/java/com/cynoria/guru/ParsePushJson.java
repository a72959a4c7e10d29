/*
 * Serializable holder whose @Key fields receive the same-named string members of a parsed JSON
 * object.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class ParsePushJson implements Serializable {

	// Parse Item
	
	@Key 
	public String badge;

	@Key
	public String alert;
	
	@Key
	public String push_hash;

	@Key
	public String sound;

	@Key
	public String title;
	
	private static final long serialVersionUID = -761478270060084753L;


}
