/*
 * Pairs a ResourceBundle with an explicitProperties flag, which the one-argument constructor sets
 * to false.
 */
package beldetia.marvin.uif.builder.impl.action;

import java.util.ResourceBundle;

public class BundleInfo {

    final public ResourceBundle bundle;

    final public boolean explicitProperties;

    public BundleInfo(ResourceBundle bundle) {
        this(bundle, false);
    }

    public BundleInfo(ResourceBundle bundle, boolean explicitProperties) {
        this.bundle = bundle;
        this.explicitProperties = explicitProperties;
    }
}
