package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

class Score3D {

  AtmSimDistRngs at;
  Molecule qm;
  DistanceRangeSet qd;

  public Score3D(double tolerance) {
    at = new AtmSimDistRngs(tolerance);
  }
  
  /**
   * Sets the query with the provided molecule and distance range constraints
   * @param m - molecule to consider in score
   * @param d - distance range constraints
   */
  public void setQuery(Molecule m, DistanceRangeSet d) {
    at.setD0(d);
    qm = m;
    qd = d;
  }
  /**
   * Sets the query from the atoms selected by getArrayOfON,
   * atoms are colored by atomic numbers
   * @param m
   */
  public void setQuery(Molecule m) {
    try {
      int[] selAtoms = FlexibleAlignmentForMapper.getArrayOfON(m);
      int[] colAtoms = FlexibleAlignmentForMapper.colorByAtNo(selAtoms, m);
      // Only the atoms chosen by getArrayOfON are used, colored by atomic number. On failure the
      // query is left unchanged.
      setQuery(m, new DistanceRangeSet(m, selAtoms, colAtoms, false));
    } catch (AlignmentException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Considers molecule atoms at every (second, third) position for scoring
   * arg every 1 -> every atom is OK
   * no atom number filtering is done
   * @param m
   * @param every - step between the selected atoms
   */
  public void setQuery(Molecule m, int every) {
    try {
      int[] selAtoms = FlexibleAlignmentForMapper.getArrayOf(m, every); 
      // At least two selected atoms are needed; fewer raises an unchecked exception.
      if (selAtoms.length<2) throw new UnsupportedOperationException("Few atoms are selected in the query");
      int[] colAtoms = FlexibleAlignmentForMapper.colorByAtNo(selAtoms, m);
      setQuery(m, new DistanceRangeSet(m, selAtoms, colAtoms, false));
    } catch (AlignmentException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Calculates the score with molecule m
   * @param m
   */
  public double getScore(Molecule m) {
    try {
      int[] selAtoms = FlexibleAlignmentForMapper.getArrayOfON(m);
      int[] colAtoms = FlexibleAlignmentForMapper.colorByAtNo(selAtoms, m);
      return (getScore(m, new DistanceRangeSet(m, selAtoms, colAtoms, false)));
    } catch (AlignmentException ex) {
      ex.printStackTrace();
      // -1 is returned when the range set could not be built; valid scores are sums of at.calc
      // terms.
      return -1; // -1 would indicate an ERROR!
    }
  }
  /**
   * Calculates the score with molecule m using every n-th atom;
   * returns 0 if fewer than two atoms are selected
   * @param m
   * @param every
   * @return
   */
  public double getScore(Molecule m, int every) {
    try {
      int[] selAtoms = FlexibleAlignmentForMapper.getArrayOf(m, every);
      // Too few atoms give 0, not -1.
      if (selAtoms.length<2) return 0;
      int[] colAtoms = FlexibleAlignmentForMapper.colorByAtNo(selAtoms, m);
      return (getScore(m, new DistanceRangeSet(m, selAtoms, colAtoms, false)));
    } catch (AlignmentException ex) {
      ex.printStackTrace();
      return -1; // -1 would indicate an ERROR!
    }
  }
  /**
   * setQuery must be called first, or qd and qm are null.
   */
  public double getScore(Molecule m, DistanceRangeSet d) {
    at.setD1(d);
    double score = 0;	
    for (int i = 0; i<qd.getAtomCount(); ++i) {
      at.setAtomSeq0(i);
      for (int j = 0; j<d.getAtomCount(); ++j) {
        at.setAtomSeq1(j);
        score+=at.calc();
      }
    }
    // The total is normalised by the summed full atom counts, not by the number of selected atoms.
    // For 20 and 30 atoms the divisor is 50.
    score/=((double)(qm.getAtomCount()+m.getAtomCount()));
    return score;
  }
}
