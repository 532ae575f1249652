/*
 * Joins the names of a molecule's parts into one name. Each part becomes a Name holding its
 * charge, or a parent flag when getCharge returns Integer.MAX_VALUE. The names are sorted, runs of
 * equal names collapse into one with a multiplier prefix, and parts are separated by a space when
 * any part is charged, else by "; ". A one-part compound returns its part's name unchanged.
 */
package beldetia.marvin.io.formats.name.nameexport;

import java.util.Arrays;
import java.util.Comparator;

public class Compound
{
  Part[] fragments;
  Compound(Part[] fragments) {
    this.fragments = fragments;
  }

  String getName() {
    if (fragments.length == 1)
      return fragments[0].getName();
    Name[] names = new Name[fragments.length];
    int i = fragments.length;
    while (--i >= 0) {
      Name name = getFragmentName(fragments[i]);
      if (name == null)
        throw new Error("Unsupported multipart molecule because of "+fragments[i].getName());
      names[i] = name;
    }
    Arrays.sort(names,partComparator);
    String separator = isSalt(names)?" ":"; ";
    StringBuffer res = new StringBuffer();
    int repeat;
    // After the inner loop counts a run of equal names, adding repeat-1 and then 1 jumps past the
    // whole run; three equal names give repeat 3, and i moves on by 3.
    for (i=0;i<names.length;i+=repeat-1,i++) {
      if (i > 0)
        res.append(separator);
      String name = names[i].name;
      for (repeat=1;i+repeat < names.length && name.equals(names[i+repeat].name);repeat++);
      if (repeat > 1) {
        // Charged names, and any name containing a hyphen, get the complex multiplier and
        // parentheses instead.
        if (!names[i].parent && name.indexOf('-') == -1)
          name = Chem.greek(repeat) + name;
        else
          name = Chem.complexMultiplier(repeat)+ '(' + name + ')';
      }
      res.append(name);
    }
    return res.toString();
  }

  class Name {
    String name;
    int charge;
    boolean parent;
    Name(String name) {
      this.name = name;
      parent = true;
    }
    Name(String name,int charge) {
      this.name = name;
      this.charge = charge;
    }
  }
  static final Comparator partComparator = new Comparator() {
      // higher charge first, parents before non-parents, hydrogen last
      public int compare(Object o1,Object o2) {
      Name n1 = (Name)o1;
      Name n2 = (Name)o2;
      // Sorts by descending charge, so +2 comes before +1.
      int diff = n2.charge - n1.charge;
      if (diff != 0)
        return diff;
      if (n1.parent != n2.parent)
        return n1.parent?-1:1;
			//Hydrogen leaves
			if (n1.name == "hydrogen") {
				return 1;
			}
			if (n2.name == "hydrogen") {
				return -1;
			}
      return n1.name.compareTo(n2.name);
    }
  };

  Name getFragmentName(Part p) {
    int charge = p.getCharge();
    if (charge == Integer.MAX_VALUE)
      return new Name(p.getName());
    return new Name(p.getName(),charge);
  }
  boolean isSalt(Name[] names) {
    int i = names.length;
    while (--i >= 0) {
      if (!names[i].parent)
        return true;
    }
    return false;
  }
}
