package oracle.oplan.core.readme;

/**
 * Shapes free text (troubleshooting notes and the like) for one output format. This base form is
 * for plain text and leaves the text as it is.
 */
public class ReadmeDecorator {

    /** Returns the text with its line breaks in the form of this output. Null passes through. */
    public String lines(String text) {
        return text;
    }

    /** HTML output: line breaks become {@code <br/>}. */
    public static class HTMLReadmeDecorator extends ReadmeDecorator {
        @Override
        public String lines(String text) {
            return text == null ? null : text.replace("\n", "<br/>");
        }
    }
}
