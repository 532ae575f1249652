/*
 * Base for displays that show many result molecules from a calculator plugin. If isDefaultDisplay
 * returns true, store, pop, clear and getResultComponent pass on to the standard
 * CalculatorPluginDisplay behavior. Otherwise getResultComponent builds a molecule view from the
 * plugin's result source, capped at LIMIT records, and usually wraps it in a frame. Subclasses
 * shape that view by overriding isCleanNeeded, getCleaningOptions, isAnimated, getViewDim and
 * isSelectable. The limited source and its uncapped count are cached until the next store call.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.CleanedMDocSource;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;

public abstract class MultipleMoleculeDisplay extends CalculatorPluginDisplay {

    /**
     * Most records the view loads; larger results get a warning from getWarning.
     */
    private static int LIMIT = 100000;
    protected static final int CELLSIZE = 200;
    private static final String NO_RESULT_MOLECULES_REMARK = "No result molecules were generated.";
    /**
     * Set by the last getResultComponent call when no view panel was created; read by getRemark.
     */
    private boolean noResultMolecules = false;
    /**
     * Cached limited result source; null means it is fetched again on the next request.
     */
    private PluginMDocSource docSource = null;
    /**
     * Uncapped record count saved before the limit is applied; -1 means not yet known.
     */
    private long maxCount = -1;
    
    protected String getWarning() throws PluginException {
        long n = getMaxCount();
        if(n > LIMIT){
            return "The number of structures ("+n+") exceeds "+LIMIT+"."+
                "\nThe display will show the first "+LIMIT+" structures only."+
                "\nUse batch processing to generate all structures.";
        }
        return null;
    }
    
    /**
     * Returns the number of results before the display limit is applied.
     */
    protected long getMaxCount() throws PluginException {
    	// When no limited source is cached yet, asks the plugin for a new result source only to
    	// read its record count.
    	return maxCount != -1 ? maxCount : 
            getPlugin().getResultSource().getRecordCountMax();
    }

    public String getRemark() throws PluginException {
        // The remark is built in order: the no-results note, the inherited remark, and then, for
        // non-default displays only, the limit warning, with blank lines between the parts.
        String remark = noResultMolecules ?
            NO_RESULT_MOLECULES_REMARK : null;
        remark = concatMessages(remark,super.getRemark(),"\n\n");
        if(isDefaultDisplay())
            return remark;
        remark = concatMessages(remark,getWarning(),"\n\n");
        return remark;
    }

    /**
     * Joins the messages that are not null; returns null if both are null.
     */
    private static String concatMessages(String m1,String m2,String separator){
        if(m1!=null && m2!=null){
            return m1.concat(separator).concat(m2);
        }
        if(m1!=null)
            return m1;
        if(m2!=null)
            return m2; 
        return null;
    }

    /**
     * Reads the source to its end and keeps each document's main molecule, so every record is
     * loaded into memory.
     */
    private static Molecule[] getMols(MDocSource ds) throws PluginException {
   	ArrayList list = new ArrayList();
    	MDocument doc = null;
    	try {
            while((doc = ds.nextDoc()) != null){
        	list.add(doc.getMainMoleculeGraph());
            }
        } catch (IOException e) {
            throw new PluginException(e);
        }
        Molecule[] mols = new Molecule[list.size()];
        list.toArray(mols);
        return mols;
    }

    public boolean isMultipleDisplay(){
	    return false;
    }
    
    /** If true, result is displayed in a standard way.<br>
     * The following methods are not called at all:<br>
     * isCleanNeeded,<br>
     * getCleaningOptions,<br>
     * isAnimated,<br>
     * getViewDim,<br>
     * isSelectable.<br>
     */
    protected boolean isDefaultDisplay(){
	    return false;
    }
    
    /** If true, result is expected to be cleaned before display */
    protected boolean isCleanNeeded() {
        return false;
    }
    
    /** Returns cleaning options if isCleanNeeded() is true. */
    protected String getCleaningOptions() {
        return null;
    }
    
    /** Returns true if display is a sequence of molecules (animated) */
    protected boolean isAnimated(){
	    return false;
    }
    
    /** Returns the dimension in which results are displayed. */
    protected int getViewDim(){
	    return getPlugin().getInputMolDim();
    }
    
    protected boolean isSelectable(){
        // Animated views are not selectable unless a subclass overrides this.
        return !isAnimated();
    }
    
    public void store() throws PluginException {
	if(isDefaultDisplay())
	    super.store();
        // Clears the cache so the next getResultComponent fetches the source of the newly stored
        // result.
        docSource = null;
        maxCount = -1;
    }
    
    public void pop(){
	if(isDefaultDisplay())
	    super.pop();
    }
    
    public void clear(){
	if(isDefaultDisplay())
	    super.clear();
    }

    protected PluginMDocSource getLimitedResultSource() throws PluginException {
        if(docSource != null)
            return docSource;
        docSource = getPlugin().getResultSource();
        // The count is read before limitRecordCount so getMaxCount and getWarning report the full
        // number.
        maxCount = docSource.getRecordCountMax();
        docSource.limitRecordCount(LIMIT);
        return docSource;
    }
    
    public Component getResultComponent() throws PluginException {

        if(isDefaultDisplay())
            return super.getResultComponent();

    	MDocSource ds = getLimitedResultSource();
    	// Wraps the source so records are cleaned to the view dimension before display.
    	if(isCleanNeeded())
    	    ds = new CleanedMDocSource(ds,getViewDim(),getCleaningOptions());
    	// A frame with select support is built only when the parent is a MolPanel.
    	MolPanel mpan = parent instanceof MolPanel ? (MolPanel)parent : null;
            try {
                CallbackIface view = (CallbackIface)
                MarvinModule.load("view.swing.MolsView",mpan);
                view.callback("setSize",new Integer(CELLSIZE));
                view.callback("setVisibleRows",new Integer(2));
                view.callback("setCols",new Integer(2));
                view.callback("setDim",new Integer(getViewDim()));
                // Animation passes all molecules as one array in a single column; otherwise the
                // view reads records from the source.
                if(isAnimated()){
                    view.callback("setM",getMols(ds));
                    view.callback("setCols",new Integer(1));
                } else
                    view.callback("setDocSource",ds);
                ViewPanel vpan = (ViewPanel)view.callback("createViewPanel",null);
                if(vpan != null && mpan != null)
                    vpan.setDebug(mpan.getDebug());
                noResultMolecules = vpan == null;
		// Without a MolPanel parent, the bare view panel is returned, or null when none was
		// created.
		if(mpan == null)
		    return vpan;
                CallbackIface frame = createMolsFrame();
                frame.callback("setParent",mpan);
                frame.callback("setTitle",getTitle());
                frame.callback("setSize",new Integer(CELLSIZE ));
		if(isSelectable())
		    frame.callback("setSelectButton","Select");
                frame.callback("setSourceCell",new Integer(icell));
                frame.callback("setViewPanel",vpan);
                frame.callback("setDocSource",ds);
                frame.callback("build",null);
                return (Component)frame;
            } catch(SecurityException sex){
		// With a MolPanel, the security error is shown in its error display and null is returned;
		// otherwise it is rethrown as a PluginException.
		if(mpan != null){
		    mpan.getErrorDisplay().firewallError(sex,null);
		    return null;
		}
		else
		    throw new PluginException(sex);
            }
    }
}
