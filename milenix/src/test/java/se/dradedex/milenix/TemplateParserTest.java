/*
 * Each test runs a template string through make against a parser built fresh in setUp over the
 * variables title, count (3) and the map album. The iterator tests first call setObjects to give
 * the engine three album objects on one 2 by 2 index page. Expected strings include the line
 * ending that the output adds.
 */
package se.dradedex.milenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import se.dradedex.tags.ElementException;
import se.dradedex.util.Scope;

/**
 * Skin templates are turned into pages by the engine's TemplateParser, here through
 * AlbumBean.processTemplate: $var substitution first, then the ja: elements, scriptlets and
 * expressions. Every output line ends with "\r\n".
 */
public class TemplateParserTest {

	private AlbumBean engine;

	@Before
	public void setUp() throws Exception {
		engine = new AlbumBean();
		Map<String, Object> album = new HashMap<String, Object>();
		album.put("name", "Beach");
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("title", "Summer");
		vars.put("count", 3);
		vars.put("album", album);
		// processTemplate works through engine.parser, so the parser is set directly; @Before
		// builds a new one for each test, so variables set by scriptlets don't carry over.
		engine.parser = new TemplateParser(engine, vars);
	}

	private String make(String template) throws ElementException {
		return engine.processTemplate(template);
	}

	/** Three album objects with a "name" variable, on one index page of 2 rows by 2 columns. */
	private void setObjects() {
		AlbumObjectFactory factory = new AlbumObjectFactory(engine);
		String[] names = { "a.jpg", "b.jpg", "c.jpg" };
		engine.currentObjects = new AlbumObject[names.length];
		for (int i = 0; i < names.length; i++) {
			AlbumObject ao = factory.createInstance(new File(names[i]));
			// Each object gets its own Scope, so $name resolves to that object's file name inside
			// the iterators.
			Scope vars = new Scope();
			vars.put("name", names[i]);
			ao.setVars(vars);
			engine.currentObjects[i] = ao;
		}
		engine.indexVariables = new Scope();
		engine.indexNum = 0;
		// Four images per index in 2 rows of 2 columns; with only three objects the second row
		// holds one.
		engine.imagesPerIndex = 4;
		engine.currentRows = 2;
		engine.setCols(2);
	}

	@Test
	public void dollarVariablesAreSubstituted() throws Exception {
		assertEquals("<h1>Summer</h1>\r\n", make("<h1>$title</h1>"));
	}

	@Test
	public void expressionsPrintVariablesAndMapEntries() throws Exception {
		assertEquals("Summer at Beach\r\n", make("${title} at ${album.name}"));
	}

	@Test
	public void scriptletsPrintToOutAndOnlyEvalScriptletsAddTheirValue() throws Exception {
		// Traced: out.print writes "a", n becomes 3 * 2 = 6, "b" is literal text, the plain
		// scriptlet <% n %> prints nothing, and <%= n %> prints 6.
		assertEquals("ab6\r\n", make("<% out.print(\"a\"); n = count * 2; %>b<% n %><%= n %>"));
	}

	@Test
	public void definitionScriptletsRunOnce() throws Exception {
		// Traced: the first <%! sets n to 1, the scriptlet raises it to 2, and the second <%! is
		// not run again, so 2 is printed.
		assertEquals("2\r\n", make("<%! n = 1; %><% n = n + 1; %><%! n = 1; %><%= n %>"));
	}

	@Test
	public void ifElseChoosesByTestValueAndExists() throws Exception {
		assertEquals("warm\r\n", make("<ja:if test=\"${title}\" value=\"Summer\">warm</ja:if><ja:else>cold</ja:else>"));
		// Whitespace between ja:if and ja:else adds no blank line to the output.
		assertEquals("none\r\n", make("<ja:if exists=\"missing\">some</ja:if>\n<ja:else>none</ja:else>"));
		assertEquals("yes\r\n", make("<ja:if not exists=\"missing\">yes</ja:if>"));
	}

