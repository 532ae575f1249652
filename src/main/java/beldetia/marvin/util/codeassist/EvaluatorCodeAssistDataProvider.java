/*
 * Collects everything the code assist can offer from the expression evaluator: the keywords and,
 * or and not, each function and plug-in with its examples and categories, each symbol-table
 * constant, and the stored user macros. All of it is loaded once in the constructor; afterwards
 * the lists change only through the add and remove methods, since the returned iterators refuse
 * removal. Categories go into a static set shared by all instances.
 */
package beldetia.marvin.util.codeassist;

import beldetia.jep.CTFunctionData;
import beldetia.jep.Evaluator;
import beldetia.jep.UserParam;
import org.nfunk.jep.ParseException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class EvaluatorCodeAssistDataProvider implements CodeAssistDataProvider {
	private final List<Completable> itemList;
	private final List<String> keywordList;

	/**
	 * Static, so categories from every constructed provider accumulate here; getCategoryIterator
	 * hands out an iterator over this live set.
	 */
	private static final Set<String> categorySet = new HashSet<String>();
	private static final CodeAssistMacrosHelper macrosHelper;

	static {
		// One macro helper serves all instances; each constructor calls readMacros on it before
		// copying its macros in.
		macrosHelper = new CodeAssistMacrosHelper();
	}
	
	public Iterator<Completable> getItemIterator() {
		final Iterator<Completable> source = itemList.iterator();
		// Delegates hasNext and next but makes remove throw, so items leave the list only through
		// removeItem.
		return new Iterator<Completable>() {

			public boolean hasNext() {
				return source.hasNext();
			}

			public Completable next() {
				return source.next();
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public Iterator<String> getKeywordIterator() {
		final Iterator<String> source = keywordList.iterator();
		return new Iterator<String>() {

			public boolean hasNext() {
				return source.hasNext();
			}

			public String next() {
				return source.next();
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	
	public EvaluatorCodeAssistDataProvider() throws ParseException {
		keywordList = new ArrayList<String>();
			//set default JEP Keywords
		keywordList.add("and");
		keywordList.add("or");
		keywordList.add("not");
			//read data from JEP
		itemList = new LinkedList<Completable>();
			//get the Function data from JEP
		Evaluator evaluator = new Evaluator();
		
		Hashtable<String, CTFunctionData> functionDataTable = evaluator.getFunctionData();
		for (Iterator<String> iterator = functionDataTable.keySet().iterator(); iterator.hasNext();) {
			String functName = iterator.next();
			CTFunctionData data = functionDataTable.get(functName);
			
			// Joins up to three example sections, each added only when its text is non-null; with
			// just a general example the result is <b>Example:</b><br>text<br><br>.
			StringBuffer example = new StringBuffer();
			if (data.getGeneralExample() != null) {
				example.append("<b>Example:</b><br>");
				example.append(data.getGeneralExample());
				example.append("<br><br>");
			}
			if (data.getMoleculeContextExample() != null) {
				example.append("<b>Molecule Context:</b><br>");
				example.append(data.getMoleculeContextExample());
				example.append("<br><br>");
			}
			if (data.getReactionContextExample() != null) {
				example.append("<b>Reaction Context:</b><br>");
				example.append(data.getReactionContextExample());
			}

			UserParam[] functParams = data.getUserParams();
			String[] cats = data.getCategories();
			// Null or empty category names are kept out of the shared set, yet the item itself
			// still receives the full, unfiltered array.
			for (int	i = 0; i < cats.length; i++) {
				if (cats[i] != null && cats[i].length() > 0)
					categorySet.add(cats[i]);				
			}
			
			// Functions the evaluator marks as plug-ins become PLUG_IN items; all others become
			// FUNCTION.
			DefaultCompletable completable = new DefaultCompletable(functName,
					data.getFunctionType() == CTFunctionData.PLUGIN_FUNCTION ? Completable.CompletableType.PLUG_IN : Completable.CompletableType.FUNCTION, functParams,
							data.getReturnType(), data.getDescription(), example.toString(), data.getCategories());
			completable.setParameterDescription(data.getParameters());
			itemList.add(completable);
		}
		Set constants = evaluator.getSymbolTable().keySet();
		for (Iterator<String> iterator = constants.iterator(); iterator.hasNext();) {
			String constant = iterator.next();
			// Each symbol-table value is cast to String and used as the constant's description;
			// the constant gets no parameters and an Unknown return type.
			itemList.add(new DefaultCompletable(constant, Completable.CompletableType.CONSTANT, (String) evaluator.getSymbolTable().get(constant)));
		}
				
			//read the stored user defined calculator macros
		macrosHelper.readMacros();
		for (Iterator<Completable> iterator = macrosHelper.getMacros().iterator(); iterator.hasNext();) {
			itemList.add(iterator.next());	
		}

	}
	
	public Iterator<String> getCategoryIterator() {
		return categorySet.iterator();
	}
	
	public void addItem(Completable item) {
		itemList.add(item);
	}

	public void addKeyword(String keyword) {
		keywordList.add(keyword);
	}

	public boolean removeItem(Completable item) {
		return itemList.remove(item);
	}

	public boolean removeKeyword(String keyword) {
		return keywordList.remove(keyword);
	}
}
