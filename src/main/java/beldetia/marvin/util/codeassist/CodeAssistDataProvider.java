package beldetia.marvin.util.codeassist;

import java.util.Iterator;

/**
 * Supplies the completion items, keywords and categories. CodeAssist reads the items afresh
 * through getItemIterator each time it filters, so items added or removed here take effect on the
 * next lookup.
 */
public interface CodeAssistDataProvider {

	/**
	 * @return an {@link Iterator} that returns the {@link Completable} items.
	 */
	public Iterator<Completable> getItemIterator();

	/**
	 * @return an {@link Iterator} that returns the keywords.
	 */
	public Iterator<String> getKeywordIterator();

	/**
	 * @return an {@link Iterator} that returns the categories.
	 */
	public Iterator<String> getCategoryIterator();

	/**
	 * Adds a {@link Completable} to the wordlist.
	 *
	 *@param item the {@link Completable} to be added
	 */
	public void addItem(Completable item);

	/**
	 * Removes a {@link Completable} from the wordlist.
	 *
	 *@param item the {@link Completable} to be removed
	 */
	public boolean removeItem(Completable item);

	/**
	 * Adds a keyword to the keyword list.
	 *
	 *@param word the String to be added
	 */
	public void addKeyword(String word);

	/**
	 * Removes a keyword from the keyword list.
	 *
	 *@param word the String to be removed
	 */
	public boolean removeKeyword(String word);

}
