/*
 * Checked exception the set writer throws, carrying only a message, not the underlying cause.
 */
package beldetia.reaction;

public class SynthesisSetWriterException extends Exception
{
    public SynthesisSetWriterException()
    {
        super();
    }
    
    public SynthesisSetWriterException(String mesg)
    {
        super(mesg);
    }
}
