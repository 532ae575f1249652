/*
 * Models a tert-alkyl chain. It is built from value minus its first character and carries a
 * one-carbon tert substituent at atom 2. Its first radical suffix is always placed at atom 2, so
 * numbering starts there.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.util.IntVector;

/**
 * Class TertChain is used to create tert-alkyl substituents and radicals.
 */
public class TertChain extends SimpleStructure
{
	
	public TertChain(String value, String name)
	{
		super(value.substring(1), name);
		
		SimpleStructure s = new SimpleStructure("C", "tert");
		s.addLocant(new SimpleLocant(2, 0));
		addSubstituent(s);
	}
	
	
	@Override
	protected void connectSuffixes(boolean salt, boolean hasLocant)
	{
		super.connectSuffixes(salt, hasLocant);
		//stem point always belongs to the first radical suffix
		LocantList l = new LocantList();
		l.tryAddLocant(new SimpleLocant(2, 0));
		if(radicals.isEmpty())
		{
			radicals.add(SuffixFactory.createSuffix("|", l, 1, Suffix.RADICAL));
		}
		else
		{
			Suffix s = radicals.get(0);
			s.setLocant(l);
		}
	}
	
	
	@Override
	public Structure cloneStructure()
	{
		// The constructor cuts the first character and adds a tert carbon substituent, which is
		// removed again before cloneProperties runs.
		TertChain newStructure =  new TertChain(this.value + "C", this.name);
		newStructure.removeSubstituent(0);
		cloneProperties(newStructure);
		return newStructure;
	}
	
	
	@Override
	protected int getMinLocant()
	{
		return 2;
	}
	
	
	@Override
	protected void getAtomNumbers(IntVector vec)
	{
		super.getAtomNumbers(vec);
		// Atom 2, the stem point, is put first in the list when it is missing.
		if(!vec.contains(2))
		{
			vec.add(0, 2);
		}
	}

}
