package beldetia.marvin.util.codeassist;

import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper class to handle macros, which are stored in a file.
 */
class CodeAssistMacrosHelper {
	/**
	 * The path is resolved once, when the class loads.
	 */
	private static final String MACROS_PATH =  DotfileUtil.getDotFile("/alchemist/.chemterm_macros").getAbsolutePath();
	
	private List<Completable> macros = new LinkedList<Completable>(); 
	
	CodeAssistMacrosHelper(){
		// Macros are loaded eagerly. A missing file leaves the list empty.
		readMacros(); // read the macros into memory
	}
	
	/**
	 * Returns an unmodifiable copy of the list of macros.
	 * @return The list of macros.
	 */
	public List<Completable> getMacros() {
		List<Completable> list = new ArrayList<Completable>();
		for (Iterator<Completable> it = macros.iterator();it.hasNext();) {
			list.add(it.next());
		}
		// A snapshot is returned, so later edits to the list do not affect the caller's copy.
		return Collections.unmodifiableList(list);
	}
	
	/**
	 * Adds the Completable object to macros.
	 * @param item Completable object.
	 */
	public void addToMacros(Completable item){
		macros.add(item);
	}
	
	/**
	 * Removes the Completable object from macros.
	 * @param item Completable object.
	 */
	public void removeFromMacros(Completable item) {
		macros.remove(item);
	}
	
	/**
	 * Writes the list of macros to a file.
	 */
	public void writeMacros() {
		Writer classWriter = null;
		try {			
			File file = new File(MACROS_PATH);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			classWriter = new FileWriter ( file );
			
			for(Iterator<Completable> it = macros.iterator();it.hasNext();){
				Completable item = it.next();
				if(item instanceof UserDefinedCompletable){
					String name = item.getName();
					// Line breaks and tabs are escaped so that each macro occupies exactly one
					// line, with three fields separated by tabs: name, macro, and description. A
					// null description would throw here.
					name = name.replaceAll("(\r\n|\r|\n|\n\r)", "\\\\n");
					name = name.replaceAll("\t", "\\\\t");
					StringBuffer buffer = new StringBuffer(name);
					
					buffer.append("\t");
					String macro = ((UserDefinedCompletable)item).getMacro();
					macro = macro.replaceAll("(\r\n|\r|\n|\n\r)", "\\\\n");
					macro = macro.replaceAll("\t", "\\\\t");
					buffer.append(macro);
					
					buffer.append("\t");
					String desc = item.getDescription();
					desc = desc.replaceAll("(\r\n|\r|\n|\n\r)", "\\\\n");
					desc = desc.replaceAll("\t", "\\\\t");
					buffer.append(desc);
					
					buffer.append("\n");										
					classWriter.write ( buffer.toString() );
				}
			}
		} catch ( IOException e ) {} finally {
			if ( classWriter != null ) {
				try {
					classWriter.close(); 
				}catch ( IOException e ) {}
			}				
		}
	}
		
	/**
	 * Loads the macros from a file.
	 */
	public void readMacros(){
		// The list is cleared before reading, so an unreadable file leaves no macros in memory.
		macros.clear();
		BufferedReader classReader = null;
		try {			
			classReader = new BufferedReader( new FileReader (MACROS_PATH));
			String line = classReader.readLine();
			while (line!= null){				
				Completable item = CompletableFactory.parseAsMacro(line);
				// Lines that parseAsMacro rejects, returning null, are skipped.
				if(item != null) macros.add(item);
				line = classReader.readLine();
			}
		} catch (IOException e) {} finally{
			if(classReader!=null){
				try{
					classReader.close();
				}catch (IOException e){}
			}
		}
	}
}
