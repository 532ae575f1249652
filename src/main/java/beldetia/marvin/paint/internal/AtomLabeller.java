/*
 * Builds per-atom annotation text and decides which parts of an atom's label a painter draws. The
 * constructor reads the shared painter display options and assembles its sub-labellers, some
 * loaded as named modules, and setMol forwards the molecule to each of them. getLabels joins the
 * query label, each sub-labeller's text, a repetition range and the extra label into one "_{...}"
 * string. getLabelVisibility returns a bitmask of the three visibility bits.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.modules.LonePairPainter;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public class AtomLabeller {
	
	// return-code bit masks
	public static final int SYMBOL_VISIBLE = 1;
	/**
	 * These bits are ORed into getLabelVisibility's result; for example, 5 means the symbol and
	 * its hydrogens are shown but no label.
	 */
	public static final int LABEL_VISIBLE = 2;
	public static final int H_VISIBLE = 4;

	/**
	 * The number of slots filled in atomLabellers, which is also the next insertion index.
	 */
	private int atomLabellerCount;
	
	private AtomLabelProp[] atomLabellers;
	
	private MolPainterCommon painterCommon;
	
	public AtomLabeller(MolPainterCommon common) {
		this.painterCommon = common;
		int dispopts = common.getDispopts();
		// Starts at 1 for the stereo-group labeller, which is always added, then adds one per
		// optional labeller, so the constructor fills the array exactly.
		int labellerTotal = 1;
		if ((dispopts & DispOptConsts.ATNUM_FLAG) != 0) {
			labellerTotal++;
		}
		if ((dispopts & DispOptConsts.GRINV_FLAG) != 0) {
			labellerTotal++;
		}
		if (common.isAtomMappingVisible()) {				
			labellerTotal++;
		}
		this.atomLabellers = new AtomLabelProp[labellerTotal];

		if ((dispopts & DispOptConsts.ATNUM_FLAG) != 0) {
			this.addLabeller("AtomIndexLabeller");
		}
		this.addLabeller(new AtomStereoGroupLabeller());
		if (common.isAtomMappingVisible()) {				
			this.addLabeller(new AtomMapLabeller());
		}
		if ((dispopts & DispOptConsts.GRINV_FLAG) != 0) {
			this.addLabeller("AtomGrinvLabeller");
		}
	}
	
	public void setMol(MoleculeGraph mol) {
		for(int i=0;i<this.atomLabellerCount;i++) {
			this.atomLabellers[i].setMol(mol);
		}		
	}
	
	private void addLabeller(String modname) {
		// Loads the labeller by module name; a null result becomes an unchecked exception, so
		// construction fails.
		AtomLabelProp labeller = (AtomLabelProp) MarvinModule.load(modname, null);
		if (labeller == null) {
			throw new RuntimeException("cannot load atom labeller module " + modname);
		}
		this.addLabeller(labeller);
	}
	
	private void addLabeller(AtomLabelProp labeller) {
		// When the array is full it grows by one slot and prints a warning on standard error.
		if (this.atomLabellerCount >= this.atomLabellers.length) {
			AtomLabelProp[] tmp = new AtomLabelProp[this.atomLabellerCount + 1];
			System.arraycopy(this.atomLabellers, 0, tmp, 0, this.atomLabellerCount);
			this.atomLabellers = tmp;
			System.err.println("WARNING: atom labeller array size increased to "
			                   + this.atomLabellerCount + " by " + labeller);
		}
		this.atomLabellers[this.atomLabellerCount++] = labeller;
	}
	
	public String getLabels(MolAtom atom, int atomIndex) {
		StringBuffer labBuf = new StringBuffer();
		// The "_{" prefix is two characters, so a length of 2 later means nothing was appended.
		labBuf.append("_{");
		String aliasStr = "";
		int atno = atom.getAtno();
		String qlab = atom.getQueryLabel();
		labBuf.append(qlab);
		// A comma follows the query label only if that label was non-empty.
		if (labBuf.length() > 2) {
			labBuf.append(',');
		}
		for(int i=0;i<this.atomLabellers.length;i++) {
			this.atomLabellers[i].appendLabel(labBuf, atom, atomIndex);
		}
		// A repetition range appears when the maximum is not 1; for example, min 2 and max 5 give
		// "(L2-5),".
		if (atom.getMaxRepetitions() != 1) {
			labBuf.append("(L");
			labBuf.append(atom.getMinRepetitions());
			labBuf.append('-');
			labBuf.append(atom.getMaxRepetitions());
			labBuf.append("),");
		}
		if (atom.getExtraLabel() != null && !atom.getExtraLabel().equals("")) {
			labBuf.append(atom.getExtraLabel());
			labBuf.append(",");
		}
		int length = labBuf.length();
		if (length>2) {
			// A trailing comma is trimmed before the closing brace. With no parts at all, the
			// method returns the empty string rather than "_{}".
			if (labBuf.charAt(length - 1) == ',') {
				labBuf = new StringBuffer(labBuf.toString().substring(0, length - 1));
			}
			labBuf.append("}");
			return labBuf.toString();
		}
		return "";
	}
	
	public int getLabelVisibility(MolAtom atom, int neighbourCount, int dim) {
		MolPainterCommon common = painterCommon;
		int ret = 0;
		int style = common.getRenderingStyle();
		int hcount = atom.getImplicitHcount() + atom.getExplicitHcount();
		boolean hydrit = false;
		// Implicit-H display applies only to style codes up to STICKS, so ball-and-stick and
		// spacefill never get H_VISIBLE.
		if (style <= DispOptConsts.STICKS) {
			hydrit = isHvisible(atom)&&hcount!=0;
			if (hydrit) ret |= H_VISIBLE;
		}
		
		int atno = atom.getAtno();
		int dispopts = common.getDispopts();
		boolean valenceerr= (common.isValenceErrorVisible() && common.isErrorVisible())||common.isValenceErrorVisibleInView();
		
		// Outside 3D, or in 3D when 3D symbols are enabled, the symbol shows for non-carbon,
		// non-zero atoms and for isolated atoms. It also shows for visible charges, for shown
		// hydrogens (unless explicit-H mode is on with no implicit H), and for selected atoms,
		// flagged valence errors, aliases and isotopes. A radical shows it in any dimension.
		if (((dim != 3 || common.isAtomSymbolsVisible3D()) &&
			((atno != 6 && atno != 0) || (neighbourCount==0) || 
			((atom.getCharge() != 0 && LonePairPainter.isChargeVisible(atom))) || 
			(hydrit && (((dispopts&DispOptConsts.EXPLICITH_FLAG)==0) || (atom.getImplicitHcount()!=0))) || 
			atom.isSelected() || 
			(valenceerr && atom.hasValenceError())||
			(atom.getAliasstr()!=null)||
			atom.getMassno()!=0))  || (atom.getRadical()!=0)) {
			ret |= SYMBOL_VISIBLE;
		}
				
		if (this.isLabelVisible(atom)) {		
			ret |= LABEL_VISIBLE;			
		}
		return ret;			
	}
	
	private boolean isLabelVisible(MolAtom atom) {
		for(int i=0; i<this.atomLabellers.length; i++) {
			if (this.atomLabellers[i].isVisible(atom)) {
				return true;
			}
		}
		// If no sub-labeller is visible, a label still shows for a non-empty query label, a
		// non-null extra label or a repetition range.
		return !atom.getQueryLabel().equals("") || 	atom.getExtraLabel() != null ||	atom.getMaxRepetitions() != 1;		
	}
	
	private boolean isHvisible(MolAtom atom) {
		int atno = atom.getAtno();
		// Bonds to explicit hydrogens are discounted, so a terminal atom is one with at most one
		// other bond.
		int bondCount = atom.getBondCount() - atom.getExplicitHcount();
		int labelMode = painterCommon.getDispopts() & DispOptConsts.IMPLICITH_MASK;
		// ALL marks every atom. Codes from HETERO up mark non-carbons and carbons with a charge,
		// radical or isotope. HETEROTERM also marks terminal atoms, such as a chain-end carbon
		// with a single heavy neighbour.
		return labelMode == DispOptConsts.IMPLICITH_ALL
		|| labelMode>= DispOptConsts.IMPLICITH_HETERO && (atno != 6 || atom.getCharge() != 0
						|| atom.getRadical() != 0 || atom.getMassno()!=0)
		|| labelMode == DispOptConsts.IMPLICITH_HETEROTERM
						&& bondCount <=  1;
	}	
	
}
