package com.cynoria.guru;

/**
 * Fixed tables of the app: the home grid's default images, the icons of point-of-interest
 * features and place types, the labels and marker images of list rows, the police crime
 * categories, the place types that get a food hygiene row and the train operators.
 * Tables read up to a sentinel end with null or with a row whose [1] is "".
 */
public final class Constants {

	/** The home grid's images until the region's start-up menu has loaded. */
	public static final String[] IMAGES = {
		"assets://images/localinfo.png",
		"assets://images/town_dark.png",
		"assets://images/map_dark.png",
		"assets://images/pointsofinterest_dark.png",
		"assets://images/music.png",
		"assets://images/train_station.png",
		null };

	/** {GeoNames feature or place type, icon}. */
	public static final String[][] PLACES_ICONS = {
		{ "city", "assets://images/town_dark.png" },
		{ "adm1st", "assets://images/Localgovt_dark.png" },
		{ "adm2nd", "assets://images/Localgovt_dark.png" },
		{ "adm3rd", "assets://images/Localgovt_dark.png" },
		{ "landmark", "assets://images/pointsofinterest_dark.png" },
		{ "railwaystation", "assets://images/train_station.png" },
		{ "edu", "assets://images/college.png" },
		{ "event", "assets://images/festivals.png" },
		{ "school", "assets://images/secondary.png" },
		{ "university", "assets://images/college.png" },
		{ "train_station", "assets://images/train_station.png" },
		{ "subway_station", "assets://images/Underground.png" },
		{ "bus_station", "assets://images/bus_stop.png" },
		{ "police", "assets://images/crimestats_dark.png" },
		{ "restaurant", "assets://images/hygiene_dark.png" },
		{ "night_club", "assets://images/music.png" },
		{ "", "" } };

	/** Row labels: a venue's letter by its id, or a place's number at order + 26. */
	public static final String[] LETTER_STRINGS = {
		"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
		"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
		"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13",
		"14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26",
		"27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37", "38", "39",
		"40", "41", "42", "43", "44", "45", "46", "47", "48", "49", "50", "51", "52",
		"53", "54", "55", "56", "57", "58", "59", "60", "61", "62", "63", "64", "65",
		"66", "67", "68", "69", "70", "71", "72", "73", "74", "75", "76", "77", "78",
		"79", "80", "81", "82", "83", "84", "85", "86", "87", "88", "89", "90", "91",
		"92", "93", "94", "95", "96", "97", "98", "99", "100" };

	/** Marker images that show LETTER_STRINGS at the same index. */
	public static final int[] MAP_LETTERS_ID = {
		R.drawable.letter_a, R.drawable.letter_b, R.drawable.letter_c, R.drawable.letter_d, R.drawable.letter_e,
		R.drawable.letter_f, R.drawable.letter_g, R.drawable.letter_h, R.drawable.letter_i, R.drawable.letter_j,
		R.drawable.letter_k, R.drawable.letter_l, R.drawable.letter_m, R.drawable.letter_n, R.drawable.letter_o,
		R.drawable.letter_p, R.drawable.letter_q, R.drawable.letter_r, R.drawable.letter_s, R.drawable.letter_t,
		R.drawable.letter_u, R.drawable.letter_v, R.drawable.letter_w, R.drawable.letter_x, R.drawable.letter_y,
		R.drawable.letter_z, R.drawable.number_1, R.drawable.number_2, R.drawable.number_3, R.drawable.number_4,
		R.drawable.number_5, R.drawable.number_6, R.drawable.number_7, R.drawable.number_8, R.drawable.number_9,
		R.drawable.number_10, R.drawable.number_11, R.drawable.number_12, R.drawable.number_13, R.drawable.number_14,
		R.drawable.number_15, R.drawable.number_16, R.drawable.number_17, R.drawable.number_18, R.drawable.number_19,
		R.drawable.number_20, R.drawable.number_21, R.drawable.number_22, R.drawable.number_23, R.drawable.number_24,
		R.drawable.number_25, R.drawable.number_26, R.drawable.number_27, R.drawable.number_28, R.drawable.number_29,
		R.drawable.number_30, R.drawable.number_31, R.drawable.number_32, R.drawable.number_33, R.drawable.number_34,
		R.drawable.number_35, R.drawable.number_36, R.drawable.number_37, R.drawable.number_38, R.drawable.number_39,
		R.drawable.number_40, R.drawable.number_41, R.drawable.number_42, R.drawable.number_43, R.drawable.number_44,
		R.drawable.number_45, R.drawable.number_46, R.drawable.number_47, R.drawable.number_48, R.drawable.number_49,
		R.drawable.number_50, R.drawable.number_51, R.drawable.number_52, R.drawable.number_53, R.drawable.number_54,
		R.drawable.number_55, R.drawable.number_56, R.drawable.number_57, R.drawable.number_58, R.drawable.number_59,
		R.drawable.number_60, R.drawable.number_61, R.drawable.number_62, R.drawable.number_63, R.drawable.number_64,
		R.drawable.number_65, R.drawable.number_66, R.drawable.number_67, R.drawable.number_68, R.drawable.number_69,
		R.drawable.number_70, R.drawable.number_71, R.drawable.number_72, R.drawable.number_73, R.drawable.number_74,
		R.drawable.number_75, R.drawable.number_76, R.drawable.number_77, R.drawable.number_78, R.drawable.number_79,
		R.drawable.number_80, R.drawable.number_81, R.drawable.number_82, R.drawable.number_83, R.drawable.number_84,
		R.drawable.number_85, R.drawable.number_86, R.drawable.number_87, R.drawable.number_88, R.drawable.number_89,
		R.drawable.number_90, R.drawable.number_91, R.drawable.number_92, R.drawable.number_93, R.drawable.number_94,
		R.drawable.number_95, R.drawable.number_96, R.drawable.number_97, R.drawable.number_98, R.drawable.number_99,
		R.drawable.number_100 };

