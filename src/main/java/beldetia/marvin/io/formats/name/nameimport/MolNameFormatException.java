package beldetia.marvin.io.formats.name.nameimport;

/**
 * This class is the superclass of all classes representing
 * an format exception that occurred when parsing a molecule name
 */

public class MolNameFormatException extends  RuntimeException{
    /**
     * Unchecked, so parser code can throw it without declaring it; importName wraps it into
     * MolFormatException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a MolNameFormatException with null as its
     * error detail message.
     */
    public MolNameFormatException(){
    }
    
    /**
     * Constructs a MolNameFormatException with the specified
     * detail message.
     *
     * @param msg the error message
     */
    public MolNameFormatException(String msg){
        super(msg);
    }

    /**
     * exception for Lexer that use case-sensitive :)
     */
    public static class LexerException extends MolNameFormatException {
        private static final long serialVersionUID = -8308377212131678737L;

        public LexerException(String msg) {
            super(msg);
        }
    }
    
}
