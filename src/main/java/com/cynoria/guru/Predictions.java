/*
 * Maps one JSON object onto fields: a description, ids, types, a reference, a name, a list of
 * terms and a list of matched substrings. The @Key annotation lets the Google HTTP client's JSON
 * parser fill each field by its name.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class Predictions implements Serializable {

	private static final long serialVersionUID = 8193792072988260771L;

	@Key
	public String description;
	@Key
	public String id;
	@Key
	public List<String> types;
	@Key
	public String reference;
	@Key
	public List<Terms> terms;
	@Key
	public String place_id;
	@Key
	public String name;
	@Key
	public List<Matched> matched_substrings;

	/**
	 * Each entry gives a matched span's offset and length within the text.
	 */
	public static class Matched implements Serializable {
		private static final long serialVersionUID = 2313753025665549802L;

		@Key
		public int length;
		@Key
		public int offset;
	}

	public static class Terms implements Serializable {
		private static final long serialVersionUID = -4466351073045489698L;

		@Key
		public int offset;
		@Key
		public String value;

	}
}
