/*
 * Converts JAXB-annotated objects to XML text and back. marshal builds a new JAXBContext from the
 * object's runtime class on each call. It writes formatted output in the requested charset, which
 * defaults to utf-8. Every unmarshal overload ends in the String variant, which parses through a
 * StAX reader with DTD and external entity support switched off. Unmarshal failures are printed
 * and yield null, while marshal failures are rethrown unchecked.
 */
package com.norletra.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;

public class BeanXmlUtil {
	/**
	 * 
	 * 解析对象，转换为xml
	 * 
	 * @param element
	 * @return
	 */

	public static <T> String marshal(T element) {
		return marshal(element, null);
	}

	public static <T> String marshal(T element, String charset) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			JAXBContext jc = JAXBContext.newInstance(element.getClass());
			Marshaller marshaller = jc.createMarshaller();
			// The same charset serves as the declared XML encoding and decodes the bytes below, so
			// the returned string and its prolog agree.
			charset = charset != null ? charset : "utf-8";
			marshaller.setProperty("jaxb.encoding", charset);
			marshaller.setProperty("jaxb.formatted.output", true);
			marshaller.marshal(element, os);
			return os.toString(charset);
		} catch (Exception e) {
			// Any failure, including a null element reaching getClass, surfaces as a
			// RuntimeException wrapping the cause.
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(os);
		}
	}

    /**
     *
     * xml反解析
     *
     * @param c
     * @param xml
     * @return
     */

    public static <T> T unmarshal(Class<T> c, String xml) {
        try {

            JAXBContext context = JAXBContext.newInstance(c);

            Unmarshaller unmarshal = context.createUnmarshaller();

            // 禁用外部实体和DTD
            XMLInputFactory xif = XMLInputFactory.newInstance();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader xsr = xif.createXMLStreamReader(new StringReader(xml));

            // The cast is unchecked, and callers get null instead of an exception whenever parsing
            // or binding fails.
            return (T) unmarshal.unmarshal(xsr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * xml反解析
     *
     * @param is xml文件流
     * @param c
     * @param charset
     * @return
     */
    public static <T> T unmarshal(Class<T> c, InputStream is, String charset) {
        try {
            // The whole stream is read into memory as text in the given charset before parsing, so
            // the encoding named in the XML prolog does not decode the bytes.
            String str = IOUtils.toString(is, charset);
            return unmarshal(c, str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	public static <T> T unmarshal(Class<T> c, InputStream is) throws JAXBException {
		return unmarshal(c, is, "utf-8");
	}

}
