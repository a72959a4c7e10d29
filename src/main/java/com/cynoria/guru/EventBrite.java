/*
 * Mirrors a paged JSON event listing as nested Serializable classes that the Google HTTP client
 * parser fills through @Key fields named after the JSON keys. The top level holds the events list
 * and a Pagination block. Each EbEvent nests venue, organizer, ticket, category, logo and date
 * objects. Keys absent from the JSON leave fields null, or 0 for ints, since no defaults are set.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class EventBrite implements Serializable
{
	private static final long serialVersionUID = -8317244704294421158L;
	
	/**
	 * One ticket class of an event; cost and fee both use EbPayment.
	 */
	public static class EbTicket implements Serializable
	{
		private static final long serialVersionUID = -5405951260363097827L;
		@Key
		public EbPayment cost;
		@Key
		public String resource_uri;
		@Key
		public String event_id;
		/**
		 * free and donation are kept as raw strings rather than booleans, so callers compare the
		 * text themselves.
		 */
		@Key
		public String free;
		@Key
		public String description;
		@Key
		public int maximum_quantity;
		@Key
		public String donation;
		@Key
		public EbPayment fee;
		@Key
		public String name;
		@Key
		public int maximum_number;
	}

	public static class EbFormat implements Serializable
	{
		private static final long serialVersionUID = -8970508182146563905L;
		@Key
		public String id;
		@Key
		public String short_name;
		@Key
		public String resource_uri;
		@Key
		public String name;
	}

	public static class EbPayment implements Serializable
	{
		private static final long serialVersionUID = -3297671010115619901L;
		@Key
		public String currency;
		/**
		 * value is the numeric amount, and display is a ready-formatted string for showing to
		 * users.
		 */
		@Key
		public int value;
		@Key
		public String display;
	}

	public static class EbDescription implements Serializable
	{
		private static final long serialVersionUID = -4733943458995514953L;
		@Key
		public String html;
		@Key
		public String text;
	}

	public static class EbLogo implements Serializable
	{
		private static final long serialVersionUID = 3681417283681174680L;
		@Key
		public String url;
		@Key
		public String id;
	}

	public static class EbOrganizer implements Serializable
	{
		private static final long serialVersionUID = -3076635570795437222L;
		@Key
		public String resource_uri;
		@Key
		public String id;
		@Key
		public int num_past_events;
		@Key
		public EbDescription description;
		@Key
		public EbLogo logo;
		@Key
		public String name;
		@Key
		public int num_future_events;
	}

	/**
	 * Coordinates are strings here and in EbVenue, so callers must parse them before doing any
	 * distance arithmetic.
	 */
	public static class EbAddress implements Serializable
	{
		private static final long serialVersionUID = -1086768669479609555L;
		@Key public String latitude;
		@Key public String postal_code;
		@Key public String city;
		@Key public String region;
		@Key public String longitude;
		@Key public String address_1;
		@Key public String country;
		@Key public String address_2;
	}

	public static class EbVenue implements Serializable
	{
		private static final long serialVersionUID = -8321986238571679141L;
		@Key public EbAddress address;
		@Key public String resource_uri;
		@Key public String id;
		@Key public String name;
		@Key public String latitude;
		@Key public String longitude;
	}

	public static class EbName implements Serializable
	{
		private static final long serialVersionUID = 3919600784887268502L;
		@Key public String text;
		@Key public String html;
	}

	public static class EbCategory implements Serializable
	{
		private static final long serialVersionUID = -6207851091778884243L;
		@Key public String id;
		@Key public String short_name;
		@Key public String name;
		@Key public String name_localized;
		@Key public String resource_uri;
	}

	/**
	 * The timezone and the utc and local times stay as unparsed strings.
	 */
	public static class EbDateTime implements Serializable
	{
		private static final long serialVersionUID = 2523432508877482343L;
		@Key public String timezone;
		@Key public String utc;
		@Key public String local;
	}

	/**
	 * Counts that describe the returned page: the total object count, the current page number, the
	 * page size and the page count.
	 */
	public static class Pagination implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@Key public int object_count;
		@Key public int page_number;
		@Key public int page_size;
		@Key public int page_count;
	}

	/**
	 * Several links appear twice, once as a plain id string and once as a nested object:
	 * organizer, venue, format, category and subcategory. Either one can be null independently of
	 * the other.
	 */
	public static class EbEvent implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@Key public String organizer_id;
		@Key public EbDateTime end;
		@Key public List<EbTicket> ticket_classes;
		@Key public String created;
		@Key public String logo_url;
		@Key public String format_id;
		@Key public String sub_category_id;
		@Key public EbDateTime start;
		@Key public EbOrganizer organizer;
		@Key public String venue_id;
		@Key public EbFormat format;
		@Key public int capacity;
		/**
		 * online_event is a string, not a boolean, as it is read straight from the JSON text.
		 */
		@Key public String online_event;
		@Key public EbVenue venue;
		@Key public EbName name;
		@Key public EbDescription description;
		@Key public EbCategory category;
		@Key public String category_id;
		@Key public EbLogo logo;
		@Key public String currency;
		@Key public String status;
		@Key public String url;
		@Key public String id;
		@Key public EbCategory subcategory;
		@Key public String changed;
	}

	/**
	 * Holds only the events of the current page; pagination shows where that page sits in the full
	 * result.
	 */
	@Key public List<EbEvent> events;
	@Key public Pagination pagination;
}
