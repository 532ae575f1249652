package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * A display component that shows the stored result molecules in a split pane.
 * <p>
 * The left-hand side contains the first molecule of each stored result,
 * the right-hand side contains the remaining molecules of each stored result.
 */
public class MultipleDataDisplay extends CalculatorPluginDisplay {
    private int cellSize1 = 150;
    private int cellSize2 = 150;

    /** Stores the result molecules of the plugin. */
    public void store() throws PluginException {
        // Each call appends one result array. A null or empty result is skipped and nothing is stored.
        Molecule[] mols = getPlugin().getResultMolecules();
        if(mols != null && mols.length > 0){
            if(resultMolList == null)
                resultMolList = new ArrayList();
            resultMolList.add(mols);
        }
    }
    
    protected void setCellSize(int cellSize1, int cellSize2){
        this.cellSize1 = cellSize1;
        this.cellSize2 = cellSize2;
    }

    public Component getResultComponent() throws PluginException {
        if(resultMolList == null || resultMolList.isEmpty())
            return null;
        // The first stored result fixes the expected molecule count t. Any stored result of a
        // different length throws.
        Molecule[] m = (Molecule[])resultMolList.get(0);
        int t = m.length;
        int s = resultMolList.size();
        int rows = 1;
        int cols1 = 1;
        int cols2 = t-1;
        // Example: 3 results of 4 molecules give 3 molecules on the left and 9 on the right, in
        // stored order.
        Molecule[] mols1 = new Molecule[s];
        Molecule[] mols2 = new Molecule[(t-1)*s];
        for(int i=0,k=0;i<s;++i){
            m = (Molecule[])resultMolList.get(i);
            if(m.length != t)
        	throw new PluginException("Unexpected number of result molecules: "+m.length);
            mols1[i] = m[0];
            for(int j=1;j<t;++j)
        	mols2[k++] = m[j];
        }
        JPanel panel1 = createViewPanel(mols1,rows,cols1,cellSize1,TEXT);
        // Results with a single molecule have nothing for a right-hand pane.
        if(t == 1)
            return panel1;      
        JPanel panel2 = createViewPanel(mols2,rows,cols2,cellSize2,LABEL);
        JSplitPane splitPane =
            new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
            true, panel1, panel2);
        splitPane.setOneTouchExpandable(true);
        return splitPane;
    }
}
