package z9.xml;

import z9.om.dev.types.CredReader;

/**
 * Stand-in for the platform's reference to a reader; gives a readable name for logs.
 */
public class CredReaderRef {
    private final CredReader credReader;

    public CredReaderRef(final CredReader credReader) {
        this.credReader = credReader;
    }

    @Override
    public String toString() {
        return "reader " + credReader.getName() + " (" + credReader.getUnid() + ")";
    }
}
