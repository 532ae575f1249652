package beldetia.metabolizer;

import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.struc.RxnMolecule;

/**
 * Tests a metabolizer reaction library before use.
 * {@link #testLibrary(RxnMolecule[])} returns 2 if the library cannot be used (empty, or a
 * reaction that Reactor does not accept), 1 if it can be used but without dominance
 * calculation (a reaction without a whole number SPEED_CATEGORY) and 0 otherwise;
 * {@link #getMessage()} tells the problems found.
 */
public class LibraryTester {

    private static final String lineSeparator = System.getProperty("line.separator");

    private StringBuffer message = new StringBuffer();

    public int testLibrary(RxnMolecule[] reactions) {
        message.setLength(0);
        if (reactions == null || reactions.length == 0) {
            message.append("The reaction library is empty.");
            return 2;
        }
        int report = 0;
        for (int i = 0; i < reactions.length; i++) {
            String name = "Reaction #" + i + (reactions[i].getProperty("NAME") == null ? "" : " (" + reactions[i].getProperty("NAME") + ")");
            try {
                new Reactor().createReactionObject(reactions[i]);
            } catch (ReactionException e) {
                message.append(name + ": " + e.getMessage() + lineSeparator);
                report = 2;
                continue;
            }
            String speed = reactions[i].getProperty("SPEED_CATEGORY");
            try {
                Integer.parseInt(speed);
            } catch (NumberFormatException e) {
                message.append(name + ": no valid SPEED_CATEGORY, metabolite dominance is not calculated." + lineSeparator);
                report = Math.max(report, 1);
            }
        }
        return report;
    }

    public String getMessage() {
        return message.toString();
    }
}
