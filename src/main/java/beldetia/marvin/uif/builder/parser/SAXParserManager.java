package beldetia.marvin.uif.builder.parser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Hands out namespace aware SAX parsers and keeps the released ones for reuse.
 */
final class SAXParserManager {

    private static final SAXParserManager INSTANCE = new SAXParserManager();

    private final SAXParserFactory factory;

    private final List pool;

    private SAXParserManager() {
        factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        pool = new ArrayList(2);
    }

    static SAXParserManager getInstance() {
        return INSTANCE;
    }

    synchronized SAXParser createParser() throws SAXException {
        if (!pool.isEmpty()) {
            return (SAXParser) pool.remove(pool.size() - 1);
        }
        try {
            return factory.newSAXParser();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    synchronized void releaseParser(SAXParser parser) {
        parser.reset();
        pool.add(parser);
    }
}
