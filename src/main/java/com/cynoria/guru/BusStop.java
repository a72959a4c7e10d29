/*
 * Holds one bus stop: the @Key fields are filled from the stop search JSON, while count, vicinity,
 * Distance and return_order are set later by BusListActivity.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class BusStop implements Serializable
{
	
	private static final long serialVersionUID = -8242959897286603553L;
	/**
	 * Metres from the user, replaced by showStops; Distance holds its formatted text.
	 */
	@Key
	public float distance;
	@Key
	public double latitude;
	@Key
    public double longitude;
	public String count;
	public String vicinity;
	public String Distance;
	public int return_order;
	@Key
	public String atcocode;
    @Key
    public String smscode;
    @Key
    public String name;
    @Key
    public String indicator;
    @Key
    public String bearing;
    @Key
    public String locality;
    @Key
    public String mode;
    
}
