package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Class SimpleStructure holds structure information about a simple element.
 */
public class SimpleStructure extends Structure
{	
	
	/** type is not set */
	public static final int NOT_SET = 0;
	
	/** carboxylic acid */
	public static final int CARBOXY = 1;
	
	/** sulfinic acid */
	public static final int SULFINYL = 2;
	
	/** amino acid */
	public static final int AMINO_ACID = 3;
	
	private static final int DEFAULT_AMINO_ACID_ATTACHPOINT = 10;
	
	protected String name;
	
	protected String value;
	
	/**
	 * In case of special types suffixes turned out to be hidden substituents 
	 */
	protected int type = NOT_SET;

	
	protected SimpleStructure()
	{
	}
	
	
	/**
	 * Constructs a SimpleStructure object.
	 * @param value Contains the structure and atom numbering
	 * @param name Contains the name of the structure
	 */
	public SimpleStructure(String value,String 	name, LocantList llist)
	{
		// Delegating first runs handleValue, so the substituents and suffixes that handleFlags
		// adds already exist when the locant list is applied below.
		this(value, name);
		if (llist != null)
		{
			//in case of ring derivatives expr. locant defines derivative 
			if(!substituentList.isEmpty())
			{
				Structure sub = getSubstituent(0);
				if(sub != null){//in case of [SALT] sub is null
					// The list is replaced: only substituent 0 is kept, as a template that is
					// cloned once per locant. Any other substituents are dropped.
					substituentList = new ArrayList<Structure>();
					for(int i=0; i < llist.size(); i++)
					{
						Structure subCopy = sub.cloneStructure();
						Locant l = llist.getLocant(i);
						// A non-standard valence locant is recorded in nonStdValence and then
						// replaced by a plain SimpleLocant with the same value and parent.
						if(l instanceof NonStdValenceLocant){
							nonStdValence.tryAddLocant(l);
							l = new SimpleLocant(l.getValue(),((NonStdValenceLocant)l).getParent());
						}						
						subCopy.setLocantInParent(l);
						addSubstituent(subCopy);
					}
				}
			}
			else if(!suffixList.isEmpty())
			{
				(getSuffix(0)).setLocant(llist);
			}
		}
	}
	
	
	/**
	 * @param value Contains the structure
	 * @param name Contains the name of the structure in general
	 */
	public SimpleStructure(String value,String name)
	{
		this(value, name, NOT_SET);
	}
	
	
	/**
	 * Constructs a SimpleStructure object of the given type.
	 */
	public SimpleStructure(String value, String name, int subType)
	{
		this.name = name;
		handleValue(value, subType);
	}
	
	
	protected void handleValue(String val, int subType)
	{
		String[] flags = getFlags(val);
		// Everything from the first '{' on is cut off the value, e.g. "CC{a;b}" gives the value
		// "CC" and the flags ["a","b"].
		val = flags == null ? val : val.substring(0, val.indexOf('{'));
		String suff = null;
		
		// The type is set before handleFlags runs, so the flags are handled with the given subType
		// already in place.
		this.type = subType;
		handleFlags(this, flags);
		
		// A leading '=' or '#' turns into a radical suffix "|=" or "|#" (multiplicity 2 or 3 in
		// getRadicalMultiplicity). A leading '&' is only stripped.
		if(val.startsWith("="))
		{
			suff = "|=";
			val = val.substring(1);
		}
		else if(val.startsWith("#"))
		{
			suff = "|#";
			val = val.substring(1);
		}
		else if(val.startsWith("&"))
		{
			val = val.substring(1);
		}
		
		//eliminate ions like -{ION}|
		if(val.endsWith("|") && val.indexOf(' ')<0){
			val = val.substring(0,val.length()-1);
		}
			
		value = val;
		
		if(suff != null)
		{
			Suffix s = SuffixFactory.createSuffix(suff, null, 1, Suffix.RADICAL);
			addSuffix(s);
		}
	}
	
	
	/**
	 * @return the type
	 */
	public int getType()
	{
		return type;
	}
	
	
	/**
	 * @param type the type to set
	 */
	public void setType(int type)
	{
		this.type = type;
	}
	
	
	private String[] getFlags(String s)
	{
		if(s.indexOf('{') < 0)
		{
			return null;
		}
		
		// If a '{' is present, a '}' must follow it, or substring throws.
		return s.substring(s.indexOf('{') + 1, s.indexOf('}')).split(";");
	}
	
	
	/**
	 * @return structure as a string without suffixes, substituents in or on root
	 */
	public String getValue()
	{
		return value;
	}

	
	/**
	 * @param value structure to be assigned to the object
	 */
	public void setValue(String value)
	{
		this.value = value;
	}
	
	
	@Override
	protected String printValue()
	{
		return value;
	}
	
	@Override
	public boolean checkSyntax(ArrayList<Token> tokenlist)
	{	
		return true;
	}
		
