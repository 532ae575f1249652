/*
 * Looks up a retained name for a systematic name in flat dictionaries of systematic/retained
 * pairs. The traditional list is consulted only when Options.traditionalFullNames is set and the
 * IUPAC list gave nothing; null means no retained name was found.
 */
package beldetia.marvin.io.formats.name.nameexport;

abstract class RetainedFullName {
    private static String IUPACdictionary[] = new String[] {
        "ethyne", "acetylene"
    };

    private static String traditionalDictionary[] = new String[] {
        "2-(acetyloxy)benzoic acid", "aspirin",
        "1,3,7-trimethylpurine-2,6-dione", "caffeine",
        "methylbenzene", "toluene",
    };

    static String get(String systematicName) {
        String res = get(systematicName, IUPACdictionary);
        if (res==null && Options.traditionalFullNames) {
            res = get(systematicName, traditionalDictionary);
        }
        return res;
    }

    static String get(String systematicName, String dictionary[]) {
        // Steps back two entries before each test, so with six entries it checks indexes 4, 2 and
        // 0, always the systematic half of a pair.
        for (int i = dictionary.length;(i-=2)>=0;) {
            if (dictionary[i].equals(systematicName)) {
                return dictionary[i+1];
            }
        }
        return null;
    }
}
