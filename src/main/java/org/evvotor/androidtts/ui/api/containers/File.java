package org.evvotor.androidtts.ui.api.containers;

/**
 * A saved text as the server lists it and the database stores it. The server may leave text out;
 * /getText gives it.
 */
public class File {
	public String id;
	public String filename;
	public String text;
	public String voice;
	public int position;
	public long added;
}
