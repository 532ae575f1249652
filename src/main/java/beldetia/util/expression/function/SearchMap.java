/*
 * Resolves the atom map numbers of a query structure to the stored-structure atoms matched by a
 * substructure search, for use inside parsed expressions. setQuery must be called first to build
 * the table from map number to query atom. setHit supplies the current match, and setHits supplies
 * all matches, from which a reverse index from stored atom to (match, query atom) pairs is built.
 * The contains, hitContaining and hitsContaining families search all matches when setHits was
 * given a non-null array, and otherwise only the single hit. The expression evaluator calls run,
 * which pops one map number and pushes the matched stored atom index.
 */
package beldetia.util.expression.function;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

public class SearchMap extends PostfixMathCommand {

    /**
     * Upper bound on map numbers: setQuery and every lookup index map2Q directly, so a map number
     * of 1024 or more raises ArrayIndexOutOfBoundsException.
     */
    private static final int MAXMAPS = 1024;

    //map of query atom map number -> query atom index
    private int[] map2Q;
    //a reference to a variable array: query atom -> stored atom
    private int[] hit;
    //all matches: match num -> query atom -> stored atom
    private int[][] hits;
    //a reverse map of hits for unique atom -> [match num, query atom]
    // used by the corresponding functions with index being not negative
    private ArrayList[] inhits;

    public SearchMap() {
        numberOfParameters = 1;
        curNumberOfParameters = 1;

        hit = null;
        hits = null;
        inhits = null;
        map2Q = new int[MAXMAPS];
        // -1 marks map numbers absent from the query; map tests for it before indexing hit.
        Arrays.fill(map2Q, -1);
    }

    public void setQuery(Molecule query) {
        // Clears entries from any previous query so that stale map numbers are reported as
        // missing.
        Arrays.fill(map2Q, -1);
        // traverse query's atoms backwards
        for(int i= query.getAtomCount()-1; i>=0; --i) {
            int m = query.getAtom(i).getAtomMap();
            // Map number 0 and negative values mean the atom is unmapped and are skipped. Because
            // the loop runs backwards, the lowest atom index sharing a map number is written last
            // and wins; for example, atoms 4 and 1 both with map 2 leave map2Q[2] = 1.
            if(m>0) map2Q[m] = i;
        }
    }

    public void setHit(int[] hit) {
        // Stores the caller's array reference, so later changes the caller makes to it are seen by
        // map and by the single-hit branches.
        this.hit = hit;
    }
    
    public void setHits(int[][] hits) {
        this.hits = hits;
        if(hits==null) {
            inhits = null;
            return;
        }
        // search unique stored atom indices
        int max = 0;
        // Negative entries leave max unaffected because it starts at 0; for example, hits
        // {{3,5},{5,-1}} gives max 5 and an index of length 6. An existing index that is long
        // enough is reused with its lists cleared, so it may be longer than needed.
        for(int i=0; i<hits.length; ++i)
            for(int j=0; j<hits[i].length; ++j)
                max = Math.max(hits[i][j], max);
        // array size is the largest stored atom index plus one
        ++max;
        
        // prepare the ArrayList[]
        if(inhits==null || max>inhits.length)
            inhits = new ArrayList[max];
        else
            for(int i=0; i<inhits.length; ++i)
                if(inhits[i]!=null)
                    inhits[i].clear();

        // populate inhits: atom -> {match, query atom}
        for(int i=0; i<hits.length; ++i) {
            for(int j=0; j<hits[i].length; ++j) {
                int tind = hits[i][j];
                // Negative entries mark query atoms without a stored counterpart and are not
                // indexed.
                if(tind>=0) {
                    if(inhits[tind]==null)
                        inhits[tind] = new ArrayList();
                    // Pairs are appended in increasing match number, so each list is ordered by
                    // match; in the example above, inhits[5] becomes [{0,1},{1,0}] and inhits[3]
                    // becomes [{0,0}].
                    inhits[tind].add(new int[] {i,j});
                }
            }
        }
    }
    
    public int map(int m) throws ParseException {
        // A map number that is not in the query is reported as a ParseException, which the
        // evaluator surfaces as an expression error.
        int index = map2Q[m];
        if(index==-1) throw new ParseException("map does not exist in query: " + m);
        // hit is indexed by query atom, so the result is the stored atom matched to that mapped
        // query atom in the current match.
        return hit[index];
    }

