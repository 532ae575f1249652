/*
 * Checked exception the set reader throws, carrying only the failing step's message.
 */
package beldetia.reaction;

public class SynthesisSetReaderException extends Exception
{
    public SynthesisSetReaderException()
    {
        super();
    }
    
    public SynthesisSetReaderException(String mesg)
    {
        super(mesg);
    }
}
