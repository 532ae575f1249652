/*
 * Runs one or more configured calculation plugins over molecules read from files, inline strings
 * or standard input, and writes the results as a table, as SDF tags or as MRV molecules. Plugin
 * definitions are loaded once into a static table from property files. main splits the arguments
 * into general options and per-plugin option groups, and run turns them into shared instance
 * state: outputs, tags, separator, stream and flags. Molecules then flow either through a
 * concurrent processor, whose composite work units run every plugin on one molecule, or through a
 * sequential loop. Each finished molecule goes to consume, which prints the results and hands
 * plugins back for reuse.
 */
package beldetia.marvin;

import beldetia.calculations.Ionizer;
import beldetia.calculations.logP;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFileHandler;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginCachedResults;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.CalculatorResultAccess;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginManager;
import beldetia.marvin.plugin.concurrent.DefaultPluginWorkUnit;
import beldetia.marvin.plugin.concurrent.PluginExecutionException;
import beldetia.marvin.plugin.concurrent.ReusablePluginWorkUnit;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.marvin.CompositeInputProducer;
import beldetia.util.concurrent.marvin.CompositeWorkUnit;
import beldetia.util.concurrent.marvin.MolInputProducer;
import beldetia.util.concurrent.marvin.ReusableInputProducer;
import beldetia.util.concurrent.processors.ConcurrentProcessors;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

public class Calculator {

    //cxcalc can also be run through its api only.
    //In this case this should be false.
    public static boolean DIRECT_RUN = true;

	/**
	 * Inner class to encapsulate plugin properties
	 */
    private static class PluginConfig {
        /**
         * Lookup key of this entry, as written in the configuration file; the table itself stores
         * it lower-cased.
         */
        String name = null;
        /**
         * Plugin class name; null when the configuration gave "-" for it.
         */
        String cl = null;
        String jar = null;
        String group = null;
        /**
         * Semicolon-separated option specs, each in the form short=long or short=long:default;
         * getParameterData parses them.
         */
        String parameters = null;
        String tag = null;
        String description = null;
        String helptext = null;
        String exampletext = null;

