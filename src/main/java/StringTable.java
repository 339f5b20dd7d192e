import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Строковая таблица
 */

public final class StringTable {

	private String path;
	private static StringTable instance = null;
	
	/**
	 * Count and length fields are 2-byte big-endian integers.
	 */
	private int intWidth;
	private boolean utf8;
	
	private String[] strings;

	public StringTable(String path) {
		this.intWidth = 2;
		this.utf8 = true;
		this.strings = null;
		
	    this.path = path;
		int p_index = path.lastIndexOf('/');
		String rdir = path.substring( 0, Math.max( p_index, 0 ) );
		load( this.path );
		// The most recently constructed table becomes the shared instance.
		instance = this;
	}
	
	/**
	 * Reads orig bytes big-endian, so bytes 0x01 0x02 give 258. Returns 0 if fewer than orig bytes
	 * remain.
	 */
	private static int readInt(byte[] array, int pos, int orig) {
		int lizOrder;
		int index = array.length;
		lizOrder = 0;
		if(index >= (pos + orig)) {
			byte intValue[] = new byte[orig];
			for(int i = 0; i < orig; i++)
				intValue[i] = array[pos++];
			
			for(int i = 0; i < intValue.length; i++)
				lizOrder |= (intValue[i] & 0xff) << (intValue.length - 1 - i) * 8;
			
		}
		
		return lizOrder;
	}

	private static int nextOffset(byte[] array, int offset, int orig) {
		// Does not advance past the end of the array, so a truncated header leaves the offset
		// unchanged.
		if (array.length >= (offset + orig)) return offset + orig; else return offset;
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
			int rc = readInt( txt, /* offset */ 0, intWidth );
			index = nextOffset( txt, /* offset */ 0, intWidth );
			int size = 0;
			strings = new String[rc];
			for ( int i = 0; i < rc; i++ ) {
				size = readInt( txt, index, intWidth );
				index = nextOffset( txt, index, intWidth );
				if ( utf8 ) {
					// Layout is a count followed by records of length-prefixed UTF-8 strings.
					strings[i] = new String( txt, index, size, "UTF-8" );
					index += size;
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch ( Exception e ) {
			}
		}

	}

	public final String getString(int i) {
		String result = null;
		if ( strings != null ) {
			// Returns null for an index past the end, an unloaded table or a missing entry; a
			// negative index throws.
			if ( strings.length > i ) {
				if ( strings[i] != null ) {
					result = strings[i];
				}
			}
		}
		return result;
	}
}
