package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;

/**
 * One change of a configuration (add, remove, modify, order, menu bar, popup, toolbar),
 * applied to a GUI registry.
 */
public interface ConfigurationEntry {

    void apply(GUIRegistry registry);
}
