/*
 * Builds an element tree, writes it as an XML document, and finds the elements again by name in
 * that text, checking attribute values.
 */
package se.dradedex.tags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Settings and accounts are saved as XML with Element and XMLDocument, and read back with
 * Elements.
 */
public class ElementsTest {

	@Test
	public void savedXmlReadsBackWithItsAttributes() throws Exception {
		Element sharing = new Element("sharing");
		// Attributes are read back as text, so the int 8080 comes back as "8080".
		sharing.setAttribute("port", 8080);
		Element share = new Element("share");
		// The backslash and double quotes must survive being escaped in the document and unescaped
		// on reading.
		share.setAttribute("localPath", "C:\\Photos \"best\"");
		share.setAttribute("active", true);
		sharing.addContentElement(share);
		String doc = new XMLDocument(sharing).toString();

		Element read = Elements.getElementByName("sharing", doc, false);
		assertEquals("8080", read.getAttribute("port"));
		// The child is looked up in the parent's content text, not in the whole document.
		Element readShare = Elements.getElementByName("share", read.getContent(), false);
		assertEquals("C:\\Photos \"best\"", readShare.getAttribute("localPath"));
		assertEquals(true, readShare.getBooleanAttribute("active"));
	}

	@Test
	public void elementHoldingAChildWithALongerNameReadsBack() throws Exception {
		// The child's name begins with the parent's name, so the lookup of "photo" must not take
		// the "photographer" tag as its own.
		Element photo = new Element("photo");
		Element photographer = new Element("photographer");
		photographer.setAttribute("name", "Ann");
		photo.addContentElement(photographer);
		String doc = new XMLDocument(photo).toString();

		Element read = Elements.getElementByName("photo", doc, false);
		assertEquals("Ann", Elements.getElementByName("photographer", read.getContent(), false).getAttribute("name"));
	}
}
