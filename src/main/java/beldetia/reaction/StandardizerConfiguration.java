/*
 * Turns a Standardizer configuration into an ordered list of StandardizerData records, one for
 * each configured action, which getData hands out as an array. Text arrives through read(File),
 * read(InputStream) or read(String). read(String) sends recognized XML through readXML to
 * read(Element), which walks the children of the Actions element, and sends anything else to
 * read(String[]), which parses one action per item. Both parsers append to the shared data list,
 * and nothing in this class clears it, so repeated reads accumulate records. The inherited dir
 * field resolves relative template and reaction files, so it must be set before parsing, as
 * read(File) and read(Element,String) do.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConfigTools;
import beldetia.util.SearchAttributes;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Builds on ReactorConfiguration and uses its dir and rootElementName fields and its getReaction
 * and getReactionSearchAttributes helpers.
 */
public class StandardizerConfiguration extends ReactorConfiguration {
	
	
/**
 * Constructs an empty StandardizerConfiguration class.
 */
	
	public StandardizerConfiguration() {
		super();
		// Replaces the inherited root element name; read(Element) below looks up its own "Actions"
		// child regardless of this field.
		rootElementName = "Actions";
	};

    /**
     * Records in the order their actions appear in the configuration; the instance initializer
     * below gives every instance an empty list before any read.
     */
    private ArrayList data = null;


    {
        data = new ArrayList();
    }


    public StandardizerData [] getData() {

        // The array is sized to the list, so toArray fills it in place; later reads do not change
        // an array already returned, though the records themselves are shared.
        StandardizerData [] res = new StandardizerData[data.size()];
        data.toArray(res);
        return res;
    }


	/**
	 * Reads the Standardizer configuration from the
	 * specifed XML string or action list.
	 *
	 * @param str XML string or action list
	 */

    public void read(String str) throws StandardizerException {

	    // Input that ConfigTools recognizes as Standardizer XML (a StandardizerConfiguration
	    // document, or a Standardizer section of a larger configuration) is parsed as a document;
	    // anything else is treated as a plain action list, one action per item.
	    if (ConfigTools.isXML(str,"StandardizerConfiguration") || ConfigTools.isXML(str,"Standardizer")) {
		    // getBytes uses the platform default charset, so the XML is re-encoded that way before
		    // parsing.
		    readXML(new BufferedInputStream(new ByteArrayInputStream(str.getBytes())));
	    } else{
		    // A single-line string is split with getItems' default separators; text spanning
		    // several lines is split on CR and LF, so each line becomes one action item.
		    String[] items = str.trim().indexOf("\n") == -1 ? ConfigTools.getItems(str) : ConfigTools.getItems(str,"\r\n");
		    read(items);
	    }
    }

	/**
	 * Reads the Standardizer configuration from the specified file.
	 *
	 * @param file the file to be read.
	 */

    public void read(File file) throws StandardizerException {

	    // Set before parsing so template and reaction files named in the configuration resolve
	    // against the configuration file's own directory; getParent gives null for a bare file
	    // name.
	    dir = file.getParent();
	    try {
		    BufferedReader br = new BufferedReader(new FileReader(file));
		    read(ConfigTools.getContent(br));
	    } catch (IOException e) {
		    throw new StandardizerException(e);
	    }
    }

	/**
	 * Reads the Standardizer configuration from the input stream.
	 *
	 * @param is the stream of the Standardizer configuration file
	 */

    public void read(InputStream is) throws StandardizerException {

	    try {
		    // The stream is decoded with the default charset, and dir is left as it was, so
		    // relative references use whatever directory an earlier call set.
		    BufferedReader br = new BufferedReader(new InputStreamReader(is));
		    read(ConfigTools.getContent(br));
	    } catch (IOException e) {
		    throw new StandardizerException(e);
	    }
    }

	/**
	 * Parses an XML document from the stream and reads the Standardizer
	 * configuration from its root element.
	 */

    private void readXML(InputStream is) throws StandardizerException{

	    Element root = null;
	    try {
		    SAXReader     reader = new SAXReader();
		    Document      doc;

		    try {
			    // Turning off external general and parameter entities and external DTD loading
			    // stops the parser from fetching resources named inside the document; if the
			    // parser rejects a feature, parsing goes on with its defaults.
			    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    } catch (SAXException e) {
			    // parser does not support these features
		    }

		    doc = reader.read(is);
		    root = doc.getRootElement();
	    } catch (DocumentException e) {
		    // The parse error is printed and replaced by a generic message without the original
		    // exception as cause.
		    e.printStackTrace();
		    throw new StandardizerException("Error occured during XML parsing.");
	    }
	    // Called outside the try block, so configuration errors from read(Element) reach the
	    // caller unchanged.
	    read(root);
    }

