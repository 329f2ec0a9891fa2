/*
 * Holds one delivery item as three separate name-to-string maps, for AIDs, images and optional
 * data, plus a free type label. Callers fill it through the store methods, then walk each map's
 * names and look each value up by name.
 */
package com.evvalio.stdsds.batch.bureaudelivery;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Represents an item - an AID, Image, and Optional Data.
 *
 * @see DPItemBuilder
 */

public class DPItem {
	/**
	 * Storing a name twice keeps only the last value; looking up an unknown name returns null.
	 */
	private HashMap aidMap = null;
	private HashMap imageMap = null;
	private HashMap optDataMap = null;

    private String itemType = null;

    public DPItem() {
        aidMap = new HashMap();
        imageMap = new HashMap();
        optDataMap = new HashMap();
    }

    public String getType() {
        return itemType;
    }
    public void setType( String type ) {
        itemType = type;
    }

	/**
	 * Names come back in no fixed order, since the map is a HashMap.
	 */
	public Iterator getAidNames() {
		return aidMap.keySet().iterator();
	}
	public String getAidValue(String name) {
		return (String)aidMap.get(name);
	}
	public void storeAid(String name, String value) {
		aidMap.put(name, value);
	}

	public Iterator getImageNames() {
		return imageMap.keySet().iterator();
	}
	public String getImageValue(String name) {
		return (String)imageMap.get(name);
	}
	public void storeImage(String name, String value) {
		imageMap.put(name, value);
	  
	}

	public Iterator getOptData() {
		return optDataMap.keySet().iterator();
	}
	public String getOptDataValue(String name) {
		return (String)optDataMap.get(name);
	}
	public void storeOptData(String name, String value) {
		optDataMap.put(name, value);
	}	
}
