package beldetia.marvin.util.codeassist;

import static org.junit.Assert.assertEquals;

import javax.swing.AbstractButton;
import javax.swing.JTextPane;
import javax.swing.JToolBar;

import org.junit.Test;

public class CodeAssistToolbarTest {

    private static AbstractButton button(JToolBar toolBar, String text) {
        for (int i = 0; i < toolBar.getComponentCount(); i++) {
            if (toolBar.getComponent(i) instanceof AbstractButton
                    && text.equals(((AbstractButton) toolBar.getComponent(i)).getText())) {
                return (AbstractButton) toolBar.getComponent(i);
            }
        }
        throw new AssertionError("no " + text + " button");
    }

    /** The toolbars of a Chemical Terms editor are read from the default toolbar configuration. */
    @Test
    public void toolbarButtonsEditTheChemicalTerms() {
        JTextPane pane = CodeAssistFactory.createChemicalTermsTextPane();
        pane.setText("logP()");
        pane.setCaretPosition(6);
        button(CodeAssistFactory.getOperatorToolBar(pane), "and").doClick();
        assertEquals("logP() and", pane.getText());
        button(CodeAssistFactory.getToolBar(pane), "Insert Function...");
    }
}
