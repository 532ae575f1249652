/*
 * Rewrites a filter expression by locating each sub-expression inside it and replacing the chosen
 * occurrences with field('<prefix><n>') references. Callers set the filter and the
 * sub-expressions, then call evaluate. evaluate normalizes the text, records every
 * delimiter-bounded occurrence and picks a non-overlapping set of occurrences that covers as many
 * characters as possible. Only after that are getModifiedExpression and getUsedColumns meaningful.
 * Occurrences are int[4] records {start, inclusive end, sub-expression index, length} passed from
 * matching to overlap resolution to replacement, and the instance keeps the selection, used
 * indexes and collision scratch arrays between calls.
 */
package beldetia.jep.util;

import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.StringTokenizer;

public final class SubstitutionUtil {
   
    /**
     * An occurrence counts only if the characters directly before and after it are in this set or
     * are the string ends; whitespace is absent because evaluate strips it before matching.
     */
    private static final char[] delimiters = {'+','-','*','/','&','|','(',')',',',';','<','>','=','!','"','\'','%','^'};
    
    private String filterExpression = null;
    private String[] expressions = null;
    private ArrayList selection = null;
    private IntVector usedColumns = null;
       

    public void setExpression(String expression){
        this.filterExpression = expression;
    }
    
    public void setSubExpressions(String[] expressions) {
        // The array is kept by reference, so evaluate writes the normalized strings back into the
        // caller's array.
        this.expressions = expressions;
    }

    public void evaluate() {

        // prepare data: remove white space
        int colCount = expressions.length;
        for (int i = 0; i < colCount; i++) {
            // Sub-expressions lose all whitespace, are lowercased and lose leading and trailing
            // semicolons, so ' ;A b;' becomes 'ab'; the filter gets the same whitespace and case
            // treatment so both sides compare alike.
            expressions[i] = removeWhiteSpace(expressions[i]).toLowerCase();
            expressions[i] = removeSemicolonsAtBothEnds(expressions[i])
                    .toLowerCase();
        }
        this.filterExpression = removeWhiteSpace(filterExpression)
                .toLowerCase();

        ArrayList substringIndexes = new ArrayList();

        for (int x = 0; x < colCount; x++) {

            String sub = expressions[x];
            int length = sub.length();
            // A sub-expression that normalizes to empty, such as ';;', would match at every
            // position, so it is skipped.
            if (length == 0) {
                continue;
            }

            int p = 0;
            int start = 0;
            while ((start = filterExpression.indexOf(sub, p)) != -1) {
                // Advancing by one rather than by the length also finds overlapping occurrences of
                // the same sub-expression, which getBestCoverage resolves later.
                p = start + 1;
                int end = start + length - 1;

                // For filter 'a+ab' and sub-expression 'a', the hit at 0 is kept because '+'
                // follows it, while the one at 2 is dropped because 'b' follows it.
                if (start != 0) {
                    char ch = filterExpression.charAt(start - 1);
                    if (!isDelimiter(ch)) {
                        continue;
                    }
                }
                if (end < filterExpression.length() - 1) {
                    char ch = filterExpression.charAt(end + 1);
                    if (!isDelimiter(ch)) {
                        continue;
                    }
                }

                substringIndexes.add(new int[] { start, end, x, length });
                            }            
        }        
        
        selection = getBestCoverage(substringIndexes);
        // Collects the distinct sub-expression indexes that survived selection, sorted ascending;
        // their positions in this list become the numbers in the generated field names.
        IntVector usedCols = new IntVector();
        for (int x = 0; x < selection.size(); x++) {
            int[] hit = (int[])selection.get(x);
            int col = hit[2];            
            if (!usedCols.contains(col)) {
                usedCols.add(col);
            }
        }
        usedCols.sort();
        this.usedColumns = usedCols;
        
    }
    
    /**
     * Returns null when nothing matched. Replacements run from the last hit to the first, which
     * works because selection is sorted by start: replacing near the end first leaves the offsets
     * of earlier hits unchanged even though the replacement text has a different length.
     */
    public String getModifiedExpression(String prefix) {
        if (selection.size() == 0) {
            return null;
        }
        StringBuffer filter = new StringBuffer(filterExpression);
        for (int x = selection.size() - 1; x >= 0; x--) {
            int[] hit = (int[])selection.get(x);
            int start = hit[0];
            int end = hit[1];
            
            // With used indexes [2, 5] and prefix 'c', a hit of sub-expression 5 becomes
            // field('c1').
            int colIndex = usedColumns.indexOf(hit[2]);
            
            filter.replace(start, end + 1, "field('" + prefix + colIndex + "')");
        }
        return filter.toString();
    }
    
    /**
     * Gives the sorted distinct sub-expression indexes, in the same order as the field numbers in
     * the modified expression.
     */
    public int[] getUsedColumns() {    
        return usedColumns.toArray();
    }

    
    /**
     * Scratch state filled by the two getBestCoverage methods on each evaluate call; the
     * no-argument overload reads the hitsWithCollison list that the other one fills.
     */
    boolean[][] collision = null;
    boolean[] globalCollision = null;
    ArrayList hitsWithCollison = null;


