/*
 * Serializable model of a JSON advert-list response, filled by the Google HTTP client parser
 * through its @Key fields, each matched to the JSON key of the same name. The top level holds
 * status, attribution, provider and ordering values plus a list of OverRide entries, and each
 * entry can carry Photo records.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class AdList implements Serializable{

	/**
	 * Fixed so that serialized instances stay readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 4161717699653380143L;
	/**
	 * Image metadata attached to an advert entry: pixel size, attribution strings and a
	 * photo_reference value.
	 */
	public static class Photo implements Serializable
	{
		private static final long serialVersionUID = 7738514309823938709L;
		@Key
		public int height;  
        @Key
 		public List<String> html_attributions;
        @Key
		public int width;
        @Key
		public String photo_reference;

  		
	}
	
	/**
	 * One advert entry in results, holding its display text, validity dates and days, links, an
	 * ordering number and the action and menu location to follow when it is chosen.
	 */
	public static class OverRide implements Serializable
	{
		private static final long serialVersionUID = 7128010711721487904L;
		@Key
		public String action;  
 		@Key
		public String address;
		@Key
		public String date_from;
 		@Key
		public String date_to;
 		@Key	
		public List<String> days_valid;  
 		@Key	
		public String icon;  
 		@Key
		public String id;  
		@Key
 		public List<String> long_description;
 		@Key
		public List<Photo> photos; 
 		@Key
		public String name;
		@Key
		public int order;
		@Key
		public String next_action;
		@Key
		public String next_menu_location;
 		@Key
		public String short_description;
 		@Key
		public String website;	

		
	}
	

	@Key
	public String default_order;
	@Key
	public List<String> html_attributions; 
	@Key
	public String content_provider;
	/**
	 * Advert entries in the order the response lists them.
	 */
	@Key
	public List<OverRide> results; 
	@Key
	public String status;

 }
