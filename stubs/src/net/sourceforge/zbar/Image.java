// Stand-in for the ZBar Android library's net.sourceforge.zbar.Image: a camera frame whose first
// width*height bytes are the luminance plane ("Y800", also the start of an NV21 preview frame);
// the format name is not needed for that.
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
