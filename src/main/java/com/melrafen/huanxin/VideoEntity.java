/*
 * Plain public-field holder for one video: id, duration, size, title and file path.
 */
package com.melrafen.huanxin;

public class VideoEntity {
	public int ID;
	public int duration;
	public int size;
	public String title;
	public String filePath;
}
