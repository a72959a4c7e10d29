/*
 * Top-level station search response: the query point, a bounding box, paging values and the
 * stations list; TubeListActivity reads only stations, and a null list leaves its screen empty
 * without an alert.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class TubeStationList implements Serializable {

    private static final long serialVersionUID = -8926957364204360749L;
 
    @Key
    public String request_time;
 
    @Key
    public double searchlat;

    @Key
    public double searchlon;

    @Key
    public double maxlat;

    @Key
    public double maxlon;

    @Key
    public double minlat;

    @Key
    public double minlon;
    
    @Key
    public int total;
    
    @Key
    public int page;
    
    @Key
    public int rpp;
 
    @Key
    public List<TubeStation> stations;
}
