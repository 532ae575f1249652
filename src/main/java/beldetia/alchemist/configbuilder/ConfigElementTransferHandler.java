package beldetia.alchemist.configbuilder;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * Drag and drop between the lists of a configuration builder: an element
 * dragged from the available elements is added to the configuration, and
 * elements dragged within the configuration are moved to the drop place.
 */
public class ConfigElementTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;

	private final JList leftList;
	private final JList rightList;
	private final ConfigBuilderPanel panel;

	/** The list the current drag started from. */
	private JList source = null;

	public ConfigElementTransferHandler(JList leftList, JList rightList, ConfigBuilderPanel panel) {
		this.leftList = leftList;
		this.rightList = rightList;
		this.panel = panel;
	}

	@Override
	public int getSourceActions(JComponent c) {
		return c == leftList ? COPY : MOVE;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		source = (JList) c;
		return new StringSelection(String.valueOf(source.getSelectedValue()));
	}

	@Override
	public boolean canImport(TransferSupport support) {
		return support.isDrop() && support.getComponent() == rightList && source != null
				&& support.isDataFlavorSupported(DataFlavor.stringFlavor);
	}

	@Override
	public boolean importData(TransferSupport support) {
		if (!canImport(support)) {
			return false;
		}
		DefaultListModel model = (DefaultListModel) rightList.getModel();
		int index = ((JList.DropLocation) support.getDropLocation()).getIndex();
		if (index < 0) {
			index = model.getSize();
		}
		if (source == leftList) {
			ConfigElement element = (ConfigElement) leftList.getSelectedValue();
			if (element == null || !element.isLicensed()) {
				return false;
			}
			panel.addElement(element);
			// addElement appends; the new element is moved to the drop place
			Object added = model.remove(model.getSize() - 1);
			model.add(Math.min(index, model.getSize()), added);
			rightList.setSelectedIndex(Math.min(index, model.getSize() - 1));
			return true;
		}
		int[] selected = rightList.getSelectedIndices();
		if (selected.length == 0) {
			return false;
		}
		Object[] moved = new Object[selected.length];
		for (int i = selected.length - 1; i >= 0; i--) {
			moved[i] = model.remove(selected[i]);
			if (selected[i] < index) {
				index--;
			}
		}
		for (int i = 0; i < moved.length; i++) {
			model.add(index + i, moved[i]);
		}
		rightList.setSelectionInterval(index, index + moved.length - 1);
		return true;
	}

	@Override
	protected void exportDone(JComponent c, Transferable data, int action) {
		source = null;
	}
}
