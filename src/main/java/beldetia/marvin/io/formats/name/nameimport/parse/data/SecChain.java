package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.util.IntVector;

/**
 * Class SecChain is used to create sec-alkyl substituents: the chain attaches at its second atom
 * ("sec-butyl" is butan-2-yl).
 */
public class SecChain extends SimpleStructure
{

	public SecChain(String value, String name)
	{
		super(value, name);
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
			radicals.get(0).setLocant(l);
		}
	}


	@Override
	public Structure cloneStructure()
	{
		SecChain newStructure = new SecChain(this.value, this.name);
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
		if(!vec.contains(2))
		{
			vec.add(0, 2);
		}
	}
}