    public boolean contains(int index) {
        if(hits!=null) {
            // Non-negative indices use the reverse index without scanning, and an index past its
            // end means no match contains that atom. Negative values fall back to comparing
            // against every entry of every match.
            if(index>=0) {
                if(index>=inhits.length) return false;
                return (inhits[index] != null && !inhits[index].isEmpty());
            }
            // else search the whole hits
            for(int i=0; i<hits.length; ++i)
                for(int j=0; j<hits[i].length; ++j)
                    if(hits[i][j] == index) return true;
        } else if(hit!=null) {
            for(int i=0; i<hit.length; ++i)
                if(hit[i] == index) return true;
        }
        return false;
    }

    public boolean contains(int index, int m) {
        // Converts the map number to a query atom index, so only that column of each match is
        // compared.
        int qmindex = map2Q[m];
        if(hits!=null) {
            if(index>=0) {
                if(index>=inhits.length || inhits[index]==null) return false;
                ArrayList v = inhits[index];
                // Any pair whose query atom equals the mapped one proves that some match places
                // the stored atom at that query position.
                for(int i=v.size()-1; i>=0; --i)
                    if(((int[]) v.get(i))[1] == qmindex) return true;
            } else {
                for(int i=0; i<hits.length; ++i)
                    if(hits[i][qmindex] == index) return true;
            }
        } else if(hit!=null) {
            return (hit[qmindex] == index);
        }
        return false;
    }

    public boolean contains(int index, int[] maps) {
        if(hits!=null) {
            if(index>=0) {
                if(index>=inhits.length || inhits[index]==null) return false;
                ArrayList v = inhits[index];
                for(int i=v.size()-1; i>=0; --i) {
                    int qind = ((int[]) v.get(i))[1];
                    for(int j=0; j<maps.length; ++j) {
                        // Returns true as soon as the stored atom sits at the query position of
                        // any listed map number; the order of maps does not change the result.
                        int qmindex = map2Q[maps[j]];
                        if(qind == qmindex) return true;
                    }
                }
            } else {
                for(int i=0; i<hits.length; ++i)
                    for(int j=0; j<maps.length; ++j) {
                        int qmindex = map2Q[maps[j]];
                        if(hits[i][qmindex] == index) return true;
                    }
            }
        } else if(hit!=null) {
            for(int j=0; j<maps.length; ++j) {
                int qmindex = map2Q[maps[j]];
                if(hit[qmindex] == index) return true;
            }
        }
        return false;
    }

    public int[] hitContaining(int index) {
        if(hits!=null) {
            if(index>=0) {
                // get the first one
                if(index>=inhits.length || inhits[index]==null || inhits[index].isEmpty()) return null;
                ArrayList v = inhits[index];
                // Lists are ordered by match number, so element 0 is the lowest-numbered match
                // containing the atom; the returned row is the array held in hits, not a copy.
                int hitind = ((int[]) v.get(0))[0];
                return hits[hitind];
            }
            for(int i=0; i<hits.length; ++i) {
                for(int j=0; j<hits[i].length; ++j) {
                    if(hits[i][j] == index) return hits[i];
                }
            }
        } else if(hit!=null) {
            for(int i=0; i<hit.length; ++i) {
                if(hit[i] == index) return hit;
            }
        }
        return null;
    }

    public int[] hitContaining(int index, int m) {
        int qmindex = map2Q[m];
        if(hits!=null) {
            if(index>=0) {
                if(index>=inhits.length || inhits[index]==null || inhits[index].isEmpty()) return null;
                ArrayList v = inhits[index];
                // Scans from the end, so this returns the highest-numbered match having the atom
                // at the mapped position, whereas hitContaining(int) returns the lowest.
                for(int i=v.size()-1; i>=0; --i) {
                    int[] inds = (int[]) v.get(i);
                    if(inds[1] == qmindex) return hits[inds[0]];
                }
            } else {
                for(int i=0; i<hits.length; ++i)
                    if(hits[i][qmindex] == index) return hits[i];
            }
        } else if(hit!=null) {
            if(hit[qmindex] == index) return hit;
        }
        return null;
    }

    public int[] hitContaining(int index, int[] maps) {
        if(hits!=null) {
            if(index>=0) {
                if(index>=inhits.length || inhits[index]==null) return null;
                ArrayList v = inhits[index];
                for(int i=v.size()-1; i>=0; --i) {
                    int[] inds = (int[]) v.get(i);
                    for(int j=0; j<maps.length; ++j) {
                        int qmindex = map2Q[maps[j]];
                        if(inds[1] == qmindex) return hits[inds[0]];
                    }
                }
            } else {
                for(int i=0; i<hits.length; ++i)
                    for(int j=0; j<maps.length; ++j) {
                        int qmindex = map2Q[maps[j]];
                        if(hits[i][qmindex] == index) return hits[i];
                    }
            }
        } else if(hit!=null) {
            for(int j=0; j<maps.length; ++j) {
                int qmindex = map2Q[maps[j]];
                if(hit[qmindex] == index) return hit;
            }
        }
        return null;
    }

