package beldetia.marvin;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CalculatorHelpTest {

    /** "cxcalc <plugin> -h" prints the plugin's options, "|" in an option value included. */
    @Test(timeout = 60000)
    public void pluginHelpWithBarInOptionValues() throws Exception {
        String[][] cases = {
            {"logp", "-i, --inch <true|false>"},
            {"charge", "-r, --resonance <true|false>"},
            {"oen", "-t, --type <sigma|pi>"},
            {"hbda", "-m, --mscalc <true|false>"},
            {"pka", "-P, --prefix <static|dynamic>"},
            {"name", "-t, --type <preferred|traditional>"},
        };
        for (String[] c : cases) {
            PrintStream out = System.out;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            System.setOut(new PrintStream(buf));
            try {
                Calculator.main(new String[] {c[0], "-h"});
            } finally {
                System.setOut(out);
            }
            String help = buf.toString();
            assertTrue(help, help.contains("Calculator plugin: " + c[0] + "."));
            assertTrue(help, help.contains(c[1]));
        }
    }
}
