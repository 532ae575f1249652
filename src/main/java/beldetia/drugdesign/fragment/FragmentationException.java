package beldetia.drugdesign.fragment;

/**
 * Error of building, connecting or reading fragments.
 */
public class FragmentationException extends Exception {

    public FragmentationException(String message) {
        super(message);
    }
}