	/**
	 * Reads the Standardizer configuration from an element of XML document,
	 * using the given directory for relative file references.
	 *
	 * @param root root element
	 * @param dir base directory
	 */

    public void read(Element root,String dir) throws StandardizerException {

	    // Stored first so that template and reaction files referenced under this element resolve
	    // against the given directory.
	    this.dir = dir;
	    read(root);
    }


	/**
	 * Reads the Standardizer configuration from an element of XML document.
	 */

    public void read(Element root) throws StandardizerException {

	    Element   element;
	    List      actions;
	    Element   actionNode;
	    int       i;

	    // Relative XPath, so Actions must be a direct child of the given element; an Actions
	    // element with no children yields no records and no error.
	    element = (Element) root.selectSingleNode("Actions");
	    if (element == null) {
		    throw new StandardizerException("No standardizer actions defined.");
	    } else {
		    // Every child element in document order; this order becomes the order of records in
		    // data.
		    actions = element.selectNodes("*");
              
		    for (i = 0; i < actions.size(); i++) {

			    String               id;
			    String               name;
			    String               act;
			    StandardizerData     record;
			    String               param;
			    boolean              optional;
			    int                  dim;
			    int                  type;
			    int                  flags;
			    Molecule []          cleanTemplates;
			    int                  j;
			    HashSet              groups;
			    Reaction             reaction;

			    actionNode = (Element) actions.get(i);

			    id = actionNode.attributeValue("ID");		// optional action id
			    name = actionNode.getName();				// Action type tag name
			    record = null;
			    // Group names come back lowercased, or null when the attribute is missing or holds
			    // only separators.
			    groups = getGroups(actionNode.attributeValue("Groups")); // optional Groups attribute exists?
			    // Optional="true" overrides any Groups attribute: the action is then bound to
			    // Standardizer.SET_TARGET instead.
			    optional = "true".equalsIgnoreCase(actionNode.attributeValue("Optional")); // optional = true ?
			    if (optional) {
				    groups = Standardizer.SET_TARGET;
			    }
			    // Tag names are matched case-insensitively, so <reaction> and <REACTION> both land
			    // here.
			    if (name.equalsIgnoreCase("Reaction") || name.equalsIgnoreCase("Transformation")) { // Reaction:

				    reaction = null;
				    try {
					    reaction = getReaction(actionNode,true);
					    // Reactions carrying reactivity or selectivity rules are refused here and
					    // must go through Reactor instead.
					    if ((reaction.rjep!=null)||(reaction.sjep!=null)) {
						    throw new StandardizerException("Reaction rules are not supported by Standardizer."+'\n'+"Use Reactor to process reactions with rules.");
					    }
				    } catch (ReactionException e) {
					    throw new StandardizerException(e);
				    }
				    // Exact="true" later switches the reaction search from substructure to exact
				    // matching in createReactionRecord; any other value or no attribute keeps
				    // substructure search.
				    boolean exact = actionNode.attributeValue("Exact", "").equalsIgnoreCase("true");
				    record = createReactionRecord(id,reaction,exact,groups);
			    } else if(name.equalsIgnoreCase("Action")) {
				    // generic Action element:
				    act = actionNode.attributeValue("Act", "");
				    if (act.equalsIgnoreCase("dehydrogenize")) {
					    // Act="dehydrogenize" gives the same IMPLH record with no flag bits as an
					    // ImplH element without any flag attributes.
					    record = new StandardizerData(StandardizerData.IMPLH, id, 0, groups);
				    } else {
					    if (act.equalsIgnoreCase("aromatize")) {
						    param = actionNode.attributeValue("Type", "");
						    // Type values "basic", "beldetia" and "1" all select the same
						    // aromatization; "loose" selects the other one, and any other value
						    // keeps the plain name.
						    if (param.equalsIgnoreCase("basic") || param.equalsIgnoreCase("beldetia") || param.equals("1")) {
							    act = "aromatize:b";
						    }
						    if (param.equalsIgnoreCase("loose")) {
							    act = "aromatize:l";
						    }
					    }
							// Any other Act value is stored exactly as written, for example
							// Act="Dearomatize" stays "Dearomatize"; Act="aromatize" with
							// Type="loose" becomes "aromatize:l", and a missing Act gives an empty
							// action name.
							record = new StandardizerData(StandardizerData.ACTION, id, act, groups);
				    }
			    } else if (name.equalsIgnoreCase("Aromatize")) { // Aromatize:
				    // With no Type attribute, or an unrecognized one, the plain name "aromatize"
				    // is kept.
				    act = "aromatize";
				    param = actionNode.attributeValue("Type", "");
				    if (param.equalsIgnoreCase("basic") || param.equalsIgnoreCase("beldetia") || param.equals("1")) {
					    act = "aromatize:b";
				    }
				    if (param.equalsIgnoreCase("loose"))   {
					    act = "aromatize:l";
				    }
				    record = new StandardizerData(StandardizerData.ACTION, id, act, groups);
		  	} else if (name.equalsIgnoreCase("Dearomatize") || name.equalsIgnoreCase("Hydrogenize")) {
				    // Dearomatize: or Hydrogenize:
		  		record = new StandardizerData(StandardizerData.ACTION, id, name, groups);
		  	} else if (name.equalsIgnoreCase("AddExplicitH")) {
			    // AddExplicitH, no attributes
				    record = new StandardizerData(StandardizerData.ACTION, id, name, groups);
		  	} else if (name.equalsIgnoreCase("Removal")) {
			    // Removal:
			    int rmethod  = StandardizerData.RMETHOD_KEEP_LARGEST;
			    int rmeasure;

			    String str = actionNode.attributeValue("Method", "");

			    if (str.equalsIgnoreCase("removeSmallest")) {
				    // An unrecognized or missing Method silently keeps the default of keeping the
				    // largest fragment.
				    rmethod  = StandardizerData.RMETHOD_REMOVE_SMALLEST;
			    } else if (str.equalsIgnoreCase("removeLargest")) {
				    rmethod  = StandardizerData.RMETHOD_REMOVE_LARGEST;
			    } else if (str.equalsIgnoreCase("keepSmallest")) {
				    rmethod  = StandardizerData.RMETHOD_KEEP_SMALLEST;
			    } else if (str.equalsIgnoreCase("rgroups")) {
				    rmethod  = StandardizerData.RMETHOD_RGROUPS;
			    }

			    // Only Measure="molMass" selects molecular mass; any other value, or none,
			    // measures fragments by atom count.
			    rmeasure = (actionNode.attributeValue("Measure","").equalsIgnoreCase("molMass"))?StandardizerData.RMEASURE_MOL_MASS:StandardizerData.RMEASURE_ATOM_COUNT;
			    record = new StandardizerData(StandardizerData.REMOVAL,id,rmethod,rmeasure,groups);
		    } else if (name.equalsIgnoreCase("RemoveRGroupDefinitions")) {
			    // RemoveRGroupDefinitions:
				    record = new StandardizerData(StandardizerData.REMOVERGROUPDEFINITIONS,id,groups);
		    } else if (name.equalsIgnoreCase("Tautomerize")) {
      			record = new StandardizerData(StandardizerData.TAUTOMERIZE,id,groups);
		    } else if (name.equalsIgnoreCase("Mesomerize")) {
      			record = new StandardizerData(StandardizerData.MESOMERIZE,id,groups);
		    } else if (name.equalsIgnoreCase("Clean")) {
			    // A Dim value that is not an integer makes parseInt throw NumberFormatException,
			    // which is not converted to StandardizerException.
			    dim = Integer.parseInt(actionNode.attributeValue("Dim", "-1"));
			    if (dim != 2 && dim != 3 && dim != -1) {
			    	throw new StandardizerException("Invalid clean dimension: " + dim);
			    }
			    type = StandardizerData.CLEAN_PARTIAL;
			    String typestr = actionNode.attributeValue("Type", "partial");
			    cleanTemplates = null;
			    // Only full cleaning keeps Dim as given, so Type="full" with no Dim keeps -1 and
			    // Dim="3" asks for 3D; template-based, partial and unrecognized types are all
			    // forced to 2D.
			    if (typestr.equalsIgnoreCase("full")) {
			    	type = StandardizerData.CLEAN_FULL;
			    } else if (typestr.equalsIgnoreCase("templatebased")) {
			    	type = StandardizerData.CLEAN_TEMPLATE_BASED;
			    	String templates = actionNode.attributeValue("Templates");
			    	String file = actionNode.attributeValue("TemplateFile");
			    	if (dim == 3) {
			    		throw new StandardizerException("Template based clean is not available in 3D");
			    	}
				    dim = 2;
				    // Inline Templates take precedence over TemplateFile; with neither attribute
				    // the record gets no templates (null).
				    if (templates != null) {
					    cleanTemplates = readCleanTemplatesFromString(templates);
				    }
				    else if (file != null) {
					    cleanTemplates = readCleanTemplatesFromFile(file);
				    }
			    } else {
			    	if (dim == 3) {
			    		throw new StandardizerException("Partial clean is not available in 3D");
			    	}
				    dim = 2;
			    }
				 record = new StandardizerData(StandardizerData.CLEAN,id,dim,type,cleanTemplates,groups);
		    		    		    		    
		    } else if (name.equalsIgnoreCase("ImplH") || name.equalsIgnoreCase("Dehydrogenize") || name.equalsIgnoreCase("RemoveExplicitH")) { // ImpliedHydrogen:
				    // Flag bits: Lonely 1, Isotope 2, Charged 4, Radical 8, Mapped 0x10, Wedged
				    // 0x20; for example Lonely and Charged set gives 1 | 4 = 5, the same bits the
				    // list form builds from keywords.
				    flags = 0;
				    if ("true".equalsIgnoreCase(actionNode.attributeValue("Lonely"))) {
					    flags |= 1;
				    }
				    if ("true".equalsIgnoreCase(actionNode.attributeValue("Isotope"))) {
					    flags |= 2;
				    }
				    if ("true".equalsIgnoreCase(actionNode.attributeValue("Charged"))) {
					    flags |= 4;
				    }
				    if ("true".equalsIgnoreCase(actionNode.attributeValue("Radical"))) {
					    flags |= 8;
				    }
				    if ("true".equalsIgnoreCase(actionNode.attributeValue("Mapped"))) {
					    flags |= 0x10;
				    }
				    if ("true".equalsIgnoreCase(actionNode.attributeValue("Wedged"))) {
					    flags |= 0x20;
				    }
						record = new StandardizerData(StandardizerData.IMPLH, id, flags, groups);
		    } else if (name.equalsIgnoreCase("Sgroups")) {
			    flags = 0;
			    // Act is required; a missing attribute reaches the exception below and is reported
			    // as "null".
			    String sgact = actionNode.attributeValue("Act");
			    if ("Contract".equalsIgnoreCase(sgact)) {
       				flags = StandardizerData.SGROUPS_CONTRACT;
       			} else if ("Expand".equalsIgnoreCase(sgact)) {
       				flags = StandardizerData.SGROUPS_EXPAND;
       			} else if ("Ungroup".equalsIgnoreCase(sgact)) {
       				flags = StandardizerData.SGROUPS_UNGROUP;
       			} else {
       				throw new StandardizerException("Invalid sgroups action: " + sgact);
       			}
       			HashSet sgroupsToExclude = null;

	       			String exclude = actionNode.attributeValue("Exclude");
	       			if (exclude != null && exclude.trim().length() != 0) {
	       				sgroupsToExclude = new HashSet();
	       				// Excluded S-group names are trimmed but keep their case, unlike group
	       				// names, which getGroups lowercases.
	       				String[] sgroupNames = exclude.split(",");
	       				for (j = 0; j < sgroupNames.length; j++) {
	       					sgroupsToExclude.add(sgroupNames[j].trim());
	       				}
	       			}
	       			record = new StandardizerData(StandardizerData.SGROUPS, id, flags, sgroupsToExclude, groups);
	       		} else if (name.equalsIgnoreCase("ClearStereo")) {
	       			flags = 0;
	       			String csact = actionNode.attributeValue("Type");
	       			// No Type, an empty Type or "All" gives the value 3, the same default the list
	       			// form uses.
	       			if (csact == null || (csact != null && "All".equalsIgnoreCase(csact)) || "".equalsIgnoreCase(csact)) {
	       				flags = 3;
	       			} else {
	       				// Named stereo types are ORed together, and a single unknown name aborts
	       				// the whole read.
	       				String[] types = csact.split(",");
	       				for (j = 0; j < types.length; j++) {
	       					String typeName = types[j].trim();
	       					if ("Chirality".equalsIgnoreCase(typeName)) {
	       						flags |= StandardizerData.CLEARSTEREO_CHIRALITY;
	       					} else if ("DoubleBond".equalsIgnoreCase(typeName)) {
	       						flags |= StandardizerData.CLEARSTEREO_DOUBLEBOND;
	       					} else if ("SingleUpOrDownBond".equalsIgnoreCase(typeName)) {
	       						flags |= StandardizerData.CLEARSTEREO_SINGLE_UP_OR_DOWN_BOND;
	       					} else {
	       						throw new StandardizerException("Invalid ClearStereo action: " + csact);
	       					}
	       				}
	       			}
	       			record = new StandardizerData(StandardizerData.CLEARSTEREO, id, flags, groups);
	        	} else if (name.equalsIgnoreCase("AbsoluteStereo")) {
	       			act = actionNode.attributeValue("Act", "");
	       			flags = 0;
	       			if ("Clear".equalsIgnoreCase(act)) {
	       				flags = StandardizerData.ABSOLUTESTEREO_CLEAR;
	       			} else if ("Set".equalsIgnoreCase(act)) {
	       				flags = StandardizerData.ABSOLUTESTEREO_SET;
	       			} else {
	       				throw new StandardizerException("Invalid AbsoluteStereo action: " + act);
	       			}
	       			record = new StandardizerData(StandardizerData.ABSOLUTESTEREO, id, flags, groups);
	        	} else if (name.equalsIgnoreCase("ConvertToEnhancedStereo")) {
		        	flags = 0;
		        	if ("true".equalsIgnoreCase(actionNode.attributeValue("AbsStereo"))) {
		        		flags |= StandardizerData.ENHANCEDSTEREO_ABS;
		        	}

		        	// DefaultNonAbsStereoGroup defaults to "and"; "or" sets the OR bit instead,
		        	// and any other value sets neither bit.
		        	if ("and".equalsIgnoreCase(actionNode.attributeValue("DefaultNonAbsStereoGroup", "and"))) {
		        		flags |= StandardizerData.ENHANCEDSTEREO_AND;
		        	}
		        	if ("or".equalsIgnoreCase(actionNode.attributeValue("DefaultNonAbsStereoGroup", "and"))) {
		        		flags |= StandardizerData.ENHANCEDSTEREO_OR;
		        	}
		        	record = new StandardizerData(StandardizerData.ENHANCEDSTEREO, id, flags, groups);
	        	} else if (name.equalsIgnoreCase("Expand")) {
	       			// This local shadows the data field only inside this branch; the add after the
	       			// branch chain reaches the field again.
	       			String data = actionNode.attributeValue("Data", "Stoichiometry");
	       			record = new StandardizerData(StandardizerData.EXPAND, id, data, groups);
	       		} else if (name.equalsIgnoreCase("MapReaction")) {
	       			record = new StandardizerData(StandardizerData.MAPREACTION, id, groups);	    
	       		} else if (name.equalsIgnoreCase("Unmap") || name.equalsIgnoreCase("UnmapReaction")) {
	       			record = new StandardizerData(StandardizerData.UNMAPATOMS, id, groups);
	       		} else if (name.equalsIgnoreCase("ConvertDoubleBonds")) {
	       			String typestr = actionNode.attributeValue("Type", "");
	       			flags = 0;
	       			if ("Wiggly".equalsIgnoreCase(typestr)) {
	       				flags = StandardizerData.CONVERTDOUBLEBONDS_WIGGLY;
	       			} else if ("Crossed".equalsIgnoreCase(typestr)) {
	       				flags = StandardizerData.CONVERTDOUBLEBONDS_CROSSED;
	       			} else {
	       				throw new StandardizerException("Invalid ConvertDoubleBonds action: " + typestr);
	       			}
	       			record = new StandardizerData(StandardizerData.CONVERTDOUBLEBONDS, id, flags, groups);
	       		} else if (name.equalsIgnoreCase("WedgeClean")) {
	       			record = new StandardizerData(StandardizerData.WEDGECLEAN, id, groups);
	       		} else if (name.equalsIgnoreCase("ConvertWedgeInterpretation")) {
	      			record = new StandardizerData(StandardizerData.CONVERTWEDGEINTERPRETATION, id, groups);
       			} else if (name.equalsIgnoreCase("Neutralize")) {
	           		record = new StandardizerData(StandardizerData.NEUTRALIZE, id, groups);
	       		} else if (name.equalsIgnoreCase("ClearIsotopes")) {
   			    	record = new StandardizerData(StandardizerData.CLEARISOTOPES, id, groups);	   
		       	} else if (name.equalsIgnoreCase("AliasToGroup")) {
	           		record = new StandardizerData(StandardizerData.ALIASTOGROUP, id, groups);
	           	} else if (name.equalsIgnoreCase("AliasToAtom")) {
	           		record = new StandardizerData(StandardizerData.ALIASTOATOM, id, groups);
		       	} else {
		       		// Records from actions before the invalid one are already in data and stay
		       		// there after this exception.
		       		throw new StandardizerException("Invalid action element: " + name);
	        	}
		    if (record != null) {
		    	data.add(record);
   		    }
		}
	    }
    }    
    
