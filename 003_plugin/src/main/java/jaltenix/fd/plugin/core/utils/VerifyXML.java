/*
 * Checks an XML source against a W3C XML Schema source and returns how many errors the validator
 * reported. The schema is compiled first, and an unreadable schema becomes a FlexCheckedException
 * before any document is read. An anonymous ErrorHandler logs warnings without counting them and
 * counts recoverable errors, so validation carries on past them. It rethrows fatal errors, which
 * stops validation; the catch around validate adds that one as a further error. Any other SAX or
 * I/O failure during validation becomes a FlexCheckedException.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates an XML document against an XML schema.
 */
public class VerifyXML {

	private static final String CLZ_NAM = VerifyXML.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	private VerifyXML() {
	}

	/**
	 * Returns the number of errors found, 0 when the document is valid. Each error is logged; a
	 * document that is not well-formed counts as one error where parsing stops.
	 */
	public static int validateAgainstXSD(Source pXml, Source pXsd) throws FlexCheckedException {
		final String methodName = "validateAgainstXSD";
		LOG.logFinerEntering(methodName);

		// A one-element array, because the anonymous handler can only capture effectively final
		// locals yet must bump a count the method returns.
		final int[] errorCount = { 0 };
		Validator validator;
		try {
			Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(pXsd);
			validator = schema.newValidator();
		} catch (SAXException e) {
			throw new FlexCheckedException("FDPCO-00253", "Unable to read the XML schema", e);
		}

		validator.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(SAXParseException pException) {
				LOG.logWarning(methodName, "Line {0}: {1}", pException.getLineNumber(), pException.getMessage());
			}

			@Override
			public void error(SAXParseException pException) {
				LOG.logSevere(methodName, "Line {0}: {1}", pException.getLineNumber(), pException.getMessage());
				errorCount[0]++;
			}

			@Override
			public void fatalError(SAXParseException pException) throws SAXException {
				LOG.logSevere(methodName, "Line {0}: {1}", pException.getLineNumber(), pException.getMessage());
				// Rethrowing ends validation at this point, and the SAXParseException catch below
				// counts it. For example, two invalid elements followed by a malformed tag log
				// three lines and return 3.
				throw pException;
			}
		});

		try {
			validator.validate(pXml);
		} catch (SAXParseException e) {
			// Parsing stopped here.
			errorCount[0]++;
		} catch (SAXException | IOException e) {
			throw new FlexCheckedException("FDPCO-00253", "Unable to validate the XML", e);
		}

		LOG.logFinerExiting(methodName, errorCount[0]);
		return errorCount[0];
	}
}
