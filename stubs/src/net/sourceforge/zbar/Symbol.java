// Stand-in for the ZBar Android library's net.sourceforge.zbar.Symbol: one decoded code.
package net.sourceforge.zbar;

public class Symbol {
	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