    /**
     * Parses each item as one action line; blank items are skipped, and unrecognized text is read
     * as a reaction.
     */
    public void read(String [] items) throws StandardizerException {

	    for (int i = 0; i < items.length; i++) {

	        String            item = items[i].trim();
	        StandardizerData  record = null;

	        if (item.length() != 0) {

		        // items[i] is the entire action line

		        HashSet groups = null;

		        // check if groups are defined if so read them
		        int groupsEnd = item.indexOf("}");

		        // An optional "{g1,g2}" prefix names groups; the action must follow the closing
		        // brace directly, because the rest is not trimmed again.
		        if (item.startsWith("{") && groupsEnd != -1) {

			        groups = getGroups(item.substring(1, groupsEnd));
			        item = item.substring(groupsEnd+1);		// remove Groups
		        }
                        
		        boolean optional = false;

		        // The ":optional" suffix is matched before lowercasing, so only this exact case
		        // counts; it replaces any groups with SET_TARGET, so "aromatize:optional" becomes
		        // "aromatize" bound to the target set.
		        if (item.endsWith(":optional")) {

			        groups = Standardizer.SET_TARGET;
			        item = item.substring(0, item.length() - ":optional".length());
		        }

            // The original case is kept for file names, data names and reaction text, which must
            // not be lowercased.
            String origItem = item;

            // Branch order matters below because many tests use startsWith; for example the exact
            // clean forms are tried before the generic "clean:" file form.
            item = item.toLowerCase();

	        // The lowercased item serves as both id and action, so "Aromatize:L" is stored as
	        // "aromatize:l"; "dearomatize" does not start with "aromatize", so it needs its own
	        // test.
	        if (item.startsWith("aromatize") || item.equals("dearomatize") || item.equals("hydrogenize")  || item.equals("addexplicith")) {
		        record = new StandardizerData(StandardizerData.ACTION, item, item, groups);
	        } else {

		        // Keywords are found anywhere in the item, so "implh:lonely,charged" sets bits 1
		        // and 4, giving 5.
		        if (item.startsWith("implh") || item.startsWith("removeexplicith") || item.startsWith("dehydrogenize")) {

			        int flags = 0;
			        if (item.indexOf("lonely") != -1) {
				        flags |= 1;
			        }
			        if (item.indexOf("isotope") != -1) {
				        flags |= 2;
			        }
			        if (item.indexOf("charged") != -1) {
				        flags |= 4;
			        }
			        if (item.indexOf("radical") != -1) {
				        flags |= 8;
			        }
			        if (item.indexOf("mapped") != -1) {
				        flags |= 0x10;
			        }
			        if (item.indexOf("wedged") != -1) {
				        flags |= 0x20;
			        }
			        record = new StandardizerData(StandardizerData.IMPLH, item, flags, groups);
		        } else if (item.equals("tautomerize"))  {
			        record = new StandardizerData(StandardizerData.TAUTOMERIZE, item, groups);
		        } else if (item.equals("mesomerize"))   {
			        record = new StandardizerData(StandardizerData.MESOMERIZE, item, groups);
		        } else if (item.equals("clean")) {
			        record = new StandardizerData(StandardizerData.CLEAN, item, 2, StandardizerData.CLEAN_PARTIAL, null, groups);
		        } else if (item.equals("clean:full")) {
			        record = new StandardizerData(StandardizerData.CLEAN, item, 2, StandardizerData.CLEAN_FULL, null, groups);
		        } else if (item.equals("clean:3")) {
			        // "clean:3" is the only list form that asks for 3D cleaning, and it is always
			        // full.
			        record = new StandardizerData(StandardizerData.CLEAN, item, 3, StandardizerData.CLEAN_FULL, null, groups);
		        } else if (item.equals("clean:tb")) {
			        record = new StandardizerData(StandardizerData.CLEAN, item, 2, StandardizerData.CLEAN_TEMPLATE_BASED, null, groups);
		        } else if (item.startsWith("clean:")) {
			        // The file name is cut from the original-case item so its case is kept; this branch is
			        // reached only after the fixed clean forms fail to match.
			        int k = origItem.indexOf(":");
			        // Everything after the first colon is the template file, for example
			        // "clean:Templates.mrv" reads "Templates.mrv" relative to dir.
			        String file = origItem.substring(k+1);
			        Molecule[] cleanTemplates = readCleanTemplatesFromFile(file);
			        record = new StandardizerData(StandardizerData.CLEAN, item, 2, StandardizerData.CLEAN_TEMPLATE_BASED, cleanTemplates, groups);
		        } else if (item.equals("keepone")) {
			        // keepone keeps the largest fragment by atom count; keepone:mass measures by
			        // molecular mass instead.
			        record = new StandardizerData(StandardizerData.REMOVAL, item, StandardizerData.RMETHOD_KEEP_LARGEST, StandardizerData.RMEASURE_ATOM_COUNT, groups);
		        } else if (item.equals("keepone:mass")) {
			        record = new StandardizerData(StandardizerData.REMOVAL, item, StandardizerData.RMETHOD_KEEP_LARGEST, StandardizerData.RMEASURE_MOL_MASS, groups);
		        } else if (item.equals("removergroupdefinitions")) {
			        record = new StandardizerData(StandardizerData.REMOVERGROUPDEFINITIONS, item, groups);
		        } else if (item.startsWith("sgroups")) {
			        int    flags = 0;
			        // The first keyword found wins, tested in the order contract, expand, ungroup;
			        // this form has no way to exclude S-groups.
			        if (item.indexOf("contract") != -1) {
			        	flags = StandardizerData.SGROUPS_CONTRACT;
			        } else if (item.indexOf("expand") != -1) {
			        	flags = StandardizerData.SGROUPS_EXPAND;
			        } else if (item.indexOf("ungroup") != -1) {
			        	flags = StandardizerData.SGROUPS_UNGROUP;
			        } else {
			        	throw new StandardizerException("Invalid Sgroup action: " + item);
			        }
			        record = new StandardizerData(StandardizerData.SGROUPS, item, flags, groups);
		        } else if (item.startsWith("clearstereo")) {
			        // Unlike the XML form, only one stereo type is honored, the first found in the
			        // order chirality, doublebond, singleupordownbond; with none, the default 3
			        // applies.
			        int flags = 3;
			        if (item.indexOf("chirality") != -1) {
				        flags = StandardizerData.CLEARSTEREO_CHIRALITY;
			        } else if (item.indexOf("doublebond") != -1) {
				        flags = StandardizerData.CLEARSTEREO_DOUBLEBOND;
			        } else if (item.indexOf("singleupordownbond") != -1) {
				        flags = StandardizerData.CLEARSTEREO_SINGLE_UP_OR_DOWN_BOND;
			        }

			        record = new StandardizerData(StandardizerData.CLEARSTEREO, item, flags, groups);
		        } else if (item.startsWith("absolutestereo")) {
			        int flags = 0;
			        // "clear" is tested before "set", so an item containing both clears.
			        if (item.indexOf("clear") != -1) {
				        flags = StandardizerData.ABSOLUTESTEREO_CLEAR;
			        } else if (item.indexOf("set") != -1) {
				        flags = StandardizerData.ABSOLUTESTEREO_SET;
			        } else {
				        throw new StandardizerException("Invalid AbsoluteStereo action: " + item);
			        }
			        record = new StandardizerData(StandardizerData.ABSOLUTESTEREO, item, flags, groups);
		        } else if (item.startsWith("converttoenhancedstereo")) {
					int flags = 0;
					// Neither "abs" nor "or" occurs in the action name itself, so only the suffix
					// decides; "converttoenhancedstereo:abs,or" gives ABS | OR, and without "or"
					// AND is set.
					if (item.indexOf("abs") != -1) {
						flags |= StandardizerData.ENHANCEDSTEREO_ABS;
					}
					if (item.indexOf("or") != -1) {
						flags |= StandardizerData.ENHANCEDSTEREO_OR;
					} else {
						flags |= StandardizerData.ENHANCEDSTEREO_AND;
					}
					record = new StandardizerData(StandardizerData.ENHANCEDSTEREO, item, flags, groups);
				} else if (item.startsWith("expand")) {
			        int k = origItem.indexOf(":");
			        // The data name is taken from the original-case item so its case is kept, for example
			        // "expand:Stoichiometry".
			        String data = (k != -1) ?  origItem.substring(k + 1) : "Stoichiometry";
			        record = new StandardizerData(StandardizerData.EXPAND, item, data, groups);
		        } else if (item.startsWith("mapreaction")) {
			        record = new StandardizerData(StandardizerData.MAPREACTION, item, groups);
		        } else if(item.startsWith("unmap")) {
			        record = new StandardizerData(StandardizerData.UNMAPATOMS, item, groups);
		        } else if (item.startsWith("mapping")) { // ignored, no record is created
		        } else if (item.startsWith("convertdoublebonds")) {
			        int flags = 0;
			        if (item.indexOf("wiggly") != -1) {
				        flags = StandardizerData.CONVERTDOUBLEBONDS_WIGGLY;
			        } else if (item.indexOf("crossed") != -1) {
				        flags = StandardizerData.CONVERTDOUBLEBONDS_CROSSED;
			        } else { 
			        	throw new StandardizerException("Invalid ConverDoubleBonds action: " + item);
			        }
			        record = new StandardizerData(StandardizerData.CONVERTDOUBLEBONDS, item, flags, groups);
		        } else if (item.equals("wedgeclean")) {
			        record = new StandardizerData(StandardizerData.WEDGECLEAN, item, groups);
		        } else if (item.equals("convertwedgeinterpretation")) {
			        record = new StandardizerData(StandardizerData.CONVERTWEDGEINTERPRETATION, item, groups);
		        } else if (item.equals("neutralize")) {
			        record = new StandardizerData(StandardizerData.NEUTRALIZE, item, groups);
		        } else if (item.equals("clearisotopes")) {
			        record = new StandardizerData(StandardizerData.CLEARISOTOPES, item, groups);	    
		        } else if (item.equals("aliastogroup")) {
			        record = new StandardizerData(StandardizerData.ALIASTOGROUP, item, groups);
		        } else if (item.equals("aliastoatom")) {
						record = new StandardizerData(StandardizerData.ALIASTOATOM, item, groups);
		        } else {

			        // not Standardizer action

				    item = origItem;

			

				    Molecule mol = null;

			        // reaction:

						try {
				            // Any item not matched above, including a misspelled action, is read
				            // as a reaction from the original-case text, with dir resolving
				            // relative references; a misspelling therefore surfaces as a
				            // reaction-reading error.
				            mol = ConfigTools.getQueryMolecule(item, "string", dir);
                        } catch (IOException e) {
				            throw new StandardizerException("Could not read reaction: " + item, e);
                        }

							   

			        RxnMolecule rxn = RxnMolecule.getReaction(mol);
			        if (rxn == null) {
			    	    // The text must describe a reaction; a single molecule is rejected.
			    	    throw new StandardizerException("reaction is not in rxn format");
			        }
			        Reaction reaction = new Reaction(item);
			        try {
				        reaction.setReaction(rxn,true);
			        } catch (ReactionException e) {
				        throw new StandardizerException(e);
			        }
			        // The whole reaction text serves as the record id, and list-form reactions
			        // always use substructure search.
			        record = createReactionRecord(item, reaction, false, groups);
		        }
	        }

		    if (record != null) {
		        data.add(record);
		    }
	    }
	}
    }

