/*
 * Reads compounds from whitespace-separated text lines on a stream. loadSpace turns each line into
 * a compound with fingerprint words and weighted coordinates. loadSpaceFromNNeibFile instead reads
 * lines holding an id followed by neighbour positions, and links the compounds to one another.
 * Both consume the reader to its end, so a second load on the same instance finds no lines.
 */
package beldetia.clustering;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

final class SpaceInputStream implements SpaceLoader {
  
  private BufferedReader br = null;
  
  private boolean readid;
  
  private int actid = 0;

  public SpaceInputStream(InputStream is) {
    
    br = new BufferedReader(new InputStreamReader(is));
    readid = readid;
  }
  
  private float[] weights = null;
  
  public ChemicalSpace loadSpace(int fpsize, int dimensions, float[] weights, boolean readid) throws IOException {
    
    ChemicalSpace space = new ChemicalSpace(weights, fpsize, dimensions);
    int index = 0;
    this.weights = weights;
    this.readid = readid;
    
    String line = null;
    
    while ((line = br.readLine()) != null) {

      ACompoundInTheSpace c = loadOne(index, line, fpsize, dimensions);
      space.add(c);
      index++;
    }
    
    return space;
      
  }
  
  /**
   * Takes tokens in order: the id if readid is set, then fpsize/32 integers, then one float per
   * dimension multiplied by sqrt(weights[k+1]). With fpsize 64, one dimension and readid, the line
   * "5 11 22 0.5" gives id 5, fingerprint [11, 22] and coordinate 0.5*sqrt(weights[1]). Missing or
   * non-numeric tokens raise the tokenizer or parser exceptions.
   */
  private ACompoundInTheSpace loadOne(int index, String line, int fpsize, int dimensions) throws IOException {
      
    int[] fp = new int[fpsize / 32];
    float[] coordinates = (dimensions == 0) ? null : new float[dimensions];

    StringTokenizer st = new StringTokenizer(line); 
    int id; 
    
    if (readid) {
      id = Integer.parseInt(st.nextToken()); 
    } else {
      id = ++actid;
    }
    
    int i;
    
    // i starts at 2 only as an offset; tokens are taken in sequence whatever its value.
    for (i = 2; i < fp.length + 2; i++) {     
      fp[i - 2] = Integer.parseInt(st.nextToken());
    }

    int start = i;
    for (; i < fp.length + 2 + dimensions; i++) {     
      float f = (float)(Float.parseFloat(st.nextToken()) * Math.sqrt(weights[i - start + 1]));
      // A NaN coordinate, whether it comes from the text or the weight, fails the whole load.
      if (Float.isNaN(f)) 
        throw new IOException("NaN float value given!");
      coordinates[i - start] = f;
    }

    return new ACompoundInTheSpace(index, id, fp, fpsize, coordinates);
  }
  
  /**
   * Reads all lines first so the space can be sized to the line count, which lets a line refer to
   * a compound on a later line. Line l fills index l. A compound first met as a neighbour is
   * created with id -1 and later reused, taking its real id from its own line.
   */
  public ChemicalSpace loadSpaceFromNNeibFile() throws IOException {
    
    ChemicalSpace space = new ChemicalSpace(null, 0, 0);
    int index = 0;
    
    String line = null;
    
    List lines = new ArrayList();
    while ((line = br.readLine()) != null) {
      lines.add(line);
    }
    
    space.setSize(lines.size());
    
    for (int l = 0; l < lines.size(); l++) {
      line = (String)lines.get(l);

      if (space.size() <= index)
        space.setSize(index + 1);
      ACompoundInTheSpace c = (ACompoundInTheSpace)space.get(index);
      
      if (c == null) {
        c = new ACompoundInTheSpace(index, -1, null, 0, null);
      }
      space.set(index, c);
      
      loadOneFromNNeibFile(c, space, line);
      index++;
    }

    return space;
  }

  private void loadOneFromNNeibFile(ACompoundInTheSpace c, ChemicalSpace space, String line) {
    
    StringTokenizer st = new StringTokenizer(line); 
    
    int id = Integer.parseInt(st.nextToken());
    
    c.setId(id);
    
    while (st.hasMoreTokens()) {
      // Neighbours are 1-based in the file: the line "42 3 7" gives id 42 and neighbours at
      // indexes 2 and 6.
      int nindex = Integer.parseInt(st.nextToken()) - 1;
      
      if (nindex < 0 || space.size() <= nindex)
        throw new NumberFormatException("Neighbour index out of range: " + (nindex + 1));
      ACompoundInTheSpace neib = (ACompoundInTheSpace)space.get(nindex);
      
      if (space.get(nindex) == null) {
        neib = new ACompoundInTheSpace(nindex, -1, null, 0, null);
        space.set(nindex, neib);
      }
      c.neighbours().add(neib);
    }
    
  }
  
}
