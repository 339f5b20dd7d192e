/*
 * Works out a short tag for the handset family and the key codes its soft, option and clear keys
 * use. detectPlatform reads the microedition.platform property, then probes for vendor API classes
 * with Class.forName and for key names. It returns a tag such as "nokia", "SE", "samsung",
 * "motorola", "siemens" or "LG", or "NA" when nothing matches. initialize stores that tag in the
 * static platform field before anything else, because every key-code method branches on it. Each
 * method then returns a fixed code for the tag or searches getKeyName results for words such as
 * SOFT, LEFT, RIGHT or a digit. Any exception during a lookup is caught, and the method's default
 * code is returned.
 */
import javax.microedition.lcdui.Canvas;

public final class PlatformDetector {

	/**
	 * Null until initialize runs, then holds the tag from detectPlatform.
	 */
	public static String platform = null;
	private static String[] obsoleteModels = new String[] { "SonyEricssonP1i" };

	public static void initialize( Canvas c ) {
		// This must come first: with platform still null, every platform.equals call below would
		// throw, and each method would fall back to its default in its catch.
		platform = detectPlatform( c );		
		getLeftSoftKeyCode( c );
		
		getRightSoftKeyCode( c );
		
		getOptionKeyCode( c );
		
		getClearKeyCode( c );		

	}

	/**
	 * Every branch returns -8, whatever the name checks find, and a getKeyName failure is caught
	 * and also ends in -8.
	 */
	private static int getClearKeyCode( Canvas c ) {
		int keyCode = -8;
		try {
			if (platform.equals("motorola")) {
				return keyCode;
			} else if (platform.equals("nokia")) {
				if (c.getKeyName(keyCode).toUpperCase().indexOf("CLEAR") >= 0) {
					return keyCode;
				} else {			
					return keyCode; // -8
				}
			} else if (platform.equals("samsung")) {
				if (c.getKeyName(keyCode).toUpperCase().indexOf("CLEAR") >= 0) {
					return keyCode;
				} else {
					return keyCode; // -8
				}
			} else if (platform.equals("siemens")) {
				return keyCode;
			} else if (platform.equals("SE")) {
				if (c.getKeyName(keyCode).toUpperCase().indexOf("CLEAR") >= 0) {
					return keyCode;
				}
				
				if (c.getKeyName(keyCode).toUpperCase().indexOf("C") >= 0) {				
					return keyCode;
				} else {
					return keyCode; // -8
				}
			} else {
				return keyCode; // -8
			}
		} catch (Throwable e) {
		
		}

		return keyCode; // -8
	}
	
	/**
	 * The default is 8. The "motorola" tag gets -23 and the "nokia" tag gets -5, but only when
	 * that key's name contains SOFT. The "SE" tag gets -5 unconditionally, and every other tag, or
	 * a failed lookup, gets 8.
	 */
	private static int getOptionKeyCode( Canvas c ) {
		int keyCode = 8;
		
		try {
			if (platform.equals("motorola")) {
				if (c.getKeyName(-23).toUpperCase().indexOf("SOFT") >= 0) {
					return -23;
				} else {
					return keyCode; // 8
				}
			} else if (platform.equals("nokia")) {
				if (c.getKeyName(-5).toUpperCase().indexOf("SOFT") >= 0) {
					return -5;
				} else {
					return keyCode; // 8
				}
			} else if (platform.equals("samsung")) {

				return keyCode; // 8
			
			} else if (platform.equals("siemens")) {
				return keyCode; // 8
			} else if (platform.equals("SE")) {
				return -5;
			} else {
				return keyCode; // 8
			}
		} catch (Throwable e) {

		}
		
		return keyCode; // 8
	}
	