    /**
     * Splits on commas, spaces and tabs and lowercases each name, so "Salt, Charged" gives
     * {"salt", "charged"}; duplicates collapse, and null input or input with only separators
     * returns null.
     */
    private static HashSet getGroups(String str) {

	    HashSet res = null;

	    if (str != null) {

		    StringTokenizer st = new StringTokenizer(str, ", \t");// split it at , and white spaces
		    int count = st.countTokens();
		    if (count > 0) {// add group names to the set
			    res = new HashSet(count);
			    while (st.hasMoreTokens()) {
				    res.add(st.nextToken().toLowerCase());
			    }
		    }
	    }
	    return res;
    }

    private Molecule [] readCleanTemplatesFromFile(String file) throws StandardizerException {

	    Molecule [] templates = null;
	    try {
		    // Template files are read in "path" mode relative to dir; read errors are wrapped with
		    // their cause kept.
		    templates = ConfigTools.getQueryMolecules(file, "path", dir);
	    } catch (IOException e) {
		    throw new StandardizerException("Could not read template file", e);
	    }
	    return templates;
    }

    private Molecule [] readCleanTemplatesFromString(String mols) throws StandardizerException {

	    Molecule [] templates = null;
	    try {
		    // Inline template text needs no base directory, so null is passed.
		    templates = ConfigTools.getQueryMolecules(mols, "string", null);
	    } catch (IOException e) {
		    throw new StandardizerException("Could not read templates", e);
	    }
	    return templates;
    }

    private StandardizerData createReactionRecord(String id, Reaction reaction, boolean exact, HashSet groups) throws StandardizerException {

	    // The performer runs in transform mode and keeps every product, since duplicate filtering
	    // is off.
	    ReactionPerformer performer = new ReactionPerformer(reaction);
	    performer.setTransform(true);
	    performer.setDuplicateFiltering(ReactionPerformer.NO_DUPLICATE_FILTERING);
	    // Inherited reaction search attributes are used when present, otherwise defaults; subgraph
	    // search is then set to the opposite of exact, so exact=true asks for whole-structure
	    // matches only.
	    SearchAttributes sa = getReactionSearchAttributes();
	    if (sa == null) {
		    sa = new SearchAttributes();
	    }
	    sa.setSubgraphSearch(!exact);
	    performer.setSearchAttributes(sa);
	    return new StandardizerData(StandardizerData.REACTION, id, performer, groups);
    }
}
