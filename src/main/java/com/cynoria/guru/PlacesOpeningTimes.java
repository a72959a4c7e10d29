/*
 * Turns a place's weekly opening periods into HTML for display. Format first files each period's
 * open and close HHMM values into per-day slots. It then writes one line per day from those slots
 * in 12-hour form. Last, it turns every space into &nbsp; so the padding survives HTML whitespace
 * collapsing. The times flag records whether any day got a first-range close or a midnight
 * placeholder, and decides between returning the text and returning null.
 */
package com.cynoria.guru;

public class PlacesOpeningTimes
{
	/**
	 * Builds an HTML string with one <br/>-ended line per day, index 0 to 6, and all spaces turned
	 * into &nbsp;. Returns null when no day produced a time. Keeps at most two open/close pairs
	 * per day.
	 */
	public static String Format(PlaceInDetails.OpeningHours openHours)
	{
		// Builds an HTML list of opening times, one line per day
		
		String openingTimes = "";
		boolean times = false;
		
        // Number of open / close entries recorded per day
        int[] openTimes = {0, 0, 0, 0, 0, 0, 0};
        int[] closeTimes = {0, 0, 0, 0, 0, 0, 0};
        // Rows are days 0 to 6 and columns the first and second range; a stored 0 means no time.
        int[][] openHoursMins = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        int[][] closeHoursMins = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
		
		
        // openHours.periods must be non-null, each day must be 0 to 6 and each time an integer
        // string; otherwise this loop throws.
        for (PlaceInDetails.OpeningHours.Periods period: openHours.periods)
		{
			if (period.open != null)
			{
                // The per-day counter picks the slot and stops at 1. A day's first period fills
                // slot 0 and each later one overwrites slot 1, so with three periods the second is
                // lost.
                openHoursMins[period.open.day][openTimes[period.open.day]] = (Integer.parseInt(period.open.time));
				// 0 = sunday, 1 = monday etc.
                if (openTimes[period.open.day] < 1)
                    openTimes[period.open.day]++;
            }

            if (period.close != null)
			{
                // The close belongs to the day the period opens, even when it falls after midnight.
                int closeDay = period.open != null ? period.open.day : period.close.day;
                // A period that opens on day 5 at 2200 and closes on day 6 at 0200 stores 200
                // under day 5.
                closeHoursMins[closeDay][closeTimes[closeDay]] = (Integer.parseInt(period.close.time));
				// 0 = sunday, 1 = monday etc.
                if (closeTimes[closeDay] < 1)					
                    closeTimes[closeDay]++;
            }
			
			else if (period.open.day == 0 && (Integer.parseInt(period.open.time) == 0))
			{	
				// Always open
				for (int i = 0; i < 7; i++)
					openingTimes += "   Always open<br/>";
				// Reached only by a period with no close that opens on day 0 at time 0. It returns
				// before the &nbsp; step, so these spaces stay plain.
				return openingTimes;
			}
		}			
			
        for (int i = 0; i < 7; i++)
        {
            // A day on which no period opens prints as Closed, even if a close was filed under it.
            if (openTimes[i] > 0)	// Not closed for the day
			{
				
                // A stored 0 counts as absent, so an opening at 0000 goes to the midnight branch
                // below.
                if (openHoursMins[i][0]  > 0)// Open present -.. if Open == 12, then Open is pm
				{
                    if (openHoursMins[i][0] / 100 == 12)
                        openingTimes  += String.format("12:%02d-", openHoursMins[i][0] % 100);
                    else if (openHoursMins[i][0] / 100 < 12)
					{
                        // 930 gives 930 / 100 = 9 and 930 % 100 = 30, printed " 9:30-"; %2d pads
                        // one-digit hours with a space. Opening times carry no am/pm.
                        openingTimes = openingTimes  + String.format("%2d:",  openHoursMins[i][0] / 100);
                        openingTimes = openingTimes  + String.format("%02d-",  openHoursMins[i][0] % 100);
                    }
                    else
					{
                        // In the afternoon, 1430 gives 14 - 12 = 2, printed " 2:30-".
                        openingTimes = openingTimes + String.format("%2d:", (openHoursMins[i][0] / 100 - 12));
                        openingTimes = openingTimes + String.format("%02d-", (openHoursMins[i][0] % 100));
                    }

                    // A close at 0000 is stored as 0 and so is taken as missing here.
                    if (closeHoursMins[i][0] > 0)
					{
                        // A 12xx close is pm; e.g. 1230 gives "12:30 pm".
                        if (closeHoursMins[i][0] / 100 == 12)
						{
                            openingTimes = openingTimes + String.format("12:%02d pm", closeHoursMins[i][0] % 100);
							times = true;
						}
                        else if (closeHoursMins[i][0] / 100 < 12)
						{
                            openingTimes = openingTimes + String.format("%2d:", closeHoursMins[i][0] / 100);
                            openingTimes = openingTimes + String.format("%02d am",  closeHoursMins[i][0] % 100);
							times = true;
						}
						else
						{
                            // 2200 gives 22 - 12 = 10, printed "10:00 pm".
                            openingTimes = openingTimes + String.format("%2d:", closeHoursMins[i][0] / 100 - 12);
                            openingTimes = openingTimes + String.format("%02d pm", closeHoursMins[i][0] % 100);
							times = true;
						}
							
                    }
                    else// should not get here, if Open and no close presume midnight
					{
                        // Ends the line and continues, so no second range is printed for this day.
                        openingTimes = openingTimes + "12:00 ";
						openingTimes += ("<br/>");
						times = true;
						continue;
                    }
                }
				
                else if (closeHoursMins[i][0] > 0)	// Open missing, presume midnight
				{
                    // An opening at 0000 is printed as 12:00 with no suffix.
                    openingTimes = openingTimes + "12:00-";

                    if (closeHoursMins[i][0] / 100 == 12)
					{
                        openingTimes = openingTimes + String.format("12:%02d ", closeHoursMins[i][0] % 100);
						times = true;						
					}
                    else if (closeHoursMins[i][0] / 100 < 12)
					{
                        openingTimes = openingTimes + String.format("%d:", closeHoursMins[i][0] / 100);
                        openingTimes = openingTimes + String.format("%02d am", closeHoursMins[i][0] % 100);
						times = true;
					}
                    else
					{
                        openingTimes = openingTimes + String.format("%2d:",  (closeHoursMins[i][0] / 100 - 12));
                        openingTimes = openingTimes + String.format("%02d pm",  closeHoursMins[i][0] % 100);
						times = true;
					}
                }
				
                // Separates the first and second range; these spaces become &nbsp; at the end.
                openingTimes  = openingTimes  + "  ";
 
                // Reached for every open day; the second range prints only when slot 1 holds a
                // nonzero time. These branches never set times.
                if (openHoursMins[i][1] > 0)
				{
                    if (openHoursMins[i][1] / 100 == 12)
                        openingTimes = openingTimes + String.format("12:%02d-", openHoursMins[i][1] % 100);
                    else if (openHoursMins[i][1] / 100 < 12)
					{
                        openingTimes += String.format("%2d:", openHoursMins[i][1] / 100);
                        openingTimes += String.format("%02d-", openHoursMins[i][1] % 100);
                    }
                    else
					{
                        openingTimes += String.format("%2d:", (openHoursMins[i][1] / 100 - 12));
                        openingTimes += String.format("%02d-", openHoursMins[i][1] % 100);
                    }

                    if (closeHoursMins[i][1] > 0)
					{
                        if (closeHoursMins[i][1] / 100 == 12)
						{
                            openingTimes += String.format("12:%02d pm", closeHoursMins[i][1] % 100);
						}
                        else if (closeHoursMins[i][1] / 100 < 12)
						{
                            openingTimes += String.format("%2d:", closeHoursMins[i][1] / 100);
                            openingTimes += String.format("%02d am", closeHoursMins[i][1] % 100);
						}
                        else
						{
                            openingTimes += String.format("%2d:", (closeHoursMins[i][1] / 100 - 12));
                            openingTimes += String.format("%02d pm", closeHoursMins[i][1] % 100);
						}
                    }
                    else // Should not happen, close missing, presume midnight
					{
                        openingTimes += ("12:00 am");	
					}
                }

                else if (closeHoursMins[i][1] > 0)
				{
                    openingTimes += ("12:00-");

                    if (closeHoursMins[i][1] / 100 == 12)
					{
                        openingTimes += String.format("12:%02d pm", closeHoursMins[i][1] % 100);
					}
                    else if (closeHoursMins[i][1] / 100 < 12)
					{
                        openingTimes += String.format("%2d:", closeHoursMins[i][1] / 100);
                        openingTimes += String.format("%02d am", closeHoursMins[i][1] % 100);
					}
					else
					{
                        openingTimes += String.format("%2d:", (closeHoursMins[i][1] / 100 - 12));
                        openingTimes += String.format("%02d pm", closeHoursMins[i][1] % 100);
					}
                }

                openingTimes += ("<br/>");
            }

            else
			{
                // A Closed line leaves times unchanged, so a week with every day closed returns
                // null.
                openingTimes += ("&nbsp;" + "Closed<br/>");	
            }
        }
		
		// replaceAll takes a regex, here a plain space: " 9:30- 5:00 pm" becomes
		// "&nbsp;9:30-&nbsp;5:00&nbsp;pm".
		openingTimes = openingTimes.replaceAll(" ", "&nbsp;");
		
		if (!times)
			return null;
		return openingTimes;		 
	}
}
