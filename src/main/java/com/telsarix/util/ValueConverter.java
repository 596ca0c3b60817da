package com.telsarix.util;

import java.text.NumberFormat;

public class ValueConverter {
	
	/**
	 * One shared NumberFormat with the default locale is used. NumberFormat is not thread-safe, so
	 * concurrent calls can garble results.
	 */
	static NumberFormat nf = NumberFormat.getInstance();
		
	//Converting sizes to binary prefix as defined in IEC 60027-2 and IEEE 1541:2002
	public static String ConvertLongToIECbinaryPrefix(long l) {
		// The comparisons are strict, so exactly 1024 stays "1,024 B" while 1536 gives "1.5 KiB"
		// (English locale). Negative values fall through to bytes.
		String result;
		
		// This also changes the shared instance that FormatNumbers uses.
		nf.setMaximumFractionDigits(2);
				
		if( l > Math.pow(1024, 8) ) {
			//compute values in YiB(Yotta)
			result = nf.format(l / Math.pow(1024, 8)) + " YiB";
		} else if (l > Math.pow(1024, 7)) {
			//compute values in ZiB(Zetta)
			result = nf.format(l / Math.pow(1024, 7)) + " ZiB";
		} else if (l > Math.pow(1024, 6)) {
			//compute values in EiB(Exa)
			result = nf.format(l / Math.pow(1024, 6)) + " EiB";
		} else if (l > Math.pow(1024, 5)) {
			//compute values in PiB(Peta)
			result = nf.format(l / Math.pow(1024, 5)) + " PiB";
		} else if (l > Math.pow(1024, 4)) {
			//compute values in TiB(Tera)
			result = nf.format(l / Math.pow(1024, 4)) + " TiB";
		} else if (l > Math.pow(1024, 3)) {
			//compute values in GiB(Giga)
			result = nf.format(l / Math.pow(1024, 3)) + " GiB";
		} else if (l > Math.pow(1024, 2)) {
			//compute values in MiB(Mega)
			result = nf.format(l / Math.pow(1024, 2)) + " MiB";
		} else if (l > Math.pow(1024, 1)) {
			//compute values in KiB(Kilo)
			result = nf.format(l / Math.pow(1024, 1)) + " KiB";
		} else {
			//keep values in bytes
			result = nf.format(l) + " B";
		}
		
		return result;
	}
	
	public static String FormatNumbers(int size) {
		return nf.format(size);
	}

}
