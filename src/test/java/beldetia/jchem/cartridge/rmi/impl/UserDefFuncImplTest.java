package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

import beldetia.jchem.cartridge.JChemCartModule;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;

public class UserDefFuncImplTest {

    static boolean initialised;

    /** A class that is no module is refused before it is initialised; a module gets the parameters. */
    @Test
    public void onlyModulesAreInitialisedAndRun() throws Exception {
        UserDefFuncImpl impl = new UserDefFuncImpl();
        try {
            impl.singleUc(NoModule.class.getName(), ",", "a,b");
            fail("a class that is no module was run");
        } catch (ClassCastException e) {
            assertFalse("the class was initialised", initialised);
        }
        assertEquals("2", impl.singleUc(ParamCount.class.getName(), ",", "a,b"));
        try {
            new UserDefFuncCalculator(new UserDefFuncInfo(null, null, null, null, null, null, null,
                    false, null, null, NoModule.class.getName(), "a,b", ",", null));
            fail("a class that is no module was run by the table scan");
        } catch (ClassCastException e) {
            assertFalse("the class was initialised by the table scan", initialised);
        }
    }

    public static class NoModule {
        static {
            initialised = true;
        }
    }

    public static class ParamCount implements JChemCartModule {
        public Object doFunc(String[] args) {
            return args.length;
        }
    }
}
