// Stand-in for the outside automation XML reader (plain, written from its callers).
package oracle.opatch.system.automation;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import oracle.opatch.system.automation.jaxb.ActionType;
import oracle.opatch.system.automation.jaxb.Automation;
import oracle.opatch.system.automation.jaxb.CommandAction;
import oracle.opatch.system.automation.jaxb.DeploymentSubType;
import oracle.opatch.system.automation.jaxb.DeploymentType;
import oracle.opatch.system.automation.jaxb.ManualAction;
import oracle.opatch.system.automation.jaxb.OpatchAction;
import oracle.opatch.system.automation.jaxb.Operation;
import oracle.opatch.system.automation.jaxb.Phase;
import oracle.opatch.system.automation.jaxb.PhaseType;
import oracle.opatch.system.automation.jaxb.Readme;
import oracle.opatch.system.automation.jaxb.ServiceStatus;
import oracle.opatch.system.automation.jaxb.SqlCommand;
import oracle.opatch.system.automation.jaxb.Step;
import oracle.opatch.system.automation.jaxb.Strategy;
import oracle.opatch.system.automation.jaxb.Text;

/**
 * Reads automation XML with the JDK DOM parser. With
 * validation on, missing required attributes, unknown enum values, unknown elements and steps
 * without exactly one action are refused; without it they are left null or ignored.
 */
public class AutomationHelper {
    private static final AutomationHelper INSTANCE = new AutomationHelper();

    public static AutomationHelper getInstance() {
        return INSTANCE;
    }

    public Automation readAutomation(InputStream in, boolean validate)
            throws IOException, AutomationXMLValidationException {
        return read(new InputSource(in), validate);
    }

    public Automation readAutomation(String xmlContent, boolean validate) throws AutomationXMLValidationException {
        try {
            return read(new InputSource(new StringReader(xmlContent)), validate);
        } catch (IOException e) {
            throw new AutomationXMLValidationException("Cannot read the automation XML: " + e.getMessage(), e);
        }
    }

