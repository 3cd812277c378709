/*
 * Holds a Markush feature as an int type code plus int data, with a hash computed once at
 * construction and used by equals and hashCode. Both constructors yield the same hash for the same
 * type and data. toString prints a short type tag and the data values shifted by one.
 */
package beldetia.sss.search;

import com.beldetia.common.annotations.PublicAPI;

import java.io.Serializable;
import java.util.Arrays;

/** A feature of a Markush structure, given by a type and integer data.
 *  */
@PublicAPI
public class MarkushFeature implements Serializable {
	
	static final long serialVersionUID = 8770437891053649928L;
    /** R-group. */
    public static final int RGROUP     = 0x06;
    /** (Numbered) link node. */
    public static final int LINKNODE   = 0x03;
    /** Repeating unit. */
    public static final int REPUNIT    = 0x05; 
    /** Atom list. */
    public static final int ATOMLIST   = 1;
    /** Bond list. */
    public static final int BONDLIST   = 2;
    /** Multi bond. */
    public static final int MULTIBOND  = 4;

	private int type;
	private int[] data;
	private int hashCode;
	
	/**
	 * The array is stored as given and the hash is computed once, so the array must not be changed
	 * after construction.
	 */
	public MarkushFeature(int type, int[] data) {
		this.type = type;
		this.data = data;
		// Hashing the sequence [type, data...] gives the same value as the varargs constructor,
		// which hashes args directly.
		int[] hash = new int[data.length+1];
		hash[0] = type;
		System.arraycopy(data, 0, hash, 1, data.length);
		this.hashCode = Arrays.hashCode(hash);
	}

    /**
     * Creates a feature from a single array.
     * @param args : first element is the type, remaining elements are data.
     */
	public MarkushFeature(int... args) {
		// args must hold at least the type element; an empty call throws.
		this.type = args[0];
		this.data = new int[args.length-1];
		System.arraycopy(args, 1, this.data, 0, this.data.length);
		this.hashCode = Arrays.hashCode(args);
	}
	
	
	@Override
	public boolean equals(Object o) {
		// Equality requires the same type and element-wise equal data, which matches the cached
		// hash.
		if (!(o instanceof MarkushFeature)) {
			return false;
		}
		MarkushFeature mf = (MarkushFeature) o;
		if (type != mf.type) {
			return false;
		}
		if (data.length != mf.data.length) {
			return false;
		}
		for (int i=0; i < data.length; i++) {
			if (data[i] != mf.data[i]) {
				return false;
			}
		}
		return true;
	}

    /** {@inheritDoc} */
	@Override
	public int hashCode() {
		return hashCode;
	}

	public int getType() {
		return type;
	}

	public int[] getData() {
		return data;
	}
	
	private static String getTypeString(int type) {
		switch (type) {
		case ATOMLIST:
			return "AL";
		case BONDLIST:
			return "BL";
		case LINKNODE:
			return "LN";
		case MULTIBOND:
			return "MB";
		case REPUNIT:
			return "RU";
		case RGROUP:
			return "RG";
		default:
			// Unknown types give null, which toString appends as "null".
			return null;
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getTypeString(type));
		buffer.append(":");
		for (int i=0; i < data.length; i++) {
			// Data is printed one-based. For example, RGROUP with data {0, 2} prints "RG:1;3;".
			buffer.append("" + (data[i] + 1));
			buffer.append(";");
		}
		return buffer.toString();
	}
	
}