        public PluginConfig(String n, String c, String j, String g, String p, String t, String d, String h, String e) {
            name = n;
            cl = c;
            jar = j;
            group = g;
            parameters = p;
            tag = t;
            description = d;
            helptext = h;
            exampletext = e;
        }
        /**
         * Splits the parameter spec into rows of {short name, long name, default}. For example
         * "p=precision:2;m=mode" gives {"p","precision","2"} and {"m","mode",null}. Null or blank
         * specs yield null rather than an empty array.
         */
        public String[][] getParameterData() {
            if (parameters == null || parameters.trim().length() == 0) {
                return (String[][])null;
            }
            StringTokenizer st = new StringTokenizer(parameters, ";");
            String[][] p = new String[st.countTokens()][3];
            int t = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                int k = token.indexOf('=');
                // The colon is searched only after the '=', so a colon inside the short name is
                // not taken as the default separator.
                int l = token.indexOf(':', k);

                p[t][0] = token.substring(0, k);
                if (l != -1) {
                    p[t][1] = token.substring(k + 1, l);
                    p[t][2] = token.substring(l + 1);
                } else {
                    p[t][1] = token.substring(k + 1);
                    p[t][2] = null;
                }
                t++;
            }
            return p;
        }
        public String toString() {
            return name + ", " + cl + "," + description + ", " + tag + ", " + helptext;
        }
    }

    /**
     * Reads molecules from the importers and stamps each one with a 1-based input counter in the
     * MOLCOUNT_PROP property; the output code later uses that counter as the default ID and in
     * error messages.
     */
    class CalculatorMolInputProducer extends MolInputProducer {
        private int inMolCount = 0;

        public CalculatorMolInputProducer(MolImporter[] importers) {
            super(importers);
        }

        /**
         * With ignore-error set, unreadable records are skipped by retrying until a read succeeds
         * or input ends. Otherwise the first I/O error propagates.
         */
        protected Molecule read(MolImporter importer) throws IOException {
            if (ignoreError) {
                while (true) {
                    try {
                        return readMol(importer);
                    } catch (IOException e) {
                        //continue on I/O errors
                    }
                }
            }

            return readMol(importer);
        }

        private Molecule readMol(MolImporter importer) throws IOException {
            Molecule mol = null;
            try {
            	// A null result marks the end of input and is neither counted nor stamped.
            	mol = importer.read();
            } catch (IOException e) {
            	//Ok, count molecules even on I/O errors
				inMolCount++;
				//print an error message w/ the appropriate molecule count value
                System.err.println("Error reading molecule: " + inMolCount);
                System.err.println(e);

                //re-throw the exception
                throw e;
            }

            //check for terminal molecules
            if (mol != null) {
                inMolCount++;
                mol.setProperty(MOLCOUNT_PROP, String.valueOf(inMolCount));
            }

            return mol;
        }
    }


	/**
	 * Builds one input producer per plugin plus a final molecule producer, so each combined input
	 * has plugin slots followed by the target molecule in the last slot. This matches the layout
	 * CalculatorWorkUnit expects. The constructor also fills the shared outputs array and may turn
	 * off ID and header display.
	 */
	class CalculatorInputProducer extends CompositeInputProducer {
	    private boolean multiThreadedRunEnabled = true;

		/**
		 * The n argument is the size of the plugin instance pool for each non-repeatable plugin;
		 * run passes three times the CPU count, e.g. 12 instances on a 4-core machine.
		 */
		CalculatorInputProducer(int n, MolImporter[] importers) throws PluginException, IOException {
	    	outputs = new CalculatorPluginOutput[configs.length];
	        InputProducer[] inputProducers = new InputProducer[configs.length + 1];

			//initialize CalculatorPluginOutputs and their plugins
			for (int i = 0; i < configs.length; i++) {
				CalculatorPlugin plugin = CalculatorPlugin.create(configs[i].cl, configs[i].jar);
	            // Multi-threaded processing stays enabled only if every configured plugin allows
	            // it.
	            multiThreadedRunEnabled = multiThreadedRunEnabled && plugin.isMultiThreadedRunEnabled();

	            if (plugin.canRepeat()) {
	                // Repeatable plugins get no pooled instances: their slot supplies null, and
	                // the matching work unit builds its own output and plugin.
	                inputProducers[i] = new NullInputProducer();
	                outputs[i] = null; //the corresponding WorkUnits will contain plugin outputs
	            } else {
                    CalculatorPlugin[] plugins = new CalculatorPlugin[n];
                    plugins[0] = plugin;
                    for (int j = 1; j < n; j++) {
                        plugins[j] = CalculatorPlugin.create(configs[i].cl, configs[i].jar);
                    }

		            //consuming thread side
		            outputs[i] = getPluginOutput(plugin, !sdfOutput);
		            outputs[i].setParameters(params[i]);
		            // The output turns the command-line parameters into plugin parameters, so
		            // setParameters must run before this call.
		            Properties pluginParams = outputs[i].getPluginParameters();

		            outputs[i].setSeparator(separator);
		            outputs[i].setOutputStream(os);

		            //producer side
		            for (int j = 0; j < n; j++) {
		                plugins[j].setParameters(pluginParams);
		            }

		            // Result types are read only after the plugin has received its parameters.
		            outputs[i].setOutputParameters(plugin.getResultTypes());

		            // Molecular or stream output cannot share a table row with an ID column or
		            // header, so both are turned off.
		            if (outputs[i].isMolecular() || outputs[i].isStreamOutput()) {
		            	displayID = false;
		            	displayHeader = false;
		            }

		            inputProducers[i] = new PluginInputProducer(plugins, configs[i].cl, configs[i].jar, pluginParams);
	                format = null;
	            }
			}

			// The molecule producer must sit in the last slot, because CalculatorWorkUnit and
			// consume read the target from the last array element.
			inputProducers[configs.length] = new CalculatorMolInputProducer(importers);
			setInputProducers(inputProducers);
	    }

	    /**
	     * Returns each plugin received back from consume to its own pool. The plugins array is
	     * indexed like the producers, and slots of repeatable plugins are skipped.
	     */
	    public void reuse(CalculatorPlugin[] plugins) {
            for (int i = 0; i < plugins.length; i++) {
                if (inputProducers[i] instanceof PluginInputProducer) {
                    ((PluginInputProducer)inputProducers[i]).reuse(plugins[i]);
                }
            }
	    }

	    boolean isMultiThreadedRunEnabled() {
	        return multiThreadedRunEnabled;
	    }
	}

	/**
	 * Never ends and always supplies null, which tells CalculatorWorkUnit to pass only the target
	 * molecule to that slot's work unit.
	 */
	class NullInputProducer implements InputProducer {
		/**
	     * @see beldetia.util.concurrent.InputProducer#hasNext()
	     */
	    public boolean hasNext() throws InterruptedException, ExecutionException {
	        return true;
	    }

	    /**
	     * @see beldetia.util.concurrent.InputProducer#getNext()
	     */
	    public Object getNext() throws InterruptedException, ExecutionException {
	        return null;
	    }
	}


	class PluginInputProducer extends ReusableInputProducer {
		private String cl = null;
		private String jar = null;
		private Properties params = null;

		public PluginInputProducer(Object[] inputs, String cl, String jar, Properties params) {
			super(inputs);
			this.cl = cl;
			this.jar = jar;
			this.params = params;
		}

		/**
		 * Creates a further pooled plugin with the same class, jar and parameters when no returned
		 * instance is available; a creation failure yields null instead of an exception.
		 */
		protected Object createInput() {
			try {
				CalculatorPlugin plugin = CalculatorPlugin.create(cl, jar);
				plugin.setParameters(params);
				return plugin;
			} catch (PluginException e) {
				//a failed plugin creation yields a null input
				return null;
			}
		}
	}

	/**
	 * Runs one work unit per plugin plus a final unit that just returns the target, so the
	 * combined result keeps the target molecule last.
	 */
	static class CalculatorWorkUnit extends CompositeWorkUnit {
	    public CalculatorWorkUnit(WorkUnit[] workUnits) {
	    	super(workUnits);
	    }

	    @Override
        public void setInput(Object obj) throws ExecutionException {
            Object[] inputs = (Object[])obj;
            int length = workUnits.length - 1;
            Object target = inputs[length];

            for (int i = 0; i < length; i++) {
                if (inputs[i] != null) {
                    workUnits[i].setInput(new Object[]{inputs[i], target});
                } else {
                    workUnits[i].setInput(target);
                }
            }

            workUnits[length].setInput(target);
        }
	}

	/**
	 * Returns its input unchanged; used for the last slot so the target molecule travels through
	 * the processor alongside the results.
	 */
	static class SimpleWorkUnit implements WorkUnit {
	    private Object input = null;

	    public void setInput(Object obj) throws ExecutionException {
	        input = obj;
	    }

	    public Object call() throws Exception {
	        return input;
	    }
	}


	/**
	 * Creates one composite work unit per processing thread, sized to the number of configured
	 * plugins.
	 */
	class CalculatorWorkUnitFactory implements WorkUnitFactory {
		private int count = 0;

		public CalculatorWorkUnitFactory(int count) {
			this.count = count;
		}

		public WorkUnit createWorkUnit() throws Exception {
		    WorkUnit[] workUnits = new WorkUnit[count + 1];
			for (int i = 0; i < count; i++) {
			    // A null output marks a repeatable plugin, which gets a work unit with its own
			    // freshly built output. The flag passed with it is true for table or SDF mode.
			    if (outputs[i] == null) {
	                workUnits[i] = new DefaultPluginWorkUnit(getPluginOutput(i), onlyPluginOutput || sdfOutput);
			    } else {
			        // Non-repeatable plugins arrive pre-configured from the pool and only need to
			        // be run.
			        workUnits[i] = new ReusablePluginWorkUnit();
			    }
			}
			workUnits[count] = new SimpleWorkUnit();
			return new CalculatorWorkUnit(workUnits);
		}
	}

	private static final String lineSep = System.getProperty("line.separator");

	/**
	 * General usage text printed by main when run without arguments, with -h, or when no plugin
	 * name is found.
	 */
	private static final String helptext =
	    lineSep +
	    "Calculator, (C) 1998-2009 BeldeTia Ltd." + lineSep +
	    "version " + VersionInfo.MARVIN_VERSION + lineSep +
	    "Runs various molecule calculations: charge, pKa, logP, etc." + lineSep +
	    lineSep +
	    "Usage:" + lineSep +
	    "  cxcalc [general options] [input files/strings]" + lineSep +
	    "       <plugin> [plugin options] [input files/strings]" + lineSep +
	    "  cxcalc [general options] [input files]" + lineSep +
	    "       <plugin1> [plugin1 options] [input files/strings]" + lineSep +
	    "       <plugin2> [plugin2 options] [input files/strings]" + lineSep +
	    "       ..." + lineSep +
	    "  cxcalc [training options] [input file (the training set)]" + lineSep +
	    "" + lineSep +
	    "" +
	    "General options: " + lineSep +
	    "  cxcalc -h, --help              this help message," + lineSep +
	    "                                 list of available calculations" + lineSep +
	    "  cxcalc <plugin> -h, --help     plugin specific help message" + lineSep +
	    "  -o, --output <filepath>        output file path (default: stdout)" + lineSep +
	    "  -t, --tag <tag name>           name of the SDFile tag to store the" + lineSep +
	    "                                 calculation results, tag name prefix" + lineSep +
	    "                                 to default tag names in case of multiple" + lineSep +
	    "                                 plugins (default: see plugin help)" + lineSep +
	    "  -i, --id <tag name|format>     SDFile tag that stores the molecule ID" + lineSep +
	    "                                 if no such tag exists in the input molecule" + lineSep +
	    "                                 then molecule ID is the molecule itself" + lineSep +
	    "                                 converted to the specified format" + lineSep +
	    "                                 (default: ID = molecule index)" + lineSep +
	    "  -N, --do-not-display <i|h|ih>  do not display molecule ID and/or" + lineSep +
	    "                                 table header (in table output form):" + lineSep +
	    "                                 i  - no molecule ID" + lineSep +
	    "                                 h  - no table header" + lineSep +
	    "                                 ih - neither molecule ID nor table header" + lineSep +
	    "  -S, --sdf-output               SDF output with results in SDF tags" + lineSep +
	    "  -M, --mrv-output               result molecule output in MRV format" + lineSep +
	    "                                 (if neither -S nor -M is specified then" + lineSep +
	    "                                 plugin results are written in table form)" + lineSep +
	    "  -g, --ignore-error             continue with next molecule on error" + lineSep +
	    "  -v, --verbose                  print calculation warnings to the console" + lineSep +
	    "" + lineSep +
	    "" +
	    "Training options: " + lineSep +
	    "  -T, --train-knowledge-base [logP|pKa]" + lineSep +
	    "                                 generate knowledge base for the specified" + lineSep +
	    "                                 calculation" + lineSep +
	    "  -o, --output <path>            logP: output file path" + lineSep +
	    "                                 pKa: output directory path" + lineSep +
	    "  -t, --tag <tag name>           name of the SDFile tag that stores the" + lineSep +
	    "                                 experimental values (logP only)" + lineSep +
	    "  -a, --add-built-in-training-set" + lineSep +
	    "                                 add built-in training set (logP only)" + lineSep;

	private static final String examplestext =
	    lineSep +
	    "Examples:" + lineSep +
	    "  cxcalc mols.sdf charge" + lineSep +
	    "  cxcalc -i smiles mols.sdf logP pKa" + lineSep +
	    "  cxcalc -S -t myLOGP mols.sdf logp -t increments,logP -p 3" + lineSep +
	    "  cxcalc -t my mols.sdf logd -l 3 -u 7 -s 0.5 logp -t increments,logP -p 3" + lineSep +
	    "  cxcalc -T logP -t LOGP -o logPparameters.txt trainingset.sdf" + lineSep;

	/**
	 * Help text used for plugins whose configuration gives no option description;
	 * getPluginHelpText checks it by equality.
	 */
	private static final String DEFAULT_HELP_TEXT = "-h, --help             this help message" + lineSep;

	private static final String CONFIG_FILE = "calc.properties";
	/**
	 * Property key whose value lists further configuration resources to load; it is removed so it
	 * is not parsed as a plugin.
	 */
	private static final String RCFILES_PROPKEY = "rcfiles";

	/**
	 * Maps lower-cased plugin names to PluginConfig. It is filled once by the static initializer
	 * and read by every lookup.
	 */
	private static Hashtable plugins = null;

	static {
		try {
			plugins = readPluginConfig();
		}
		catch (PluginException e) {
			System.err.println("Could not plugin configuration for Calculator: " + e);
			plugins = new Hashtable();
		}
	}

	/**
	 * Merges configuration into one Properties object in a fixed order: the built-in resource,
	 * then any resources named in its rcfiles entry, then an external plugins file. A key loaded
	 * later replaces an earlier one with the same name.
	 */
	private static Hashtable readPluginConfig() throws PluginException {
		Properties props = new Properties();

		//read calc.properties
		readConfig(props, "/xjars/" + CONFIG_FILE);

		//read any additional calc.prop files named in calc.properties
		String rcfiles = (String)props.remove(RCFILES_PROPKEY);
		if (rcfiles != null) {
			StringTokenizer stc = new StringTokenizer(rcfiles, ",");
			while (stc.hasMoreTokens()) {
				String filename = stc.nextToken();
				// Resource names are made absolute so getResourceAsStream resolves them from the
				// classpath root rather than relative to the class's package.
				if (!filename.startsWith("/")) {
					filename = "/" + filename;
				}
				readConfig(props, filename);
			}
		}

		//read in additional configurations from an external plugins/calc.properties file
		ExternalFileLoader pcpLoader = new ExternalFileLoader("plugins/" + CONFIG_FILE);
		InputStream is = pcpLoader.openFileOutJar();
		if (is != null) {
			readConfig(props, is, pcpLoader.getFilename());
		}

		return readPluginConfig(props);
	}

	/**
	 * Parses each property value, whose first character is its own field delimiter, into class,
	 * jar, group, parameters, tag, description, help and example. For example
	 * "|C|-|G|p=precision:2|TAG" gives class C, no jar, group G, tag TAG, and description "<name>
	 * calculation".
	 */
	private static Hashtable readPluginConfig(Properties props) throws PluginException {
		Hashtable pdtab = new Hashtable();

		Enumeration plugins = props.propertyNames();
		while (plugins.hasMoreElements()) {
			String plugin = (String)plugins.nextElement();
			String prop = props.getProperty(plugin);

			String cl = null;
			String jar = null;
			String group = null;
			String parameters = null;
			String tag = null;
			String description = null;
			String helptext = null;
			String exampletext = null;

			// Taking the delimiter from the first character lets fields contain commas or
			// semicolons; StringTokenizer skips the leading delimiter.
			String delim = String.valueOf(prop.charAt(0));
			StringTokenizer st = new StringTokenizer(prop, delim);
			if (st.hasMoreTokens()) {
				cl = st.nextToken();
				if (cl.equals("-")) {
					cl = null;
				}

				if (st.hasMoreTokens()) {
					jar = st.nextToken();
					if (jar.equals("-")) {
						jar = null;
					}

					if (st.hasMoreTokens()) {
						group = st.nextToken();
						if (group.equals("-")) {
							group = "";
						}
					}

					if (st.hasMoreTokens()) {
						parameters = st.nextToken();
						if (parameters.equals("-")) {
							parameters = "";
						}

						if (st.hasMoreTokens()) {
							tag = st.nextToken();
							if (st.hasMoreTokens()) {
								description = st.nextToken();
								if (st.hasMoreTokens()) {
									helptext = st.nextToken();
									// A blank or "-" help field falls back to the default text,
									// which getPluginHelpText then prints instead of an option
									// table.
									if (helptext.trim().length() == 0 || helptext.equals("-")) {
										helptext = DEFAULT_HELP_TEXT;
									}
									if (st.hasMoreTokens()) {
										exampletext = st.nextToken();
									}
								} else {
									helptext = DEFAULT_HELP_TEXT;
								}
							} else {
								description = plugin + " calculation";
							}
						} else {
							// The default tag is the upper-cased plugin name, used as the SDF tag
							// when no tag field is given.
							tag = plugin.toUpperCase();
						}
					} else {
						parameters = "";
					}
				}
			}

			// An entry must name at least a class or a jar; otherwise the whole configuration
			// fails and the static initializer falls back to an empty table.
			if (cl == null && jar == null) {
				throw new PluginException("No class for plugin: " + plugin);
			}

			PluginConfig pd = new PluginConfig(plugin, cl, jar, group, parameters, tag, description, helptext, exampletext);
			// Keys are stored lower-cased, and every lookup lower-cases the name, so plugin names
			// on the command line are case-insensitive.
			pdtab.put(plugin.toLowerCase(), pd);
		}

		return pdtab;
	}

	private static void readConfig(Properties props, String filename) throws PluginException {
		InputStream is = PluginManager.class.getResourceAsStream(filename);
		readConfig(props, is, filename);
	}

	/**
	 * A missing stream is only reported on stderr and is not an error; a stream that cannot be
	 * read is.
	 */
	private static void readConfig(Properties props, InputStream is, String filename) throws PluginException {
		if (is != null) {
			try {
				props.load(new BufferedInputStream(is));
			} catch (IOException e) {
				throw new PluginException("Could not load config file: " + filename);
			}
		} else {
			System.err.println("Config file not found: " + filename);
		}
	}

	/**
	 * Builds a plugin's help page. Help text entries are separated by ';', each in the form
	 * option=description, and are laid out in two columns. The left column is padded to the
	 * longest '=' position plus 2, so if the longest option is 8 characters, descriptions start at
	 * column 12.
	 */
	private static String getPluginHelpText(PluginConfig pd) {
	    StringBuffer s = new StringBuffer();
	    s.append(lineSep);
	    s.append("Calculator plugin: " + pd.name + "." + lineSep + lineSep);
	    s.append(pd.description + lineSep + lineSep);
	    s.append("Usage:" + lineSep);
	    s.append("  cxcalc [general options] [input files/strings] " + pd.name + lineSep +
	    		 "[" + pd.name + " options] [input files/strings]" + lineSep);
	    s.append(lineSep);
	    s.append(pd.name + " options: " + lineSep);
	    if (!pd.helptext.equals(DEFAULT_HELP_TEXT)) {
		    StringTokenizer st = new StringTokenizer(pd.helptext, ";");
		    // One extra row is reserved for the -h, --help entry added to every option table.
		    int n = st.countTokens() + 1;
		    String[] left = new String[n];
		    String[] right = new String[n];

		    left[0] = "-h, --help";
		    right[0] = "this help message";

		    int i = 1;
		    int maxlen = 0;
		    while (st.hasMoreTokens()) {
		    	String token = st.nextToken();

                int k = token.indexOf('=');
				left[i] = token.substring(0, k);
				right[i] = token.substring(k + 1);

				maxlen = Math.max(k, maxlen);
		        i++;
	        }

            maxlen += 2;
            // Continuation lines of a multi-line description (split on '\n') are indented by this
            // fill so that they line up under the first line's description.
            StringBuffer spc = new StringBuffer("  ");
            for (int j = 0; j < maxlen; j++) {
                spc.append(' ');
            }
            String leftfill = new String(spc);

	        for (i = 0; i < n; i++) {
	            s.append("  " + left[i]);
	            for (int j = maxlen - left[i].length(); j > 0; j--) {
	            	s.append(" ");
	            }

	            int k = 0;
	            StringTokenizer rst = new StringTokenizer(right[i], "\n");
	            while (rst.hasMoreTokens()) {
	            	if (k++ > 0) {
	            		s.append(leftfill);
	            	}

	            	s.append(rst.nextToken() + lineSep);
	            }
	        }
            s.append(lineSep + "Multiple values for the same parameter should be" + lineSep +
		    		  "quoted and separated by commas without space" + lineSep +
		    		  "(e.g.: -t \"v1,v2,v3\" where v1, v2, v3" + lineSep +
		    		  "are the specified values of parameter t)." + lineSep);
	    } else {
	    	s.append("  " + pd.helptext);
	    }
	    if (pd.exampletext != null) {
		    s.append(lineSep + "Example:" + lineSep);
		    s.append("  " + pd.exampletext + lineSep);
	    }
	    return new String(s);
	}

	/**
	 * Lists plugin names alphabetically within their groups. The default group "" comes first
	 * after sorting, and any group whose name starts with '>' is moved last and printed without
	 * the '>'. Names are joined with ", " and wrapped when a line exceeds 72 characters.
	 */
	private static String getAvailablePluginsHelpText(Hashtable plugins) throws PluginException {
	    StringBuffer s = new StringBuffer();
	    s.append(lineSep + "Available calculations:");

	    int size = plugins.size();
	    ArrayList names = new ArrayList(size);
	    names.addAll(plugins.keySet());
	    Collections.sort(names);

	    ArrayList groupList = new ArrayList();
	    HashMap groupMap = new HashMap();

	    //always add the default group
	    groupList.add("");
	    groupMap.put("", new ArrayList());

	    for (int i = 0; i < size; i++) {
	        String name = (String)names.get(i);

	        name = name.toLowerCase();

	        PluginConfig pd = (PluginConfig)plugins.get(name);

	        String group = pd.group;

	        if (group.equals("")) {
	            ((ArrayList)groupMap.get("")).add(name);
	        } else if (groupMap.containsKey(group)) {
	            ((ArrayList)groupMap.get(group)).add(name);
	        } else {
	            groupList.add(group);
	            groupMap.put(group, new ArrayList());
	            ((ArrayList)groupMap.get(group)).add(name);
	        }
	    }

	    Collections.sort(groupList);

	    //move the group whose name starts with '>' last
	    String lastGroup = null;
	    ListIterator it = groupList.listIterator();
	    for (; lastGroup == null || !lastGroup.startsWith(">"); lastGroup = (String)it.next()) {
	    }
	    it.remove();
	    groupList.add(lastGroup);

	    it = groupList.listIterator();

	    while (it.hasNext()) {
	        String group = (String)it.next();
	        if (group.startsWith(">")) {
	            s.append(lineSep + group.substring(1) + lineSep + "  ");
	        } else {
	            s.append(lineSep + group + lineSep + "  ");
	        }

	        boolean first = true;
	        int len = 0;
	        ArrayList groupedNames = (ArrayList)groupMap.get(group);
	        for (int i = 0; i < groupedNames.size(); i++) {
	            String name = (String)groupedNames.get(i);
		        if (first) {
		            first = false;
		        } else {
		            len += 2;
		            s.append(", ");
		        }

		        len += name.length();
		        // len counts the current line, including the two-space indent after a wrap, so a
		        // wrapped line restarts at 2 plus the name's length.
		        if (len > 72) {
		            s.append(lineSep + "  ");
		            len = 2 + name.length();
		        }

		        s.append(name);
		    }
	        s.append(lineSep);
	    }

	    return new String(s);
	}


	/*
	 * Finds plugin name tokens in the command-line arguments.
	 * Returns an array of their indices.
	 */
	final private static int[] getPluginNameIndices(String[] args, Hashtable plugins) {
		// Plugin names are told apart from option values by the preceding argument. Before the
		// first plugin, a name right after a general option that takes a value (such as "-t logp")
		// is treated as that value. After the first plugin, any preceding argument starting with
		// '-' makes it a value, so "logp -t logp" yields a single plugin.
		int[] indices = new int[args.length];
        int k = 0;
        String prevarg = "";
		for (int i = 0; i < args.length; i++) {
			String arg = args[i].toLowerCase();
			if (plugins.containsKey(arg) && ((k == 0 && !isCxcalcParamWithArg(prevarg)) || (k > 0 && !prevarg.startsWith("-")))) {
				indices[k++] = i;
			}
			// Arguments are compared lower-cased, and the previous argument is kept in that form
			// as well.
			prevarg = arg;
        }

        //resize the array
        int[] res = new int[k];
        System.arraycopy(indices, 0, res, 0, k);
        return res;
	}

    private static boolean isCxcalcParamWithArg(String p) {
        return p.equals("-o") || p.equals("--output") ||
               p.equals("-t") || p.equals("--tag") ||
               p.equals("-i") || p.equals("--id") ||
               p.equals("-N") || p.equals("--do-not-display") ||
               p.equals("-T") || p.equals("--generate-training-data");
    }

	/**
	 * Reads each declared parameter from the plugin's argument group, trying "-short" and
	 * "--long". A flag with no value gives "true", an absent option gives its default, and a null
	 * default leaves the key out. Values are stored under the long name, and boolean defaults
	 * restrict accepted values to true or false.
	 */
	final private static Properties getPluginParams(String[][] pdata, CLQ clq) throws PluginException {
		Properties params = new Properties();
		if (pdata != null) {
			for (int j = 0; j < pdata.length; j++) {
				String name1 = pdata[j][0];
				String name2 = pdata[j][1];
				String defval = pdata[j][2];
				String range = ("false".equalsIgnoreCase(defval) || "true".equalsIgnoreCase(defval))
				                ? "true|false" : null;

				try {
					CLQ.Parameter pParam = clq.lookup("-" + name1, "--" + name2, "", 2, false, false, range);

		            String val = (pParam != null) ? ((pParam.size() > 0) ? pParam.getString() : "true") : defval;

					if (val != null) {
						params.put(name2, val);
					}
	            } catch (ArgumentException e) {
	            	throw new PluginException(e);
	            }
			}
		}
		return params;
	}

	private static CalculatorPlugin getPlugin(String cl, String jar) throws PluginException {
		CalculatorPlugin plugin = CalculatorPlugin.create(cl, jar);
		return plugin;
	}

	/**
	 * Builds a configured output for use through the API: the argument string is split on
	 * whitespace and parsed like plugin command-line options, and the output uses a tab separator.
	 */
	public static CalculatorPluginOutput getPluginOutput(String name, String arg, boolean spec) throws PluginException {
		name = name.toLowerCase();
		PluginConfig pd = (PluginConfig)plugins.get(name);
		if (pd == null) {
			throw new PluginException("No plugin found with name: " + name);
		}

		if (arg == null) {
			arg = "";
		}

		StringTokenizer st = new StringTokenizer(arg, " \t\r\n");
		String[] args = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			args[i++] = st.nextToken();
		}

		CLQ clq = new CLQ(args, null);
		Properties params = getPluginParams(pd.getParameterData(), clq);

		CalculatorPlugin plugin = getPlugin(pd.cl, pd.jar);
		CalculatorPluginOutput output = getPluginOutput(plugin, spec);
		output.setPlugin(plugin);
		output.setSeparator("\t");
		output.setParameters(params);
		return output;
	}

	/**
	 * When spec is true, it looks for a class named after the plugin class with an "Output"
	 * suffix, loaded through the plugin; if that gives null, it uses the generic output.
	 * Reflection failures are wrapped in PluginException.
	 */
	private static CalculatorPluginOutput getPluginOutput(CalculatorPlugin plugin, boolean spec) throws PluginException {
	    Class outputClass = null;

	    if (spec) {
	        outputClass = plugin.loadClass(plugin.getClass().getName() + "Output");
	    }

	    if (outputClass == null) {
	        outputClass = CalculatorPluginOutput.class;
	    }

	    try {
	        return (CalculatorPluginOutput)outputClass.newInstance();
	    } catch (InstantiationException e) {
	        throw new PluginException(e);
	    } catch (IllegalAccessException e) {
	        throw new PluginException(e);
	    } catch (SecurityException e) {
	        throw new PluginException(e);
	    } catch (ClassCastException e) {
	    	throw new PluginException(e);
        }
	}

	/**
	 * Computes a single value for one molecule through the plugin-specific output class, with arg
	 * passed straight to that output.
	 */
	public static double getPluginSpecResult(String name, Molecule mol, String arg) throws PluginException {
		name = name.toLowerCase();
		PluginConfig pd = (PluginConfig)plugins.get(name);
		if (pd == null) {
			throw new PluginException("No plugin found with name: " + name);
		}

		CalculatorPlugin plugin = getPlugin(pd.cl, pd.jar);
		CalculatorPluginOutput output = getPluginOutput(plugin, true);
		output.setPlugin(plugin);
		return output.getSpecResult(mol, arg);
	}


	/**
	 * With ignore-error set, a failed export is reported with the molecule's input counter and
	 * skipped; otherwise it is rethrown.
	 */
	private void write(Molecule mol, String molCountString) throws MolExportException, IOException {
	    try {
			exporter.write(mol);
	    } catch (MolExportException e) {
	        if (!ignoreError) {
	            throw e;
	        } //else: continue on export exceptions

	        System.err.println("Error writing molecule: " + molCountString);
	        System.err.println(e);
	    }
	}

	/**
	 * The molecule is checked before it is set, and a false return from run becomes a
	 * PluginException carrying the plugin's result message.
	 */
	public static void runPlugin(CalculatorPlugin plugin, Molecule target) throws PluginException {
        plugin.checkMolecule(target);
        plugin.setMolecule(target);

        if (!plugin.run()) {
            throw new PluginException(plugin.getResultMessage());
        }
	}

	/**
	 * Turns parsed options into instance state, then opens the input importers and runs the
	 * calculation. Tag, configuration and parameter arrays are indexed like pluginNames. At most
	 * one plugin may request a molecular output format.
	 */
	private void run(CLQ calcClq, CLQ[] pluginClqs, String[] pluginNames) throws Exception {
	    this.pluginNames = pluginNames;

		int n = pluginClqs.length;

        //general parameters at the input side
        os = null;

        CLQ.Parameter pNo = calcClq.lookup("-N", "--do-not-display", "", 2, false, false);
        displayID = true;
        displayHeader = true;
        if (pNo != null) {
            String str = pNo.getString().toLowerCase();
            // The -N value is searched for the letters i and h, so "ih" and "hi" both hide the ID
            // and the header.
            if (str.indexOf("i") != -1) {
            	displayID = false;
            }
            if (str.indexOf("h") != -1) {
                displayHeader = false;
            }
        }

        singleTestMode = calcClq.lookup("-s", "--single-test-mode", "", 1, false, false) != null;

        sdfOutput = calcClq.lookup("-S", "--sdf-output", "", 1, false, false) != null;
        mrvOutput = calcClq.lookup("-M", "--mrv-output", "", 1, false, false) != null;

        if (sdfOutput && mrvOutput) {
            System.err.println("Options --sdf-output and --mrv-output are mutually exclusive.");
            return;
        }

        onlyPluginOutput = !sdfOutput && !mrvOutput;

        verbose = calcClq.lookup("-v", "--verbose", "", 1, false, false) != null;
        ignoreError = calcClq.lookup("-g", "--ignore-error", "", 1, false, false) != null;

        CLQ.Parameter pTag = calcClq.lookup("-t", "--tag", "", 2, false, false);
        tags = new String[n];
        if (pTag != null) {
            String tag = pTag.getString();
            // With one plugin, the given tag is used as is; with several, it becomes a prefix,
            // e.g. "-t my" with tags LOGP and PKA gives myLOGP and myPKA.
            if (n == 1) {
                tags[0] = tag;
            } else {
                for (int i = 0; i < n; i++) {
                    PluginConfig pd = (PluginConfig)plugins.get(pluginNames[i]);
                    tags[i] = tag + pd.tag;
                }
            }
        } else {
            for (int i = 0; i < n; i++) {
                PluginConfig pd = (PluginConfig)plugins.get(pluginNames[i]);
                tags[i] = pd.tag;
            }
        }

	    CLQ.Parameter pIdTag = calcClq.lookup("-i", "--id", "", 2, false, false);
	    if (pIdTag != null) {
	        idTagOrFormat = pIdTag.getString();
	    }

	    // Table mode puts a plugin's result values on one tab-separated line; SDF and MRV modes
	    // separate them with line breaks.
	    separator = onlyPluginOutput ? "\t" : lineSep;

	    pOut = calcClq.lookup("-o", "--output", "", 2, false, false);
        if (pOut != null) {
            os = new PrintStream(new BufferedOutputStream(new FileOutputStream(pOut.getString())));
        } else {
            os = new PrintStream(new BufferedOutputStream(System.out));
        }

		//look up the plugin configurations and parameters
		configs = new PluginConfig[n];
		params = new Properties[n];
		for (int i = 0; i < n; i++) {
			configs[i] = (PluginConfig)plugins.get(pluginNames[i]);
			params[i] = getPluginParams(configs[i].getParameterData(), pluginClqs[i]);
			String fmt = params[i].getProperty("format");
			if (fmt != null) { //this plugin requires format
				if (format != null) { //another plugin has already required format
					throw new PluginException("More than one calculations with molecular output is not allowed.");
				}
				format = fmt;
			}
		}

		//read unused arguments as files or strings of molecules
		Vector v = new Vector();
		// Leftover arguments from the general group come first, followed by each plugin group in
		// order. Each is opened as a file or URL when it looks like one, otherwise parsed as an
		// inline molecule string.
		for (int k = 0; k <= pluginClqs.length; k++) {
		    CLQ clq = (k == 0) ? calcClq : pluginClqs[k - 1];

			String structure = null;
			while ((structure = clq.notUsed()) != null) {
				MolImporter importer = (MFileFormatUtil.isURLOrFileName(structure)) ? new MolImporter(structure) :
																					new MolImporter(new ByteArrayInputStream(structure.getBytes()));
				v.addElement(importer);
			}
		}

		//open MolImporters from the unused command-line args or System.in
		MolImporter[] importers = null;
		// When no input is named, molecules are read from standard input.
		if (v.isEmpty()) {
			importers = new MolImporter[] {new MolImporter(System.in)};
		} else {
			int size = v.size();
			importers = new MolImporter[size];
			for (int i = 0; i < size; i++) {
				importers[i] = (MolImporter)v.elementAt(i);
			}
		}

	    run(importers);
	}

    /**
     * Single test mode runs everything sequentially. Otherwise the processor pulls combined inputs
     * from the producer, runs them through the factory's work units, and hands each result to
     * consume; the plugins consume returns go back into the pool.
     */
    private void run(MolImporter[] importers) throws Exception {
	    if (singleTestMode) {
	        runSingle(importers);
	        return;
	    }

        CalculatorInputProducer inputProducer = new CalculatorInputProducer(3 * CPU_COUNT, importers);
	    CalculatorWorkUnitFactory workUnitFactory = new CalculatorWorkUnitFactory(configs.length);

	    // Processor type 1 is chosen only with more than one CPU and when every plugin allows
	    // multi-threading; otherwise type 2 is used.
	    int processorType = (CPU_COUNT != 1 && inputProducer.isMultiThreadedRunEnabled()) ? 1 : 2;
	    ConcurrentProcessor processor = ConcurrentProcessors.create(
	            processorType, inputProducer, workUnitFactory);

        processor.start();

        try {
            //result throwables are packed to PluginExecutionException's
            //if results from a plugin cannot be obtained
            while (processor.hasNext()) {
                CalculatorPlugin[] plugins = consume(processor.getNext());
                inputProducer.reuse(plugins);
            }
	    } finally {
	        processor.cleanup();
	        for (int i = 0; i < importers.length; i++) {
	            importers[i].close();
	        }
	        closeOutput(DIRECT_RUN ? 1 : 2);
        }
	}

	/**
	 * Runs each plugin on each molecule in the calling thread, using one plugin instance per
	 * configuration for the whole run. A failure is wrapped in a cached result holding a
	 * PluginExecutionException, so consume handles it as it would a failure from the concurrent
	 * path.
	 */
	private void runSingle(MolImporter[] importers) throws Exception {
	    CalculatorPlugin[] plugins = new CalculatorPlugin[configs.length];
	    outputs = new CalculatorPluginOutput[configs.length];
	    for (int i = 0; i < configs.length; i++) {
	        outputs[i] = getPluginOutput(i);
	        plugins[i] = outputs[i].getPlugin();
	    }

	    // The results array has the same layout as the concurrent path (plugins first, target
	    // last) and is reused for every molecule.
	    Object[] results = new Object[plugins.length + 1];
	    CalculatorMolInputProducer molProducer = new CalculatorMolInputProducer(importers);

	    try {
	        while (molProducer.hasNext()) {
		        Molecule target = (Molecule)molProducer.getNext();

		        for (int i = 0; i < plugins.length; i++) {
		        	try {
		        		runPlugin(plugins[i], target);

		        		results[i] = plugins[i];
					} catch (Exception e) {
						results[i] = new CalculatorPluginCachedResults(outputs[i].getHeader(), null, null, null,
								plugins[i].getResultMessage(), plugins[i].getRemark(),
								new PluginExecutionException(plugins[i], e), false);
					}
		        }

		        results[plugins.length] = target;

                consume(results);
	        }
	    } finally {
	        for (int i = 0; i < importers.length; i++) {
	            importers[i].close();
	        }
	        closeOutput(DIRECT_RUN ? 1 : 2);
        }
	}


	/**
	 * Creates the plugin and output for configuration i and links them. The output's parameters
	 * are set before the plugin's parameters are read back from it, and result types are read only
	 * after that.
	 */
	private CalculatorPluginOutput getPluginOutput(int i) throws PluginException, IOException {
	    CalculatorPlugin plugin = CalculatorPlugin.create(configs[i].cl, configs[i].jar);
	    CalculatorPluginOutput output = getPluginOutput(plugin, !sdfOutput);
	    output.setPlugin(plugin);
	    output.setParameters(params[i]);
	    output.setSeparator(separator);
	    output.setOutputStream(os);

        plugin.setParameters(output.getPluginParameters());
	    output.setOutputParameters(plugin.getResultTypes());

	    if (output.isMolecular() || output.isStreamOutput()) {
	    	displayID = false;
	    	displayHeader = false;
	    }

	    return output;
	}

	/**
	 * Builds training data for logP or pKa from a single input, or from standard input when none
	 * is given. For logP, a missing tag is filled from the SDF fields when the input is a file:
	 * LOGP is preferred, then FIELD_0, otherwise the program exits with status 1.
	 */
	private static void runTrainingDataGenerator(CLQ clq) throws Exception {
	    CLQ.Parameter pPluginToTrain = clq.lookup("-T", "--generate-training-data", "", 2, false, false);

	    String pluginToTrain = pPluginToTrain.getString();

	    CLQ.Parameter pOut = clq.lookup("-o", "--output", "", 2, false, false);

	    CLQ.Parameter pTag = clq.lookup("-t", "--tag", "", 2, false, false);
	    String tag = null;
        if (pTag != null) {
        	tag = pTag.getString();
        }

        boolean addBuiltInTrainingSet = clq.lookup("-a", "--add-built-in-training-set", "", 1, false, false) != null;

	    String input = null;
        MolImporter importer = null;
        if ((input = clq.notUsed()) != null) {
            importer = (MFileFormatUtil.isURLOrFileName(input)) ? new MolImporter(input) :
            	new MolImporter(new ByteArrayInputStream(input.getBytes()));
        } else {
        	importer = new MolImporter(System.in);
        }

	    if (pluginToTrain.equalsIgnoreCase("logp")) {
        	if (importer != null && tag == null) {
		    	String filename = importer.getFileName();
			    Vector fields = new Vector();
		    	// Field names can only be collected when the importer reports a file name; inline
		    	// strings or standard input leave the list empty.
		    	if (filename!=null) {
			    	MolFileHandler.collectFileInfo( new FileInputStream(filename), 1, fields);
		    	}
        		//fall back to the FIELD_0 field if there is no LOGP field
		    	if (fields.contains("LOGP")) {
         			tag = "LOGP";
	      		} else if (fields.contains("FIELD_0")) {
			    	tag = "FIELD_0";
		    	}
         		if (tag != null) {
			    	System.err.println("No SDFile tag specified, reading logP values from field: " + tag);
		    	} else {
			    	System.err.println("Error: no SDFile tag specified. Use the --tag option to specify the name of the field which contains the logP values.");
			    	System.exit(1);
		    	}
         	}

		    PrintStream os = null;
		    if (pOut != null) {
			    os = new PrintStream(new BufferedOutputStream(new FileOutputStream(pOut.getString())));
		    } else {
			    os = new PrintStream(new BufferedOutputStream(System.out));
		    }

         	try {
		    	os.print(logP.calclogPFragmentValueFromUserDataSet(importer, tag, addBuiltInTrainingSet));
         	} catch (NumberFormatException e) {
		    	System.err.println("Can not read logP value from field: " + tag);
		    	System.exit(1);
         	}

		    if (os != System.out) {
		    	os.flush();
		    	os.close();
		    }
        }
        if (pluginToTrain.equalsIgnoreCase("pka")) {
        	if (importer != null) {
				// Without -o, the pKa library gets an empty path.
				String path = (pOut != null) ? pOut.getString() : "";
		    	Ionizer.calclpKaCorrectionLibrary(importer, path);
            }
        }
	}

	/**
	 * Called once, on the first consumed molecule, because headers of repeatable plugins are only
	 * known from their results. Table mode exports molecules only when a plugin asked for a
	 * format; -S uses SDF and -M uses MRV.
	 */
	private void initOutput(CalculatorResultAccess[] cra) throws Exception {
        //result exporter or header
	    String fmt = onlyPluginOutput ? format : (sdfOutput ? "sdf" : "mrv");
	    exporter = (fmt != null) ? new MolExporter(os, fmt) : null;

        if (onlyPluginOutput && displayHeader) {
            StringBuffer s = new StringBuffer();
            if (displayID) {
                s.append((idTagOrFormat != null) ? idTagOrFormat : "id");
                s.append(separator);
            }

            for (int i = 0; i < outputs.length; i++) {
                if (i > 0) {
                    s.append(separator);
                }
                // Repeatable plugins have no shared output object, so their header comes from the
                // result itself.
                String header = (outputs[i] != null) ? outputs[i].getHeader() : cra[i].getHeader();
                s.append(header);
            }
            os.println(new String(s));
        }

        outputInited = true;
	}

    /**
     * With opts 1, an output file given by -o is also closed; standard output is only flushed.
     */
    private void closeOutput(int opts) throws Exception {
        // Warnings are collected during the run and printed only with -v.
        if (verbose && errors.length() > 0) {
            System.err.println();
            System.err.println("Calculation warnings:");
            System.err.println(new String(errors));
        }

        for (int i = 0; i < outputs.length; i++) {
            if (outputs[i] != null) {
                outputs[i].close(opts);
            }
        }

        //result exporter or header
        if (exporter != null) {
            exporter.close(opts);
        } else if (onlyPluginOutput) {
            os.flush();
            if (pOut != null && opts == 1) {
                os.close();
            }
        }
    }

    /**
     * With -i, the ID is taken from the named SDF property. If that property is missing, the value
     * is used as an export format, e.g. "-i smiles" gives each molecule's SMILES. Without -i, the
     * input counter is the ID.
     */
    private String getMolID(Molecule target) {
        String id = null;
        if (idTagOrFormat != null) {
            id = target.getProperty(idTagOrFormat);
            if (id == null) {
                try {
                    // The internal counter property is removed before exporting, so it does not
                    // become part of the exported ID text.
                    target.setProperty(MOLCOUNT_PROP, null);
                    id = target.exportToFormat(idTagOrFormat);
                } catch (MolExportException e) {
                    id = target.getProperty(MOLCOUNT_PROP);
                    errors.append(lineSep + id + ":\t" + "Could not determine molecule ID - " + e);
                }
            }
        } else {
            id = target.getProperty(MOLCOUNT_PROP);
        }
        return id;
    }

    /* Writes the results calculated for one target molecule.
     * The obj parameter is an Object[] whose last element is the target molecule;
     * each other element is either a reusable CalculatorPlugin or a
     * CalculatorResultAccess holding the results of a plugin.
     * Returns the plugins that can be reused.
     */

    private CalculatorPlugin[] consume(Object obj) throws Exception {
        // Each entry is either a plugin that was run, a result access, or (only at the last index)
        // the target molecule.
        Object[] results = (Object[])obj;
        int n = results.length - 1;

        Molecule target = (Molecule)results[n];

        CalculatorPlugin[] plugins = new CalculatorPlugin[n];
        CalculatorResultAccess[] cra = new CalculatorResultAccess[n];

        for (int i = 0; i < n; i++) {
            // A plugin that ran without error is attached to the shared output so that the output
            // reads its results.
            if (results[i] instanceof CalculatorPlugin) {
                plugins[i] = (CalculatorPlugin)results[i];
                outputs[i].setPlugin(plugins[i]);
                cra[i] = outputs[i];
            } else {
    	        cra[i] = (CalculatorResultAccess)results[i];
                // A failure carries the plugin that raised it, so that instance is still returned
                // for reuse and attached to the output for headers and messages.
                if (cra[i].getThrowable() instanceof PluginExecutionException) {
                    PluginExecutionException e = (PluginExecutionException)cra[i].getThrowable();
                    plugins[i] = e.getPlugin();
                    if (outputs[i] != null) {
                        outputs[i].setPlugin(plugins[i]);
                    }
                }
            }
        }

        try {
            if (!outputInited) {
                initOutput(cra);
            }

            if (onlyPluginOutput) {
                outputOnlyPlugin(cra, target);
            } else if (sdfOutput) {
                outputSDF(cra, target);
            } else {
                outputMRV(cra, target);
            }
        } finally {
            // Detaching plugins after printing keeps the shared outputs from holding pooled
            // instances that another thread may reuse next. Single test mode keeps them, because
            // the same instances serve every molecule.
            for (int i = 0; i < n; i++) {
                if (outputs[i] != null) { //null for repeatable plugins
                    if (!singleTestMode) {
                        outputs[i].setPlugin(null);
                    }
                    outputs[i].setThrowable(null);
                }
            }
        }

        return plugins;
    }

    /**
     * Builds one table row: an optional ID, then one cell per plugin, joined by the separator. A
     * PluginException leaves its cell empty, e.g. "7\t\t2.31". Other errors abort unless -g is
     * set, in which case the cell reads "<plugin>:FAILED".
     */
    private void outputOnlyPlugin(CalculatorResultAccess[] cra, Molecule target) throws Exception {
	    String result = null;
	    StringBuffer s = new StringBuffer();
        if (displayID) {
            s.append(getMolID(target));
            s.append(separator);
        }
        try {
		    for (int i = 0; i < outputs.length; i++) {
                if (i > 0) {
                    s.append(separator);
                }
                try {
                    checkResult(cra[i]);

	                // An exporter exists here only when a plugin asked for a format. Result
	                // molecules without coordinates are cleaned first if the exporter supports it.
	                if (exporter != null) {
	                	boolean cleanable = exporter.isCleanable();
	        		    Molecule[] mols = cra[i].getResultMolecules(target);
	        		    if (mols != null) {
		                    for (Molecule mol : mols) {
			            		//clean only molecules without coordinates
			            		if (cleanable && mol.getDim() == 0) {
			            			mol.clean(2, null);
			            		}

			            	    try {
		            		        exporter.write(mol);
			            	    } catch (IOException e) {
			                        throw new PluginException(e);
			            	    }
	            		    }
	        		    }
	        	    }

	                result = cra[i].getResult(target);

		            outputRemarks(target, pluginNames[i], cra[i]);
                } catch (PluginException e) {
                    outputPluginError(target, pluginNames[i], e);
                    continue;
                } catch (Throwable e) {
		            outputError(target, pluginNames[i], e);
		            if (!ignoreError) {
        		        throw new ExecutionException(e);
		            } else {
        	            result = pluginNames[i] + ":FAILED";
                    }
		        }

                s.append(result);
		    }
	    } finally {
            //print the tab separated results
            if (s.length() > 0) {
		        os.println(new String(s));
            }
            //write to System.out every time
            if (pOut == null) {
            	os.flush();
		}
	    }
	}

    /**
     * Stores each plugin's result in the plugin's SDF tag. If the tag already has a value, the new
     * result is added on a new line, e.g. "1.2" becomes "1.2\n3.4". The molecule is then written
     * with the counter property removed.
     */
    private void outputSDF(CalculatorResultAccess[] cra, Molecule target) throws Exception {
	    String result = null;
	    for (int i = 0; i < outputs.length; i++) {
            try {
                checkResult(cra[i]);

	            result = cra[i].getResult(target);

                outputRemarks(target, pluginNames[i], cra[i]);
            } catch (PluginException e) {
                outputPluginError(target, pluginNames[i], e);
                continue;
            } catch (Throwable e) {
	            outputError(target, pluginNames[i], e);
	            if (!ignoreError) {
    		        throw new ExecutionException(e);
	            } else {
    	            result = "FAILED";
                }
	        }

	        String value = target.getProperty(tags[i]);
	        if (value == null) {
	            value = result;
	        } else {
	            value += "\n" + result;
	        }

	        target.setProperty(tags[i], value);
	    }

	    //clean only molecules without coordinates
	    if (target.getDim() == 0) {
	    	target.clean(2, null);
	    }

	    // The counter is saved before it is removed, so export errors can still name the
	    // molecule's position.
	    String molCountString = target.getProperty(MOLCOUNT_PROP);
	    target.setProperty(MOLCOUNT_PROP, null);
	    write(target, molCountString);
	}

    /**
     * Writes each plugin's result molecule. A missing result molecule is only recorded as a
     * warning, and PluginException failures are also only logged, so the remaining plugins still
     * run.
     */
    private void outputMRV(CalculatorResultAccess[] cra, Molecule target) throws Exception {
	    for (int i = 0; i < outputs.length; i++) {
            try {
                checkResult(cra[i]);

                Molecule rmol = cra[i].getResultMolecule(target);

                if (rmol != null) {
            		//clean only molecules without coordinates
            		if (rmol.getDim() == 0) {
            			rmol.clean(2, null);
            		}
                    exporter.write(rmol);
                } else {
                    errors.append(lineSep + getMolID(target) + "\t" + pluginNames[i] + ": " + "no result molecule available");
                }

                outputRemarks(target, pluginNames[i], cra[i]);
            } catch (PluginException e) {
                outputPluginError(target, pluginNames[i], e);
	        } catch (Throwable e) {
	            outputError(target, pluginNames[i], e);
	            if (!ignoreError) {
    		        throw new ExecutionException(e);
	            } // else: swallow the exception
	        }
	    }
	}

    /**
     * Rethrows any error stored in the result; a PluginExecutionException is unwrapped to its
     * cause so callers see the real exception type.
     */
    private static void checkResult(CalculatorResultAccess access) throws Throwable {
        Throwable e = access.getThrowable();
        if (e != null) {
            //a PluginExecutionException is unwrapped to its cause
            throw (e instanceof PluginExecutionException) ? e.getCause() : e;
        }
    }

    private void outputPluginError(Molecule target, String pluginName, PluginException e) {
        // The wrapped exception goes to stderr at once, while only the message is kept among the
        // warnings shown with -v.
        System.err.println(lineSep + getMolID(target) + "\t" + pluginName + ": " + e.getException());
        errors.append(lineSep + getMolID(target) + "\t" + pluginName + ": " + e.getMessage());
    }
    /**
     * Always prints the error and its stack trace; it adds a warning only with -g, because
     * otherwise the caller aborts the run.
     */
    private void outputError(Molecule target, String pluginName, Throwable e) throws Exception {
        String id = getMolID(target);
        System.err.println("Error at molecule: " + target.getProperty(MOLCOUNT_PROP) + " ID = " + id);
        System.err.println(e);
        e.printStackTrace();
        if (ignoreError) {
            errors.append(lineSep + id + "\t" + pluginName + ": " + e.getMessage());
        }
    }
    /**
     * Adds a warning when the result is not OK and another for any remark; both are printed at the
     * end only with -v.
     */
    private void outputRemarks(Molecule target, String pluginName, CalculatorResultAccess access) {
        String id = getMolID(target);
        if (!access.isOK()) {
            errors.append(lineSep + id + ":\t" + pluginName + ": " + access.getResultMessage());
        }
        String remark = access.getRemark();
        if (remark != null) {
            errors.append(lineSep + id + ":\t" + pluginName + ": " + remark);
        }
    }

    /**
     * Splits the arguments at each plugin name: everything before the first name is a general
     * option, and the arguments between one name and the next belong to the earlier plugin. For
     * example, with plugin names at indices 3 and 5 of 8 arguments, the general group is 0 to 2,
     * the first plugin gets index 4 and the second gets 6 and 7.
     */
    public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println(helptext + getAvailablePluginsHelpText(plugins) + examplestext);
			return;
		}

		CLQ clq = new CLQ(args, null);

		int[] p = getPluginNameIndices(args, plugins);
		final int n = p.length;

		if (n == 0) { //no plugin selected
		    // Without a plugin name, the arguments are parsed only for help or training. Anything
		    // else prints an error and the list of available calculations.
		    if (clq.lookup("-h", "--help", "", 1, false, false) != null) {
		        System.out.println(helptext + getAvailablePluginsHelpText(plugins) + examplestext);
		    } else if (clq.lookup("-T", "--generate-training-data", "", 1, false, false) != null) {
		        runTrainingDataGenerator(clq);
		        return;
            } else {
                System.err.println("Calculation name is not found.");
                System.err.println(getAvailablePluginsHelpText(plugins));
            }
		    return;
		}

	    String[] calcArgs = new String[p[0]];
        System.arraycopy(args, 0, calcArgs, 0, p[0]);

    	String[] pluginNames = new String[n];
    	String[][] pluginArgs = new String[n][];
    	for (int i = 0; i < n; i++) {
    		pluginNames[i] = args[p[i]].toLowerCase();

    		int len = (i < n - 1) ? p[i + 1] - p[i] - 1 : args.length - p[i] - 1;
    		pluginArgs[i] = new String[len];
    		System.arraycopy(args, p[i] + 1, pluginArgs[i], 0, len);
    	}

    	CLQ calcClq = new CLQ(calcArgs, null);

    	CLQ[] pluginClqs = new CLQ[n];
    	for (int i = 0; i < n; i++) {
		    pluginClqs[i] = new CLQ(pluginArgs[i], null);
    	    // Help for any plugin ends the program before anything is calculated.
    	    if (pluginClqs[i].lookup("-h", "--help", "", 1, false, false) != null) {
    	        PluginConfig pd = (PluginConfig)plugins.get(pluginNames[i]);
		        System.out.println(getPluginHelpText(pd));
		   	    return;
    	    }
    	}

    	Calculator calculator = new Calculator();

        try {
        	calculator.run(calcClq, pluginClqs, pluginNames);
		} catch (PluginException e) {
			System.err.println(e);
		}
	}


	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * Property holding the 1-based input counter that the molecule producer writes. It is removed
	 * from a molecule before that molecule is exported.
	 */
	private static final String MOLCOUNT_PROP = "_MOLCOUNT";

    private PluginConfig[] configs = null;
    private Properties[] params = null;

	/**
	 * Indexed like configs; a null slot marks a repeatable plugin whose work units own their
	 * outputs.
	 */
	private CalculatorPluginOutput[] outputs = null;

	private boolean onlyPluginOutput = true;
	private boolean sdfOutput = false;
	private boolean mrvOutput = false;

    private boolean displayID = true;
    private boolean displayHeader = true;

    private PrintStream os = null;
	private MolExporter exporter = null;
	/**
	 * Output format requested by at most one plugin's "format" parameter; used only in table mode.
	 */
	private String format = null;

	/**
	 * Warnings collected from every molecule and printed at the end of the run when -v is given.
	 */
	private StringBuffer errors = new StringBuffer();

	/**
	 * Non-null when -o was given; decides whether output is flushed per row and whether it is
	 * closed at the end.
	 */
	private CLQ.Parameter pOut = null;

	private boolean ignoreError = false;
	private boolean verbose = false;
	private String[] tags = null;
	private String separator = null;
	private String idTagOrFormat = null;

	private String[] pluginNames = null;

	/**
	 * Set by initOutput so the header and exporter are created only once.
	 */
	private boolean outputInited = false;
	private boolean singleTestMode = false;
}
