/*
 * Plain data holder for one ddm: its id, name, editability, six part ids as strings, price,
 * discount and discount end, and optional ddmPart objects. Fields start as empty strings, zeros,
 * editable true and null parts, and the part objects stay null until something fills them;
 * PopupUnlocking expects getDDMWithParts to fill all six. The constructor is package-private, so
 * only classes in this package can create one.
 */
package com.ixlelix.dendenmushicallerid.lite;

public class ddm {

	public int id = 0;
	public String name = "";
	public boolean editable = true;
	
	public String body_id = "";
	public String shell_id = "";
	public String eye_id = "";
	public String mouth_id = "";
	public String accessory_id = "";
	public String background_id = "";
	
	public int price = 0;
	public int discount = 0;
	public String discount_until = "";
	
	public ddmPart body = null;
	public ddmPart shell = null;
	public ddmPart eye = null;
	public ddmPart mouth = null;
	public ddmPart accessory = null;
	public ddmPart background = null;
	
	ddm(){
		
	}
}
