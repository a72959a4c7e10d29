/*
 * Holds one food hygiene establishment record whose @Key fields come from JSON, plus fields the
 * parser never sets: photoUri, vicinity, distance and order. getRating turns the textual
 * RatingValue into a number from 0 to 5, or -1.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class EstablishmentDetails implements Serializable
{
	private static final long serialVersionUID = 730668291923002044L;

	@Key
	public String LocalAuthorityName;
	@Key
	public String RatingKey;
	@Key
	public String RatingDate;
	@Key
	public String AddressLine3;
	@Key
	public String BusinessTypeID;
	@Key
	public String PostCode;
	@Key
	public String FHRSID;
	@Key
	public String BusinessName;
	@Key
	public String AddressLine1;
	@Key
	public String AddressLine2;
	@Key
	public String BusinessType;
	@Key
	public String RatingValue;
	@Key
	public String SchemeType;
	@Key
	public HygieneList.Geocodes Geocode;
	public String photoUri;
	public String vicinity;
	/**
	 * distance and order are package-private with public getters only, so only code in this
	 * package can set them.
	 */
	float distance;
	int order;

	public float getDistance()
	{
		return distance;
	}
	
	public int getOrder()
	{
		return order;
	}
	
	/**
	 * Checks the exact, case-sensitive text in turn: "0" to "5" return their digit, "Pass and Eat
	 * Safe" returns 5, "Pass" returns 3 and "Improvement Required" returns 1. Any other text
	 * returns -1, and a null RatingValue throws NullPointerException.
	 */
	public int getRating()
	{
		if (RatingValue.equals("0"))
		{
			return 0;
		}
		
		if (RatingValue.equals("1"))
		{
			return 1;
		}

		if (RatingValue.equals("2"))
		{
			return 2;
		}

		if (RatingValue.equals("3"))
		{
			return 3;
		}

		if (RatingValue.equals("4"))
		{
			return 4;
		}

		if (RatingValue.equals("5"))
		{
			return 5;
		}

		if (RatingValue.equals("Pass and Eat Safe"))
		{
			return 5;
		}

		if (RatingValue.equals("Pass"))
		{
			return 3;
		}

		if (RatingValue.equals("Improvement Required"))
		{
			return 1;
		}

		return -1;
	}
}
