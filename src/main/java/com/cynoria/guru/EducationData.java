/*
 * Models education establishment lookups as Serializable classes whose @Key fields the Google HTTP
 * client JSON parser fills by name. ListResult carries one page of Item entries and DetailResult
 * carries a single PrimaryTopic, and Lists and Details wrap them. Lists reorders its page in place
 * by distance, phase label or establishment type label, using three comparators over Item.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EducationData implements Serializable
{
	private static final long serialVersionUID = 2220561359855979461L;

	/**
	 * A reference value that pairs an _about identifier with a display label; the phase and type
	 * comparators order items by this label.
	 */
	static public class Label implements Serializable
	{
	private static final long serialVersionUID = -7994558629408954582L;
	@Key
	public String _about;
	@Key
	public String label;
	}

	static public class Address implements Serializable
	{
	private static final long serialVersionUID = -7160944567668197612L;
	@Key
	public String address1;
	@Key
	public String address2;
	@Key
	public String town;
	@Key
	public String region;
	@Key
	public String postcode;
	@Key
	public String _about;
	}

	/**
	 * One establishment in a list page, with its address and coordinates.
	 */
	static public class Item implements Serializable
	{
	private static final long serialVersionUID = 6070749448759374185L;
	@Key
	public Address address;
	@Key
	public Label administrativeWard;
	@Key
	public Label districtAdministrative;
	@Key
	public int establishmentNumber;
	@Key
	public Label gender;
	@Key
	public String label;
	@Key
	public Label localAuthority;
	@Key
	public Label phaseOfEducation;
	@Key
	public Label religiousCharacter;
	@Key
	public Label typeOfEstablishment;
	@Key
	public int uniqueReferenceNumber;
	@Key
	public double lat;
	@Key
	public double lng;
	@Key
	public String _about;
	float distance;
	int index;
	String detail;
	Place place;
	}

	/**
	 * The fuller record for one establishment, returned inside a DetailResult.
	 */
	static public class PrimaryTopic implements Serializable
	{
	private static final long serialVersionUID = 927377960888868941L;
	@Key
	public Label localAuthority;
	@Key
	public Label gender;
	@Key
	public int uniqueReferenceNumber;
	@Key
	public int establishmentNumber;
	@Key
	public Label diocese;
	@Key
	public Label typeOfEstablishment;
	@Key
	public Label phaseOfEducation;
	@Key
	public Label religiousCharacter;
	@Key
	public String label;
	@Key
	public int statutoryLowAge;
	@Key
	public int statutoryHighAge;
	@Key
	public String prefEmail;
	@Key
	public String altEmail;
	@Key
	public Label boarders;
	@Key
	public int schoolCapacity;
	@Key
	public int FSM; // free school meals
	@Key
	public int FSMPercentage; // free school meals
	@Key	
	public boolean nurseryProvision;
	@Key
	public boolean specialClasses;
	@Key
	public int specialPupils;
	@Key
	public boolean ofstedSpecialMeasures;
	@Key
	public String ofstedLastInsp;
	@Key
	public double lat;
	@Key
	public double lng;
	}

	static public class DetailResult implements Serializable
	{
	private static final long serialVersionUID = 670188003255312207L;
	@Key
	public PrimaryTopic primaryTopic;
	}

	static public class ListResult implements Serializable
	{
	private static final long serialVersionUID = -6242404022083999520L;
	@Key
	public int itemsPerPage;
	@Key
	public String next;
	@Key
	public List<Item> items;
	}

	static public class Details implements Serializable
	{
	private static final long serialVersionUID = -5848556308864823713L;
		public DetailResult result;
	}

	static public class Lists implements Serializable
	{
	private static final long serialVersionUID = -1662128926158776381L;
		public ListResult result;
		
		/**
		 * Collections.sort reorders result.items in place and throws NullPointerException if
		 * result or items is null; its sort is stable, so items that compare equal keep their
		 * previous order.
		 */
		void sortByDistance()
		{
			Collections.sort(result.items, new DistanceComparator());
		}

		void sortByPhase()
		{
			Collections.sort(result.items, new PhaseComparator());
		}

		void sortByType()
		{
			Collections.sort(result.items, new TypeComparator());
		}

		/**
		 * A raw Comparator that casts both arguments to Item, so a non-Item element raises
		 * ClassCastException.
		 */
		class TypeComparator implements Comparator
		{

			@Override
			public int compare(Object lhs, Object rhs)
			{
				return compareType((Item)lhs, (Item)rhs);
			}
			
			public int compareType(Item one, Item two)
			{
				// Worked example: one without a type and two with one gives 1 - 0 = 1, so one
				// sorts after two; if both lack a type, 1 - 1 = 0 keeps them together.
				if (one.typeOfEstablishment == null || two.typeOfEstablishment == null)
				{
					// Items without a type go last.
					return (one.typeOfEstablishment == null ? 1 : 0) - (two.typeOfEstablishment == null ? 1 : 0);
				}

				// String.compareTo is case-sensitive and compares by character code, so "Zoo"
				// sorts before "academy"; a null label here throws NullPointerException.
				return one.typeOfEstablishment.label.compareTo(two.typeOfEstablishment.label);
			}
		}

		class PhaseComparator implements Comparator
		{

			@Override
			public int compare(Object lhs, Object rhs)
			{
				return comparePhase((Item)lhs, (Item)rhs);
			}
			
			public int comparePhase(Item one, Item two)
			{
				// Same null rule as the type comparator: a missing phase scores 1, so it sorts
				// after any present phase.
				if (one.phaseOfEducation == null || two.phaseOfEducation == null)
				{
					// Items without a phase go last.
					return (one.phaseOfEducation == null ? 1 : 0) - (two.phaseOfEducation == null ? 1 : 0);
				}

				return one.phaseOfEducation.label.compareTo(two.phaseOfEducation.label);
			}
		}

		class DistanceComparator implements Comparator
		{

			@Override
			public int compare(Object lhs, Object rhs)
			{
				return compareDistance((Item)lhs, (Item)rhs);
			}
			
			public int compareDistance(Item one, Item two)
			{
				// Both distances are scaled by 100 and the difference is truncated to int, so gaps
				// under 0.01 compare equal: 1.234 against 1.238 gives (int)(-0.4) = 0.
				return (int)(one.distance * 100 - two.distance * 100);
			}
		}

	}
}
