/*
 * Static helpers for a servlet layer. They cut parameters out of delimited request text, read
 * single-character yes/no options, and turn empty or "null" parameters into null. They also
 * convert between molecule text and Molecule objects. Export takes a Molecule or a Molecule[] and
 * either writes all of them through one MolExporter into a single US-ASCII string, or formats each
 * one separately and ends each record with "{OUTMOL_STOP}", optionally adding a "{molprop}" value.
 * exportProducts does the same work but puts each result on a queue instead of returning it.
 */
package beldetia.jchem.cartridge.servlets;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class JcUtil 
{
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private JcUtil()
    {
    }
    
    /**
     * Returns the text between the end of the first start marker and the first stop marker.
     * Example: data "[a]b]", start "[" and stop "]" give startPos 1, stopPos 2 and the result "a".
     * The stop marker is searched from the beginning of data, not after start, so if it comes
     * first, substring throws StringIndexOutOfBoundsException.
     */
    public static String extractParam(String data, String start, String stop)
    {
        int startPos = data.indexOf(start) + start.length();
        int stopPos = data.indexOf(stop);
        return data.substring(startPos, stopPos);
    }

    /**
     * Finds optionName anywhere in options, ignoring case, and returns the single character right
     * after it as a one-element array. It returns null when options is null or the name is absent.
     * Example: options "ABCy" and optionName "abc" give index 0, optIx 3 and ['y']. A name at the
     * very end of options has no following character, so substring throws.
     */
    static char[] getOptionValue(String options, String optionName)
    {
        if(options == null)
            return null;
        // Both strings are lowercased, so the returned character is lowercase too, and
        // getBooleanOptionValue treats 'Y' and 'y' alike.
        options = options.toLowerCase();
        optionName = optionName.toLowerCase();
        int startIx = options.indexOf(optionName);
        if(startIx < 0)
            return null;
        int optIx = startIx + optionName.length();
        String optString = options.substring(optIx, optIx + 1);
        char carr[] = new char[1];
        carr[0] = optString.toCharArray()[0];
        return carr;
    }
    
    static boolean getBooleanOptionValue(String options, String optionName, boolean defaultValue)
    {
        char carr[] = getOptionValue(options, optionName);
        if(carr == null)
            return defaultValue;
        // Only 'y' and 'n' are accepted; any other character raises IllegalArgumentException,
        // while a missing option yields defaultValue.
        switch(carr[0])
        {
        case 'y':
            return true;
        case 'n':
            return false;
        default:
            throwBadOptionValueException(carr, optionName);
        }
        
        // Not reached, because the helper above always throws, but Java still needs a return
        // statement after the switch.
        return false;
    }

    static void throwBadOptionValueException(char[] carr, String optionName)
    {
        throw new IllegalArgumentException("Option " + new String(carr) + " for " + optionName);
    }

    public static final String extractNormalizedParam(String data, int start, int stop)
    {
        return checkNormalizeNullParam(data.substring(start, stop));
    }

    public static final String checkNormalizeNullParam(String param)
    {
        if(param == null)
            return null;
        // An empty string and the literal text "null" both count as no value.
        if(param.length() == 0 || param.equals("null"))
            return null;
        return param;
    }

    public static final String exportMolecules(Object molecules, String outFormat) throws Exception
    {
        return exportMolecules(molecules, outFormat, false, null);
    }

    public static final String exportMolecules(Object molecules, String outFormat, boolean separateOutMols) throws Exception
    {
        return exportMolecules(molecules, outFormat, separateOutMols, null);
    }

    public static final String exportMolecules(Object molecules, String outFormat, boolean separateOutMols, String[] productIds) throws Exception
    {
        // Product ids can only be attached per record, so they require separate mode. This check
        // runs before the null test, so it throws even when molecules is null.
        if((productIds != null) && !separateOutMols)
            throw new IllegalArgumentException("Mol property can be sent back separately only when mols are in separate records");
        if(molecules == null)
            return null;
        if(molecules instanceof Molecule[])
        {
            Molecule[] mols = (Molecule[])molecules;
            // In separate mode each record is the molecule's own text, then "{molprop}" and its id
            // when ids are given, then "{OUTMOL_STOP}". Example with molecules A and B and ids p1
            // and p2: "A{molprop}p1{OUTMOL_STOP}B{molprop}p2{OUTMOL_STOP}". productIds needs at
            // least as many entries as mols.
            if(separateOutMols)
            {
                StringWriter stwriter = new StringWriter();
                for(int ix = 0; ix < mols.length; ix++)
                {
                    stwriter.write(mols[ix].toFormat(outFormat));
                    if(productIds != null)
                    {
                        stwriter.write("{molprop}");
                        stwriter.write(productIds[ix]);
                    }
                    stwriter.write("{OUTMOL_STOP}");
                }
                
                return stwriter.toString();
            }
            else
            {
                // In combined mode one exporter writes every molecule into one buffer in array
                // order, and the bytes are decoded as US-ASCII with no record markers.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                MolExporter exporter = new MolExporter(bout, outFormat);
                for(int ix = 0; ix < mols.length; ix++)
                    exporter.write(mols[ix]);
                return new String(bout.toByteArray(), "US-ASCII");
            }
        }
        else if(molecules instanceof Molecule)
        {
            Molecule mol = (Molecule)molecules;
            // A single molecule in separate mode gets only the stop marker; productIds is not used
            // in this branch.
            if(separateOutMols)
                return mol.toFormat(outFormat) + "{OUTMOL_STOP}";
            else
            {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                MolExporter exporter = new MolExporter(bout, outFormat);
                exporter.write(mol);
                return new String(bout.toByteArray(), "US-ASCII");
            }
        }
        else
            throw new IllegalArgumentException("Invalid argument type: " + molecules.getClass().getName());
    }

    /**
     * Export the molecules (Molecule or Molecule[]) to separate records (string array)
     */
    public static final String[] exportMoleculesToArray(Object molecules, String outFormat) throws Exception
    {
        // Returns one string per molecule with no markers. An unsupported type returns null here,
        // whereas exportMolecules throws for it.
        if(molecules == null)
            return null;
        ArrayList l = new ArrayList();
        if(molecules instanceof Molecule[])
        {
            Molecule[] mols = (Molecule[])molecules;
            for(int ix = 0; ix < mols.length; ix++)
            {
                l.add(mols[ix].toFormat(outFormat));
            }
            String[] r = new String[l.size()];
            l.toArray(r);
            return r;
        }
        else if(molecules instanceof Molecule)
        {
            Molecule mol = (Molecule)molecules;
            return new String[]{mol.toFormat(outFormat)};
        }
        else // Unsupported type
            return null;
    }

    /**
     * Puts the exported products onto the given LinkedBlockingQueue.
     */
    public static final void exportProducts(LinkedBlockingQueue lbq, Object molecules, String outFormat,
    boolean separateOutMols, String[] productIds) throws Exception
    {
        // Follows the same rules and formats as exportMolecules, except that separate records
        // carry no "{OUTMOL_STOP}" marker, because each record is its own queue element. An
        // unsupported type is ignored rather than rejected.
        if((productIds != null) && !separateOutMols)
            throw new IllegalArgumentException("Mol property can be sent back separately only when mols are in separate records");
        if(molecules == null)
            return;
        String prod = null;
        if(molecules instanceof Molecule[])
        {
            Molecule[] mols = (Molecule[])molecules;
            if(separateOutMols)
            {
                for(int ix = 0; ix < mols.length; ix++)
                {
                    prod = mols[ix].toFormat(outFormat);
                    if(productIds != null)
                    {
                        prod += "{molprop}";
                        prod += productIds[ix];
                    }
                    // put blocks while a capacity-bounded queue is full, so this thread waits
                    // until an element is removed.
                    lbq.put(prod);
                }
            }
            else
            {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                MolExporter exporter = new MolExporter(bout, outFormat);
                for(int ix = 0; ix < mols.length; ix++)
                    exporter.write(mols[ix]);
                prod = new String(bout.toByteArray(), "US-ASCII");
                lbq.put(prod);
            }
        }
        else if(molecules instanceof Molecule)
        {
            Molecule mol = (Molecule)molecules;
            if(separateOutMols)
            {
                prod = mol.toFormat(outFormat);
                lbq.put(prod);
            }
            else
            {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                MolExporter exporter = new MolExporter(bout, outFormat);
                exporter.write(mol);
                prod = new String(bout.toByteArray(), "US-ASCII");
                lbq.put(prod);
            }
        }
    }

    public static final Molecule[] importMolecules(String structure, boolean isSmart) throws Exception
    {
        ArrayList molList = new ArrayList();
        ByteArrayInputStream instream = new ByteArrayInputStream(structure.getBytes("US-ASCII"));
        MolImporter importer = new MolImporter(instream);
        importer.setQueryMode(isSmart);
        // read() is called until it returns null, so every molecule in the text is collected in
        // input order; isSmart switches the importer to query mode first.
        for(Molecule mol = importer.read(); mol != null; mol = importer.read())
            molList.add(mol);
        return (Molecule[])molList.toArray(new Molecule[molList.size()]);
    }

}
