/*
 * Parameters for a scalar descriptor: the length is fixed at one, the internal size at one word
 * and the data buffer at five bytes. Configuration comes from an XML file or string. Its document
 * is checked against the ScalarDescriptorConfiguration version and, when fully processed, yields
 * the ScalarDescriptors element that getType reads.
 */
package beldetia.descriptors;

import beldetia.jchem.VersionInfo;

import java.io.File;

import org.dom4j.Element;

public class SDParameters extends MDParameters{

    /**
     * Set only when processDocument runs with all true; getType needs it.
     */
    private Element parameters=null;

    public SDParameters(){
        init();
        setLength(1);
    }

    public SDParameters(File configFile) throws MDParametersException{
        init();
        readFromXmlFile(configFile, false, true);
        initParameters();
    }

    public SDParameters(String XMLconfig) throws MDParametersException{
        init();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
    }

    public void fromString(String parameterString) throws MDParametersException{
      super.fromString(parameterString);
    }

    public void fromFile(File parameterFile) throws MDParametersException{
      super.fromFile(parameterFile);
    }

    public void setLength(int length) throws MDParametersException{
        // Any other length is rejected before the parent class stores it.
        if(length!=1){
            throw new MDParametersException("ScalarDescriptor length should "
                + " always be 1.");
        }
        super.setLength(length);
        initParameters();
    }

    public int getNumberOfMetrics(){
        return 1;
    }

    protected void init(){
        md=new ScalarDescriptor();
    }

    
    protected void readValues(boolean all) throws MDParametersException {
      // Reads no values from the document.
      ;
    }
    
    protected void initParameters(){
        super.initParameters();
        internalSize=1;
        // Four bytes for the single word plus one extra byte.
        data=new byte[internalSize*4+1];
    }

    protected void processDocument(boolean all) throws MDParametersException{
        super.checkDocumentVersion("ScalarDescriptorConfiguration", 
            VersionInfo.JCHEM_VERSION );
        if( all ){
            parameters = (Element)document.selectSingleNode(
                "//ScalarDescriptorConfiguration/ScalarDescriptors"
            );
            if(parameters==null) throw new MDParametersException(
                "Parameter configuration error. "
            );
        }
        super.processDocument(all);
    }
    public String getType(){
        // Returns the Name attribute of the first ScalarDescriptor child.
        return ((Element)parameters.selectSingleNode("ScalarDescriptor"))
            .attributeValue("Name");
    }

  }
