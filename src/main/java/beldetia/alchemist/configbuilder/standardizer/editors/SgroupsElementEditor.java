/*
 * Builds a small Swing form that edits the exclude list of an AbstractSgroupsElement: a bold
 * title, an "Exclude" label and a text field. The getters create components lazily, addComponents
 * places them in the FormLayout from getMainLayout, and initialize fills them from the element. A
 * document listener pushes every edit in the field straight back to the element, so there is no
 * separate apply step.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.AbstractSgroupsElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SgroupsElementEditor extends AbstractConfigElementEditor {

    /**
     * Created on the first call to getTitleLabel from the element's tooltip; initialize then
     * replaces its text with a bold HTML version.
     */
    JLabel titleLabel = null;
    JLabel excludeLabel = null;
    JTextField excludeField = null;

    private JLabel getExcludeLabel() {
        if (excludeLabel == null) {
            excludeLabel = new JLabel("Exclude");
        }
        return excludeLabel;
    }

    private JTextField getExcludeField() {
        if (excludeField == null) {
            excludeField = new JTextField() {

                private static final long serialVersionUID = 4425495382931515902L;

                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    // draw a gray hint text while the field is empty
                    if (excludeField.getText().length() == 0) {
                        // Draws on a copy of the graphics context, so the gray color does not
                        // carry into later painting; the copy is disposed at the end.
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setColor(Color.GRAY);
                        String text = "<Comma separated list of gorup names to be exluded. Ex: 'Ph' or 'Ph,Tos'>";
                        Font font = excludeField.getFont();
                        float lineHeight = excludeField
                                .getFontMetrics(font).getLineMetrics(text, g2)
                                .getHeight();
                        // Centers the hint on both axes. With a field height of 20 and a line
                        // height of 14, baseline is 3 and the string is drawn at y = 3 + 14 - 4 =
                        // 13.
                        float baseline = (excludeField.getHeight() - lineHeight) / 2.0F;
                        g2.drawString(text, (excludeField.getWidth() - excludeField
                                .getFontMetrics(font).stringWidth(text)) / 2,
                                baseline + lineHeight - 4.0F);
                        g2.dispose();
                    }
                }
            };
            excludeField.getDocument()
                    .addDocumentListener(new DocumentListener() {

                        // Each insert, removal or attribute change copies the whole field text
                        // into the element's exclude value.
                        private void handleChanges(DocumentEvent e) {
                            ((AbstractSgroupsElement) element)
                                    .setExclude(excludeField.getText());
                        }

                        public void changedUpdate(DocumentEvent e) {
                            handleChanges(e);
                        }

                        public void insertUpdate(DocumentEvent e) {
                            handleChanges(e);
                        }

                        public void removeUpdate(DocumentEvent e) {
                            handleChanges(e);
                        }
                    });
        }
        return excludeField;
    }

    private JLabel getTitleLabel() {
        if (titleLabel == null) {
            titleLabel = getTitle(element.getTooltip());
        }
        return titleLabel;
    }

    @Override
    protected void addComponents() {
        CellConstraints cc = new CellConstraints();
        // The title spans columns 2 to 4 of row 2, and the label and field share row 4. Only
        // column 4 grows with the panel width.
        mainPanel.add(getTitleLabel(), cc.xywh(2, 2, 3, 1));
        mainPanel.add(getExcludeLabel(), cc.xy(2, 4));
        mainPanel.add(getExcludeField(), cc.xy(4, 4));
    }

    @Override
    protected LayoutManager getMainLayout() {
        return new FormLayout(
                "4dlu, pref, 2dlu, fill:pref:grow, 4dlu",
                "4dlu, min, 2dlu, min, 4dlu");
    }

    @Override
    protected void initialize() {
        super.initialize();
        getTitleLabel().setText("<html><b>" + element.getTooltip() + "</b></html>");
        // Setting the text fires the document listener, which writes the same value back to the
        // element.
        getExcludeField().setText(((AbstractSgroupsElement) element).getExclude());
    }
}
