/*
 * Serializable wrapper holding a list of PlotPoint items, with no other state or behavior.
 */
package com.cynoria.guru;

import java.io.Serializable;
import java.util.ArrayList;

public class ListMap implements Serializable {
  private static final long serialVersionUID = -8690074076802070145L;
  public ArrayList<PlotPoint> items;
}
