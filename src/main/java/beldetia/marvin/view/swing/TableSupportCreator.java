package beldetia.marvin.view.swing;

/**
 * Creates the table support of a viewer panel, for classes outside this
 * package.
 */
public final class TableSupportCreator {

    private TableSupportCreator() {
    }

    /**
     * Creates the table support of a panel.
     * @param vpan the panel
     * @return the table support
     */
    public static TableSupport create(ViewPanel vpan) {
        return new TableSupport(vpan);
    }
}
