/*
 * Serializable holder for a status and a ButtonDetails list, whose @Key fields mark them for the
 * Google HTTP client's data mapping.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public  class MenuDetails  implements Serializable {
	 
	private static final long serialVersionUID = -755085435956214830L;

	@Key
	public String status;
	
    @Key
	public List<ButtonDetails> results;	
}
