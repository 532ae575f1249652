package beldetia.sss.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import beldetia.sss.SearchConstants;

import org.junit.Test;

public class SearchOptionsTest {

    /** The option array read from one set of options can be set on another. */
    @Test
    public void optionArrayCanBeReadAndSetBack() {
        MolSearchOptions mso = new MolSearchOptions();
        mso.setMarkushEnabled(true);
        mso.setChargeMatching(SearchConstants.CHARGE_MATCHING_IGNORE);
        int[] options = mso.getOptions();
        assertEquals(SearchConstants.MARKUSH_ENABLED, options[SearchConstants.OPTION_MARKUSH_ENABLED]);

        MolSearchOptions copy = new MolSearchOptions();
        copy.setOptions(options);
        assertArrayEquals(options, copy.getOptions());

        JChemSearchOptions jso = new JChemSearchOptions();
        jso.setTautomerSearch(true);
        int[] jOptions = jso.getOptions();
        JChemSearchOptions jCopy = new JChemSearchOptions();
        jCopy.setOptions(jOptions);
        assertArrayEquals(jOptions, jCopy.getOptions());
    }
}