	/**
	 * The default is -7. Only the "motorola", "siemens" and "NA" tags look at key names; the other
	 * tags get a fixed code.
	 */
	protected static int getRightSoftKeyCode( Canvas c ) {
		int keyCode = -7;
		String str1 = "", str2 = "", str3 = "";

		try {
			// Each name is read in its own try, so a code the device rejects with
			// IllegalArgumentException leaves that string empty, and the other two probes still
			// run.
			if (platform.equals("motorola")) {
				try {
					str1 = c.getKeyName(21).toUpperCase();
				} catch (IllegalArgumentException ex) {

				}
				try {
					str2 = c.getKeyName(-22).toUpperCase();
				} catch (IllegalArgumentException ex) {

				}
				try {
					str3 = c.getKeyName(22).toUpperCase();
				} catch (IllegalArgumentException ex) {

				}

				// Names containing 2 are tried before names containing RIGHT, each group in the
				// order str2, str1, str3, so a label holding both SOFT and 2 decides first.
				if ((str2.indexOf("SOFT") >= 0) && (str2.indexOf("2") >= 0)) {
					return -22;
				}
				if ((str1.indexOf("SOFT") >= 0) && (str1.indexOf("2") >= 0)) {
					return -22;
				}
				if ((str3.indexOf("SOFT") >= 0) && (str3.indexOf("2") >= 0)) {
					return 22;
				}

				if ((str2.indexOf("SOFT") >= 0) && (str2.indexOf("RIGHT") >= 0)) {
					return -21;
				}
				if ((str1.indexOf("SOFT") >= 0) && (str1.indexOf("RIGHT") >= 0)) {
					return 22;
				}
				if ((str3.indexOf("SOFT") >= 0) && (str3.indexOf("RIGHT") >= 0)) {
					return -22;
				}

				return keyCode; // -7
			} else if (platform.equals("nokia")) {
				return -7;
			} else if (platform.equals("samsung")) {
				return -7;
			} else if (platform.equals("siemens")) {
				// This read has no try of its own, so if it throws, the outer catch returns -7.
				str2 = c.getKeyName(-4).toUpperCase();
				if (str2.indexOf("SOFT") >= 0) {
					if (str2.indexOf("4") >= 0) {
						return -4;
					}
					if (str2.indexOf("RIGHT") >= 0) {
						return -4;
					}
				}

				return keyCode; // -7
			} else if (platform.equals("SE")) {
				return -7;
			} else if (platform.equals("NA")) {
				// Scans codes -125 to 125 and returns the first whose name has SOFT together with
				// 2, 4 or RIGHT. Code 0 is skipped by jumping to 1. A throw at any code, including
				// a null name, ends the scan in the outer catch with -7.
				for (int i = -125; i <= 125; i++) {
					if (i == 0) {
						i = 1;
					}
					str2 = c.getKeyName(i).toUpperCase();
					if (str2.indexOf("SOFT") >= 0) {
						if (str2.indexOf("2") >= 0) {
							return i;
						}
						if (str2.indexOf("4") >= 0) {
							return i;
						}
						if (str2.indexOf("RIGHT") >= 0) {
							return i;
						}
					}
				}

				return keyCode; // -7
			} else {
				return keyCode; // -7
			}
		} catch (Throwable e) {

		}

		return keyCode; // -7
	}

