/*
 * Plain holder pairing a city's id with its displayed name.
 */
package com.dorneto.util;

/**
 * One city of a Province: the id from the table (unique only within its province) and the name the
 * city chooser shows.
 */
public class City {
	String id;
	public String name;
}
