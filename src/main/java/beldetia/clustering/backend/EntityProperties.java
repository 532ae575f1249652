/*
 * Property values of one entity, looked up by descriptor, name or type and index.
 */
package beldetia.clustering.backend;

public interface EntityProperties extends Iterable<EPropValue> {

    EPropValue getProperty(EPropDesc desc);

    EPropValue getProperty(String name);

    EPropValue getProperty(PropertyTypes pt, int defIDX);

    StoreProperties getMetaProperties();
}
