/*
 * Builds a ribbon-style secondary-structure view from a macromolecule component and forwards
 * rendering settings to its per-chain ribbon visualizers. The constructor makes one
 * RibbonVisualizer for each visible protein or nucleic-acid chain with at least two backbone
 * atoms, and merges each chain's bounding box into this component's box. Each later call (setGL,
 * draw, label lookup, removal and every recognised draw property) loops over that same list.
 * setDrawProperty records "SecondaryStructure.*" settings, maps text values to the numeric codes
 * the visualizers take, and pushes them to every chain.
 */
package beldetia.marvin.space;

import beldetia.struc.MacroMolecule;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class SecondaryStructureComponent extends GraphicComponent implements UsableObject {

    /**
     * One RibbonVisualizer per accepted chain, in the order the macromolecule component's iterator
     * returned them; it is emptied on removal.
     */
    ArrayList rvisualizers = new ArrayList();
    protected Color color = new Color(255, 255, 255);

    public SecondaryStructureComponent(MacroMoleculeComponent mmc) {
        // Running total of backbone atoms in chains already accepted, handed to each new ribbon as
        // its rainbow-palette start index. For example, chains of 120 and 80 atoms get 0 and 120.
        int calphaIndex = 0;
        for (Iterator i = mmc.getComponentIterator(); i.hasNext(); ) {
            MacroMoleculeComponent.MoleculeVisualizer mv = (MacroMoleculeComponent.MoleculeVisualizer)i.next();
            if (mv instanceof PolymerVisualizer && mv.isVisible()) {
                MacroMolecule.Polymer p = ((PolymerVisualizer)mv).getPolymer();
                // Chains with zero or one C-alpha atom are skipped; they get no ribbon and add
                // nothing to the bounding box.
                if (p instanceof MacroMolecule.Protein &&
                    ((MacroMolecule.Protein)p).getCAlphaAtomIterator().getCount() > 1) {
                    RibbonVisualizer rv = new RibbonVisualizer((MacroMolecule.Protein)p, this);
                    rvisualizers.add(rv);
                    rv.setChainNumber(((PolymerVisualizer)mv).getChainNumber());
                    rv.setRainbowPalette(calphaIndex, mmc.getRainbowPalette());
                    rv.setBFactorPalette(mmc.getBFactorPalette());
                    calphaIndex += ((MacroMolecule.Protein)p).getCAlphaAtomIterator().getCount();
                    boundingBox.setWithCondition(mv.getBoundingBox());
                }
                else if (p instanceof MacroMolecule.NucleicAcid &&
                         ((MacroMolecule.NucleicAcid)p).getBackboneAtomIterator().getCount() > 1) {
                    RibbonVisualizer rv = new RibbonVisualizer((MacroMolecule.NucleicAcid)p, this);
                    rvisualizers.add(rv);
                    rv.setChainNumber(((PolymerVisualizer)mv).getChainNumber());
                    rv.setRainbowPalette(calphaIndex, mmc.getRainbowPalette());
                    rv.setBFactorPalette(mmc.getBFactorPalette());
                    // Nucleic acids advance the same counter by their backbone atom count, so
                    // proteins and nucleic acids share one rainbow sequence.
                    calphaIndex += ((MacroMolecule.NucleicAcid)p).getBackboneAtomIterator().getCount();
                    boundingBox.setWithCondition(mv.getBoundingBox());
                }
            }
        }
        // Called once, after every accepted chain's box has been fed in; with no accepted chains
        // it still runs on an empty box.
        boundingBox.ready();
    }

    /**
     * Releases the parent's resources first, then each ribbon, and clears the list. Because color
     * is set to null, getColor returns null from then on.
     */
    public void onRemoveGraphicComponent() {
        super.onRemoveGraphicComponent();
        for (Iterator i = rvisualizers.iterator(); i.hasNext(); ) {
            ((RibbonVisualizer)i.next()).onRemove();
        }
        rvisualizers.clear();
        color = null;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Concatenates each ribbon's labels in list order; with no ribbons the result is an empty
     * array, not null.
     */
    public ComponentElement[] getLabelInformation(String labelType) {
        ArrayList ce = new ArrayList();
        for (int i = 0; i < rvisualizers.size(); i++) {
            ComponentElement[] cei = ((RibbonVisualizer)rvisualizers.get(i)).getLabelInformation(labelType);
            ce.addAll(Arrays.asList(cei));
        }
        return (ComponentElement[])ce.toArray(new ComponentElement[0]);
    }

    /**
     * The GL context is stored here and copied to every ribbon, since each ribbon draws itself
     * with that same context.
     */
    public void setGL(GL gl, GLU glu) {
        this.gl = gl;
        for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
            RibbonVisualizer rv = (RibbonVisualizer)i.next();
            rv.setGL(gl, glu);
        }
    }

    /**
     * Honours only this component's visible flag; each ribbon then decides how to draw its own
     * chain.
     */
    public void draw() {
        if (!visible) {
            return;
        }
        for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
            RibbonVisualizer rv = (RibbonVisualizer)i.next();
            rv.draw();
        }
    }

    /**
     * Returns -1.0 for every screen position.
     */
    public double locateObject(int x, int y) {
        return -1.0;
    }
    
    /**
     * Recognised names other than DrawType and ColorType must match case exactly, and any name not
     * starting with "SecondaryStructure" is ignored after the steps below. Number and boolean
     * texts are parsed inside each loop, so with no ribbons a malformed value raises no exception.
     */
    public void setDrawProperty(String propertyName, String propertyValue) throws Exception {
        // The short name "Quality" is rewritten to its full name and handled by a recursive call,
        // so it is stored and applied only once.
        if (propertyName.equals("Quality")) {
            setDrawProperty("SecondaryStructure.Quality", propertyValue);
            return;
        }
        // Any "Colors." setting makes every ribbon refresh, then falls to the prefix check below
        // and returns there without being stored.
        if (propertyName.startsWith("Colors.")) {
            for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                ((RibbonVisualizer)i.next()).refresh();
            }
        }
        if (!propertyName.startsWith("SecondaryStructure")) {
            return;
        }
        // Stored before the value is interpreted, so unrecognised values and unknown
        // "SecondaryStructure" names are still recorded.
        storeDrawProperty(propertyName, propertyValue);
        // draw type codes: 1 wire, 2 trace, 3 tube, 4 pipe and plank,
        // 5 ribbon lines, 6 ribbon, 7 square cartoon, 8 cartoon
        if (propertyName.equalsIgnoreCase("SecondaryStructure.DrawType")) {
            // A value matching none of the eight names leaves every ribbon's draw type unchanged.
            if (propertyValue.equalsIgnoreCase("Wire")) {
                for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer)i.next();
                    rv.setDrawType(1);
                }
            }
            else if (propertyValue.equalsIgnoreCase("Trace")) {
                for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer)i.next();
                    rv.setDrawType(2);
                }
            }
            else if (propertyValue.equalsIgnoreCase("Tube")) {
                for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer)i.next();
                    rv.setDrawType(3);
                }
            }
            else if (propertyValue.equalsIgnoreCase("PipeAndPlank")) {
                for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer)i.next();
                    rv.setDrawType(4);
                }
            }
            else if (propertyValue.equalsIgnoreCase("RibbonLines")) {
                for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer)i.next();
                    rv.setDrawType(5);
                }
            }
            else if (propertyValue.equalsIgnoreCase("Ribbon")) {
                for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer)i.next();
                    rv.setDrawType(6);
                }
            }
            else if (propertyValue.equalsIgnoreCase("CartoonSquare")) {
                for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer)i.next();
                    rv.setDrawType(7);
                }
            }
            else if (propertyValue.equalsIgnoreCase("Cartoon")) {
                for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer)i.next();
                    rv.setDrawType(8);
                }
            }
        }
        else if (propertyName.equalsIgnoreCase("SecondaryStructure.ColorType")) {
            // -1 marks an unrecognised value, which leaves the ribbons untouched; the numeric
            // codes are not in name order (Chain is 4, Residue is 3).
            int colorType = -1;
            if (propertyValue.equalsIgnoreCase("Constant")) {
                colorType = 2;
            }
            else if (propertyValue.equalsIgnoreCase("Chain")) {
                colorType = 4;
            }
            else if (propertyValue.equalsIgnoreCase("Residue")) {
                colorType = 3;
            }
            else if (propertyValue.equalsIgnoreCase("SecondaryStructure")) {
                colorType = 5;
            }
            else if (propertyValue.equalsIgnoreCase("Rainbow")) {
                colorType = 11;
            }
            else if (propertyValue.equalsIgnoreCase("B-factor")) {
                colorType = 12;
            }
            if (colorType != -1) {
                for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer)i.next();
                    rv.setColorType(colorType);
                }
            }
        }
        else if (propertyName.equals("SecondaryStructure.Color")) {
            // Color.decode throws NumberFormatException on bad text, which propagates to the
            // caller before any ribbon is changed. Each channel is halved so it fits a signed
            // byte: "#FF8000" becomes 127, 64, 0.
            color = Color.decode(propertyValue);
            for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer)i.next();
                rv.setConstantColor((byte)(color.getRed()/2), (byte)(color.getGreen()/2), (byte)(color.getBlue()/2));
            }
        }
        else if (propertyName.equals("SecondaryStructure.Quality")) {
            int quality = -1;
            if (propertyValue.equalsIgnoreCase("medium")) {
                quality = 2;
            }
            else if (propertyValue.equalsIgnoreCase("high")) {
                quality = 3;
            }
            else if (propertyValue.equalsIgnoreCase("low")) {
                quality = 1;
            }
            // Only pushes a change, so repeating the current quality does no work;
            // renderingQuality is updated before the ribbons so it always reflects the last
            // applied level.
            if (quality != -1 && quality != renderingQuality) {
                renderingQuality = quality;
                for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                    RibbonVisualizer rv = (RibbonVisualizer)i.next();
                    rv.setQuality(quality);
                }
            }
        }
        else if (propertyName.equals("SecondaryStructure.HelixWidth")) {
            for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer)i.next();
                // Float.valueOf throws NumberFormatException on non-numeric text; the same applies
                // to every width, depth, shift and arrow-width setting below.
                rv.setHelixWidth(Float.valueOf(propertyValue).floatValue());
            }
        }
        else if (propertyName.equals("SecondaryStructure.HelixDepth")) {
            for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer)i.next();
                rv.setHelixDepth(Float.valueOf(propertyValue).floatValue());
            }
        }
        else if (propertyName.equals("SecondaryStructure.HelixShift")) {
            for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer)i.next();
                rv.setHelixShift(Float.valueOf(propertyValue).floatValue());
            }
        }
        else if (propertyName.equals("SecondaryStructure.HelixArrow")) {
            for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer)i.next();
                // Boolean.valueOf yields true only for "true" in any letter case; any other text,
                // including a typo, turns the arrow off.
                rv.setHelixArrow(Boolean.valueOf(propertyValue).booleanValue());
            }
        }
        else if (propertyName.equals("SecondaryStructure.HelixArrowWidth")) {
            for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer)i.next();
                rv.setHelixArrowWidth(Float.valueOf(propertyValue).floatValue());
            }
        }
        else if (propertyName.equals("SecondaryStructure.SheetWidth")) {
            for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer)i.next();
                rv.setSheetWidth(Float.valueOf(propertyValue).floatValue());
            }
        }
        else if (propertyName.equals("SecondaryStructure.SheetDepth")) {
            for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer)i.next();
                rv.setSheetDepth(Float.valueOf(propertyValue).floatValue());
            }
        }
        else if (propertyName.equals("SecondaryStructure.SheetArrow")) {
            for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer)i.next();
                rv.setSheetArrow(Boolean.valueOf(propertyValue).booleanValue());
            }
        }
        else if (propertyName.equals("SecondaryStructure.SheetArrowWidth")) {
            for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer)i.next();
                rv.setSheetArrowWidth(Float.valueOf(propertyValue).floatValue());
            }
        }
        else if (propertyName.equals("SecondaryStructure.CoilWidth")) {
            for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer)i.next();
                rv.setCoilWidth(Float.valueOf(propertyValue).floatValue());
            }
        }
        else if (propertyName.equals("SecondaryStructure.CoilDepth")) {
            for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer)i.next();
                rv.setCoilDepth(Float.valueOf(propertyValue).floatValue());
            }
        }
        else if (propertyName.equals("SecondaryStructure.CoilUniform")) {
            for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer)i.next();
                rv.setCoilUniform(Boolean.valueOf(propertyValue).booleanValue());
            }
        }
        else if (propertyName.equals("SecondaryStructure.Threads")) {
            for (Iterator i = rvisualizers.iterator(); i.hasNext();) {
                RibbonVisualizer rv = (RibbonVisualizer)i.next();
                // Integer.valueOf accepts only whole numbers; text such as "2.0" throws
                // NumberFormatException.
                rv.setThreads(Integer.valueOf(propertyValue).intValue());
            }
        }
        else if (propertyName.equals("SecondaryStructure.Visible")) {
            setVisible((Boolean.valueOf(propertyValue)).booleanValue());
        }
        else {
            // Reached for "SecondaryStructure" names none of the branches match; the value has
            // already been stored above.
            System.out.println("Undefined draw property: " + propertyName + ", " + propertyValue);
        }
    }

}
