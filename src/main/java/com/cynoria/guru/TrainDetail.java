/*
 * Holds a station's departure board (code, name, request time and the departures), filled through
 * the API client's @Key field mapping.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class TrainDetail implements Serializable
{ 
   private static final long serialVersionUID = 3637092390900000516L;
   @Key public String station_code;
   @Key public String request_time;
   @Key public String station_name;
   @Key public TrainInDetails departures;   
}
