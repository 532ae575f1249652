/*
 * Generates SMILES with an atom-label extension for a row of multiplier rings, aromatic when
 * isAromatic is set. The text opens ring 1, adds atoms one ring at a time while opening ring
 * digits 2 to multiplier, then closes those digits in reverse order on the way back before closing
 * ring 1.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

public class PolyCane extends PolyRingSystem {

	public PolyCane(int mul, boolean isAromatic) {
		super(mul, isAromatic);
	}
	
	public Structure cloneStructure() {
		PolyCane newStructure = new PolyCane(multiplier, isAromatic);
		cloneProperties(newStructure);
		return newStructure;
	}

	protected String build() {
		char C = (this.isAromatic ? 'c' : 'C');
		int locant = 1;
		int ring = 2;
		StringBuffer value = new StringBuffer();
		StringBuffer numbering = new StringBuffer("|$");
		
		value.append(C + "1");
		numbering.append(locant);
		
		// The loop counters give a last locant of 2·multiplier+4: 6 for one ring and 8 for two.
		for (int i = 0; i < 3; i++) {
			locant++;
			addAtom(value, numbering, -1, C, locant, -1);
		}
		for (int i = 0; i < multiplier - 1; i ++) {
			addAtom(value, numbering, ring++, C, locant, 1);
			locant++;
			addAtom(value, numbering, -1, C, locant, -1);
		}
		for (int i = 0; i < 2; i++) {
			locant++;
			addAtom(value, numbering, -1, C, locant, -1);
		}
		
		for (int i = 0; i < multiplier - 1; i++) {
			locant++;
			addAtom(value, numbering, -1, C, locant, -1);
			ring--;
			addAtom(value, numbering, ring, C, locant, 1);
		}
			
		// The char '1' plus " " yields "1 ", closing ring 1 and separating the SMILES from the
		// label block.
		value.append('1' + " ");
		numbering.append("$|");
		return value.toString() + numbering.toString();
	}

	protected Structure getStructure(int index) {
		return this;
	}
}
