/*
 * A small sorted map from float-rounded keys to double values, holding at most 33 entries. put
 * keeps the two parallel arrays in ascending key order. get relies on that order and walks from
 * the middle toward the key. A miss returns Double.MAX_VALUE, which isValidValue tells apart from
 * a real value.
 */
package net.zalvovan.processor.util;

public class FloatingPointCache {

    private final static int MAX_LENGTH=33;
    /**
     * get returns this on a miss, so a stored value equal to Double.MAX_VALUE cannot be told apart
     * from a miss.
     */
    private final static double INVALID_VALUE=Double.MAX_VALUE;

    private final float[] arrayOfKeys=new float[MAX_LENGTH];
    private final double[] arrayOfValues=new double[MAX_LENGTH];
    private int size=0;

    public void put(double key,double value) {
        // Keys are narrowed to float, so two doubles that round to the same float share one entry.
        float k=(float)key;

        if (size>0) {
            int i=0;
            // The linear scan stops at the first key not less than k, or at size when every stored
            // key is smaller.
            while (arrayOfKeys[i]<k) {
                if ((++i)==size)
                    break;
            }
            if (i==size || arrayOfKeys[i]!=k) {
                if (i==size) {
                    arrayOfKeys[size]=k;
                    arrayOfValues[size]=value;
                } else {
                    // arraycopy copes with the overlap, shifting entries i..size-1 one slot right
                    // to free slot i for the new key.
                    System.arraycopy(arrayOfKeys,i,arrayOfKeys,i+1,size-i);
                    System.arraycopy(arrayOfValues,i,arrayOfValues,i+1,size-i);
                    arrayOfKeys[i]=k;
                    arrayOfValues[i]=value;
                }
            } else {
                // The key is already present, so the first stored value is kept and size does not
                // grow.
                return;
            }
        } else {
            arrayOfKeys[0]=k;
            arrayOfValues[0]=value;
        }

        size++;
    }

    public double get(double key) {
        float k=(float)key;
        if (size>0) {
            // Example: with keys {1,3,5}, get(4) starts at i=1, steps up to i=2 where 5 is not
            // below 4, then 5!=4 returns the miss value.
            int i=size/2;
            if (arrayOfKeys[i]==k) {
                return arrayOfValues[i];
            } else if (arrayOfKeys[i]<k) {
                do {
                    if ((++i)==size) {
                        return INVALID_VALUE;
                    }
                } while (arrayOfKeys[i]<k);
            } else {
                do {
                    if ((--i)==-1) {
                        return INVALID_VALUE;
                    }
                } while (arrayOfKeys[i]>k);
            }

            if (arrayOfKeys[i]==k) {
                return arrayOfValues[i];
            }
        }

        return INVALID_VALUE;
    }

    public int size() {
        return size;
    }

    public boolean isFull() {
        return size==MAX_LENGTH;
    }

    public boolean isValidValue(double valueCached) {
        return valueCached!=INVALID_VALUE;
    }
}
