package beldetia.marvin.modelling.md;

/**
 * Writer of an xtc trajectory (see XtcImport for the format).
 */
class XtcExport {
}
