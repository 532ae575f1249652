/*
 * Checked exception for a failed descriptor generation, carrying a default or given message.
 */
package beldetia.descriptors;

public class MDGeneratorException extends Exception {
	public MDGeneratorException() {
		super("Failed to generate a MolecularDescriptor");
	}
	public MDGeneratorException(String msg) {
		super(msg);
	}
}
