/*
 * Represents an annulene ring of a given size, either from a dictionary value or built as an
 * aromatic carbon ring.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

public class Annulene extends SimpleStructure {

	// ---------------------------------------------------------------
	// Variable definitions
	// ---------------------------------------------------------------
	private int size;

	// ---------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------
	public Annulene(String value, String name, int size) {
		super(value, name);
		this.size = size;
	}

	public Annulene(int size) {
		super();
		this.name = "["+size+"]annulene";
		this.size = size;
		// Size 4 gives c1ccc1: one labelled c, size-1 more c, then the closing label.
		String value = "c1";
		for (int i = 1; i < size; i++) {
			value = value+"c";
		}
		value = value +"1";
		// Odd sizes get one explicit hydrogen, so size 5 gives c1cccc1{Hydrogens: 1}.
		if (size%2 > 0) {
			value += "{Hydrogens: 1}";
		}
		super.handleValue(value, 0);
	}
	
	// ---------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

}
