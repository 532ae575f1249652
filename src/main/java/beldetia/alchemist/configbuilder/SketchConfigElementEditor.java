package beldetia.alchemist.configbuilder;

import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The external editor of the sketched configuration elements: a sketcher
 * with OK and Cancel buttons, shown in place of the configuration builder.
 */
public class SketchConfigElementEditor implements ConfigElementEditor {

	private JPanel panel = null;
	private MSketchPane sketch = null;
	private AbstractSketchConfigElement element = null;

	public Component getEditorComponent(ConfigElement configElement) {
		if (panel == null) {
			sketch = new MSketchPane();
			JButton ok = new JButton("OK");
			ok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					element.accepted(sketch.getMol());
				}
			});
			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					element.canceled();
				}
			});
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(ok);
			buttons.add(cancel);
			panel = new JPanel(new BorderLayout());
			panel.add(sketch, BorderLayout.CENTER);
			panel.add(buttons, BorderLayout.SOUTH);
		}
		element = (AbstractSketchConfigElement) configElement;
		sketch.setDispopts(element.getDefaultDispOpts());
		Molecule mol = element.getMolecule();
		sketch.setMol(mol != null ? mol.cloneMolecule() : new Molecule());
		return panel;
	}
}
