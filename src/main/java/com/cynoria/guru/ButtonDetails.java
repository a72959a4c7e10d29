/*
 * Holds a menu description parsed from JSON: its buttons, a default types string, a menu label and
 * a component name.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class ButtonDetails implements Serializable
{

	// Serial version
	private static final long serialVersionUID = -7928028271936978352L;

	/**
	 * Button detail variables for each button.
	 */
	@Key
	public List<ButtonInDetails> buttons;
	@Key
	public String default_types;
	@Key
	public String menu_label;
	@Key
	public String menu_component;
	
}
