package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.AromatizeAction;
import beldetia.marvin.common.swing.action.AromatizeMethodActions;
import beldetia.marvin.common.swing.action.BgAction;
import beldetia.marvin.common.swing.action.ChoosebgAction;
import beldetia.marvin.common.swing.action.Clean2dOptsActions;
import beldetia.marvin.common.swing.action.Clean2dWedgeBondsAction;
import beldetia.marvin.common.swing.action.Clean3dOptsActions;
import beldetia.marvin.common.swing.action.Clean3dSelConfAction;
import beldetia.marvin.common.swing.action.CleanAction;
import beldetia.marvin.common.swing.action.ContractSgroupAction;
import beldetia.marvin.common.swing.action.CopyAsAction;
import beldetia.marvin.common.swing.action.CopySMILESAction;
import beldetia.marvin.common.swing.action.ExpandSgroupAction;
import beldetia.marvin.common.swing.action.HelpAction;
import beldetia.marvin.common.swing.action.HydrogenizeAction;
import beldetia.marvin.common.swing.action.OpenMSpaceAction;
import beldetia.marvin.common.swing.action.PreferencesAction;
import beldetia.marvin.common.swing.action.RegenBondsAction;
import beldetia.marvin.common.swing.action.ResetViewAction;
import beldetia.marvin.common.swing.action.SaveImageAction;
import beldetia.marvin.common.swing.action.SourceAction;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Customizes the common {@link beldetia.marvin.swing.BasicActions}
 * class for use with Marvin.
 */
