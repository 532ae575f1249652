/*
 * Builds a fresh help panel per call: a bold title above a read-only, word-wrapped text area, both
 * drawn over a white rounded box with a grey outline. The label, area and panel are non-opaque so
 * the custom box painted in paintComponent shows behind the text.
 */
package beldetia.alchemist.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class HelpTextPanelFactory {

    /**
     * Only the static factory method is meant to be used.
     */
    private HelpTextPanelFactory() {}

    public static JPanel getNewHelpTextPanel(String title, String text) {
        JLabel label = new JLabel(title);
        label.setFont(new Font("Arial", Font.BOLD, 12));
        label.setBackground(Color.WHITE);
        label.setForeground(Color.BLACK);
        label.setOpaque(false);

        JTextArea area = new JTextArea();
        area.setEditable(false);
        area.setFont(new Font("Arial", Font.PLAIN, 12));
        area.setBackground(Color.WHITE);
        area.setForeground(Color.BLACK);
        area.setLineWrap(true);
        area.setOpaque(false);
        area.setMargin(new Insets(0,0,0,0));
        area.setWrapStyleWord(true);
        area.setText(text);

        JPanel panel = new JPanel() {
            private static final long serialVersionUID = -8078557627373844282L;

            @Override
            public void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D) g;
                g2d.setRenderingHints(
                        new RenderingHints(RenderingHints.KEY_ANTIALIASING, 
                                           RenderingHints.VALUE_ANTIALIAS_ON));
                g2d.setColor(new Color(255, 255, 255));               
                // For a 200x100 panel the box spans x 5 to 195 and y 5 to 99 with 16-pixel corner
                // arcs; the 10-pixel empty border keeps the title and text inside it.
                g2d.fillRoundRect(5, 5, getWidth() - 10, getHeight() - 6, 16, 16);
                g2d.setColor(Color.GRAY);
                g2d.drawRoundRect(5, 5, getWidth() - 10, getHeight() - 6, 16, 16);
                g2d.setRenderingHints(
                        new RenderingHints(RenderingHints.KEY_ANTIALIASING, 
                                           RenderingHints.VALUE_ANTIALIAS_OFF));
                // Called after the box is drawn; because the panel is non-opaque, this does not
                // fill the background over it.
                super.paintComponent(g2d);
            }
        };
        panel.setLayout(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setOpaque(false);
        panel.add(label, BorderLayout.NORTH);
        panel.add(area, BorderLayout.CENTER);

        return panel;
    }
}
