/*
 * Holds the data returned by the police lookups as nested types whose @Key fields the Google HTTP
 * client's JSON parser fills by field name. PoliceActivity's task stores the force, teams, events
 * and neighbourhood in one instance, and Locate carries the force and neighbourhood ids used to
 * request them. There are also types for street crimes, their locations and outcomes, availability
 * dates and categories. Every type is Serializable with a fixed serialVersionUID, so serialized
 * data stays readable after compatible class changes.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class PoliceApi implements Serializable {

	private static final long serialVersionUID = 6457039621661185757L;

	/**
	 * Events starts as an array of 20 null slots; the task replaces it with the fetched events
	 * when that request succeeds.
	 */
	public PoliceApi() {
		this.events = new Events[20];
	}

	/**
	 * These fields are package-private, so code in the same package reads and writes them
	 * directly.
	 */
	Force force;

	public static class Force implements Serializable {
		private static final long serialVersionUID = 9043578061686757184L;

		@Key
		public String id;
		@Key
		public String name;
		@Key
		public String url;
		@Key
		public String telephone;
		@Key
		public String description;
		@Key
		public List<Method> engagement_methods;

		public static class Method implements Serializable {
			private static final long serialVersionUID = 2480356749232502479L;

			@Key
			public String url;
			@Key
			public String title;
			@Key
			public String description;
		}
	}

	public static class ContactDetails implements Serializable {
		private static final long serialVersionUID = -8888561266018823804L;
		@Key
		public String telephone;
		@Key
		public String email;
	}

	Team[] teams;

	public static class Team implements Serializable {
		private static final long serialVersionUID = 3553393470420754761L;
		@Key
		public String rank;
		@Key
		public String name;
		@Key
		public String bio;
		@Key
		public ContactDetails contact_details;

	}

	Events[] events;
	public static class Events implements Serializable {
		private static final long serialVersionUID = 1032422087064172609L;
		@Key
		public String type;
		@Key
		public String title;
		@Key
		public String description;
		@Key
		public String start_date;
		@Key
		public String address;
		@Key
		public ContactDetails contact_details;
	}

	Neighbourhood neighbourhood;

	/**
	 * The coordinates are kept as strings and parsed where they are used. PoliceActivity treats
	 * the first entry in locations as the station for its marker, route and Street View.
	 */
	public static class Neighbourhood implements Serializable {
		private static final long serialVersionUID = -2437818327700909915L;
		@Key
		public String id;
		@Key
		public String name;
		@Key
		public Centre centre;
		@Key
		public List<Locations> locations;
		@Key
		public String url_force;
		@Key
		public String description;
		@Key
		public String welcome_message;
		@Key
		public ContactDetails contact_details;
		@Key
		public List<Links> links;
		/**
		 * A string, not a number; PoliceActivity treats the value "0" as not provided.
		 */
		@Key
		public String population;

		public static class Centre implements Serializable {
			private static final long serialVersionUID = 6190186110616166214L;
			@Key
			public String latitude;
			@Key
			public String longitude;
		}

		public static class Links implements Serializable {
			private static final long serialVersionUID = -553406902860571191L;
			@Key
			public String url;
			@Key
			public String description;
			@Key
			public String title;
		}

		public static class Locations implements Serializable {
			private static final long serialVersionUID = 6789067079801584354L;
			@Key
			public String name;
			@Key
			public String latitude;
			@Key
			public String longitude;
			@Key
			public String type;
			@Key
			public String description;
			@Key
			public String address;
			@Key
			public String postcode;
		}
	}

	/**
	 * An array of crime records, each with a location (including its street) and an outcome
	 * status.
	 */
	StreetCrime[] streetCrimes;

	public static class StreetCrime implements Serializable {
		private static final long serialVersionUID = -3527068861513226874L;
		@Key
		public long id;
		@Key
		public String persistence_id;
		@Key
		public String category;
		@Key
		public String location_type;
		@Key
		public String location_subtype;
		@Key
		public String context;
		@Key
		public Location location;
		@Key
		public String month;
		@Key
		public Outcome outcome_status;

	}

	public static class Location implements Serializable {
		private static final long serialVersionUID = -8313265307499692593L;
		@Key
		public String latitude;
		@Key
		public String longitude;
		@Key
		public Street street;
	}

	public static class Street implements Serializable {
		private static final long serialVersionUID = 98668165570789059L;
		@Key
		public long id;
		@Key
		public String name;
	}

	public static class Outcome implements Serializable {
		private static final long serialVersionUID = 7732355813137359435L;
		@Key
		public String category;
		@Key
		public String date;
	}

	Availability[] availabilities;

	public static class Availability implements Serializable {
		private static final long serialVersionUID = 8071734690983032016L;
		@Key
		public String date;
	}

	public static class Categories implements Serializable {
		private static final long serialVersionUID = -400742653714000378L;
		@Key
		public String url;
		@Key
		public String name;
	}

	/**
	 * The result of the locate request: a force id and a neighbourhood id, which are then passed
	 * to the team, event, neighbourhood and force requests.
	 */
	public static class Locate implements Serializable {
		private static final long serialVersionUID = -1300940770631186351L;
		@Key
		public String force;
		@Key
		public String neighbourhood;
	}
}
