// Stand-in for the ZBar Android library's net.sourceforge.zbar.ImageScanner. It hands the frame's
// luminance plane to zxing (com.google.zxing:core), which decodes QR codes and barcodes.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class ImageScanner {
	private SymbolSet results = new SymbolSet();

	/** zxing reads every pixel, so the scan densities need not be kept. */
	public void setConfig(int symbol, int config, int value) {
	}

	/** Decodes the frame; answers how many codes were found (0 or 1). */
	public int scanImage(Image image) {
		results = new SymbolSet();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height, 0, 0,
				image.width, image.height, false);
		try {
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			results.symbols.add(new Symbol(result.getText()));
		} catch (ReaderException e) {
			// nothing readable in this frame
		}
		return results.symbols.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
