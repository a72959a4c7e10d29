/*
 * Holds the trains listed under a station's departures, one Details entry per service, filled
 * through @Key mapping and Serializable like its parent TrainDetail.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class TrainInDetails implements Serializable
{
   private static final long serialVersionUID = 1037414811840409080L;
   
   @Key public List<Details> all;
   
   public static class Details implements Serializable
   {
      private static final long serialVersionUID = -6849079833137222899L;
      
      @Key public String mode; 
      @Key public String train_uid;
      @Key public String origin_name;
      @Key public String destination_name;
      @Key public String aimed_arrival_time;
      @Key public String aimed_departure_time;
      @Key public String expected_arrival_time;  
      @Key public String expected_departure_time;
      @Key public String status;
      @Key public String platform;
      @Key public String operator;
      @Key public String source;
      @Key public String service;
      /**
       * Estimates in minutes, stored as boxed Integers, so a missing value can be null rather than
       * zero.
       */
      @Key public Integer best_arrival_estimate_mins;
      @Key public Integer best_departure_estimate_mins;
      
   }      
}
