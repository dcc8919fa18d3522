/*
 * Converts between JAXB-annotated objects and XML held in files or strings. Each call builds a new
 * JAXBContext for the class involved, so nothing is shared between calls. Reading goes through a
 * StAX reader with DTD and external entity support switched off. Every JAXB or stream failure
 * comes back as a FlexCheckedException, and the messages for reading failures name the target
 * class.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class FlexMarshaller 
{

	public static <T> T unMarshallFromFile(final Class<T> pClass, final File pFile) 
				throws FlexCheckedException
	{
		try
		{
			JAXBContext jaxbContext = JAXBContext.newInstance(pClass);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			XMLInputFactory xif = XMLInputFactory.newFactory();
			// These properties are set on the factory before it creates the reader, so the reader
			// is built with DTDs and external entities turned off.
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
					false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);

			// A Reader is passed in, so characters are decoded with the platform default charset,
			// not the encoding declared in the XML. Both readers are closed on every path.
			try (FileReader reader = new FileReader(pFile))
			{
				XMLStreamReader xsr = xif.createXMLStreamReader(reader);
				try
				{
					// The cast is unchecked, so a root element bound to another type shows up as a
					// ClassCastException at the caller rather than here.
					return (T) jaxbUnmarshaller.unmarshal(xsr);
				}
				finally
				{
					xsr.close();
				}
			}
		}
		catch (JAXBException e) 
		{
			throw new FlexCheckedException("The file ["
					+ pFile.getAbsolutePath() + "] was unable to be unMarshalled as a " + "["
					+ pClass + "]", e);
				
		} 
		catch (IOException | XMLStreamException e) 
		{
			// I/O and stream errors are wrapped without the file path, unlike JAXB failures.
			throw new FlexCheckedException(e);
		}
	}
	
	public static String marshallToString(final Object o) throws FlexCheckedException 
	{
		try 
		{
			JAXBContext jaxbContext = JAXBContext.newInstance(o.getClass());
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty("jaxb.schemaLocation", "");
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The marshaller writes UTF-8 by default, which matches the charset used to decode the
			// bytes below.
			PrintStream ps = new PrintStream(baos);
			jaxbMarshaller.marshal(o, ps);
			
			return new String(baos.toByteArray(), StandardCharsets.UTF_8);
		} 
		catch (JAXBException e) 
		{
			throw new FlexCheckedException(e);
		}
	}

	public static void marshallToFile(Object o, File f) throws FlexCheckedException
	{
		try 
		{
			JAXBContext jaxbContext = JAXBContext.newInstance(o.getClass());
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty("jaxb.schemaLocation", "");
			
			// Marshalling straight to the File lets JAXB open and close the output itself.
			jaxbMarshaller.marshal(o, f);
		} 
		catch (JAXBException e) 
		{
			throw new FlexCheckedException(e);
		}
	}

	
	public static <T> T unMarshallFromString(final Class<T> pClass, final String pXml) 
			throws FlexCheckedException
	{
		try
		{
			JAXBContext jaxbContext = JAXBContext.newInstance(pClass);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			XMLInputFactory xif = XMLInputFactory.newFactory();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
					false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);

			// Malformed XML can fail here or during unmarshal; both cases land in the same catch
			// and produce the same message.
			XMLStreamReader xsr = xif.createXMLStreamReader(new StringReader(
					pXml));

			return (T) jaxbUnmarshaller.unmarshal(xsr);
		}
		catch (JAXBException | XMLStreamException e) 
		{
			throw new FlexCheckedException("The XML string was " 
					+ "unable to be unMarshalled as a " + "["
					+ pClass + "]", e);
				
		} 
	}
	
}
