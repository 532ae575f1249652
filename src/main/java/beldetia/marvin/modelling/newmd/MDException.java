package beldetia.marvin.modelling.newmd;

/**
 * Exception class for molecular dynamics methods.
 *
 */
public class MDException extends Exception {

    /**
     * Fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = -1849639401608259009L;

    /**
     * Package-private constructors, so only classes in this package can create the exception.
     */
    MDException() {super();}
    MDException(String msg) {
        super(msg);
    }

}
