/*
 * Stores 12-bit values two per three bytes and reads them back sign-extended, from -2048 to 2047.
 * An even index owns a full byte plus the high nibble of the next byte. An odd index owns the low
 * nibble of its first byte plus the full next byte.
 */
package net.zalvovan.tools;

public final class TwelveBitArray {

	public final int length;

	private final byte[] compactedBytes;

	private TwelveBitArray(int length) {
		super();
		this.length=length;
		// Rounds up to whole bytes: length 3 needs 5 bytes and length 1 needs 2.
		this.compactedBytes=new byte[(1+(3*length))/2];}

	private static int getCompactedIndex(int index) {
		// Index 4 starts at byte 6 and index 5 at byte 7, so the two share byte 7.
		return (3*index)/2;}

	public static TwelveBitArray newArray(int length) {
		return new TwelveBitArray(length);}

	public static TwelveBitArray cloneArray(TwelveBitArray array) {
		final TwelveBitArray result=TwelveBitArray.newArray(array.length);
		System.arraycopy(
			array.compactedBytes,
			0,
			result.compactedBytes,
			0,
			array.compactedBytes.length);
		return result;}

	public static void arraycopy(
		TwelveBitArray source,
		int sourceIndex,
		TwelveBitArray destination,
		int destinationIndex,
		int length) {
		// When the index and length are all even, values are byte aligned and 2 values take 3
		// bytes. Otherwise the values are copied one by one, from the end when copying to a higher
		// index, so that an overlapping copy within one array reads each value before it is
		// overwritten.
		if(((sourceIndex|destinationIndex|length)&1)==0)
			System.arraycopy(
				source.compactedBytes,
				TwelveBitArray.getCompactedIndex(sourceIndex),
				destination.compactedBytes,
				TwelveBitArray.getCompactedIndex(destinationIndex),
				TwelveBitArray.getCompactedIndex(length));
		else if(destinationIndex>sourceIndex)
			for(int i=length-1;i>=0;i--)
				destination.set(destinationIndex+i,source.get(sourceIndex+i));
		else
			for(int i=0;i<length;i++)
				destination.set(destinationIndex+i,source.get(sourceIndex+i));}

	public void set(int index, short value) {
		int compactedIndex=TwelveBitArray.getCompactedIndex(index);
		if((index&1)==0) {
			// Only the low 12 bits of value are kept, and the neighbour's nibble in the shared
			// byte is preserved.
			this.compactedBytes[compactedIndex]=(byte)((value>>>4)&255);
			this.compactedBytes[compactedIndex+1]=(byte)(((value&15)<<4)|(this.compactedBytes[compactedIndex+1]&15));}
		else {
			this.compactedBytes[compactedIndex]=(byte)((this.compactedBytes[compactedIndex]&240)|((value>>>8)&15));
			this.compactedBytes[compactedIndex+1]=(byte)(value&255);}}

	public short get(int index) {
		int compactedIndex=TwelveBitArray.getCompactedIndex(index);
		short result=0;
		if((index&1)==0)
			result=(short)((this.compactedBytes[compactedIndex]>>>0x1F)*63488
				|((this.compactedBytes[compactedIndex]&127)<<4)
				|((this.compactedBytes[compactedIndex+1]>>>4)&15));
		else
			result=(short)((((this.compactedBytes[compactedIndex]&8)>>3)*63488)
				|((this.compactedBytes[compactedIndex]&7)<<8)
				|(this.compactedBytes[compactedIndex+1]&255));
		return result;}

	@Override
	public String toString() {
		String separator=null;
		StringBuilder msg=new StringBuilder("[");
		for(int i=0;i<this.length;i++) {
			// No separator precedes the first element, giving for example [1, 2].
			if(separator==null)
				separator=", ";
			else
				msg.append(separator);
			msg.append(this.get(i));}
		msg.append(']');
		return msg.toString();}}
