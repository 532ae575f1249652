package beldetia.marvin.util.codeassist;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows completion items in lists and combo boxes as text, with the
 * description of a completion item as its tool tip.
 */
public class CompletionItemCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean hasFocus) {
        Component c = super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
        if (value instanceof Completable) {
            setToolTipText("<html>" + ((Completable) value).getDescription() + "</html>");
        } else {
            setToolTipText(null);
        }
        return c;
    }
}
