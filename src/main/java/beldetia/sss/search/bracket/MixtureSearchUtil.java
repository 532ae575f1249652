/*
 * Matches two Sgroups when their types are equal and, if qCom isn't -1, tCom isn't -1 either.
 */
package beldetia.sss.search.bracket;

import beldetia.struc.Sgroup;

public class MixtureSearchUtil {

    public static boolean areMatching(Sgroup qSg, Sgroup tSg, int qCom, int tCom) {
        boolean matching = qSg.getType() == tSg.getType();
        matching &= qCom == -1 || tCom != -1;
        return matching;
    }
}
