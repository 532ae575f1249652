/*
 * Enumerates bridge paths in a graph. From each border atom, a depth-first walk through atoms that
 * are neither border nor excluded records every simple path that reaches another border atom.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.CGraph;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

abstract class GraphUtil
{  
  public static int[][] bridges(CGraph g, BitSet border, BitSet excluded)
  {
    ArrayList res = new ArrayList();
    for (int i = JavaLangUtil.nextSetBit(border, 0); i >= 0; i = JavaLangUtil.nextSetBit(border, i + 1))
      findBridges(g, border, excluded, i, new BitSet(), new IntVector(), res);
    return Util.intArrayArray(res);
  }
  
  /**
   * visited and path are shared down the recursion and undone on return, so every simple path is
   * found. Each path is recorded once from each of its two ends.
   */
  private static void findBridges(CGraph g, BitSet border, BitSet excluded, 
    int cur, BitSet visited, IntVector path, List res)
  {
    path.add(cur);
    visited.set(cur);
    int[] neighbours = g.getCtab()[cur];
    for (int i = 0; i != neighbours.length; i++)
    {
      int n = neighbours[i];
      if (!visited.get(n))
      {
        if (border.get(n))
        {
          path.add(n);
          res.add(path.toArray());
          path.removeLast();
        }
        else
          if (excluded == null || !excluded.get(n))
            findBridges(g, border, excluded, n, visited, path, res);
      }
    }  
    visited.clear(cur);
    path.removeLast();
  }
}