    private Automation read(InputSource src, boolean validate) throws IOException, AutomationXMLValidationException {
        Element root;
        try {
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler()); // fatal errors throw, nothing is printed
            root = b.parse(src).getDocumentElement();
        } catch (SAXException | ParserConfigurationException e) {
            throw new AutomationXMLValidationException("The automation XML cannot be parsed: " + e.getMessage(), e);
        }
        check(validate, root.getTagName().equals("automation"), "the root element is <" + root.getTagName() + ">, not <automation>");
        Automation a = new Automation();
        a.setVersion(attr(root, "version", validate));
        check(validate, a.getVersion() == null || a.getVersion().matches("\\d+(\\.\\d+)*"),
                "<automation> version '" + a.getVersion() + "' is not a dotted number");
        a.setDeploymentType(en(root, "deploymentType", DeploymentType.class, true, validate));
        a.setDeploymentSubType(en(root, "deploymentSubType", DeploymentSubType.class, false, validate));
        a.setOperation(en(root, "operation", Operation.class, true, validate));
        a.setStrategy(en(root, "strategy", Strategy.class, true, validate));
        a.setBundleFile(opt(root, "bundleFile"));
        for (Element pe : kids(root, validate, "phase")) {
            Phase p = new Phase();
            p.setPhaseType(en(pe, "type", PhaseType.class, true, validate));
            p.setServiceStatus(en(pe, "serviceStatus", ServiceStatus.class, false, validate));
            for (Element se : kids(pe, validate, "readme", "step")) {
                if (se.getTagName().equals("readme")) {
                    p.setReadme(readme(se, validate));
                } else {
                    p.getStep().add(step(se, validate));
                }
            }
            a.getPhase().add(p);
        }
        check(validate, !a.getPhase().isEmpty(), "<automation> has no <phase>");
        return a;
    }

    private Step step(Element se, boolean validate) throws AutomationXMLValidationException {
        Step s = new Step();
        s.setTarget(attr(se, "target", validate));
        s.setHomeType(opt(se, "homeType"));
        s.setUser(attr(se, "user", validate));
        check(validate, "root".equals(s.getUser()) || "owner".equals(s.getUser()),
                "<step> user '" + s.getUser() + "' is neither 'root' nor 'owner'");
        int actions = 0;
        for (Element e : kids(se, validate, "readme", "opatchAction", "commandAction", "manualAction", "sqlCommand")) {
            if (e.getTagName().equals("readme")) {
                s.setReadme(readme(e, validate));
            } else {
                s.setAction(action(e, validate));
                actions++;
            }
        }
        check(validate, actions == 1, "<step target='" + s.getTarget() + "'> has " + actions + " actions instead of one");
        return s;
    }

    private ActionType action(Element e, boolean validate) throws AutomationXMLValidationException {
        ActionType a;
        switch (e.getTagName()) {
        case "opatchAction":
            OpatchAction oa = new OpatchAction();
            for (Element pe : kids(e, validate, "parameter")) {
                OpatchAction.Parameter p = new OpatchAction.Parameter();
                p.setName(attr(pe, "name", validate));
                p.setValue(opt(pe, "value"));
                oa.getParameter().add(p);
            }
            a = oa;
            break;
        case "commandAction":
            CommandAction ca = new CommandAction();
            for (Element c : kids(e, validate, "command")) {
                ca.getCommand().add(c.getTextContent().trim());
            }
            check(validate, !ca.getCommand().isEmpty(), "<commandAction> has no <command>");
            a = ca;
            break;
        case "manualAction":
            kids(e, validate);
            a = new ManualAction();
            break;
        default:
            SqlCommand sc = new SqlCommand();
            for (Element c : kids(e, validate, "sql", "errorHandling")) {
                if (c.getTagName().equals("sql")) {
                    sc.setSql(c.getTextContent().trim());
                } else {
                    SqlCommand.ErrorHandling eh = new SqlCommand.ErrorHandling();
                    for (Element fe : kids(c, validate, "fatalError")) {
                        SqlCommand.ErrorHandling.FatalError f = new SqlCommand.ErrorHandling.FatalError();
                        for (Element m : kids(fe, validate, "message")) {
                            f.setMessage(text(m));
                        }
                        eh.getFatalError().add(f);
                    }
                    sc.setErrorHandling(eh);
                }
            }
            check(validate, sc.getSql() != null, "<sqlCommand> has no <sql>");
            a = sc;
        }
        a.setType(attr(e, "type", validate));
        return a;
    }

    private Readme readme(Element re, boolean validate) throws AutomationXMLValidationException {
        Readme r = new Readme();
        for (Element e : kids(re, validate, "title", "message", "troubleshoot")) {
            switch (e.getTagName()) {
            case "title": r.setTitle(text(e)); break;
            case "message": r.setMessage(text(e)); break;
            default: r.setTroubleshoot(text(e));
            }
        }
        return r;
    }

    private static Text text(Element e) {
        Text t = new Text();
        t.setPropertyKey(opt(e, "propertyKey"));
        String s = e.getTextContent().trim();
        t.setValue(s.isEmpty() ? null : s);
        return t;
    }

    /** Child elements of e; when validating, a child not named in allowed is refused (else skipped). */
    private static List<Element> kids(Element e, boolean validate, String... allowed) throws AutomationXMLValidationException {
        List<Element> res = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element c = (Element) n;
                if (List.of(allowed).contains(c.getTagName())) {
                    res.add(c);
                } else {
                    check(validate, false, "unexpected element <" + c.getTagName() + "> in <" + e.getTagName() + ">");
                }
            }
        }
        return res;
    }

    private static String opt(Element e, String name) {
        String s = e.getAttribute(name).trim();
        return s.isEmpty() ? null : s;
    }

    private static String attr(Element e, String name, boolean validate) throws AutomationXMLValidationException {
        String s = opt(e, name);
        check(validate, s != null, "<" + e.getTagName() + "> has no '" + name + "' attribute");
        return s;
    }

    /** An enum attribute: the constant name, except Operation, which is written as its value(). */
    private static <E extends Enum<E>> E en(Element e, String name, Class<E> type, boolean required, boolean validate)
            throws AutomationXMLValidationException {
        String s = required ? attr(e, name, validate) : opt(e, name);
        if (s == null) {
            return null;
        }
        try {
            return type == Operation.class ? type.cast(Operation.fromValue(s)) : Enum.valueOf(type, s);
        } catch (IllegalArgumentException x) {
            check(validate, false, "<" + e.getTagName() + "> " + name + " '" + s + "' is not a known " + type.getSimpleName());
            return null;
        }
    }

    private static void check(boolean validate, boolean ok, String problem) throws AutomationXMLValidationException {
        if (validate && !ok) {
            throw new AutomationXMLValidationException("Invalid automation XML: " + problem);
        }
    }
}
