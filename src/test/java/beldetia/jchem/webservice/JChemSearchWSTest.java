package beldetia.jchem.webservice;

import static org.junit.Assert.assertEquals;

import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class JChemSearchWSTest {

    @Test(expected = LicenseException.class)
    public void servicesNeedAWebServicesLicense() throws Exception {
        new JChemSearchWS().getResultCount("1");
    }

    /** A data field value holding markup characters is written as XML text. */
    @Test
    public void dataFieldValuesAreEscapedInTheHitRows() throws Exception {
        Method m = JChemSearchWS.class.getDeclaredMethod("createXMLResults", Molecule[].class,
                String.class, ArrayList.class, ArrayList.class, ArrayList.class);
        m.setAccessible(true);
        ArrayList values = new ArrayList();
        values.add(new Object[] {"Smith & Sons <b>"});
        assertEquals("<Rows>\n<Row><NAME>Smith &amp; Sons &lt;b&gt;</NAME></Row>\n</Rows>",
                m.invoke(new JChemSearchWS(), new Molecule[] {new Molecule()}, "empty",
                        new ArrayList<String>(Arrays.asList("NAME")), values, null));
    }
}
