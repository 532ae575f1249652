package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.builder.impl.config.Configuration;
import beldetia.marvin.uif.builder.parser.ObjectParser;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.module.support.DefaultGUIRegistry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Utility class for loading and registering different configuration objects.
 * 
 */
public class ConfigurationRegistry {
    /**
     * The instance of the registry.
     */
    private static final ConfigurationRegistry INSTANCE = 
        new ConfigurationRegistry();
    /**
     * The <code>DefaultModuleConfiguration</code> registry used for caching 
     * configuration objects.
     */
    private Map moduleConfigurations;
    /**
     * The <code>Configuration</code> registry used for caching GUI definition 
     * objects.
     */
    private Map configurations;
    
    /**
     * Returns the shared <code>ConfigurationRegistry</code> instance.
     * 
     * @return a <code>ConfigurationRegistry</code> instance
     */
    public static ConfigurationRegistry getInstance() {
        return INSTANCE;
    }


    /**
     * Creates a new <code>ConfigurationRegistry</code> instance.
     */
    ConfigurationRegistry() {
        moduleConfigurations = new HashMap();
        configurations = new HashMap();
    }
    
    /**
     * Instantiates a <code>DefaultModuleConfiguration</code> object with the 
     * resource located in the given classloader.
     * 
     * @param classLoader the classloader used for loading the resource
     * @param resource the resource name
     * @return a non-initialized configuration instance
     * @throws ConfigurationException
     */
    private synchronized ModuleConfiguration getConfigurationImpl(
            ClassLoader classLoader, String resource) 
            throws ConfigurationException {
        // The cache is keyed by the resolved resource name only, so one name asked for through two
        // class loaders yields whichever was loaded first. Synchronization keeps two callers from
        // both parsing and storing the same resource.
        DefaultModuleConfiguration result = (DefaultModuleConfiguration) 
            moduleConfigurations.get(resource);
        if (result == null) {
            InputStream is = (classLoader != null)
                ? classLoader.getResourceAsStream(resource)
                : ClassLoader.getSystemResourceAsStream(resource);
            // A missing resource gives null instead of an exception; callers must check for it.
            if (is == null) {
                return null;
            }
            result = new DefaultModuleConfiguration();
            // The directory part of the resource is the base for relative include paths, e.g.
            // "a/b/gui.xml" gives "a/b".
            result.setPath(getPath(resource));
            result.load(is);
            moduleConfigurations.put(resource, result);
        }
        // Callers always get a clone of the cached object. The cached instance only ever receives
        // load() and never initialization, so each clone still accepts load() and addConfigurer()
        // calls.
        return (ModuleConfiguration) result.clone();
    }
    
    /**
     * Creates a <code>ModuleConfiguration</code> implementation with the loaded
     * resource. The source of the resource is the given class.
     * 
     * @param clazz the class which classloader will be used for loading
     * @param resource the resource name
     * @return a non-initialized configuration instance
     * @throws ConfigurationException
     */
    public ModuleConfiguration getConfiguration(Class clazz, String resource)
            throws ConfigurationException {
        // A null class means the system class loader and no package prefix.
        return getConfigurationImpl(
                (clazz != null) ? clazz.getClassLoader() : null,
                resolveName(clazz, resource));
    }
    
    /**
     * Creates a <code>ModuleConfiguration</code> implementation with the loaded
     * resource.
     * 
     * @param resource the resource name
     * @return a non-initialized configuration instance
     * @throws ConfigurationException
     */
    public ModuleConfiguration getConfiguration(String resource)
            throws ConfigurationException {
        return getConfiguration(null, resource);
    }
    
    /**
     * Loads a <code>Configuration</code> with the given resource using the
     * given source classloader.
     * 
     * @param classLoader a classloader
     * @param resource the name of the resource
     * @return the loaded configuration
     * @throws ConfigurationException
     */
    private synchronized Configuration getActionUIImpl(ClassLoader classLoader, 
                String resource) throws ConfigurationException {
        // Parsed Configuration objects are cached by resolved name and each caller gets
        // result.clone(), the same scheme as getConfigurationImpl.
        Configuration result = (Configuration) configurations.get(resource);
        if (result == null) {
            InputStream is = (classLoader != null)
                ? classLoader.getResourceAsStream(resource)
                : ClassLoader.getSystemResourceAsStream(resource);
            if (is == null) {
                return null;
            }
            try {
                result = (Configuration) ObjectParser
                    .parse(new BufferedInputStream(is), null);
                configurations.put(resource, result);
            } catch (SAXException e) {
                throw new ConfigurationException(e);
            } catch (IOException e) {
                throw new ConfigurationException(e);
            }
        }
        return (Configuration) result.clone();
    }
    
    /**
     * Returns a <code>GUIRegistry</code> built using the given resource loaded
     * with the given source class.
     * 
     * @param clazz the source class for loading the resource
     * @param resource the resource name
     * @return an initialized <code>GUIRegistry</code>
     * @throws ConfigurationException
     */
    public GUIRegistry getRegistry(Class clazz, String resource) 
            throws ConfigurationException {
        Configuration config = getActionUI(clazz, resource);
        GUIRegistry result = new DefaultGUIRegistry(config.getID());
        config.configure(result);
        return result;
    }
    
    /**
     * Loads a <code>Configuration</code> instance with the given source class
     * and resource name.
     * 
     * @param clazz the source class
     * @param resource the resource name
     * @return the configuration object loaded
     * @throws ConfigurationException
     */
    Configuration getActionUI(Class clazz, String resource) 
            throws ConfigurationException {
        return getActionUIImpl((clazz != null) ? clazz.getClassLoader() : null,
                resolveName(clazz, resource));
    }
    
    /**
     * Loads a <code>Configuration</code> instance with the given resource name.
     * 
     * @param resource the resource name
     * @return the configuration object loaded
     * @throws ConfigurationException
     */
    Configuration getActionUI(String resource) throws ConfigurationException {
        return getActionUI(null, resource);
    }
    
    /**
     * Returns the part before the last '/', or the whole name when there is none: "a/b/c.xml"
     * gives "a/b".
     */
    private static String getPath(String name) {
        int i = name.lastIndexOf('/');
        if (i == -1) {
            return name;
        }
        return name.substring(0, i);
    }
    
    /**
     * Turns a name relative to the class's package into a class-loader resource name. For class
     * beldetia.x.Foo, "gui.xml" becomes "beldetia/x/gui.xml" and "/y/gui.xml" becomes "y/gui.xml".
     * A null name or null class leaves the name unchanged.
     */
    private static String resolveName(Class clazz, String name) {
        if ((name != null) && (clazz != null)) {
            if (!name.startsWith("/")) {
                Class c = clazz;
                // Array classes resolve against the package of their element type.
                while (c.isArray()) { 
                    c = c.getComponentType(); 
                }
                String baseName = c.getName();
                int index = baseName.lastIndexOf('.');
                // A class in the default package adds no prefix.
                if (index != -1) {
                    name = baseName.substring(0, index).replace('.', '/') 
                        + "/" + name;
                }
            } else {
                name = name.substring(1);
            }
        }
        return name;
    }   
}
