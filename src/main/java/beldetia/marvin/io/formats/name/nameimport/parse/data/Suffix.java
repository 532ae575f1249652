package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;

/** 
 * Class Suffix holds information about a suffix ending in a chemical name.
 */
public class Suffix
{
	
	/** type is not set */
	public static final int NOT_SET = -1;
	
	/** carboxylic acid */
	public static final int ACID = 0;
	
	/** in case of amine ... */
	public static final int AMINE = 1;
	
	/** this suffix is hidden substituent */
	public static final int RADICAL = 2;
	
	public static final int SALT = 3;
	
	public static final int ACETATE = 4;
	
	public static final int AMIDE = 5;
	
	public static final int POLYRINGSYSTEM = 6;
	
	public static final int ION = 7;
	
	/**  ACID, AMINE, RADICAL, SALT, ACETATE, AMIDE, POLYRINGSYSTEM, ION */
	protected int type;
	
	
	/** suffix itself eg. ([SALT]), (|), (oic acid), ... etc */
	protected String value;
	
	
	/** optinal: usually given, but eg. ((2E,5Z))decadiene locants are empty */
	protected LocantList locant = new LocantList();
	
	
	/** multiplicator (eg. diol), optinal but can't eg. diolone will generate owo root and two separate suffixes instead of one 
	multiplicator=2 even if one of the locants is given */
	protected int multiplicity;
	
	/** needed for type=acetate removing acetate and substituent from the token list is much easier this way */
	protected int tokenCount;
	
	
	/**this will run for each suffix locant! even though there are 
	multiple locants eg.(3,3')dinitrate*/
	protected boolean locantCalculated = false;

	/** name of the ending, eg. oic acid, yl */
	protected String name;
	
	
	/**
	 * Constructs a Suffix object
	 * @param value
	 * @param locant
	 * @param mul
	 * @param type
	 * @param tokenCount is needed in some cases (eg. acetates) so the amount of token it contains can be retrieved
	 */
	public Suffix(String value,LocantList locant, int mul, int type, int tokenCount)
	{
		this.value = value;
		// The given locants are added into this suffix's own list rather than stored as the field.
		// A null leaves it empty.
		if (locant != null) this.locant.tryAddLocant(locant); //the LocantList passed as a parameter can be empty)
		this.multiplicity = mul;
		this.type = type;
		this.tokenCount = tokenCount;
	}
	
	
	/**
	 * @return gets the type of the suffix
	 */
	public int getType()
	{
		return type;
	}
	

	/**
	 * 
	 * @param t sets the type of the suffix
	 */
	public void setType(int t)
	{
		type = t;
	}
	
	
	/**
	 * @return gets the value of the suffix
	 */
	public String getValue()
	{
		return value;
	}
	
	
	/**
	 * @param val sets the value of the suffix
	 */
	public void setValue(String val)
	{
		value = val;
	}
	
	
	/**
	 * @return gets the locant of the suffix
	 */
	public LocantList getLocant()
	{
		return locant;
	}
	
	
	/**
	 * @param l sets the locant of the suffix
	 */
	public void setLocant(LocantList l)
	{
		// Unlike the constructor, this stores the given list itself, which may be null. hasLocant
		// allows for that.
		locant = l;
	}
	
	
	/**
	 * Adds a new locant to the locantlist of the suffix.
	 * @param l
	 */
	public void addLocant(Locant l)
	{
		locant.tryAddLocant(l);
	}
	
	
	/**
	 * @return the suffix multiplicity
	 */
	public int getMultiplicity()
	{
		return multiplicity;
	}
	

	/**
	 * @param mul - amount of the recurrent suffix
	 */
	public void setMultiplicity(int mul)
	{
		multiplicity = mul;
	}
		
	
	/**
	 * @return a value showing whether the suffixlocants are calculated
	 */
	public boolean isLocantCalculated()
	{
		return locantCalculated;
	}

	
	/**
	 * In some cases, e.g., double bond eating suffixes, the locant could be moved
	 * before the suffix extension in this case use setLocantCalculated(true).
	 * @param locantCalculated
	 */
	public void setLocantCalculated(boolean locantCalculated)
	{
		//the location of the double bond has been already given in the suffix
		//!!! DO NOT CALL THIS IF IT IS A REAL NUMBERING LOCANT
		this.locantCalculated = locantCalculated;
	}
		
	/**
	 * Get name of the ending as written in structure, ex. oic acid, ane, yl, ...
	 * @return name of the ending
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * @param name eg. oic acid, yl
	 */
	public void setName(String name){
		this.name = name;
	}
	
	/**
	 * @return the number of tokens the suffix was built from
	 */
	public int tokenCount(){
		return tokenCount;
	}
		
	/**
	 * @return a copy of this suffix
	 */
	public Suffix cloneSuffix()
	{
		// locantCalculated is not carried over, so the copy starts with false.
		Suffix newSuffix = new Suffix(value,locant,multiplicity,type,tokenCount);
		newSuffix.setName(getName());
		return newSuffix;
	}
	
	
	/**
	 * Checks if there is locant for the given suffix.
	 */
	public boolean hasLocant()
	{
		return ((getLocant() != null) && (getLocant().size()) != 0);
	}
	
	/**
	 * Returns the name of the Suffix.
	 */
	public String toString()
	{
		return name;
	}
	
	
	/**
	 * The prefix checks come before the type: '=' gives 2, '#' gives 3, '&' gives 0, and an ION
	 * without such a prefix gives -1. Anything else gives 1.
	 */
	protected int getRadicalMultiplicity()
	{
		int mul = 1;
		
		if(value.startsWith("=") || value.startsWith("|="))
		{
			mul = 2;
		}
		else if(value.startsWith("#") || value.startsWith("|#"))
		{
			mul = 3;
		}
		else if(value.startsWith("&"))
		{
			mul = 0;
		}
		else if(type == ION){
			mul = -1;
		}
		
		return mul;
	}
}