	@Override
	public Structure cloneStructure()
	{
		// The value given here is already processed, and the constructor alone leaves the type
		// NOT_SET.
		SimpleStructure newStructure = new SimpleStructure(this.value,this.name);
		newStructure.setType(this.type);
		cloneProperties(newStructure);
		return newStructure;
	}

	@Override
	protected Molecule getMol() throws IOException
	{
		Molecule mol = new Molecule();
		String smiles = toSmiles();
		readMol(smiles,mol);
		return mol;
	}
	
	/**
	 * Converts the formated structure stored in the field to smiles format
	 * @return the smiles string without the atom numbering
	 */
	@Override
	protected String toSmiles()
	{
		String smiles = RingUtil.dictFormatToSmiles(value);
		// The atom map is read from the full SMILES before its numbering part is cut.
		setAtomMap(smiles);
		return cutNumbering(smiles);
	}
	
	//a fragment can have attach point in its own name so check it 
	//in case of polyenes we must not cut the numbering (from _R)
	private String cutNumbering(String smiles)
	{	//does it contain a frgment?
		// The numbering is kept when an "_R" marker stands after the last "|$". An "_R" at
		// position 0 does not count.
		if(smiles.indexOf("_R")>0 && smiles.lastIndexOf("_R")> smiles.lastIndexOf("|$")){
			return smiles;
		}
		//cut numbering
		int i = smiles.lastIndexOf("|$");
		// A "|$" at position 0 is not cut.
		if(i>0){
			return smiles.substring(0,i);
		}else{
			return smiles;
		}
	}
	
	@Override
	protected Structure getStructure(int index)
	{
		return this;
	}
	
	
	@Override
	protected void getAtomNumbers(IntVector vec)
	{
		super.getAtomNumbers(vec);
		// CARBOXY hides the last atom number and SULFINYL the last two. The size guards always
		// leave at least one number, and getMaxLocant shrinks by the same amounts.
		if(type == CARBOXY && vec.size() > 1)
		{
			vec.remove(vec.size() - 1);
		}
		else if(type == SULFINYL && vec.size() > 2)
		{
			vec.remove(vec.size() - 1);
			vec.remove(vec.size() - 1);
		}
	}
	
	
	@Override
	protected int getMaxLocant()
	{
		int ret = super.getMaxLocant();
		if(type == CARBOXY)
		{
			ret--;
		}
		else if(type == SULFINYL)
		{
			ret -= 2;
		}
		
		return ret;
	}
	
	/**
	 * Returns the name of the SimpleStructure, ie. bor, pyrophorphor ... etc.
	 * @return name of the simple structure
	 */
	public String getName(){
		return name;
	}

	/**
	 * Returns the name of the Structure.
	 */
	public String toString()
	{
		return name;
	}
	
	/**
	 * Method to add a suffix to the molecule	
	 * @param mol connecting mol of a structure
	 * @param suf suffix to be connected to the given mol
	 */
	@Override
	protected boolean addSuffix(Molecule mol, Suffix suf, SimpleLocant prev, int offset)
	{			
		return super.addSuffix(mol,suf,prev,offset);		
	}
	
	
	@Override
	protected void calcLocants(Suffix sufEnding)
	{
		super.calcLocants(sufEnding);
		
		if(sufEnding.getType() == Suffix.RADICAL && Util.isCharbonChain(getValue()))// number radical locant from the beginning
		{						  //number amine locant from the end
			// Only the first locant is used. With no implicit H on that atom it is counted from
			// the other end, e.g. with 5 basic atoms, 2 becomes 4.
			int n = sufEnding.getLocant().getLocant(0).getValue();
			if(molecule.getAtom(getAtomIndex(n)).getImplicitHcount() == 0)
			{
				n = basicAtomCount - n + 1;
				SimpleLocant loc = new SimpleLocant(n, 0); //numbering is from one end by number
				LocantList ll = new LocantList();
				ll.tryAddLocant(loc);
				sufEnding.setLocant(ll);
			}
		}
		else if(getType() == CARBOXY && sufEnding.getMultiplicity() == 1)
		{
			LocantList ll = new LocantList();
			// A single CARBOXY suffix always sits on the last basic atom.
			ll.tryAddLocant(new SimpleLocant(basicAtomCount, 0));
			sufEnding.setLocant(ll);
		}
	}
	
	
	@Override
	protected void calcLocants(ArrayList list)
	{
		if(type == AMINO_ACID)
		{
			//the first two substituents go to the default attach point
			for(int i = 0; i < 2 & !(list.isEmpty()); i++)
			{
				Structure struc = (Structure) list.remove(0);
				struc.setLocantInParent(DEFAULT_AMINO_ACID_ATTACHPOINT);
			}
		}
		if(!list.isEmpty())
		{
			super.calcLocants(list);
		}
	}
}
