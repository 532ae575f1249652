/*
 * Replaces the current graph (Alt+O) with one read from a gsf file chosen by the user. The file is
 * read through an ObjectInputStream restricted to MolImporter.SERIALIZED_CLASSES and loaded into a
 * new MGraph, and that graph is handed to JKlustor only after loading has finished. Any exception
 * goes to handleError and leaves the current graph in place.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.MGraph;
import beldetia.clustering.gui.JKlustor;
import beldetia.clustering.gui.JKlustorActions;
import beldetia.formats.MolImporter;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;

public class ImportGraphAction extends AbstractAction {

	private JKlustor jKlustor;
	private JFileChooser loadDialog;

	public ImportGraphAction(JKlustor jKlustor) {
		this.jKlustor = jKlustor;
		initFileChooser();
		putValue(Action.NAME, "Open Graph...");
		putValue(Action.SHORT_DESCRIPTION, "Open Graph");
		putValue(Action.ACTION_COMMAND_KEY, "ImportGraph");
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_O, InputEvent.ALT_MASK));
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (loadDialog.showOpenDialog(jKlustor.getClusterViewer()) ==
					JFileChooser.APPROVE_OPTION &&
					loadDialog.getSelectedFile().canRead()) {
				// The chosen file is read back in the order that Save Graph writes it.
				ObjectInputStream objectIn = new ObjectInputStream(
						new FileInputStream(loadDialog.getSelectedFile()));
				// The filter is installed before loadGraph reads any object, so every object the
				// stream deserializes is checked against it.
				objectIn.setObjectInputFilter(MolImporter.SERIALIZED_CLASSES);
				// A fresh graph is filled so that a failed load never touches the graph that
				// setGraph would replace.
				MGraph graph = new MGraph();
				graph.loadGraph(objectIn);
				objectIn.close();
				// Reached only after loadGraph and close have both succeeded.
				jKlustor.setGraph(graph);
			}
		} catch (Exception ex) {
			jKlustor.handleError(ex);
		}
	}

	private void initFileChooser() {
		loadDialog = new JFileChooser();
		loadDialog.setDialogTitle("Library MCS: Open Graph");
		loadDialog.setMultiSelectionEnabled(false);
		JKlustorActions.addFileFilter(loadDialog, "gsf",
				"Graph Save Files (*.gsf)");
	}

}
