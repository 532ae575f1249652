/*
 * Fits logP fragment parameters from training molecules that carry measured logP values. Each
 * record from the importer is reduced to its largest fragment and put into a standard form:
 * dearomatized, charge-separated N-O and S-O groups neutralized, then aromatized again. It is then
 * passed to a logPAtomID collector along with its logP value and a running id. Optionally, bundled
 * primer molecules are added the same way. After that the regression runs, writes its parameters
 * to a fixed file in the working directory, and that file is read back as the result before all
 * temporary files are deleted.
 */
package beldetia.calculations;

import beldetia.formats.MolImporter;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class for the generation of logP training fragments.
 */
public class logPFragmentCreator{

    /**
     * Class Constructor
     */
    public logPFragmentCreator(){
    }

    /**
     * Sets standard form: dearomatize,ionic groups standardization, aromatize
     *
     * @param m Input molecule.
     */
    static void setStandardForm(Molecule m){
	// Dearomatizing first means transformIonic works on explicit single and double bonds rather
	// than aromatic ones.
	m.dearomatize();
	standardizeIonicGroups(m);
	m.aromatize(MoleculeGraph.AROM_BASIC);
    }

    /**
     * Converts charge separated N-O and S-O groups to their neutral form.
     *
     * @param mol Input molecule.
     */
    private static void standardizeIonicGroups(Molecule mol){

	for(int i = mol.getAtomCount()-1; i >= 0; i--){

	    MolAtom a = mol.getAtom(i);
	    MolAtom o;

	    // Only a positively charged nitrogen whose radical value is not 2, 6 or 10 is considered.
	    // For example, a nitro group N+(=O)O- has no hydrogen, so transformIonic turns it into
	    // N(=O)=O.
	    if(a.getAtno() == 7 && a.getCharge() == 1){
		int radical = a.getRadical();
		if(radical != 2 && radical != 6 && radical != 10){
		    for(int j = a.getEdgeCount()-1; j >= 0; j--){
			o = (MolAtom)a.getLigand(j);
			if(o.getAtno() == 8){
			    MolBond b = (MolBond)a.getEdge(j);
			    if(b.getType() == MolBond.SINGLE && o.getCharge() == -1){
				transformIonic(mol,a,o,b);
				break;
			    }
			}
		    }
		}
	    }
	    else if(a.getAtno() == 16 && a.getCharge() == 1){
		// A positive sulfur is neutralized only when it has at least two neutral single-bonded
		// carbons and a single-bonded O-. For example, C-S+(-O-)-C becomes C-S(=O)-C.
		int sc = 0;
                MolBond b1 = null;
                MolAtom o1 = null;
                for(int j = a.getEdgeCount()-1; j >= 0; j--){
		    o = (MolAtom)a.getLigand(j);
		    if(o.getAtno() == 8){
			MolBond b = (MolBond)a.getEdge(j);
			if(b.getType() == MolBond.SINGLE && o.getCharge() == -1){
                            // The edges are scanned from the end, so if several O- ligands match,
                            // the one with the lowest edge index is kept.
                            b1 = b;
                            o1 = o;
                        }
		    }
		    else if(o.getAtno() == 6){
			MolBond b = (MolBond)a.getEdge(j);
			if(b.getType() == MolBond.SINGLE && o.getCharge() == 0){
                            sc++;
                        }
		    }
		}
                if(b1 != null && sc >= 2){
                    transformIonic(mol,a,o1,b1);
                }

            }
	}
    }


    private static void transformIonic(Molecule mol, MolAtom a1, MolAtom a2, MolBond b){
	MolAtom a = a1.getCharge() > 0 ? a1 : a2;
	int type = MolBond.DOUBLE;
	// With no implicit hydrogen on the cation, an explicit hydrogen that can be made implicit is
	// removed and the bond stays single. If no such hydrogen exists, the bond becomes double to
	// keep the valence balanced. When an implicit hydrogen is present, only the charges are
	// cleared.
	if(a.getImplicitHcount() <= 0){
            for(int i = a.getEdgeCount()-1; i >= 0; i--){
		MolAtom ligand = (MolAtom) a.getLigand(i);
		if(ligand.isImplicitizableH(0)){
		    mol.removeNode(ligand);
		    type = MolBond.SINGLE;
		    break;
		}
	    }
	}
	else type = MolBond.SINGLE;
	b.setType(type);
	a1.setCharge(0);
	a2.setCharge(0);
	// Both atoms are valence-checked after their charges change, so their state matches the new
	// charge and bond type.
	a1.valenceCheck();
	a2.valenceCheck();
    }