	/**
	 * The default is -6. It mirrors getRightSoftKeyCode, looking for SOFT with 1 or LEFT; a branch
	 * that finds nothing falls through to the final return with keyCode unchanged.
	 */
	protected static int getLeftSoftKeyCode( Canvas c ) {
		int keyCode = -6;
		String str3 = "", str1 = "", str2 = "";

		try {
			// Reads codes -21, 21 and -20, then tries names with 1 before names with LEFT, in that
			// same order.
			if (platform.equals("motorola")) {
				try {
					str3 = c.getKeyName(-21).toUpperCase();
				} catch (IllegalArgumentException ex) {

				}
				try {
					str1 = c.getKeyName(21).toUpperCase();
				} catch (IllegalArgumentException ex) {

				}
				try {
					str2 = c.getKeyName(-20).toUpperCase();
				} catch (IllegalArgumentException ex) {

				}

	
				if ((str3.indexOf("SOFT") >= 0) && (str3.indexOf("1") >= 0)) {
					return -21;
				}
				if ((str1.indexOf("SOFT") >= 0) && (str1.indexOf("1") >= 0)) {
					return 21;
				}
				if ((str2.indexOf("SOFT") >= 0) && (str2.indexOf("1") >= 0)) {
					return -20;
				}

				if ((str3.indexOf("SOFT") >= 0) && (str3.indexOf("LEFT") >= 0)) {
					return -21;
				}
				if ((str1.indexOf("SOFT") >= 0) && (str1.indexOf("LEFT") >= 0)) {
					return 21;
				}
				if ((str2.indexOf("SOFT") >= 0) && (str2.indexOf("LEFT") >= 0)) {
					return -20;
				}

			} else if (platform.equals("nokia")) {
				return -6;
			} else if (platform.equals("samsung")) {
				return -6;
			} else if (platform.equals("siemens")) {
				// Only code -1 is probed; a name without SOFT plus 1 or LEFT leaves -6.
				str2 = c.getKeyName(-1).toUpperCase();
				if (str2.indexOf("SOFT") >= 0) {
					if (str2.indexOf("1") >= 0) {
						return -1;
					}
					if (str2.indexOf("LEFT") >= 0) {
						return -1;
					}
				}

			} else if (platform.equals("SE")) {
				return -6;
			} else if (platform.equals("NA")) {
				// The scan breaks on the first match rather than returning. keyCode changes only
				// just before the break, so a throw partway through still leaves -6.
				for (int i = -125; i <= 125; i++) {
					if (i == 0) {
						i = 1;
					}
					str2 = c.getKeyName(i).toUpperCase();
					if (str2.indexOf("SOFT") >= 0) {
						if (str2.indexOf("1") >= 0) {
							keyCode = i;
							break;
						}
						if (str2.indexOf("LEFT") >= 0) {
							keyCode = i;
							break;
						}
					}
				}

			} else {
			}

		} catch (Throwable e) {

		}
		if (keyCode != 0) {

		} else {
			return -6;
		}

		return keyCode;
	}

	/**
	 * Probes run in a fixed order, and the first hit wins: the platform property, then class and
	 * key-name checks.
	 */
	public static String detectPlatform(Canvas c) {
		

		try {
			// A missing property makes indexOf throw NullPointerException; the catch lets the
			// class probes still run.
			String properties = System.getProperty("microedition.platform");
			if (properties.indexOf("Nokia") != -1) {
				return "nokia";
			}
			if (properties.indexOf("SonyEricsson") != -1) {
				return "SE";
			}
		} catch (Throwable e) {
			
		}
		
		// Class.forName succeeds only when the named class is present on the device; the Throwable
		// it raises otherwise just moves on to the next probe.
		try {
			Class.forName("com.samsung.util.Vibration");
			return "samsung";
		} catch (Throwable e) {

		}

		try {
			Class.forName("com.motorola.multimedia.Vibrator");
			return "motorola";
		} catch (Throwable e) {

		}
		try {
			Class.forName("com.motorola.graphics.j3d.Effect3D");
			return "motorola";
		} catch (Throwable e) {

		}
		try {
			Class.forName("com.motorola.multimedia.Lighting");
			return "motorola";
		} catch (Throwable e) {

		}
		try {
			Class.forName("com.motorola.multimedia.FunLight");
			return "motorola";
		} catch (Throwable e) {

		}
		// следующий код клавиши проверяется, только если предыдущий не поддерживается
		try {
			// Runs only after all the class checks above have failed; a name without SOFT ends the
			// key probing without trying the other codes.
			if (c.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
				return "motorola";
			}
		} catch (Throwable e) {
			try {
				if (c.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
					return "motorola";
				}
			} catch (Throwable e1) {
				try {
					if (c.getKeyName(-20).toUpperCase().indexOf("SOFT") >= 0) {
						return "motorola";
					}
				} catch (Throwable e2) {

				}
			}
		}

		try {
			Class.forName("com.siemens.mp.io.File");
			return "siemens";
		} catch (Throwable e) {

		}
		
		// The "LG" tag has no branch in any key-code method, so it gets each method's default.
		try {
			Class.forName("mmpp.media.MediaPlayer");
			return "LG";
		} catch (Throwable e) {

		}
		try {
			Class.forName("mmpp.phone.Phone");
			return "LG";
		} catch (Throwable e) {

		}
		try {
			Class.forName("mmpp.lang.MathFP");
			return "LG";
		} catch (Throwable e) {

		}
		try {
			Class.forName("mmpp.media.BackLight");
			return "LG";
		} catch (Throwable e) {

		}
		// "NA" is the only tag for which the soft-key methods scan the whole range of key names.
		return "NA";
	}

}