public class CommonActions
    extends BasicActions
{
    /** The resource bundle. */
    private static final ResourceBundle RESOURCES
        = getResourceBundle(CommonActions.class.getName());

    // disp opts
    private DispOptsActions dispOptsActions;

    // page settings
    private PagesActions pagesActions;

    // save as image
    private MAction saveImageAction;

    // copy as
    private MAction copyAsAction;

    // copy SMILES
    private MAction copySMILESAction;

    // source
    private MAction sourceAction;

    // Preferences action
    private MAction preferencesAction;

    private MAction licensesAction;

    private MAction helpContentsAction;

    private MAction helpQuickAction;

    private MAction aboutJVMAction;

    private MAction aboutMarvinAction;

    // draw on different background
    private MAction choosebgAction;

    private MAction whitebgAction;

    private MAction blackbgAction;

    // aromatize actions
    private MAction aromatizeAction;

    private MAction dearomatizeAction;

    private ToggleButtonActionGroup aromatizeMethodActions;

    // regenerate bonds
    private MAction regenBondsAction;

    // hydrogen actions
    private MAction hAtomsAddAction;

    private MAction hAtomsRemoveAction;

    // contract expanded Sgroup
    private MAction contractSgroupAction;

    // expand Sgroup
    private MAction expandSgroupAction;

    private MAction clean2dAction;

    private MAction clean3dAction;

    private ToggleButtonActionGroup clean2dOptActions;

    private ToggleButtonActionGroup clean3dOptActions;

    private MAction clean2dWedgeBondsAction;

    private MAction clean3dSelectConformerAction;

    /** Reset view action. */
    private MAction resetViewAction;

    /**
     * Open this structure in MarvinSpace.
     */
    private MAction openMSpaceAction;

    /**
     * The constructor adds the following actions:<ul>
     * <li>Cut, Copy, Paste</li>
     * <li>Save as Image</li>
     * <li>Copy as</li>
     * <li>Copy SMILES</li>
     * <li>Source</li>
     * <li>Preferences</li>
     * <li>Help Contents, Quick Help, Licenses, About JVM</li>
     * <li>Choose/White/Black Background</li>
     * <li>Aromatize, Dearomatize, Aromatization Methods</li>
     * <li>Regenerate Bonds</li>
     * <li>Add Hydrogens</li>
     * <li>Remove Hydrogens</li>
     * <li>Contract Sgroup</li>
     * <li>Expand Sgroup</li>
     * <li>Clean 2D (with options and wedge bonds)</li>
     * <li>Clean 3D (with options and conformer selection)</li>
     * <li>Reset View</li>
     * <li>Open structure in MarvinSpace</li>
     * </ul>
     * The display option and page actions are held in separate collactions.
     */
    public CommonActions(final MolPanel panel,
                         final int[] navmap,
                         final String navnonelabel)
    {
        // Cut, copy and paste are registered before everything else, so they come first in this
        // action collection.
        addCCCPActions(panel);

        // Display option and page actions live in their own collactions and are not added to this
        // one. The overrides of initAccelerators and cleanupActionGroups forward to them by hand.
        dispOptsActions = new DispOptsActions(panel, navmap, navnonelabel);
        pagesActions = new PagesActions(panel);

        add(saveImageAction
            = new SaveImageAction(RESOURCES, panel));

        add(copyAsAction
            = new CopyAsAction(RESOURCES, panel));

        add(copySMILESAction
            = new CopySMILESAction(RESOURCES, panel));

        add(sourceAction
            = new SourceAction(RESOURCES, panel));

        add(preferencesAction
            = new PreferencesAction(RESOURCES, panel));

        // help actions
        add(helpContentsAction
            = new HelpAction(RESOURCES, panel, 0));

        add(helpQuickAction
            = new HelpAction(RESOURCES, panel, 1));

        add(licensesAction
            = new HelpAction(RESOURCES, panel, 2));

        add(aboutMarvinAction
            = new HelpAction(RESOURCES, panel, 3));

        add(aboutJVMAction
            = new HelpAction(RESOURCES, panel, 4));

        add(choosebgAction
            = new ChoosebgAction(RESOURCES, panel));

        // Background action selectors: 0 gives the white background, 1 the black one.
        add(whitebgAction
            = new BgAction(RESOURCES, panel, 0));

        add(blackbgAction
            = new BgAction(RESOURCES, panel, 1));

        // The boolean picks the direction: true aromatizes and false dearomatizes.
        add(aromatizeAction
            = new AromatizeAction(RESOURCES, panel, true));

        add(dearomatizeAction
            = new AromatizeAction(RESOURCES, panel, false));

        add(aromatizeMethodActions
            = new AromatizeMethodActions(RESOURCES, panel));

        add(regenBondsAction
            = new RegenBondsAction(RESOURCES, panel));

        // The boolean picks the direction: true adds hydrogens and false removes them.
        add(hAtomsAddAction = new HydrogenizeAction(RESOURCES, panel, true));

        add(hAtomsRemoveAction = new HydrogenizeAction(RESOURCES, panel, false));

        add(contractSgroupAction
            = new ContractSgroupAction(RESOURCES, panel));

        add(expandSgroupAction
            = new ExpandSgroupAction(RESOURCES, panel));

        // The int argument is the dimension cleaned, 2 here and 3 for the clean 3D action below.
        add(clean2dAction
            = new CleanAction(RESOURCES, panel, 2));

        add(clean2dWedgeBondsAction = new Clean2dWedgeBondsAction(RESOURCES, panel));

        add(clean3dAction
            = new CleanAction(RESOURCES, panel, 3));

        add(clean3dSelectConformerAction = new Clean3dSelConfAction(RESOURCES, panel));

        add(clean2dOptActions = new Clean2dOptsActions(RESOURCES, panel));

        add(clean3dOptActions = new Clean3dOptsActions(RESOURCES, panel));

        add(resetViewAction = new ResetViewAction(RESOURCES, panel));

        add(openMSpaceAction = new OpenMSpaceAction(RESOURCES, panel));
    }

    // -------- Implementation --------

    @Override
    public void initAccelerators(final JComponent component)
    {
        // The base class binds the actions held directly here. The two sub-collactions must be
        // bound too, or their keyboard shortcuts stay inactive.
        super.initAccelerators(component);

        dispOptsActions.initAccelerators(component);
        pagesActions.initAccelerators(component);
    }

    @Override
    public void cleanupActionGroups()
    {
        // Only the display options collaction is cleaned up here. The pages collaction gets no
        // call.
        super.cleanupActionGroups();

        dispOptsActions.cleanupActionGroups();
    }

    /**
     * Returns the "disp options" action collaction.
     */
    public DispOptsActions getDispOptsActions()
    {
        return dispOptsActions;
    }

    /**
     * Returns the "page settings" action collaction.
     */
    public PagesActions getPagesActions()
    {
        return pagesActions;
    }

    /**
     * Returns the "save as image" action.
     */
    public MAction getSaveImageAction()
    {
        return saveImageAction;
    }


    /**
     * Returns the "copy as" action.
     */
    public MAction getCopyAsAction()
    {
        return copyAsAction;
    }

    /**
     * Returns the "copy SMILES" action.
     */
    public MAction getCopySMILES()
    {
        return copySMILESAction;
    }

    /**
     * Returns the "source" action.
     */
    public MAction getSource()
    {
        return sourceAction;
    }

    /**
     * Returns the "Preferences" action.
     */
    public MAction getPreferences()
    {
        return preferencesAction;
    }

    /**
     * Returns the "Help Contents" action.
     */
    public MAction getHelpContents()
    {
        return helpContentsAction;
    }

    /**
     * Returns the "Quick Help" action.
     */
    public MAction getQuickHelp()
    {
        return helpQuickAction;
    }

    /**
     * Returns the "About Licenses" action.
     */
    public MAction getLicenses()
    {
        return licensesAction;
    }

    /**
     * Returns the "About JVM" action.
     */
    public MAction getAboutJVM()
    {
        return aboutJVMAction;
    }

    /**
     * Returns the "About Marvin" action.
     */
    public MAction getAboutMarvin()
    {
        // The constructor assigns this field along with the other help actions.
        return aboutMarvinAction;
    }

    /**
     * Returns the "choose bg" action.
     */
    public MAction getChoosebg()
    {
        return choosebgAction;
    }

    /**
     * Returns the "white bg" action.
     */
    public MAction getWhitebg()
    {
        return whitebgAction;
    }

    /**
     * Returns the "black bg" action.
     */
    public MAction getBlackbg()
    {
        return blackbgAction;
    }

    /**
     * Returns the "Aromatize" action.
     */
    public MAction getAromatize()
    {
        return aromatizeAction;
    }

    /**
     * Returns the "dearomatize" action.
     */
    public MAction getDearomatize()
    {
        return dearomatizeAction;
    }

    public ToggleButtonActionGroup getAromatizeMethodActions()
    {
        return aromatizeMethodActions;
    }

    /**
     * Return the "regenerate bonds" action.
     */
    public MAction getRegenBondsAction()
    {
        return regenBondsAction;
    }

    /**
     * Gets the "Add Hydrogens" action.
     */
    public MAction getHydrogenizeAction()
    {
        return hAtomsAddAction;
    }

    /**
     * Gets the "Remove Hydrogens" action.
     */
    public MAction getDehydrogenizeAction()
    {
        return hAtomsRemoveAction;
    }

    /**
     * Returns the "Contract Sgroup" action.
     */
    public MAction getContractSgroupAction()
    {
        return contractSgroupAction;
    }

    /**
     * Returns the "Expand Sgroup" action.
     */
    public MAction getExpandSgroupAction()
    {
        return expandSgroupAction;
    }

    /**
     * Returns the "Clean 2D" action.
     */
    public MAction getClean2dAction()
    {
        return clean2dAction;
    }

    /**
     * Returns the "Clean 3D" action.
     */
    public MAction getClean3dAction()
    {
        return clean3dAction;
    }

    public ToggleButtonActionGroup getClean2dOptActions()
    {
        return clean2dOptActions;
    }

    public ToggleButtonActionGroup getClean3dOptActions()
    {
        return clean3dOptActions;
    }

    public MAction getClean2dWedgeBondsAction()
    {
        return clean2dWedgeBondsAction;
    }

    public MAction getClean3dSelectConformerAction()
    {
        return clean3dSelectConformerAction;
    }

    /**
     * Returns reset view action.
     */
    public MAction getResetViewAction()
    {
        return resetViewAction;
    }

    /**
     * Returns open in MarvinSpace action.
     */
    public MAction getOpenMSpaceAction()
    {
        return openMSpaceAction;
    }

    /**
     * Adds Clean 2D items to the given menu:<ul>
     * <li>Clean 2D</li>
     * <li>2D cleaning options</li>
     * <li>Wedge bonds</li>
     * </ul>
     */
    public void addClean2DMenuItems(final JMenu submenu,
                                    final boolean inPopup)
    {
        // A popup menu passes the flag value 44 to addTo and a menu bar passes 0. The same
        // convention is used in the 3D variant and in DispOptsActions.
        final int menuFlags = inPopup ? 44 : 0;
        
        clean2dAction.addTo(submenu, menuFlags);

        submenu.addSeparator();

        // The options group is added starting from index 0, so all of its entries appear.
        clean2dOptActions.addTo(submenu, 0, menuFlags);

        submenu.addSeparator();

        clean2dWedgeBondsAction.addTo(submenu, menuFlags);
    }

    /**
     * Adds Clean 3D items to the given menu:<ul>
     * <li>Clean 3D</li>
     * <li>3D cleaning options</li>
     * <li>Select Conformer</li>
     * </ul>
     */
    public void addClean3DMenuItems(final JMenu submenu,
                                    final boolean inPopup)
    {
        // Same popup flag convention as in addClean2DMenuItems.
        final int menuFlags = inPopup ? 44 : 0;
        
        clean3dAction.addTo(submenu, menuFlags);

        submenu.addSeparator();

        clean3dOptActions.addTo(submenu, 0, menuFlags);

        submenu.addSeparator();

        clean3dSelectConformerAction.addTo(submenu, menuFlags);
    }
}
