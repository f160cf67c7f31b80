/*
 * Plain mutable record linking a file path and size to an item id.
 */
package ua.in.neural.models;

public class File {
	public String path;
	public int size;
	public String itemId;
	
	public File() {}
	
}
