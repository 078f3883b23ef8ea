// Stand-in for the outside bundle.xml reader (plain, written from its callers).
package model.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads bundle.xml: {@code <bundle id= [platform=] [type="engineered" minOPlanVersion=]>} holding
 * {@code <subpatch location=>} elements, each with {@code <target type=>} elements.
 */
public class BundleXmlHelper {

    /**
     * @return the {@code bundle} root element
     * @throws BundleXmlException the content is not well-formed XML
     * @throws BundleValidationException the content is XML but not a valid bundle
     */
    public Element readBundle(String content) throws BundleXmlException, BundleValidationException {
        Element root;
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler());
            root = db.parse(new InputSource(new StringReader(content))).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new BundleXmlException("Cannot parse the bundle xml: " + e.getMessage(), e);
        }
        if (!root.getTagName().equals("bundle") || root.getAttribute("id").isEmpty()) {
            throw new BundleValidationException("The bundle xml needs a <bundle> root element with an id.");
        }
        if (root.getAttribute("type").equals("engineered") && root.getAttribute("minOPlanVersion").isEmpty()) {
            throw new BundleValidationException("The engineered-system bundle xml has no minOPlanVersion.");
        }
        NodeList subs = root.getElementsByTagName("subpatch");
        for (int i = 0; i < subs.getLength(); i++) {
            if (((Element) subs.item(i)).getAttribute("location").isEmpty()) {
                throw new BundleValidationException("A <subpatch> of the bundle xml has no location.");
            }
        }
        return root;
    }
}
