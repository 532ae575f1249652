/*
 * Lays out every generic from GenericsActionFactory as toggle buttons in nested, titled JGoodies
 * FormLayout panels. The eight atom generics (indices 0-7) form one row at the top, and the group
 * generics (8-41) sit below in nested Acyclic and Cyclic boxes. createPanel must run first,
 * because it stores the factory and creates the single ButtonGroup that every helper passes to the
 * factory, which makes selection exclusive across the whole panel. Bordered containers come from
 * createBorderedPanel, and each header row of buttons comes from createGroupGenerics over a
 * half-open index range.
 */
package beldetia.marvin.sketch.swing.modules;

import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class GenericsBoxedLayout implements GenericsLayoutStrategy {
	/**
	 * Used only to create the row labels such as "Alkyl:".
	 */
	DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
	/**
	 * Replaced on each createPanel call, so buttons from two created panels never share a group.
	 */
	ButtonGroup buttonGroup;
	GenericsActionFactory factory;
	
	public GenericsBoxedLayout() {
		
	}
	
	public JPanel createPanel(GenericsActionFactory factory) {
		this.factory = factory;
		JPanel genericsPanel = new JPanel();
		CellConstraints cc = new CellConstraints();
		// Must exist before the helpers below run, since each of them adds buttons to it.
		buttonGroup = new ButtonGroup();
		genericsPanel.setLayout(new BorderLayout());
		createAtomGenerics(genericsPanel, cc);
		createGroupGenericsPanel(genericsPanel, cc);
		return genericsPanel;
	}
	
	private void createAtomGenerics(JPanel genericsPanel, CellConstraints cc) {
		JPanel atomGenericsPanel = new JPanel();
		atomGenericsPanel.setBorder(new CompoundBorder(
			new TitledBorder(
				null, 
				"Atom Generics", 
				TitledBorder.CENTER, 
				TitledBorder.TOP
			),
			new EmptyBorder(2,2,2,2)
		));
		// Seventeen columns: a leading fill column, button columns at odd positions 3 to 15, and a
		// trailing fill column at 17 that receives the eighth button. Label gaps sit inside each
		// pair and unrelated gaps between pairs, giving the pairs A/AH, Q/QH, M/MH and X/XH.
		atomGenericsPanel.setLayout(new FormLayout(
				new ColumnSpec[] {
					new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0),
		            FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
		            new ColumnSpec("max(default;20dlu)"),
		            FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
		            new ColumnSpec("max(default;20dlu)"),
		            FormFactory.UNRELATED_GAP_COLSPEC,
		            new ColumnSpec("max(default;20dlu)"),
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					new ColumnSpec("max(default;20dlu)"),
					FormFactory.UNRELATED_GAP_COLSPEC,
					new ColumnSpec("max(default;20dlu)"),
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					new ColumnSpec("max(default;20dlu)"),
					FormFactory.UNRELATED_GAP_COLSPEC,
					new ColumnSpec("max(default;20dlu)"),
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
		            new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0)
				},
				RowSpec.decodeSpecs("default")
			));
		for (int i=0; i<8; i++ ) {
			JToggleButton button = factory.createGenericsButton(i, buttonGroup);
			// Index i goes to column 3 + 2i, e.g. i=0 to column 3 and i=7 to column 17.
			atomGenericsPanel.add(button, cc.xy(3 + i*2, 1));
		}
		genericsPanel.add(atomGenericsPanel, BorderLayout.NORTH);
	}
	
	private JPanel createGroupGenericsPanel(JPanel genericsPanel, CellConstraints cc) {
		// Three columns by three rows: the any-group strip spans row 1, Acyclic goes to (1,3) and
		// Cyclic to (3,3), with column 2 as the gap.
		JPanel groupGenericsPanel = createBorderedPanel("Group Generics", 3, 3);
		createAnyGroupGenerics(groupGenericsPanel, cc);
		createAcyclicGroupGenerics(groupGenericsPanel, cc);
		createCyclicGroupGenerics(groupGenericsPanel, cc);
		genericsPanel.add(groupGenericsPanel, BorderLayout.CENTER);
		return groupGenericsPanel;
	}
	
	private void createAnyGroupGenerics(JPanel genericsPanel, CellConstraints cc) {
		// Indices 8 to 11 (G, GH, G*, GH*) across all three columns of row 1.
		createGroupGenerics(genericsPanel, cc, 8, 12, 1, 1, 3, 1);
	}
	
	private void createAcyclicGroupGenerics(JPanel genericsPanel, CellConstraints cc) {
		JPanel acyclicPanel = createBorderedPanel("Acyclic", 3, 3);
		// Header strip ACY/ACH spans row 1 of this 3-by-3 box; Carbacyclic then fills (1,3) and
		// Hetero acyclic fills (3,3).
		createGroupGenerics(acyclicPanel, cc, 12, 14, 1, 1, 3, 1);
		createCarbacyclicGroupGenerics(acyclicPanel, cc);
		createHeteroacyclicGroupGenerics(acyclicPanel, cc);
		genericsPanel.add(acyclicPanel, cc.xy(1,3));
	}
	
	private void createCarbacyclicGroupGenerics(JPanel genericsPanel, CellConstraints cc) {
		// Five columns (label, gap, button, gap, button) and seven rows: the ABC/ABH header spans
		// row 1, then labelled rows 3, 5 and 7 hold AYL/AYH, ALK/ALH and AEL/AEH.
		JPanel panel = createBorderedPanel("Carbacyclic", 5, 7);
		createGroupGenerics(panel, cc, 16, 18, 1, 1, 5, 1);
		panel.add(compFactory.createLabel("Alkynyl:"), cc.xy(1, 3));
		panel.add(factory.createGenericsButton(26, buttonGroup), cc.xy(3, 3));
		panel.add(factory.createGenericsButton(27, buttonGroup), cc.xy(5, 3));
		panel.add(compFactory.createLabel("Alkyl:"), cc.xy(1, 5));
		panel.add(factory.createGenericsButton(28, buttonGroup), cc.xy(3, 5));
		panel.add(factory.createGenericsButton(29, buttonGroup), cc.xy(5, 5));
		panel.add(compFactory.createLabel("Alkenyl:"), cc.xy(1, 7));
		panel.add(factory.createGenericsButton(30, buttonGroup), cc.xy(3, 7));
		panel.add(factory.createGenericsButton(31, buttonGroup), cc.xy(5, 7));
		genericsPanel.add(panel, cc.xy(1, 3));
	}

	private void createHeteroacyclicGroupGenerics(JPanel genericsPanel, CellConstraints cc) {
		JPanel panel = createBorderedPanel("Hetero acyclic", 5, 5);
		// Replaces the compound border set by createBorderedPanel with a titled border alone, so
		// this box has no 2-pixel inner padding and uses the default title position.
		panel.setBorder(new TitledBorder(
				null, "Hetero acyclic",
				TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION)
		);
		// Header AHC/AHH, then the Alkoxy pair 32 and 33 in row 3.
		createGroupGenerics(panel, cc, 18, 20, 1, 1, 5, 1);
		panel.add(compFactory.createLabel("Alkoxy:"), cc.xy(1, 3));
		panel.add(factory.createGenericsButton(32, buttonGroup), cc.xy(3, 3));
		panel.add(factory.createGenericsButton(33, buttonGroup), cc.xy(5, 3));
		genericsPanel.add(panel, cc.xy(3, 3));
	}
	
	private void createCyclicGroupGenerics(JPanel genericsPanel, CellConstraints cc) {
		// Five columns by three rows: CYC/CYH spans row 1, and Carbocyclic, Heterocyclic and No
		// carbon take columns 1, 3 and 5 of row 3.
		JPanel cyclicPanel = createBorderedPanel("Cyclic", 5, 3);
		createGroupGenerics(cyclicPanel, cc, 14, 16, 1, 1, 5, 1);
		createCarbocyclicGroupGenerics(cyclicPanel, cc);
		createHeterocyclicGroupGenerics(cyclicPanel, cc);
		createNoCarbonGroupGenerics(cyclicPanel, cc);
		genericsPanel.add(cyclicPanel, cc.xy( 3,3));
	}
	
	private void createCarbocyclicGroupGenerics(JPanel genericsPanel, CellConstraints cc) {
		// Same shape as the Carbacyclic box: header CBC/CBH, then the Aryl, Cycloalkyl and
		// Cycloalkenyl pairs 34-39 in rows 3, 5 and 7.
		JPanel panel = createBorderedPanel("Carbocyclic", 5, 7);
		createGroupGenerics(panel, cc, 20, 22, 1, 1, 5, 1);
		panel.add(compFactory.createLabel("Aryl:"), cc.xy(1, 3));
		panel.add(factory.createGenericsButton(34, buttonGroup), cc.xy(3, 3));
		panel.add(factory.createGenericsButton(35, buttonGroup), cc.xy(5, 3));
		panel.add(compFactory.createLabel("Cycloalkyl:"), cc.xy(1, 5));
		panel.add(factory.createGenericsButton(36, buttonGroup), cc.xy(3, 5));
		panel.add(factory.createGenericsButton(37, buttonGroup), cc.xy(5, 5));
		panel.add(compFactory.createLabel("Cycloalkenyl:"), cc.xy(1, 7));
		panel.add(factory.createGenericsButton(38, buttonGroup), cc.xy(3, 7));
		panel.add(factory.createGenericsButton(39, buttonGroup), cc.xy(5, 7));
		genericsPanel.add(panel, cc.xy(1, 3));
	}
	
	private void createHeterocyclicGroupGenerics(JPanel genericsPanel, CellConstraints cc) {
		JPanel panel = createBorderedPanel("Heterocyclic", 5, 5);
		// Header CHC/CHH, then the Hetero aryl pair 40 and 41 in row 3.
		createGroupGenerics(panel, cc, 22, 24, 1, 1, 5, 1);
		panel.add(compFactory.createLabel("Hetero aryl:"), cc.xy(1, 3));
		panel.add(factory.createGenericsButton(40, buttonGroup), cc.xy(3, 3));
		panel.add(factory.createGenericsButton(41, buttonGroup), cc.xy(5, 3));
		genericsPanel.add(panel, cc.xy(3, 3));
	}
	
	private void createNoCarbonGroupGenerics(JPanel genericsPanel, CellConstraints cc) {
		// One column and three rows; only the CXX/CXH pair (24, 25) is placed in row 1.
		JPanel panel = createBorderedPanel("No carbon", 1,3);
		createGroupGenerics(panel, cc, 24, 26, 1, 1, 1, 1);
		genericsPanel.add(panel, cc.xy(5,3));
	}
	
	/**
	 * Builds a one-row strip for indices from groupFromIdx inclusive to groupToIdx exclusive and
	 * places it in the parent at (groupsx, groupsy), spanning groupsw by groupsh cells. An empty
	 * range yields a three-column strip with no buttons.
	 */
	private void createGroupGenerics(JPanel genericsPanel, CellConstraints cc, int groupFromIdx, int groupToIdx, int groupsx, int groupsy, int groupsw, int groupsh) {
		JPanel groupsPanel = new JPanel();
		// Two fill columns and one leading gap, plus a button column and a gap per index: for
		// 8..12, n=4 gives 3 + 8 = 11 columns.
		int colSpecCount = 3 + (groupToIdx - groupFromIdx) * 2;
		ColumnSpec[] colSpec = new ColumnSpec[colSpecCount];
		colSpec[0] = new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0);
		colSpec[1] = FormFactory.LABEL_COMPONENT_GAP_COLSPEC;
		// Array slot 2+2i is a button column, which is FormLayout column 3+2i because FormLayout
		// counts from 1; this matches the placement in the loop below.
		for (int i=0; i<groupToIdx - groupFromIdx; i++) {
			colSpec[2 + i * 2] = new ColumnSpec("max(default;20dlu)");
			colSpec[3 + i * 2] = FormFactory.LABEL_COMPONENT_GAP_COLSPEC;
		}
		colSpec[colSpecCount-1] = new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0);
		groupsPanel.setLayout(new FormLayout(
				colSpec,
				RowSpec.decodeSpecs("default")
			));
		for (int i=groupFromIdx; i<groupToIdx; i++) {
			JToggleButton button = factory.createGenericsButton(i, buttonGroup);
			groupsPanel.add(button, cc.xy(3 + (i-groupFromIdx) * 2, 1));
		}
		genericsPanel.add(groupsPanel, cc.xywh(groupsx, groupsy, groupsw, groupsh));
	}
	
	/**
	 * Columns alternate between default at odd 1-based positions and label gaps. Rows are a
	 * default row, an unrelated gap, then alternating default rows and line gaps. rows must be at
	 * least 2 or rowSpec[1] is out of bounds; rows=7 gives content rows 1, 3, 5 and 7.
	 */
	private JPanel createBorderedPanel(String title, int columns, int rows) {
		JPanel panel = new JPanel();
		panel.setBorder(new CompoundBorder(
			new TitledBorder(
				null, 
				title, 
				TitledBorder.CENTER, 
				TitledBorder.TOP
			),
			new EmptyBorder(2,2,2,2)
		));
		ColumnSpec[] colSpec = new ColumnSpec[columns];
		for (int i = 0; i < columns; i++) {
			if (i % 2 == 0) {
				colSpec[i] = FormFactory.DEFAULT_COLSPEC;
			} else {
				colSpec[i] = FormFactory.LABEL_COMPONENT_GAP_COLSPEC;
			}
		}
		RowSpec[] rowSpec = new RowSpec[rows];
		rowSpec[0] = FormFactory.DEFAULT_ROWSPEC;
		rowSpec[1] = FormFactory.UNRELATED_GAP_ROWSPEC;
		for (int i = 2; i < rows -1; i++) {
			if (i % 2 == 0) {
				rowSpec[i] = FormFactory.DEFAULT_ROWSPEC;
			} else {
				rowSpec[i] = FormFactory.LINE_GAP_ROWSPEC;
			}
		}
		// The last row is always a fill row with zero weight; for rows=3 the spec is default,
		// unrelated gap, fill.
		rowSpec[rows -1] = new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0.0);
		panel.setLayout(new FormLayout(colSpec, rowSpec));

		return panel;
	}
}
