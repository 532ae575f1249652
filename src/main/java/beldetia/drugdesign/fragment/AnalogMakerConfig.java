/*
 * Reads an XML configuration file with dom4j and builds a FragmentBasedSearch from it in a fixed
 * order: the search from the root element's attributes, then the fragment database, then the
 * starting molecule builders, then strategy objects created by class name. Each later step adds to
 * the search field, so that field is set before those steps run. Relative file names resolve
 * against the configuration file's folder. Any exception while building prints its stack trace and
 * exits the program with status 1, so callers never receive a half-built configuration.
 */
package beldetia.drugdesign.fragment;

import beldetia.drugdesign.search.MoleculeModifier;
import beldetia.drugdesign.search.OperatorSelector;
import beldetia.drugdesign.search.Parameter;
import beldetia.drugdesign.search.ParentSelector;
import beldetia.drugdesign.search.StartingMoleculeBuilder;
import beldetia.drugdesign.search.SurvivorSelector;
import beldetia.drugdesign.search.TerminationCriterion;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;

/** Parser for the AnalogMaker configuration file.
 <p/>
 */
public class AnalogMakerConfig
{

	private Element root=null;
	private String dir=null;
	private FragmentBasedSearch search=null;


	/**
	 * Reads the configuration file and builds the search from it. Exits the
	 * program if the file cannot be processed.
	 */
	public AnalogMakerConfig(File file)
	{
		super();
		try
		{
			SAXReader reader = new SAXReader();
			// External entities are not resolved
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = reader.read(file);
			root = doc.getRootElement();
			// getParent is null for a bare file name; new File(null, name) then keeps name as
			// given, so relative paths resolve against the working directory.
			dir = file.getParent();
			compileXml();

		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}

	private void compileXml() throws IOException, FragmentationException, ReflectiveOperationException {
		FragmentBasedSearch fbSearch = buildSearch();
		FragmentDB fragmentDB = buildFragmentDB();
		fbSearch.setFragmentdb(fragmentDB);
		// Must come before the two builder calls below, which add to search.
		search=fbSearch;
		buildStartingMoleculeBuilders();
		buildStrategyObjects();
	}

	/**
	 * Adds the strategy objects listed in the MoleculeModifiers, Selectors, Parameters and
	 * TerminationCriteria elements. Each child element names a strategy object class of the
	 * fragment or the search package; the search takes it by its type.
	 */
	private void buildStrategyObjects() throws ReflectiveOperationException
	{
		// Groups are handled in this order, and children in document order; a missing group is
		// skipped.
		String[] groups = {"MoleculeModifiers", "Selectors", "Parameters", "TerminationCriteria"};
		for (int g = 0; g < groups.length; g++)
		{
			Element parent = root.element(groups[g]);
			if (parent == null) continue;
			for (Iterator it = parent.elementIterator(); it.hasNext();)
			{
				Element e = (Element)it.next();
				// The element name is taken as a simple class name.
				Object so = newStrategyObject(e.getName());
				// The first matching type wins, so a class implementing several of these types is
				// added only under the earliest branch.
				if (so instanceof MoleculeModifier)
				{
					search.add((MoleculeModifier)so);
				}
				else if (so instanceof OperatorSelector)
				{
					search.add((OperatorSelector)so);
				}
				else if (so instanceof ParentSelector)
				{
					search.add((ParentSelector)so);
				}
				else if (so instanceof SurvivorSelector)
				{
					SurvivorSelector ss = (SurvivorSelector)so;
					// A missing attribute gives parseBoolean(null), which is false.
					ss.setFilteringPrevious(Boolean.parseBoolean(e.attributeValue("filteringPrevious")));
					search.add(ss);
				}
				else if (so instanceof Parameter)
				{
					// The name is the key under which termination criteria read the value.
					Parameter p = (Parameter)so;
					p.setName(e.attributeValue("name"));
					String modifierIdx = e.attributeValue("modifierIdx");
					// modifierIdx is optional; a value that is not an integer throws
					// NumberFormatException, which ends the program through the constructor's
					// handler.
					if (modifierIdx != null) p.setModifierIdx(Integer.parseInt(modifierIdx));
					search.add(p);
				}
				else if (so instanceof TerminationCriterion)
				{
					parseTerminationCriterion((TerminationCriterion)so, e);
				}
				else
				{
					// Caught by the constructor, which exits the program.
					throw new IllegalArgumentException("Not a strategy object: " + e.getName());
				}
			}
		}
	}

	private Object newStrategyObject(String name) throws ReflectiveOperationException
	{
		Class c;
		try
		{
			// The fragment package is tried first, so a name present in both packages resolves
			// there; if neither has it, ClassNotFoundException propagates.
			c = Class.forName("beldetia.drugdesign.fragment." + name);
		}
		catch (ClassNotFoundException ex)
		{
			c = Class.forName("beldetia.drugdesign.search." + name);
		}
		// The class needs an accessible no-argument constructor.
		return c.getDeclaredConstructor().newInstance();
	}

	/**
	 * The relation is one of the characters &lt; = &gt; , (less or equal) and . (greater or equal);
	 * terminates="generation" ends each generation, otherwise the criterion ends the search.
	 */
	private void parseTerminationCriterion(TerminationCriterion tc, Element e)
	{
		tc.setParameterName(e.attributeValue("parameterName"));
		// The default is "="; an empty attribute makes charAt(0) throw.
		tc.setTerminationRelation(e.attributeValue("relation", "=").charAt(0));
		tc.setTerminationValue(Double.parseDouble(e.attributeValue("value", "0")));
		// A missing attribute makes equalsIgnoreCase return false, so the criterion ends the
		// search.
		if ("generation".equalsIgnoreCase(e.attributeValue("terminates")))
		{
			tc.setWhatToTerminate(TerminationCriterion.TERMINATE_GENERATION);
			search.addGenerationTerminator(tc);
		}
		else
		{
			tc.setWhatToTerminate(TerminationCriterion.TERMINATE_SEARCH);
			search.addTerminator(tc);
		}
	}

	private void buildStartingMoleculeBuilders()
	{
		XPath path = DocumentHelper.createXPath("StartingMoleculeBuilders");
		Element parent = (Element)path.selectSingleNode(root);
		// The StartingMoleculeBuilders element is required; without it parent is null and the call
		// throws.
		String dumpValue = parent.attributeValue("dump");
		if (dumpValue != null)
		{
			// new Boolean(String) is true only for "true" in any case; unlike the FragmentDB dump
			// flag, "T" gives false.
			search.setStartingPopulationDump(new Boolean(dumpValue));
		}
		for (Iterator it = parent.elementIterator();it.hasNext();)
		{
			Element e = (Element)it.next();
			StartingMoleculeBuilder smb = null;
			// Only this name is recognised; any other element name leaves smb null, and that null
			// is passed to add.
			if (e.getName().equalsIgnoreCase("RandomStartingMoleculeBuilder"))
			{
				smb = parseRandomStartingMoleculeBuilder(e);
			}
			search.add(smb);
		}

	}

	private StartingMoleculeBuilder parseRandomStartingMoleculeBuilder(Element e)
	{
		RandomStartingMoleculeBuilder rsmb = new RandomStartingMoleculeBuilder();
		// Defaults are 100 molecules and 2 to 10 fragments each.
		String molCountString = e.attributeValue("molCount", "100");
		int molCount = Integer.parseInt(molCountString);
		rsmb.setMolCount(molCount);
		String minFragmentCountString = e.attributeValue("minFragmentCount", "2");
		int minFragmentCount = Integer.parseInt(minFragmentCountString);
		rsmb.setMinFragmentCount(minFragmentCount);
		String maxFragmentCountString = e.attributeValue("maxFragmentCount", "10");
		int maxFragmentCount = Integer.parseInt(maxFragmentCountString);
		rsmb.setMaxFragmentCount(maxFragmentCount);
		return rsmb;
	}

	private FragmentBasedSearch buildSearch()
	{
		FragmentBasedSearch fbs = null;
		String ClassName = root.getName();
		// The root element name selects the search class, ignoring case.
		if (ClassName.equalsIgnoreCase("FragmentBasedSearch"))
		{
			fbs = new FragmentBasedSearch();
			String offspringGenerationSize = root.attributeValue("offspringGenerationSize", "1000");
			int ogs = Integer.parseInt(offspringGenerationSize);
			fbs.setOffspringGenerationSize(ogs);
			String allowedScoreDecrease = root.attributeValue("allowedScoreDecrease");
			double asd = 0.0;
			if (allowedScoreDecrease != null) asd = Double.parseDouble(allowedScoreDecrease);
			else asd = Double.POSITIVE_INFINITY;
			fbs.setAllowedScoreDecrease(asd);
			String goalFunction = root.attributeValue("goalFunction");
			if (goalFunction != null)
			{
				fbs.setGoalFunction(goalFunction);
			}
			return fbs;
		}

		// Any other root name gives null, and compileXml then throws on the first call on it.
		return null;
	}

	private FragmentDB buildFragmentDB() throws IOException, FragmentationException {
		XPath path = DocumentHelper.createXPath("FragmentDB");
		// The FragmentDB element and both file attributes are required; a missing one makes path
		// or attributeValue throw.
		Element element = (Element)path.selectSingleNode(root);
		FragmentDB fragmentDB = null;
		String fragmentFile = element.attributeValue("FragmentFile");
		String fragmentationXmlFile = element.attributeValue("FragmentationXmlFile");
		String minOccurrenceString = element.attributeValue("minOccurrence", "0");
		int minOccurrence = Integer.parseInt(minOccurrenceString);
		fragmentDB = new FragmentDB(path(fragmentFile), path(fragmentationXmlFile), minOccurrence);
		String dump = element.attributeValue("dump");
		// Accepts "true" or "T" in any case; any other value or a missing attribute skips the
		// dump.
		if ( (dump != null) && (dump.equalsIgnoreCase("true") || dump.equalsIgnoreCase("T")) )
		{
			fragmentDB.dump();
		}
		return fragmentDB;
	}


	/**
	 * Relative paths are read from the folder of the configuration file.
	 */
	private String path(String name)
	{
		// With dir "/cfg", "frags.sdf" becomes "/cfg/frags.sdf", while "/data/f.sdf" is returned
		// unchanged.
		return new File(name).isAbsolute() ? name : new File(dir, name).getPath();
	}

	public FragmentBasedSearch getSearch()
	{
		return search;
	}
}
