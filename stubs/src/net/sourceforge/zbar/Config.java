// Stand-in for the ZBar Android library's net.sourceforge.zbar.Config (the library, with its native
// code, is not served by any registry): the scanner setting names.
package net.sourceforge.zbar;

public class Config {
	public static final int X_DENSITY = 256;
	public static final int Y_DENSITY = 257;
}