    public int[][] hitsContaining(int index) {
        if(hits!=null) {
            ArrayList result = null;
            if(index>=0) {
                if(index>=inhits.length || inhits[index]==null || inhits[index].isEmpty()) return null;
                ArrayList v = inhits[index];
                // Walking the list backwards yields matches in descending match number, while the
                // scan for negative indices below yields ascending order.
                result = new ArrayList(v.size());
                for(int i=v.size()-1; i>=0; --i) {
                    int hitind = ((int[]) v.get(i))[0];
                    result.add(hits[hitind]);
                }
            } else {
                result = new ArrayList(hits.length);
                for(int i=0; i<hits.length; ++i) {
                    for(int j=0; j<hits[i].length; ++j) {
                        if(hits[i][j] == index) {
                            result.add(hits[i]);
                            // Stops after the first occurrence, so a match containing the value
                            // twice is added only once.
                            break;
                        }
                    }
                }
            }
            // Finding no matches gives null, never an empty array, so callers must test for null.
            if(result.isEmpty()) return null;
            int[][] res = new int[result.size()][];
            result.toArray(res);
            return res;
        }
        if(hit != null)
            for(int i=0; i<hit.length; ++i)
                if(hit[i] == index) return new int[][] {hit};
        return null;
    }

    public int[][] hitsContaining(int index, int m) {
        int qmindex = map2Q[m];
        if(hits!=null) {
            ArrayList result = null;
            if(index>=0) {
                if(index>=inhits.length || inhits[index]==null || inhits[index].isEmpty()) return null;
                ArrayList v = inhits[index];
                result = new ArrayList(v.size());
                for(int i=inhits[index].size()-1; i>=0; --i) {
                    int[] inds = (int[]) v.get(i);
                    // Each match can contribute at most once, because the pairs for one stored
                    // atom are distinct and the query atom is fixed here.
                    if(inds[1] == qmindex) result.add(hits[inds[0]]);
                }
            } else {
                result = new ArrayList(hits.length);
                for(int i=0; i<hits.length; ++i)
                    if(hits[i][qmindex] == index) result.add(hits[i]);
            }
            if(result.isEmpty()) return null;
            int[][] res = new int[result.size()][];
            result.toArray(res);
            return res;
        }
        if(hit != null)
            for(int i=0; i<hit.length; ++i)
                if(hit[qmindex] == index) return new int[][] {hit};
        return null;
    }

    public int[][] hitsContaining(int index, int[] maps) {
        if(hits!=null) {
            ArrayList result = null;
            if(index>=0) {
                if(index>=inhits.length || inhits[index]==null || inhits[index].isEmpty()) return null;
                ArrayList v = inhits[index];
                result = new ArrayList(v.size());
                for(int i=inhits[index].size()-1; i>=0; --i) {
                    int[] inds = (int[]) v.get(i);
                    for(int j=0; j<maps.length; ++j) {
                        int qmindex = map2Q[maps[j]];
                        if(inds[1] == qmindex) {
                            result.add(hits[inds[0]]);
                            // Keeps a match from being added once for every listed map number that
                            // places the atom in it.
                            break;
                        }
                    }
                }
            } else {
                result = new ArrayList(hits.length);
                for(int i=0; i<hits.length; ++i)
                    for(int j=0; j<maps.length; ++j) {
                        int qmindex = map2Q[maps[j]];
                        if(hits[i][qmindex] == index) {
                            result.add(hits[i]);
                            break;
                        }
                    }
            }
            if(result.isEmpty()) return null;
            int[][] res = new int[result.size()][];
            result.toArray(res);
            return res;
        }
        if(hit != null)
            for(int i=0; i<hit.length; ++i)
                for(int j=0; j<maps.length; ++j) {
                    int qmindex = map2Q[maps[j]];
                    if(hit[qmindex] == index) return new int[][] {hit};
                }
        return null;        
    }

    @Override
    public void run(Stack s) throws ParseException {
        // The single argument is on top of the evaluator's stack.
        Object p = s.pop();
        if (!(p instanceof Number)) {
            throw new ParseException("Parameter is not a number: " + p);
        }
        // Fractional values are truncated by intValue, so 2.7 looks up map number 2.
        int m = ((Number) p).intValue();
        int result = map(m);
        // The result takes the argument's place on the stack as the function's value.
        s.push( new Integer(result) );
    }
}
