package beldetia.marvin.io.formats;

import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Exports a Pov-Ray scene.
 *
 * CAMERA... camera at <0,0,10> looking at the origin with an angle of 90
 * LIGHTS... two lights at:   <500,500,2000> and <-1000,-1000,0>
 *
 * The molecule is shifted into the center of the coordinate system.
 * At every atom position a sphere is placed with a radius taken from
 * a predefined table by atomic number, scaled by the bond length,
 * and colored by the atom color.
 */
public class PovExport extends MolExportModule {

    /**
     * covalent radii, indexed by atomic number
     */
    private static double[] atsizes = new double[37];

    static {
        StringTokenizer st = new StringTokenizer("0.03 0.1 0.152 0.112 0.088 0.077 0.070 0.066 0.064 0.1 0.186 0.160 0.143 0.117 "
                + "0.110 0.104 0.099 0.1 0.231 0.197 0.162 0.1 0.1 0.1 0.1 0.1 0.1 0.1 0.128 0.133 0.122 0.122 0.121 0.117 0.114 0.1 ");
        int atno = 1;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            atsizes[atno] = Double.valueOf(s).doubleValue();
            atno++;
        }
    }

    @Override
    protected void getOptionDescriptors(String fmtname, String optnames, List l) {
        super.getOptionDescriptors(fmtname, "H -H", l);
    }

    @Override
    public Object convert(Molecule mol) {
        double bondLength = mol.bondlength();
        StringBuffer s = stringBuffer;
        s.setLength(0);
        //
        // a static camera and two light sources
        //
        s.append("camera { location <0,0,10> look_at <0,0,0> angle 90 }\n");
        s.append("light_source { <500,500,2000> rgb <1,1,1> }\n");
        s.append("light_source { <-1000,-1000,0> rgb <1,1,1> }\n");
        s.append("blob {\n");
        s.append("\tthreshold 0.4\n");
        int na = mol.getNodeCount();
        DPoint3 center = mol.calcCenter();

        for (int i = 0; i < na; i++) {
            MolAtom a = mol.getAtom(i);
            int atno = a.getAtno();
            a.getSymbol();

            s.append("\tsphere { <");
            appendRight(a.getX() - center.x);
            s.append(",");
            appendRight(a.getY() - center.y);
            s.append(",");
            appendRight(a.getZ() - center.z);
            s.append(">, ");

            double atsize = 1.0;
            if (atno < atsizes.length) {
                atsize = atsizes[atno];
            }

            // For example carbon with a bond length of 1.54 gives 0.077 * 12.5 * 1.54, about 1.48.
            atsize *= 12.5 * bondLength; // scale the radius by the bond length

            appendRight(atsize);

            // Colour components are divided by 255 because POV-Ray expects rgb values from 0 to 1.
            Color color = ColorCollection.getColor(atno, true);
            s.append(", 1 pigment { rgb <");
            appendRight(color.getRed() / 255.0);
            s.append(",");
            appendRight(color.getGreen() / 255.0);
            s.append(",");
            appendRight(color.getBlue() / 255.0);
            s.append("> } }\n");
        }

        s.append("\tfinish { phong 1 }\n");
        s.append("}\n");
        return s.toString();
    }

    /**
     * Writes the value with exactly four decimals without locale formatting, so a comma never
     * appears as separator.
     */
    private void appendRight(double value) {
        double abs = Math.abs(value);
        int intPart = (int) abs;
        int fracPart = (int) ((abs - Math.floor(abs)) * 10000.0 + 0.5);
        // Rounding can reach 10000, as for 2.99996, which becomes 3.0000 instead of 2.10000.
        if (fracPart == 10000) {
            intPart++;
        }
        String fracStr = String.valueOf(fracPart);
        // Left-pads the fraction to four digits, so 5 becomes 0005.
        fracStr = "0000".concat(fracStr);
        fracStr = fracStr.substring(fracStr.length() - 4);
        // The sign is taken from value, so rounding a tiny negative number can print -0.0000.
        if (value < 0) {
            stringBuffer.append("-");
        }
        stringBuffer.append(intPart);
        stringBuffer.append(".");
        stringBuffer.append(fracStr);
    }

}
