package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.AbsLabelVisibleAction;
import beldetia.marvin.common.swing.action.AtomMappingVisibleAction;
import beldetia.marvin.common.swing.action.AtomNumbersVisibleAction;
import beldetia.marvin.common.swing.action.AtomSymbolsVisibleAction;
import beldetia.marvin.common.swing.action.BondLengthVisibleAction;
import beldetia.marvin.common.swing.action.ChiralitySupportActions;
import beldetia.marvin.common.swing.action.ColorSchemeActions;
import beldetia.marvin.common.swing.action.DispQualityActions;
import beldetia.marvin.common.swing.action.ExplicitHAction;
import beldetia.marvin.common.swing.action.EzVisibleAction;
import beldetia.marvin.common.swing.action.GrinvVisibleAction;
import beldetia.marvin.common.swing.action.ImplicitHActions;
import beldetia.marvin.common.swing.action.LonePairsAutoCalc;
import beldetia.marvin.common.swing.action.LonePairsVisibleAction;
import beldetia.marvin.common.swing.action.NavmodeActions;
import beldetia.marvin.common.swing.action.RenderingActions;
import beldetia.marvin.common.swing.action.RgroupsVisibleAction;
import beldetia.marvin.common.swing.action.SetColoringEnabledAction;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;

import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * This is the convenience collaction holding the actions
 * which control display options of a
 * {@link beldetia.marvin.common.swing.MolPanel}.
 */
