// Stand-in for Siemens' device API: centre-key icons are plain characters here.
package com.siemens.mp.resource;

public class Resource {
	public static char getCenterKeyIcon(int id) {
		return (char) ('0' + id);
	}
}
