/*
 * Holds one feed item's text fields, each null until set; categories and comments start as empty
 * lists, ready to append to.
 */
package com.cynoria.guru;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of an RSS feed, as GooglePlaces.getRssDetails reads it. The content is empty until the
 * feed gives it.
 */
public class Rss {
	String title;
	String link;
	String description;
	String content = "";
	String pubDate;
	String guid;
	List<String> categories = new ArrayList<String>();
	List<String> comments = new ArrayList<String>();
}
