/*
 * Holds the JSON data for one button's detail screen. The Google API client parser fills it field
 * by field through the @Key annotations, with each field name used as its JSON key. Most values
 * are kept as strings; only radius is numeric. A button can carry a list of ContentProvider
 * entries, each repeating a subset of the button's own fields, and both classes can be written
 * with Java serialization.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class ButtonInDetails implements Serializable {

    private static final long serialVersionUID = -3649379382479780663L;

    @Key
    public String active;

    @Key
    public List<ContentProvider> content_providers;

    @Key
    public String date_from;
    @Key
    public String date_to;
    @Key
    public String detail_action;
    @Key
    public String display_name;
    @Key
    public String filter_file;
    @Key
    public String image_location;
    @Key
    public String keyword;
    @Key
    public String label;
    @Key
    public String menu_name;
    @Key
    public String microsite;
    @Key
    public String next_action;
    @Key
    public String next_menu;
    @Key
    public String next_menu_location;
    @Key
    public String offer_location;
    @Key
    public String place_name;
    /**
     * Parsed as a number; a response without this key leaves it at 0.
     */
    @Key
    public long radius;
    @Key
    public String search_method;
    @Key
    public String telephone;
    @Key
    public String type;
    @Key
    public String type_filter;
    @Key
    public String types;
    @Key
    public String website;

    public static class ContentProvider implements Serializable {

        private static final long serialVersionUID = -2781350617952357833L;

        @Key
        public String active;
        @Key
        public String display_name;
        @Key
        public String filter_file;
        @Key
        public String image_location;
        @Key
        public String keyword;
        @Key
        public String label;
        @Key
        public String menu_name;
        @Key
        public String next_action;
        @Key
        public String next_menu;
        @Key
        public String next_menu_location;
        @Key
        public String place_name;
        @Key
        public long radius;
        @Key
        public String search_method;
        @Key
        public String type;
        @Key
        public String type_filter;
        @Key
        public String types;
    }
}
