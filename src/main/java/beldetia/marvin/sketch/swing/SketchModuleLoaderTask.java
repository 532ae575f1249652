/*
 * Loads a fixed list of module names one at a time through MarvinModule.load, in list order,
 * either when run as a Runnable or from main on the calling thread.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.util.MarvinModule;

public class SketchModuleLoaderTask implements Runnable {

    /**
     * Names are given either relative, like "sketch.TextBoxSM", or fully qualified, like
     * "beldetia.marvin.io.formats.cml.MrvImport"; each is passed to MarvinModule.load unchanged.
     */
    private static final String[] modules = {
        "sketch.swing.DockDropTarget",
        "sketch.AtomActions",
        "sketch.swing.SketchDnD",
        "sketch.ObjectOverwriter",
        "GraphInvariants",
        "SSSR",
        "Aromata",
        "beldetia.marvin.modules.datatransfer.MarvinDataTransfer",
        "Clean2D",
        "Parity",
        "Hydrogenize",
        "Dearomata",
        "DearomatizePlus",
        "SmartsAtomQuerifier",
        "sketch.SgroupUtil",
        "SuperatomSgroupCoords",
        "sketch.ChangeSelection",
        "sketch.RubberUtil",
        "sketch.ArrowSM$RegularReaction",
        
        "common.swing.LoadSave",
        
        "sketch.swing.AbbrevGroupsCallbackIface",
        "sketch.swing.TemplateFrame",
        "sketch.swing.TemplateButtonDnD",
        "sketch.TextBoxSM",
        "sketch.swing.MTextBoxEditor",
        "sketch.swing.PeriodicFrame",
        "common.swing.EditMolfileFrame",
        
        "LonePairCounter",
        "LonePairPainter",
        
        "AtomIndexLabeller",
        
        // print

        "common.swing.Print",

              
        "sketch.swing.FormatMoleculeDialog",
        "swing.SaveImageFileChoose",
        "sketch.swing.FormatDialog",
        
        "sketch.swing.GroupCreationDialog",
        "Threedim",
        "beldetia.marvin.io.formats.cml.MrvImport",
        
        "Clean3D",
        
        "Spacefill",
        "common.swing.Preferences",
        "common.swing.Help",
        "common.swing.JavaHelp",
        "sketch.swing.GUIConfigurationDialog",
        
        "view.swing.ImageViewFrame",
        "view.swing.GridBagView",
        "view.swing.MViewAnimator",
        "CreateImage",
        "MChart",
        "view.swing.MolsView",
        "view.swing.MViewFrame",
        "AutoMapper",
    };



    /**
     * Loads each of the listed modules.
     */
    public void run()  {
        for (int i = 0;i < modules.length; i++) {
            // Each load gets null as its second argument; the loop stops early only if a load
            // throws.
            MarvinModule.load(modules[i],null);
        }
    }

    /**
     * Loads the listed modules.
     */
    public static void main(String[] args) {
        // Runs the loader directly on the main thread; the arguments are ignored.
        new SketchModuleLoaderTask().run();
    }

    
}
