/*
 * Wraps an untyped HashMap behind string keys, with lookups, stores and copied key and value
 * lists.
 */
package fm.icelink;

import fm.HashMapExtensions;

import java.util.ArrayList;
import java.util.HashMap;

class TLSDictionary {

	// Fields
	private HashMap _dictionary = new HashMap();

	// Properties
	public Object get(String key) {
		// An absent key returns null, which looks the same as a key stored with a null value;
		// containsKey tells the two apart.
		return _dictionary.containsKey(key) ? HashMapExtensions.getItem(_dictionary).get(key) : null;
	}
	public void set(String key, Object value) {
		HashMapExtensions.getItem(_dictionary).put(key, value);
	}
	public ArrayList getKeys() {
		// Keys and values are copied into new lists, so changing a returned list does not change
		// the map.
		ArrayList result = new ArrayList();
		
		for (Object key : HashMapExtensions.getKeys(_dictionary))
			result.add(key);
		
		return result;
	}
	public ArrayList getValues() {
		ArrayList objects = new ArrayList();

		for (Object obj : HashMapExtensions.getValues(_dictionary))
		{
			objects.add(obj);
		}

		return objects;
	}
	public boolean containsKey(String key) {
		return _dictionary.containsKey(key);
	}

	// Constructors
	public TLSDictionary() {
	}

}
