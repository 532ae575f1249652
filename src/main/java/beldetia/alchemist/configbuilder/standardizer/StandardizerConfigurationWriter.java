/*
 * Builds the standardizer configuration as an XML document and writes it pretty-printed to the
 * stream given to the constructor. A root StandardizerConfiguration element holds one Actions
 * element. Each config element appends its own child there through store, so the order of the
 * array is the order of actions in the output.
 */
package beldetia.alchemist.configbuilder.standardizer;

import beldetia.alchemist.configbuilder.AbstractConfigurationWriter;
import beldetia.alchemist.configbuilder.ConfigElement;

import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.dom.DOMDocument;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class StandardizerConfigurationWriter extends AbstractConfigurationWriter
{
    public StandardizerConfigurationWriter(OutputStream outStream)
    {
        super(outStream);
    }

    @Override
    public void writeConfiguration(ConfigElement[] configElements) throws IOException
    {
        XMLWriter writer = new XMLWriter(outputStream, OutputFormat.createPrettyPrint());

        Document doc = new DOMDocument();
        doc.addComment("This file is created with BeldeTia's Configuration Builder");
        doc.addComment("This is a configuration file for BeldeTia's Standardizer");
        Element global = doc.addElement("StandardizerConfiguration");
        Element actions = global.addElement("Actions");

        // An empty array yields an empty Actions element.
        for (int i = 0; i < configElements.length; i++)
        {
            configElements[i].store(actions);
        }

        writer.write(doc);
        writer.close();
        outputStream.flush();
    }
}
