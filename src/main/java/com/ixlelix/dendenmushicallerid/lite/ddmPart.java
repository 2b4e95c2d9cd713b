/*
 * Holds one part's resource id, type, frame count and two vertical offsets, defaulting to one
 * frame.
 */
package com.ixlelix.dendenmushicallerid.lite;

public class ddmPart {

	public String part_id;
	public String part_type;
	public int part_pieces;
	public int body_type_1_coords;
	public int body_type_2_coords;
	
	ddmPart() {
		part_id = "";
		part_type = "";
		part_pieces = 1;
		body_type_1_coords = 0;
		body_type_2_coords = 0;
	}
	
}
