package beldetia.util;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class IntRange
{
    /**
     * Separates subranges such as "1-5,10". Empty tokens between commas are skipped by
     * StringTokenizer.
     */
    public static final String SUBRANGE_SEPARATOR = ",";

    /**
     * The first "-" in a subrange splits it. A leading minus sign is therefore read as an open
     * start, not as a negative number.
     */
    public static final String INTERVAL_SEPARATOR = "-";

    /**
     * Each entry is {start, end}, inclusive and in input order. The entries are neither sorted nor
     * merged, so overlaps are iterated twice.
     */
    private int[][] intervals = null;

    private int intervalIndex = 0;

    /**
     * -1 means "no current element". A range that contains -1 cannot be represented while
     * iterating.
     */
    private int element = -1;

    private int nextElement = -1;

    /**
     * Creates a range iterator.
     *
     * @param range range eg: "1-5,10", allows full range as "-" (1 to
     * Integer.MAX_VALUE)
     */
    public IntRange(String range) throws IllegalArgumentException
    {
        parseRange(range);
    }

    private void parseRange(String range) throws IllegalArgumentException
    {
        ArrayList<int[]> intervalList = new ArrayList<int[]>();
        StringTokenizer st = new StringTokenizer(range, SUBRANGE_SEPARATOR);
        while (st.hasMoreTokens())
        {
            String subrange = st.nextToken().trim();
            int start = -1;
            int end = -1;
            int k = subrange.indexOf(INTERVAL_SEPARATOR);
            try
            {
                if (k == -1)
                {
                    // Integer.decode also accepts hex and octal forms such as "0x10" or "010".
                    start = end = Integer.decode(subrange);
                }
                else
                {
                    String s1 = subrange.substring(0, k).trim();
                    //start == 1 if empty string
                    start = s1.length() == 0 ? 1 : Integer.decode(s1);
                    String s2 = subrange.substring(k + 1).trim();
                    //end == Integer.MAX_VALUE if empty string
                    end = s2.length() == 0 ? Integer.MAX_VALUE : Integer.decode(s2);
                }
            }
            catch (NumberFormatException e)
            {
                throw new IllegalArgumentException("Illegal range format: " + range, e);
            }
            intervalList.add(new int[] {start, end});
        }
        intervals = new int[intervalList.size()][2];
        intervalList.toArray(intervals);
    }

    public int size()
    {
        int s = 0;
        for (int[] interval : intervals)
        {
            // The full range "-" gives MAX_VALUE - 1 + 1, which overflows when added to any other
            // interval. A start greater than its end gives zero or a negative contribution.
            s += interval[1] - interval[0] + 1;
        }
        return s;
    }

    /**
     * This is an iterator! Calling this method does not step the cursor on the
     * range.
     *
     * @return <code>true</code> if there are more element in the range.
     */
    public boolean hasNext()
    {
        // A value peeked by an earlier hasNext is still pending, so the cursor is not moved again.
        if (nextElement != -1)
        {
            return true;
        }
        next0();
        nextElement = element;
        return nextElement != -1;
    }

    /**
     * Steps iterator
     * @return the next element in the range.
     * @throws java.util.NoSuchElementException if no more elements are
     * available.
     */
    public int next() throws NoSuchElementException
    {
        if (nextElement == -1)
        {
            next0();
        }
        nextElement = -1;
        if (element == -1)
        {
            throw new NoSuchElementException();
        }
        return element;
    }

    private void next0()
    {
        if (intervalIndex < intervals.length)
        {

            int[] interval = intervals[intervalIndex];
            // Entering a new interval starts at its lower bound. An interval whose start exceeds
            // its end still yields that start once.
            if (element == -1)
            {
                element = interval[0];
            }
            else
            {
                // Past the upper bound, the cursor moves to the next interval and starts it by
                // recursion. The bound is compared before the increment, so MAX_VALUE ends the
                // interval.
                if (element++ >= interval[1])
                {
                    intervalIndex++;
                    element = -1;
                    next0();
                }
            }
        }
        else
        {
            element = -1;
        }
    }
}