    /**
     * Hits that overlap no other hit are always kept, and hits in at least one overlap go to the
     * exhaustive search; with no hits at all the result is empty. The pairwise test grows
     * quadratically with the number of hits.
     */
    private ArrayList getBestCoverage(ArrayList hits) {

        int count = hits.size();
        this.globalCollision = new boolean[count];
        boolean noCollisionGlobally = true;
        for (int x = 0; x <count-1; x++) {
            int[] a = (int[])hits.get(x);
            for (int y = x+1; y < count; y++) {
                int[] b = (int[])hits.get(y);
                if (hasCommonRange(a,b)) {
                    noCollisionGlobally = false;
                    globalCollision[x] = true;
                    globalCollision[y] = true;
                }
            }
        }

        ArrayList result = new ArrayList();
        if (noCollisionGlobally) {
            result.addAll(hits);
        } else {
            this.hitsWithCollison = new ArrayList();
            for (int x = 0; x < count; x++) {
                if (!globalCollision[x]) {
                    result.add(hits.get(x));
                } else {
                    hitsWithCollison.add(hits.get(x));
                }
            }
            result.addAll(getBestCoverage());
        }        

        result = orderSelection(result);
        return result;
    }


    private boolean isDelimiter(char ch) {
        boolean found = false;
        for (int y = 0; y < delimiters.length; y++) {
            if (delimiters[y] == ch) {
                found = true;
                break;
            }
        }
        return found;
    }


    /**
     * Tries every subset of the overlapping hits, with bit x of the counter selecting hit x. It
     * rejects subsets that contain an overlapping pair and keeps the one with the most covered
     * characters, breaking ties by fewer hits. Example: hits [0,2] and [2,4] of length 3 and [4,5]
     * of length 2 collide 0-1 and 1-2; subset {0,2} covers 5 and beats {1}, which covers 3.
     */
    private ArrayList getBestCoverage() {
        
        int countWithColl = hitsWithCollison.size();

        this.collision = new boolean[countWithColl][countWithColl];
        for (int x = 0; x < countWithColl-1; x++) {
            int[] a = (int[])hitsWithCollison.get(x);
            for (int y = x+1 ; y < countWithColl; y++) {
                int[] b = (int[])hitsWithCollison.get(y);
                if (hasCommonRange(a,b)) {
                    collision[x][y] = true;
                    collision[y][x] = true;
                }
            }
        }
        
        // go through all possible combinations
        long combinations = 1 << countWithColl;

        boolean[] currentCombination = new boolean[countWithColl];
        boolean[] bestCombination = new boolean[countWithColl];
        int bestCoverage = 0;
        int minColumns = Integer.MAX_VALUE;
        
        combinationLoop:
        for (long c = combinations - 1; c >= 0; c--) {
            long c0 = c;
            for (int x = 0; x < countWithColl; x++) {
                currentCombination[x] = ((c0 & 1) !=0);
                c0>>>=1;
            }
            
            // checking for overlapping ranges
            for (int x = 0; x < countWithColl - 1; x++) {
                if (currentCombination[x]) {
                    for (int y = x + 1; y < countWithColl; y++) {
                        if (currentCombination[y]) {
                            if (collision[x][y]) {
                                continue combinationLoop;
                            }
                        }
                    }
                }
            }

            // no overlap, lets count coverage + number of columns involved
            int coverage = 0;
            // Counts chosen hits, not distinct sub-expression indexes.
            int columns = 0;
            
            for (int x = 0; x < countWithColl; x++) {
                if (currentCombination[x]) {
                    int[] hit = (int[])hitsWithCollison.get(x);
                    coverage += hit[3];
                    columns++;
                }
            }

            // Only a strictly better subset replaces the best, and the counter falls from the full
            // set, so among fully tied subsets the first one reached wins.
            if (coverage > bestCoverage ||
                    (coverage == bestCoverage && columns < minColumns)) {
                        
                bestCoverage = coverage;
                minColumns = columns;
                System.arraycopy(currentCombination,0,bestCombination,0,countWithColl);
            }                            
        }        

        ArrayList result = new ArrayList();
        for (int x=0;x<countWithColl;x++) {
            if (bestCombination[x]) {
                result.add(hitsWithCollison.get(x));
            }
        }
        
        return result;
    }
    
    
    /**
     * Selection sort by start offset that empties the list passed in and returns a new ascending
     * list; the chosen hits never overlap, so their starts are distinct.
     */
    private static ArrayList orderSelection(ArrayList selection) {
        ArrayList result = new ArrayList();

        int size = 0;
        while ((size=selection.size()) > 0) {
            int minIndex = 0;
            int minValue = Integer.MAX_VALUE;
            for (int x=0;x<size;x++) {
                int[] hit = (int[])selection.get(x);
                int start = hit[0];
                if (start < minValue) {
                    minValue = start;
                    minIndex = x;
                }
            }
            result.add(selection.get(minIndex));
            selection.remove(minIndex);
        }
        
        return result;
    }


    /**
     * Ranges are inclusive, so touching ends count as overlap: [0,2] and [2,4] collide, while
     * [0,2] and [3,4] do not.
     */
    private static boolean hasCommonRange(int[] a, int[] b) {
        int a_begin = a[0];
        int a_end = a[1];
        int b_begin = b[0];
        int b_end = b[1];

        return a_begin<=b_end && b_begin<=a_end;
    }


    /**
     * StringTokenizer's default separators are space, tab, newline, carriage return and form feed,
     * so joining its tokens drops exactly those characters.
     */
    private String removeWhiteSpace(String input) {
        StringTokenizer st = new StringTokenizer(input);
        StringBuffer sb = new StringBuffer();
        while (st.hasMoreTokens()){
            sb.append(st.nextToken());
        }
        return sb.toString();
    }
    
    
    /**
     * Only outer runs are removed: ';a;b;' becomes 'a;b', and a string made only of semicolons
     * becomes empty.
     */
    private String removeSemicolonsAtBothEnds(String input) {
        StringBuffer sb = new StringBuffer(input);        
        while (sb.length()>0 && sb.charAt(0)==';') {
            sb.deleteCharAt(0);
        }
        while (sb.length()>0 && sb.charAt(sb.length()-1)==';') {
            sb.deleteCharAt(sb.length()-1);
        }
        return sb.toString();
    }
            
}