	/** Marker images of the numbers 0 to 100, by number. */
	public static final int[] MAP_NUMBERS_ID = {
		R.drawable.number_0, R.drawable.number_1, R.drawable.number_2, R.drawable.number_3, R.drawable.number_4,
		R.drawable.number_5, R.drawable.number_6, R.drawable.number_7, R.drawable.number_8, R.drawable.number_9,
		R.drawable.number_10, R.drawable.number_11, R.drawable.number_12, R.drawable.number_13, R.drawable.number_14,
		R.drawable.number_15, R.drawable.number_16, R.drawable.number_17, R.drawable.number_18, R.drawable.number_19,
		R.drawable.number_20, R.drawable.number_21, R.drawable.number_22, R.drawable.number_23, R.drawable.number_24,
		R.drawable.number_25, R.drawable.number_26, R.drawable.number_27, R.drawable.number_28, R.drawable.number_29,
		R.drawable.number_30, R.drawable.number_31, R.drawable.number_32, R.drawable.number_33, R.drawable.number_34,
		R.drawable.number_35, R.drawable.number_36, R.drawable.number_37, R.drawable.number_38, R.drawable.number_39,
		R.drawable.number_40, R.drawable.number_41, R.drawable.number_42, R.drawable.number_43, R.drawable.number_44,
		R.drawable.number_45, R.drawable.number_46, R.drawable.number_47, R.drawable.number_48, R.drawable.number_49,
		R.drawable.number_50, R.drawable.number_51, R.drawable.number_52, R.drawable.number_53, R.drawable.number_54,
		R.drawable.number_55, R.drawable.number_56, R.drawable.number_57, R.drawable.number_58, R.drawable.number_59,
		R.drawable.number_60, R.drawable.number_61, R.drawable.number_62, R.drawable.number_63, R.drawable.number_64,
		R.drawable.number_65, R.drawable.number_66, R.drawable.number_67, R.drawable.number_68, R.drawable.number_69,
		R.drawable.number_70, R.drawable.number_71, R.drawable.number_72, R.drawable.number_73, R.drawable.number_74,
		R.drawable.number_75, R.drawable.number_76, R.drawable.number_77, R.drawable.number_78, R.drawable.number_79,
		R.drawable.number_80, R.drawable.number_81, R.drawable.number_82, R.drawable.number_83, R.drawable.number_84,
		R.drawable.number_85, R.drawable.number_86, R.drawable.number_87, R.drawable.number_88, R.drawable.number_89,
		R.drawable.number_90, R.drawable.number_91, R.drawable.number_92, R.drawable.number_93, R.drawable.number_94,
		R.drawable.number_95, R.drawable.number_96, R.drawable.number_97, R.drawable.number_98, R.drawable.number_99,
		R.drawable.number_100 };

	/** {label, data.police.uk crime category id}. */
	public static final String[][] CRIME_ID = {
		{ "Anti-social behaviour", "anti-social-behaviour" },
		{ "Bicycle theft", "bicycle-theft" },
		{ "Burglary", "burglary" },
		{ "Criminal damage and arson", "criminal-damage-arson" },
		{ "Drugs", "drugs" },
		{ "Other theft", "other-theft" },
		{ "Possession of weapons", "possession-of-weapons" },
		{ "Public order", "public-order" },
		{ "Robbery", "robbery" },
		{ "Shoplifting", "shoplifting" },
		{ "Theft from the person", "theft-from-the-person" },
		{ "Vehicle crime", "vehicle-crime" },
		{ "Violence and sexual offences", "violent-crime" },
		{ "Other crime", "other-crime" },
		{ "", "" } };

	/** Place types that serve food, so that a UK place of them gets a food hygiene row. */
	public static final String[] HYGIENE_TYPES = {
		"bakery", "bar", "cafe", "food", "meal_delivery", "meal_takeaway", "restaurant",
		"grocery_or_supermarket", "convenience_store", "night_club", "lodging" };

	/** {operator name, operator code} of the train departures. */
	public static final String[][] TRAIN_OPERATOR_ID = {
		{ "Avanti West Coast", "VT" },
		{ "c2c", "CC" },
		{ "Chiltern Railways", "CH" },
		{ "CrossCountry", "XC" },
		{ "East Midlands Railway", "EM" },
		{ "Elizabeth line", "XR" },
		{ "Gatwick Express", "GX" },
		{ "Grand Central", "GC" },
		{ "Great Northern", "GN" },
		{ "Great Western Railway", "GW" },
		{ "Greater Anglia", "LE" },
		{ "Heathrow Express", "HX" },
		{ "Hull Trains", "HT" },
		{ "London North Eastern Railway", "GR" },
		{ "London Overground", "LO" },
		{ "Merseyrail", "ME" },
		{ "Northern", "NT" },
		{ "ScotRail", "SR" },
		{ "Southeastern", "SE" },
		{ "Southern", "SN" },
		{ "South Western Railway", "SW" },
		{ "Thameslink", "TL" },
		{ "TransPennine Express", "TP" },
		{ "Transport for Wales", "AW" },
		{ "West Midlands Trains", "LM" },
		{ "", "" } };
}
