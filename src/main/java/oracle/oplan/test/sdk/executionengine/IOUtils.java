/*
 * Serializes an ExecutionPlan to indented XML text and rebuilds one from an XML file, using static
 * methods and no shared state. Writing descends plan, phases, steps and commands; each converter
 * returns a fragment that its caller appends between its own start and end tags, and formatXML
 * then reparses the whole string to indent it. Reading parses the file into a DOM and rebuilds the
 * same nesting with getElementsByTagName. Null statuses are written as empty attributes and empty
 * ones are read back as null, so they survive the round trip.
 */
package oracle.oplan.test.sdk.executionengine;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import model.common.Host;

import oracle.oplan.sdk.exec.api.ExecutionPhase;
import oracle.oplan.sdk.exec.api.ExecutionPlan;
import oracle.oplan.sdk.exec.api.ExecutionStep;
import oracle.oplan.sdk.exec.api.Target;
import oracle.oplan.sdk.exec.api.User;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IOUtils {
  public IOUtils() {
  }


  /**
   * Writes the plan element with its targets and status, appends each phase's fragment in list
   * order, closes the element and indents the whole text. For example, targets "h1" and "h2" give
   * applyTarget="h1,h2", and no targets give applyTarget="".
   */
  public static String convertPlanToXML(ExecutionPlan plan) {
    MessageFormat PLAN_XML =
      new MessageFormat("<ExecutionPlan xmlns=\"http://oracle.com/schema/opatch/ExecutionPlan\" applyTarget=\"{0}\" status=\"{1}\">");
    List<Target> targets = plan.getApplyTarget();
    StringBuffer applyTarget = new StringBuffer();
    for (int i = 0; i < targets.size(); i++) {
      Target target = targets.get(i);
      applyTarget.append(target.getValue());
      // The comma goes only between values, never after the last one.
      if (i != (targets.size() - 1)) {
        applyTarget.append(",");
      }
    }
    // A status not yet set is written as "" and read back as null.
    String status = plan.getStatus() == null ? "" : plan.getStatus();
    String planxml = PLAN_XML.format(new String[] {
                                       applyTarget.toString(),
                                       status
      });
    StringBuffer xml = new StringBuffer();
    xml.append(planxml);
    List<ExecutionPhase> phases = plan.getExecutionPhase();
    StringBuffer phaseList = new StringBuffer();
    for (ExecutionPhase phase : phases) {
      phaseList.append(convertPhaseToXML(phase));
    }
    xml.append(phaseList.toString());
    xml.append("</ExecutionPlan>");
    return formatXML(xml.toString());
  }

  private static String convertPhaseToXML(ExecutionPhase phase) {
    MessageFormat PHASE_XML =
      new MessageFormat("<ExecutionPhase phaseType=\"{0}\" status=\"{1}\">");
    String status = phase.getStatus() == null ? "" : phase.getStatus();
    ExecutionPhase.PhaseType phaseType = phase.getPhaseType();
    // A phase with no type is written as PATCH, so it reads back as PATCH rather than null.
    String phaseTypestr = ExecutionPhase.PhaseType.PATCH.toString();
    if (phaseType != null) {
      phaseTypestr = phaseType.toString();
    }
    String phaseXML = PHASE_XML.format(new String[] { phaseTypestr, status });
    StringBuffer xml = new StringBuffer();
    xml.append(phaseXML);
    List<ExecutionStep> steps = phase.getExecutionStep();
    StringBuffer stepList = new StringBuffer();
    for (ExecutionStep step : steps) {
      stepList.append(convertStepToXML(step));
    }
    xml.append(stepList.toString());
    xml.append("</ExecutionPhase>");
    return xml.toString();
  }

  private static String convertStepToXML(ExecutionStep step) {
    MessageFormat STEP_XML =
      new MessageFormat("<ExecutionStep user=\"{0}\" host=\"{1}\" status=\"{2}\">");
    // The step's user and host must be set; a null one throws NullPointerException here.
    String user = step.getUser().getValue();
    String host = step.getHost().getHostName();
    String status = step.getStatus() == null ? "" : step.getStatus();
    String stepXML = STEP_XML.format(new String[] { user, host, status });
    StringBuffer xml = new StringBuffer();
    xml.append(stepXML);
    List<ExecutionStep.Command> commands = step.getCommand();
    StringBuffer commandList = new StringBuffer();
    for (ExecutionStep.Command command : commands) {
      commandList.append(convertCommandToXML(command));
    }
    xml.append(commandList.toString());
    xml.append("</ExecutionStep>");
    return xml.toString();
  }

  private static String convertCommandToXML(ExecutionStep.Command command) {
    MessageFormat COMMAND_XML =
      new MessageFormat("<Command type=\"{0}\" value=\"{1}\"/>");
    // The type is written with toString and read back with CommandType.valueOf, so the two must
    // give the same text.
    String type = command.getType().toString();
    // The value is escaped with replace so quotes, ampersands and angle brackets keep the
    // attribute well formed; the parser decodes them again on read.
    String value = replace(command.getValue());
    return COMMAND_XML.format(new String[] { type, value });
  }

  /**
   * Returns a plan with no targets, status or phases when the root element is not named
   * ExecutionPlan in any letter case; parse failures come from getDocument as RuntimeException.
   */
  public static ExecutionPlan readExecutionPlan(File planStatusFile) {
    ExecutionPlan plan = new ExecutionPlan();
    Document doc = getDocument(planStatusFile);
    Element executionPlan = doc.getDocumentElement();
    if ("ExecutionPlan".equalsIgnoreCase(executionPlan.getNodeName())) {
      String applyTarget = executionPlan.getAttribute("applyTarget");
      String status = executionPlan.getAttribute("status");
      // An empty applyTarget, written for a plan with no targets, reads back as no targets.
      String[] targetList = applyTarget.isEmpty() ? new String[0] : applyTarget.split(",");
      for (int i = 0; i < targetList.length; i++) {
        String target = targetList[i];
        plan.getApplyTarget().add(new Target(target));
      }
      plan.setStatus(status.isEmpty() ? null : status);
      List<ExecutionPhase> executionPhases = plan.getExecutionPhase();
      // getElementsByTagName searches all descendants in document order, so phases come back in
      // the order they were written.
      NodeList pList = executionPlan.getElementsByTagName("ExecutionPhase");
      for (int j = 0; j < pList.getLength(); j++) {
        Element phaseElement = (Element)pList.item(j);
        // getAttribute gives "" for a missing attribute, and PhaseType.valueOf throws
        // IllegalArgumentException for any text that is not a constant name, so each phase needs a
        // valid phaseType.
        String phaseType = phaseElement.getAttribute("phaseType");
        String phaseStatus = phaseElement.getAttribute("status");
        ExecutionPhase phase = new ExecutionPhase();
        phase.setStatus(phaseStatus.isEmpty() ? null : phaseStatus);
        if (phaseType != null) {
          phase.setPhaseType(ExecutionPhase.PhaseType.valueOf(phaseType));
        }
        phase.getExecutionStep().addAll(getStepsFromPhaseElement(phaseElement));
        executionPhases.add(phase);
      }
    }
    return plan;
  }

  private static Document getDocument(File xmlFile) {
    Document doc = null;
    try {
      DocumentBuilderFactory factory =
        DocumentBuilderFactory.newInstance();
      // Coalescing folds CDATA sections into the adjacent text nodes.
      factory.setCoalescing(true);
      // Keep external entities and DTDs from being resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setXIncludeAware(false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder parser = factory.newDocumentBuilder();
      doc = parser.parse(xmlFile);
      doc.normalize();
      return doc;
    } catch (ParserConfigurationException e1) {
      // Each failure is printed and rethrown unchecked, with the file name in the message.
      e1.printStackTrace();
      throw new RuntimeException("Exception while read xml file." + xmlFile,
                                 e1);
    } catch (SAXException e) {
      e.printStackTrace();
      throw new RuntimeException("Exception while read xml file." + xmlFile,
                                 e);
    } catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException("Exception while read xml file." + xmlFile,
                                 e);
    }

  }

  /**
   * Builds one step for each ExecutionStep element below the phase, in document order.
   */
  private static List<ExecutionStep> getStepsFromPhaseElement(Element phaseElement) {
    NodeList stepList = phaseElement.getElementsByTagName("ExecutionStep");
    List<ExecutionStep> steps = new ArrayList<ExecutionStep>();
    for (int k = 0; k < stepList.getLength(); k++) {
      Element stepElement = (Element)stepList.item(k);
      String stepUser = stepElement.getAttribute("user");
      String stepStatus = stepElement.getAttribute("status");
      String stepHostName = stepElement.getAttribute("host");
      ExecutionStep step = new ExecutionStep();
      step.setStatus(stepStatus.isEmpty() ? null : stepStatus);
      step.setUser(new User(stepUser));
      // The single host attribute fills the host name, name and node name alike, because only the
      // host name is written.
      Host host = new Host();
      host.setHostName(stepHostName);
      host.setName(stepHostName);
      host.setNodeName(stepHostName);
      step.setHost(host);
      step.getCommand().addAll(getCommandsFromStepElement(stepElement));
      steps.add(step);

    }
    return steps;
  }

  private static List<ExecutionStep.Command> getCommandsFromStepElement(Element stepElement) {
    NodeList commandList = stepElement.getElementsByTagName("Command");
    List<ExecutionStep.Command> commands = new ArrayList<ExecutionStep.Command>();
    for (int m = 0; m < commandList.getLength(); m++) {
      Element commandElement = (Element)commandList.item(m);
      // The command type must match a CommandType constant, or valueOf throws
      // IllegalArgumentException.
      String commandType = commandElement.getAttribute("type");
      String commandvalue = commandElement.getAttribute("value");
      ExecutionStep.Command command =
        new ExecutionStep.Command(commandvalue,
                                  ExecutionStep.Command.CommandType.valueOf(commandType));
      commands.add(command);
    }
    return commands;
  }

  /**
   * Escapes the five XML special characters. "&" goes first so the entities added after it are not
   * escaped again; "a<b" becomes "a&lt;b". A null input throws NullPointerException.
   */
  public static String replace(String attr) {
    String result = attr;
    result = result.replace("&", "&amp;");
    // replaceAll takes a regex, but "<" has no special meaning there, so it works like replace.
    result = result.replaceAll("<", "&lt;");
    result = result.replace(">", "&gt;");
    result = result.replace("'", "&apos;");
    result = result.replace("\"", "&quot;");
    return result;
  }

  /**
   * Parses the built string and writes it back through an identity transformer with indenting on;
   * any failure, such as malformed input, is rethrown as RuntimeException.
   */
  protected static String formatXML(String inputXML) {
    try {
      Source xmlInput = new StreamSource(new StringReader(inputXML));
      StringWriter stringWriter = new StringWriter();
      StreamResult xmlOutput = new StreamResult(stringWriter);
      TransformerFactory transformerFactory =
        TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(xmlInput, xmlOutput);
      return xmlOutput.getWriter().toString();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
