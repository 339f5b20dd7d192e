/*
 * Loads a binary string-table resource into memory and hands out its entries by index. The
 * constructor reads the whole resource and parses a big-endian count followed by that many
 * length-prefixed UTF-8 strings. It then registers itself as the object getInstance returns, so
 * the latest table built replaces any earlier one.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Строковая таблица
 */

public final class StringTable {

	private String path;
	private static StringTable instance = null;
	
	private int intWidth;
	private boolean utf8;
	
	private String[] strings;

	/**
	 * An intWidth of 2 makes the count and every length field two bytes wide.
	 */
	public StringTable(String path) {
		this.intWidth = 2;
		this.utf8 = true;
		this.strings = null;
		
	    this.path = path;
		load( this.path );
		instance = this;
	}
	
	/**
	 * Reads width bytes big-endian, so bytes 0x01 0x02 give 258. Returns 0 if fewer than width bytes
	 * remain.
	 */
	private static int readInt(byte[] array, int pos, int width) {
		int value = 0;
		if(array.length >= (pos + width)) {
			byte bytes[] = new byte[width];
			for(int i = 0; i < width; i++)
				bytes[i] = array[pos++];
			
			for(int i = 0; i < bytes.length; i++)
				value |= (bytes[i] & 0xff) << (bytes.length - 1 - i) * 8;
			
		}
		
		return value;
	}

	/**
	 * Moves past a width-byte field only if it fits, so a truncated header leaves the offset where
	 * it was.
	 */
	private static int nextOffset(byte[] array, int offset, int width) {
		if (array.length >= (offset + width)) return offset + width; else return offset;
	}
	
	public static StringTable getInstance() {
		return instance;
	}

	
	private void load( String path ) {
		InputStream is = null;
		DataInputStream dis = null;		
		is = getClass().getResourceAsStream( path );
		dis = new DataInputStream( is );
		try {
			// The resource is read to its end, whatever available() reports.
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] chunk = new byte[ 512 ];
			for ( int n; ( n = is.read( chunk ) ) != -1; ) all.write( chunk, 0, n );
			byte[] txt = all.toByteArray();
			int index = 0;
			// For example, bytes 00 02 give a count of 2. Each string then follows as a two-byte
			// length and that many UTF-8 bytes.
			int count = readInt( txt, /* offset */ 0, intWidth );
			index = nextOffset( txt, /* offset */ 0, intWidth );
			int size = 0;
			strings = new String[count];
			for ( int i = 0; i < count; i++ ) {
				size = readInt( txt, index, intWidth );
				index = nextOffset( txt, index, intWidth );
				if ( utf8 ) {
					strings[i] = new String( txt, index, size, "UTF-8" );
					index += size;
				}
			}
		} catch ( Exception e ) {
			// A failure, such as a length running past the data, stops parsing, and entries not
			// yet read stay null.
			e.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch ( Exception e ) {
			}
		}

	}

	/**
	 * Returns null for an index at or past the end, for a slot never filled, or when parsing
	 * failed before the array was made.
	 */
	public final String getString(int i) {
		String result = null;
		if ( strings != null ) {
			if ( strings.length > i ) {
				if ( strings[i] != null ) {
					result = strings[i];
				}
			}
		}
		return result;
	}
}