	@Test
	public void switchRunsTheMatchingCaseOrTheDefault() throws Exception {
		String cases = "<ja:case value=\"Winter\">cold</ja:case><ja:case value=\"Summer\">warm</ja:case><ja:default>mild</ja:default>";
		assertEquals("warm\r\n", make("<ja:switch test=\"${title}\">" + cases + "</ja:switch>"));
		// count is 3, which matches neither case value, so ja:default runs.
		assertEquals("mild\r\n", make("<ja:switch test=\"<%= count %>\">" + cases + "</ja:switch>"));
	}

	@Test
	public void evalPrintsTheValueOfItsContent() throws Exception {
		assertEquals("x=4\r\n", make("x=<ja:eval>count + 1</ja:eval>"));
	}

	@Test
	public void ignoreAndCommentsAreNotExpanded() throws Exception {
		assertEquals("<%= count %>\r\n", make("<ja:ignore><%= count %></ja:ignore>"));
		assertEquals("ab\r\n", make("a<%-- <%= count %> --%>b"));
	}

	@Test
	public void includeReadsAPageWithItsAttributesAsVariablesOrFallsBack() throws Exception {
		File page = File.createTempFile("include", ".htt");
		page.deleteOnExit();
		Files.write(page.toPath(), "Hi $who from ${title}".getBytes("UTF-8"));
		String include = "<ja:include page=\"" + page.getAbsolutePath() + "\" who=\"Ann\" once/>";
		// The include's who attribute becomes $who in the page, while title still comes from the
		// parser. With once, the second identical include prints nothing.
		assertEquals("Hi Ann from Summer\r\n", make(include + include));
		// A page that can't be found prints the element's body instead.
		assertEquals("fallback\r\n", make("<ja:include page=\"no-such-page.htt\">fallback</ja:include>"));
	}

	@Test
	public void rowAndColumnIteratorsLayOutTheIndexPage() throws Exception {
		setObjects();
		// Traced: the row iterator runs twice; the first row holds a.jpg and b.jpg, and the second
		// holds only c.jpg.
		assertEquals("[a.jpg b.jpg ][c.jpg ]\r\n",
				make("<ja:rowiterator>[<ja:coliterator>$name </ja:coliterator>]</ja:rowiterator>"));
	}

	@Test
	public void fileIteratorVisitsAllObjectsOrAStartAndCount() throws Exception {
		setObjects();
		// imageNum counts from 1, while start counts from 0, so start="1" count="1" gives b.jpg
		// alone.
		assertEquals("1:a.jpg 2:b.jpg 3:c.jpg \r\n", make("<ja:fileiterator>${imageNum}:${name} </ja:fileiterator>"));
		assertEquals("b.jpg\r\n", make("<ja:fileiterator start=\"1\" count=\"1\">$name</ja:fileiterator>"));
	}

	@Test
	public void adjacentDollarVariablesInAnIteratorAreBothSubstituted() throws Exception {
		setObjects();
		engine.currentObjects[1].getVars().put("folder", "dunes/");
		// Both $folder and $name must be replaced when nothing separates them.
		assertEquals("dunes/b.jpg\r\n", make("<ja:fileiterator start=\"1\" count=\"1\">$folder$name</ja:fileiterator>"));
	}

	@Test
	public void widgetStaysInjectedWithoutALicence() throws Exception {
		// Turning widget injection off is a licensed setting: unlicensed, the widget is written.
		engine.setWidgetInjection(false);
		String page = make("a<ja:widget pageType=\"index\"/>b");
		assertTrue(page.startsWith("a<div id="));
		assertTrue(page.contains("<script"));
	}

	@Test
	public void unclosedTagGivesItsPosition() throws Exception {
		try {
			make("<p>$title</p>\n<ja:if test=\"${title}\">ok</ja:if>\n  <ja:if test=\"${title}\">never closed");
			fail("ElementException expected");
		} catch (ElementException ex) {
			// The open tag is on the third line, after two spaces, so a 1-based column gives 3.
			assertEquals(3, ex.getLineNumber());
			assertEquals(3, ex.getColumnNumber());
		}
	}

	@Test
	public void aTemplateMadeFromTextGivesItsSection() throws Exception {
		Map<String, Object> mapping = new HashMap<String, Object>();
		mapping.put("who", "Ann");
		// A Template made straight from text gives the substituted text without the line ending
		// that processTemplate adds.
		assertEquals("Hi Ann", new se.dradedex.tags.Template("Hi $who").toSection(mapping).toString());
	}
}
