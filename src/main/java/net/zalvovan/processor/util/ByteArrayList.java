package net.zalvovan.processor.util;

import java.util.Arrays;

/**
 * Growable list of bytes, without boxing; callers read only indexes below size().
 */
public class ByteArrayList {

    private byte[] elements=new byte[4];
    private int size=0;

    public void add(byte value) {
        if (size==elements.length) {
            // Full arrays double: 4, 8, 16, 32. size equals the length here and the array starts
            // at 4, so 2*size always grows it.
            elements=Arrays.copyOf(elements,2*size);
        }
        elements[size++]=value;
    }

    public byte get(int index) {
        return elements[index];
    }

    public int size() {
        return size;
    }
}
