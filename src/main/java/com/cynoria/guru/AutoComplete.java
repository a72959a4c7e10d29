/*
 * Serializable model of an autocomplete response, parsed through @Key fields into a status string
 * and a list of Predictions.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class AutoComplete implements Serializable {

	private static final long serialVersionUID = 5682813580682171234L;
	
	@Key
	public String status;

	@Key
	public List<Predictions> predictions;
	
}
