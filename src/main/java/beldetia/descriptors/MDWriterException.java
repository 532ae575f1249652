/*
 * Checked exception for descriptor-writing failures, carrying a default or caller-supplied
 * message.
 */
package beldetia.descriptors;

public class MDWriterException
    extends Exception
{

    public MDWriterException()
    {
        super("An error occured in MolecularDescriptorWriter");
    }

    public MDWriterException(String msg)
    {
        super(msg);
    }
}