public class DispOptsActions
    extends Collaction
    implements DispOptConsts
{
    /** The default resource bundle. */
    private static final ResourceBundle RESOURCES
        = BasicActions.getResourceBundle(DispOptsActions.class.getName());

    // convenience hashtable which maps colorscheme names to the
    // local, translated names
    private static final Hashtable COLOR_SCHEME_NAMES;
    static {
        COLOR_SCHEME_NAMES = new Hashtable();

        // init the color scheme names
        String[] cs = MStringTokenizer.getStringArrayRC("colorSchemeLabels", RESOURCES);

        // The translated labels are matched to COLOR_SCHEMES by position. The resource list must
        // have at least as many entries as COLOR_SCHEMES, or this initializer throws.
        for(int i = 0; i <  COLOR_SCHEMES.length; i++) {
            COLOR_SCHEME_NAMES.put(COLOR_SCHEMES[i], cs[i]);
        }
    }

    // all the refs to subcollactions of this collaction
    private ToggleButtonActionGroup[] rbPropActions;

    private ToggleButtonActionGroup implicitHActions;

    private ToggleButtonActionGroup navmodeActions;

    private ToggleButtonActionGroup colorSchemeActions;

    private ToggleButtonActionGroup renderingActions;

    private ToggleButtonActionGroup dispQualityActions;

    private ToggleButtonActionGroup chiralitySupportActions;

    // all these toggle actions
    private ToggleButtonAction[] flagPropActions;

    private ToggleButtonAction absLabelVisibleAction;

    private ToggleButtonAction setColoringEnabledAction;

    private ToggleButtonAction atomSymbolsVisibleAction;

    private ToggleButtonAction explicitHAction;

    private ToggleButtonAction grinvVisibleAction;

    private ToggleButtonAction atomNumbersVisibleAction;

    private ToggleButtonAction atomMappingVisibleAction;

    private ToggleButtonAction lonePairsVisibleAction;

    private ToggleButtonAction lonePairsAutoCalcAction;

    private ToggleButtonAction bondLengthVisibleAction;

    private ToggleButtonAction rgroupsVisibleAction;

    private ToggleButtonAction ezVisibleAction;

    /**
     * The constructor adds the following actions:<ul>
     * <li>Navigation modes</li>
     * <li>Implicit Hydrogens</li>
     * <li>Color Schemes</li>
     * <li>Rendering</li>
     * <li>Display Quality</li>
     * <li>Chirality Support</li>
     * <li>Coloring Enabled</li>
     * <li>Explicit Hydrogens</li>
     * <li>Show Atom Symbols</li>
     * <li>Grinv</li>
     * <li>Show Atom Numbers</li>
     * <li>Show Atom Mapping</li>
     * <li>Show Lone Pairs</li>
     * <li>Show Bond Length</li>
     * <li>Show R-Groups</li>
     * <li>Show E/Z symbols</li>
     * <li>Show Absolute Label</li>
     * <li>Automatic Lone Pair Calculation</li>
     * </ul>
     */
    public DispOptsActions(final MolPanel panel,
                           final int[] map,
                           final String navnonelabel)
    {
        add(navmodeActions = new NavmodeActions(RESOURCES, panel, navnonelabel, map));
        add(implicitHActions = new ImplicitHActions(RESOURCES, panel));
        add(colorSchemeActions = new ColorSchemeActions(RESOURCES, panel));
        add(renderingActions = new RenderingActions(RESOURCES, panel));
        add(dispQualityActions = new DispQualityActions(RESOURCES, panel));
        add(chiralitySupportActions = new ChiralitySupportActions(RESOURCES, panel));

        // The index order must match the mask and shift pairs in setDispOpts.
        rbPropActions = new ToggleButtonActionGroup[6];
        rbPropActions[0] = implicitHActions;
        rbPropActions[1] = navmodeActions;
        rbPropActions[2] = colorSchemeActions;
        rbPropActions[3] = renderingActions;
        rbPropActions[4] = dispQualityActions;
        rbPropActions[5] = chiralitySupportActions;

        add(setColoringEnabledAction = new SetColoringEnabledAction(RESOURCES, panel));
        add(explicitHAction = new ExplicitHAction(RESOURCES, panel));
        add(atomSymbolsVisibleAction = new AtomSymbolsVisibleAction(RESOURCES, panel));
        add(grinvVisibleAction = new GrinvVisibleAction(RESOURCES, panel));
        add(atomNumbersVisibleAction = new AtomNumbersVisibleAction(RESOURCES, panel));
        add(atomMappingVisibleAction = new AtomMappingVisibleAction(RESOURCES, panel));
        add(lonePairsVisibleAction = new LonePairsVisibleAction(RESOURCES, panel));
        add(bondLengthVisibleAction = new BondLengthVisibleAction(RESOURCES, panel));
        add(rgroupsVisibleAction = new RgroupsVisibleAction(RESOURCES, panel));
        add(ezVisibleAction = new EzVisibleAction(RESOURCES, panel));
        add(absLabelVisibleAction = new AbsLabelVisibleAction(RESOURCES, panel));
        add(lonePairsAutoCalcAction = new LonePairsAutoCalc(RESOURCES, panel));

        // The index order must match the flags array in setDispOpts.
        flagPropActions = new ToggleButtonAction[12];
        flagPropActions[0] = setColoringEnabledAction;
        flagPropActions[1] = explicitHAction;
        flagPropActions[2] = atomSymbolsVisibleAction;
        flagPropActions[3] = grinvVisibleAction;
        flagPropActions[4] = atomNumbersVisibleAction;
        flagPropActions[5] = atomMappingVisibleAction;
        flagPropActions[6] = lonePairsVisibleAction;
        flagPropActions[7] = bondLengthVisibleAction;
        flagPropActions[8] = rgroupsVisibleAction;
        flagPropActions[9] = ezVisibleAction;
        flagPropActions[10] = absLabelVisibleAction;
        flagPropActions[11] = lonePairsAutoCalcAction;
    }

    // -------- Implementation --------

    @Override
    public void initAccelerators(final JComponent component)
    {
        super.initAccelerators(component);

        // Navigation mode keys are bound for the whole focused window, not only for the focused
        // component.
        navmodeActions.initInputMap(component, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Sets the (local) display option states to agree with the
     * argument.
     */
    public void setDispOpts(final int opts)
    {
        // mask and shift for each "radio" property, in rbPropActions order
        int[] maskoff = { IMPLICITH_MASK, 0,
                          0, MM_OFFSET,
                          COLORS_MASK, COLORS_OFFSET,
                          RENDERING_MASK, RENDERING_OFFSET,
                          QUALITY_MASK, QUALITY_OFFSET,
                          RS_MASK, RS_OFFSET };

        // select the correct radio-ish thing
        for (int i = 0; i < rbPropActions.length; i++) {
            // The field value is (opts & mask) >> off. For example, with mask 192 and shift 6,
            // opts 128 selects index 2 of the color scheme group.
            int mask = maskoff[2*i];
            int off = maskoff[2*i + 1];
            int v = (opts & mask) >> off;
            // The navmode entry has mask 0, so it is skipped here and set separately below.
            if (mask != 0) {
                rbPropActions[i].setSelectedIndex(v);
            }
        }

        // functional navigation modes
        try {

            // Bits 3 to 5 index MM_MODES. An IllegalArgumentException from setValue is ignored,
            // which leaves the previous mode selected.
            navmodeActions.setValue(MM_MODES[(opts & MM_MASK) >> MM_OFFSET]);

        } catch (final IllegalArgumentException ex) {
            // nothing
        }

        // toggle boolean options, in flagPropActions order
        int[] flags = { SET_SCHEME_FLAG, EXPLICITH_FLAG, ATSYM_FLAG, GRINV_FLAG, ATNUM_FLAG, ATMAP_FLAG,
                        LP_FLAG, BONDLEN_FLAG, RGROUPS_FLAG, EZ_FLAG, ABS_FLAG, LP_AUTO_FLAG };

        // Each flag bit sets the toggle at the same index of flagPropActions. A nonzero bit means
        // selected.
        for (int i = 0; i < flags.length; i++) {
            boolean v = (opts & flags[i]) != 0;
            flagPropActions[i].setSelected(v);
        }
    }

    /**
     * Return the localized color scheme name.
     */
    public static String getColorSchemeName(final String key)
    {
        // This returns null for a key that is not a known color scheme.
        return (String)COLOR_SCHEME_NAMES.get(key);
    }

    /**
     * Returns the navigation mode actions.
     */
    public ToggleButtonActionGroup getNavmodeActions()
    {
        return navmodeActions;
    }

    /**
     * Returns the implicit hydrogen actions.
     */
    public ToggleButtonActionGroup getImplicitHActions()
    {
        return implicitHActions;
    }

    /**
     * Returns the color scheme actions.
     */
    public ToggleButtonActionGroup getColorSchemeActions()
    {
        return colorSchemeActions;
    }

    /**
     * Returns the rendering actions.
     */
    public ToggleButtonActionGroup getRenderingActions()
    {
        return renderingActions;
    }

    /**
     * Returns the display quality actions.
     */
    public ToggleButtonActionGroup getDispQualityActions()
    {
        return dispQualityActions;
    }

    /**
     * Returns the chirality support actions.
     */
    public ToggleButtonActionGroup getChiralitySupportActions()
    {
        return chiralitySupportActions;
    }

    /**
     * Returns the absolute stereo label visible action.
     */
    public ToggleButtonAction getAbsLabelVisibleAction()
    {
        return absLabelVisibleAction;
    }

    /**
     * Returns the coloring enabled action.
     */
    public ToggleButtonAction getSetColoringEnabledAction()
    {
        return setColoringEnabledAction;
    }

    /**
     * Returns the atom symbols visible action.
     */
    public ToggleButtonAction getAtomSymbolsVisibleAction()
    {
        return atomSymbolsVisibleAction;
    }

    /**
     * Returns the grinv visible action.
     */
    public ToggleButtonAction getGrinvVisibleAction()
    {
        return grinvVisibleAction;
    }

    /**
     * Returns the atom numbers visible action.
     */
    public ToggleButtonAction getAtomNumbersVisibleAction()
    {
        return atomNumbersVisibleAction;
    }

    /**
     * Returns the atom mapping visible action.
     */
    public ToggleButtonAction getAtomMappingVisibleAction()
    {
        return atomMappingVisibleAction;
    }

    /**
     * Returns the lone pairs visible action.
     */
    public ToggleButtonAction getLonePairsVisibleAction()
    {
        return lonePairsVisibleAction;
    }

    /**
     * Returns the lone pairs automatic calculation action.
     */
    public ToggleButtonAction getLonePairsAutoCalcAction()
    {
        return lonePairsAutoCalcAction;
    }

    /**
     * Creates the hydrogen menu.
     */
    public JMenu createHydrogenMenu(final boolean inPopup)
    {
        final int menuFlags = inPopup ? 44 : 0;

        JMenu menu = SwingUtil.createMenu(RESOURCES, "hydrogens", !inPopup);
        menu.setName("hydrogens.view");

        // The "Implicit:" heading is a plain menu item with no action attached.
        menu.add(new JMenuItem("Implicit:"));
        implicitHActions.addTo(menu, 0, menuFlags);

        menu.addSeparator();

        explicitHAction.addTo(menu, menuFlags);
        
        return menu;
    }

    /**
     * Creates the Misc. menu.
     */
    public JMenu createMiscMenu(final boolean inPopup)
    {
        final int menuFlags = inPopup ? 44 : 0;

        JMenu menu = SwingUtil.createMenu(RESOURCES, "misc", !inPopup);
        menu.setName("misc.view");

        atomNumbersVisibleAction.addTo(menu, menuFlags);

        atomMappingVisibleAction.addTo(menu, menuFlags);

        lonePairsVisibleAction.addTo(menu, menuFlags);

        grinvVisibleAction.addTo(menu, menuFlags);

        ezVisibleAction.addTo(menu, menuFlags);

        bondLengthVisibleAction.addTo(menu, menuFlags);

        rgroupsVisibleAction.addTo(menu, menuFlags);

        menu.add(new JSeparator());

        JMenu submenu = SwingUtil.createMenu(RESOURCES, "chirality", !inPopup);
        menu.add(submenu);
        submenu.setName("chirality.misc.view");
        chiralitySupportActions.addTo(submenu, 0, menuFlags);

        // The absolute label toggle goes into the Misc menu itself, after the chirality submenu,
        // not inside that submenu.
        absLabelVisibleAction.addTo(menu, menuFlags);

        return menu;
    }

    /**
     * Creates the menu for use outside a popup.
     */
    public JMenu createMenu()
    {
        return createMenu(false);
    }

    /**
     * The same as {@link #createMenu()},
     * but accepts an extra parameter.
     */
    public JMenu createMenu(final boolean inPopup)
    {
        // The menu returned is empty, and menuFlags is computed but not used.
        JMenu menu = SwingUtil.createMenu(RESOURCES, "pages", !inPopup);

        final int menuFlags = inPopup ? 44 : 0;

        return menu;
    }
}