    /**
     * Reads the fitted logP parameters from the given file and
     * returns them as a line separated String.
     *
     * @param size Size of the parameter array.
     * @param fn Parameter file name.
     * @return Parameters as formatted String.
     */
    private static String setFittedlogPparameters(int size, String fn){
        File z = new File(fn);
        String eol = System.getProperty("line.separator");
        String fpString = "";
        double[] fp = new double[size];
        try{
            BufferedReader in = new BufferedReader(new FileReader(z));
            String line;
            int k = 0;
            // Each line is appended with the platform line separator, so the result reproduces the
            // file line by line. On an IOException, only a message is printed and the text read so
            // far is returned.
            while((line = in.readLine()) != null){
                fpString += line+eol;
                try{
                    fp[k] = Double.parseDouble(line);
                }catch (NumberFormatException e){
                    fp[k] = Double.NaN;
                }
                k++;
            }
            in.close();
        }catch (IOException e){
            System.err.println("Exception reading");
        }
        return fpString;
    }


    /**
     * Fits the logP fragment parameters to the molecules read by the importer.
     *
     * @param importer source of the training molecules
     * @param logPtag logP tag associated with the database records
     * @param addPrimerlogPData Append primary fragment data at the end.
     * @return the fitted parameters as a line separated String.
     */
    static String calculatelogPFragments(MolImporter importer,
                                         String logPtag,
                                         boolean addPrimerlogPData)
            throws NumberFormatException, IOException{

        String lp = null;
        int compID;
    	Molecule mol = new Molecule();
    	logPAtomID atomID = new logPAtomID();

        // These names are relative to the working directory. The logPAtomID object writes to them,
        // and all three are deleted before returning.
        String designMatrixFileName = "naugye.txt";
        String logPparametersFileName = "logPparameters.txt";
        String calculatedlogPFileName = "result.txt";
        String compoundIDtag = "";
        int idCount = 0;
        double logPValue;

        atomID.setRegressionFileName(designMatrixFileName);
        atomID.setParameterFileName(logPparametersFileName);
        atomID.setResultFileName(calculatedlogPFileName);
        atomID.createResultFiles(false);
        atomID.initRegression();


        while(importer.read(mol)){
            logPValue = Double.NaN;
            // A tag equal to "field_0" (in any case) takes the logP from the molecule name instead
            // of from a property. A value that cannot be parsed throws NumberFormatException out
            // of this method.
            if(!logPtag.equalsIgnoreCase("field_0")){
                logPValue = Double.parseDouble(mol.getProperty(logPtag));
            } else{
                logPValue = Double.parseDouble(mol.getName());
            }
            if(mol.getFragCount() > 1){
                // compoundIDtag is empty here, so the running record counter serves as the id.
                if(!compoundIDtag.equals("")){
                    compID = Integer.parseInt(mol.getProperty(compoundIDtag));
                } else{
                    compID = idCount;
                }

                // keep only the largest fragment
                CGraph frags[] = mol.findFrags(mol.getClass());
                CGraph frag = frags[0];
                int p = frag.getNodeCount();
                // The largest fragment is chosen by node count, and on a tie the earliest one
                // wins. Its properties are set again because the fragment is a separate object.
                for(int i = 1; i < frags.length; i++){
                    if(frags[i].getNodeCount() > p){
                        frag = frags[i];
                        p = frag.getNodeCount();
                    }
                }
                mol = (Molecule)frag;
                mol.setProperty(compoundIDtag,String.valueOf(compID));
                mol.setProperty(logPtag,String.valueOf(logPValue));
            }
            setStandardForm(mol);

            atomID.setMolecule(mol);
            atomID.setlogP(logPValue);
            if(!compoundIDtag.equals("")){
                atomID.setmolID(Integer.parseInt(mol.getProperty(compoundIDtag)));
            }else{
                atomID.setmolID(idCount);
            }
            atomID.calclogPAtomID();
            idCount++;
        }

        // Primer records are loaded as a classpath resource next to this class and read their logP
        // from the "logP" property. Their ids continue from where the input records ended.
        if(addPrimerlogPData){
            InputStream is = logPFragmentCreator.class
                    .getResourceAsStream("primerlogPData.sdf");
            MolImporter mi = new MolImporter(is);
            logPtag = "logP";
            while(mi.read(mol)){
                setStandardForm(mol);

                atomID.setMolecule(mol);
                atomID.setlogP(Double.parseDouble(mol.getProperty(logPtag)));
                if(!compoundIDtag.equals("")){
                    atomID.setmolID(Integer.parseInt(mol.getProperty(compoundIDtag)));
                }else{
                    atomID.setmolID(idCount);
                }
                atomID.calclogPAtomID();
                idCount++;
            }
        }
        // The regression runs only after every molecule has been added. Its parameter file is then
        // read with an array size of 200.
        atomID.logPRegression();
        lp = setFittedlogPparameters(200,logPparametersFileName);

        // The temporary files are removed, so repeated runs start without leftovers.
        File f = new File(designMatrixFileName);
        if(f.exists()){
            f.delete();
        }

        f = new File(calculatedlogPFileName);
        if(f.exists()){
            f.delete();
        }

        f = new File(logPparametersFileName);
        if(f.exists()){
            f.delete();
        }
        return lp;
    }
}
