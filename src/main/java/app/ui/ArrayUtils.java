/*
 * Static array helpers: idealIntSize rounds a requested int count up to a size whose byte count is
 * 12 below a power of two, and binarySearch finds a value in the sorted front of an int array.
 */
package app.ui;

final class ArrayUtils
{
    static final int[]    EMPTY_INTS    = new int[ 0 ];
    static final Object[] EMPTY_OBJECTS = new Object[ 0 ];

    public static int idealIntSize( int size )
    {
        // Works in bytes, four per int, and picks the smallest 2^i - 12 that fits. Example: size
        // 10 is 40 bytes; 52 (2^6 - 12) is the first that fits, so 13 is returned.
        size *= 4;
        for ( int i = 4; i < 32; ++i )
        {
            if ( size <= ( 1 << i ) - 12 )
            {
                size = ( 1 << i ) - 12;
                break;
            }
        }
        return size / 4;
    }

    public static boolean equal( Object a, Object b )
    {
        // Null-safe: two nulls compare equal, and a null never equals a non-null.
        return a == b || a != null && a.equals( b );
    }

    /**
     * Searches only the first size elements, which must be sorted ascending. On a hit it returns
     * that index; otherwise it returns ~insertionPoint. Example: {2, 5, 9} searching for 6 ends
     * with lo 2, so the result is -3.
     */
    static int binarySearch( int[] array, int size, int value )
    {
        int lo = 0;
        int hi = size - 1;
        while ( lo <= hi )
        {
            // The addition binds before >>>, so this is (lo + hi) >>> 1, and the unsigned shift
            // keeps the midpoint positive even if the sum overflows.
            int mid = lo + hi >>> 1;
            int mval;
            if ( ( mval = array[ mid ] ) < value )
            {
                lo = mid + 1;
            }
            else
            {
                if ( mval <= value )
                    return mid;
                hi = mid - 1;
            }
        }
        return ~lo;
    }
}
