/*
 * Renders a template document to text by repeatedly finding the next recognised tag, copying the
 * text before it, and handing the tag to a handler. Each handler emits its own output and then
 * parses the text after the tag, so the document is consumed by recursion. Variables pass to the
 * engine's interpreter through putAll and are withdrawn through removeAll. Iterators set these per
 * object before template substitution and remove them afterwards. The imageNum field set by the
 * row and file iterators is read by the column iterator, so a column iterator relies on an
 * enclosing row iterator having run. Form-feed markers around tags let a final pass drop lines
 * that held nothing but tags.
 */
package se.dradedex.milenix;

import bsh.EvalError;
import bsh.NameSpace;
import bsh.Primitive;
import bsh.UtilEvalError;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;

import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.tags.Section;
import se.dradedex.util.IO;
import se.dradedex.util.Scope;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.Template;

final class TemplateParser {
	/**
	 * Written before and after every handled tag and every stripped JSP comment. removeEmptyLines
	 * deletes all form feeds from a line and drops that line if it is then blank. So a line
	 * holding only a tag leaves no empty line behind.
	 */
	private static final char magic = '\f';
	private static final String magicString = "\f";
	final AlbumBean engine;
	/**
	 * Variables this parser has pushed into the interpreter. reset and removeAll use these keys to
	 * decide which interpreter names to unset.
	 */
	private Map variables = new HashMap();
	/**
	 * Index into engine.currentObjects of the first object in the current row.
	 */
	int imageNum;
	// Keep track of which pages have been included by ja:include
	Set includedPages = new HashSet();
	// Keep track of evaluated scriptlets annotated as definitions such that they are only processed once
	Set evaluatedDefinitions = new HashSet();
	// The JSP tags the parser handles
	private final String[] names = { "ja:ignore", "ja:if",
			"ja:switch", "ja:eval", "%", "ja:include", "ja:rowiterator",
			"ja:coliterator", "ja:fileiterator", "ja:widget" };

	public TemplateParser(AlbumBean engine) {
		super();
		this.engine = engine;
	}

	/**
	 * Pushes the initial variables into the interpreter at once, which is why construction can
	 * throw.
	 */
	public TemplateParser(AlbumBean engine, Map variables)
			throws ElementException {
		this(engine);
		putAll(variables);
	}

	/**
	 * Later calls overwrite earlier values under the same key, both in the map and in the
	 * interpreter.
	 */
	public void putAll(Map variables) throws ElementException {
		this.variables.putAll(variables);
		AlbumBean.setVars(variables, engine.interpreter);
	}

	/**
	 * Only dotless names are unset in the interpreter, while dotted keys are just dropped from the
	 * map. includedPages and evaluatedDefinitions are not cleared here.
	 */
	public void reset() throws ElementException {
		try {
			for (Iterator it = this.variables.keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				if (name.indexOf('.') == -1) {
					engine.interpreter.unset(name);
				}
			}
			this.variables.clear();
		} catch (EvalError e) {
			throw new ElementException(e.getMessage());
		}
	}

	/**
	 * The map is updated before the interpreter. If an unset fails partway, the map no longer
	 * holds keys that the interpreter still has. Keys never added through putAll are unset as
	 * well.
	 */
	public void removeAll(Collection variableKeys) throws ElementException {
		try {
			variables.keySet().removeAll(variableKeys);
			for (Iterator it = variableKeys.iterator(); it.hasNext();) {
				String name = (String) it.next();
				if (name.indexOf('.') == -1) {
					engine.interpreter.unset(name);
				}
			}
		} catch (EvalError e) {
			throw new ElementException(e.getMessage());
		}
	}

	/**
	 * Returns the live map, so changes made by a caller also change what reset and handleInclude
	 * see.
	 */
	public Map getVariables() {
		return this.variables;
	}

	/**
	 * Also used by handleInclude for included pages, so each included page is stripped of comments
	 * and cleaned of tag-only lines on its own. Its line endings then become "\r\n" before being
	 * spliced into the outer output.
	 */
	public String parseElements(String doc) throws ElementException {
		StringBuilder buf = new StringBuilder();
		try {
			doc = stripJSPComments(doc);
			parseElements(new Section(doc), buf);
			return removeEmptyLines(buf.toString());
		} catch (EvalError ex) {
			throw new ElementException(ex.getMessage());
		} catch (UtilEvalError ex) {
			throw new ElementException(ex.getMessage());
		}
	}

	/**
	 * Recursively scan the document and replace substituted elements with
	 * actual values
	 * 
	 * @param doc
	 *            the document to scan
	 * @param buf
	 *            the buffer to print the result to
	 * @throws ElementException
	 */
	private void parseElements(Section doc, StringBuilder buf)
			throws ElementException, EvalError, UtilEvalError {
		// Only the first recognised element is taken. The handler parses everything after it, so
		// recursion depth grows with the number of tags in a section.
		Element elem = Elements.getNextElement(names, doc, 0, true);
		if (elem == null) {
			buf.append(doc);
			return;
		}
		buf.append(magic); // Mark so that we later can remove lines that only
		// contains jsp tags
		buf.append(elem.getPreElement());
		if (elem.getName().equals("ja:if")) {
			handleIfElse(elem, buf);
		} else if (elem.getName().equals("ja:switch")) {
			handleSwitch(elem, buf);
		} else if (elem.getName().equals("ja:ignore")) {
			handleIgnore(elem, buf);
		} else if (elem.getName().equals("ja:include")) {
			handleInclude(elem, buf);
		} else if (elem.getName().equals("ja:eval")) {
			handleEval(elem, buf);
		} else if (elem.getName().equals("%")) {
			handleScriptlet(elem, buf);
		} else if (elem.getName().equals("$")) {
			handleExpressionLanguage(elem, buf);
		} else if (elem.getName().equals("ja:rowiterator")) {
			handleRowIterator(elem, buf);
		} else if (elem.getName().equals("ja:coliterator")) {
			handleColIterator(elem, buf);
		} else if (elem.getName().equals("ja:fileiterator")) {
			handleFileIterator(elem, buf);
		} else if (elem.getName().equals("ja:widget")) {
			handleWidget(elem, buf);
		} else {
			throw new ElementException(Msg
					.get("scripting.unknownElementError")
					+ elem.getName());
		}
		buf.append(magic); // Mark so that we later can remove lines that only
		// contains jsp tags
	}

	private void handleRowIterator(Element rowIterator, StringBuilder buf)
			throws ElementException, EvalError, UtilEvalError {

		// First object of the page. For example, indexNum 2 and imagesPerIndex 12 give 24, and
		// with 4 columns the rows start at 24, 28 and 32.
		imageNum = (engine.indexNum * engine.imagesPerIndex);
		for (int row = 0; row < engine.currentRows; row++) {
			parseElements(rowIterator.getContentSection(), buf);
			imageNum += engine.getCols();
		}

		parseElements(rowIterator.getPostElementSection(), buf);

	}

	private void handleColIterator(Element colsElement, StringBuilder buf)
			throws ElementException, EvalError, UtilEvalError {

		Template template = new Template(colsElement.getContent());
		// Bounded by both the array end and one row's width. For example, imageNum 28, 4 columns
		// and 30 objects visit only indexes 28 and 29.
		for (int i = imageNum; i < engine.currentObjects.length && i < imageNum + engine.getCols(); i++) {

			// Set the column variables for this column
			Scope locals = engine.currentObjects[i].getVars();
			Map allLocals = locals.flatten();
			putAll(allLocals);
			// Variables are pushed before substitution so that scriptlets in the substituted text
			// can read them. They are removed right after so they do not leak into the next
			// column.
			parseElements(new Section(template.toString(allLocals)), buf);
			removeAll(allLocals.keySet());

		}

		// removeAll unsets names even when they were also index-level variables, so those names
		// are restored before the text after the iterator is parsed.
		putAll(engine.indexVariables);
		parseElements(colsElement.getPostElementSection(), buf);

	}

	/**
	 * Keeps only folders when folders is true and only non-folders otherwise, preserving the
	 * original order.
	 */
	private AlbumObject[] filterFiles(AlbumObject[] objects, boolean folders) {

		LinkedList<AlbumObject> res = new LinkedList<AlbumObject>();
		for (AlbumObject ao : objects) {
			if (ao.isFolder()) {
				if (folders) {
					res.add(ao);
				}
			} else {
				if (!folders) {
					res.add(ao);
				}
			}
		}

		return res.toArray(new AlbumObject[res.size()]);

	}

	private void handleFileIterator(Element fileIterator, StringBuilder buf)
			throws ElementException, EvalError, UtilEvalError {

		imageNum = (engine.indexNum * engine.imagesPerIndex);
		boolean dirs = fileIterator.getAttributes().containsKey("dirs");
		boolean nodirs = fileIterator.getAttributes().containsKey("nodirs");
		AlbumObject[] localObjects = engine.currentObjects;
		// Filter files
		if (dirs) {
			localObjects = filterFiles(engine.currentObjects, true);
		}
		// If both dirs and nodirs are present, nodirs wins because it filters the unfiltered array
		// again.
		if (nodirs) {
			localObjects = filterFiles(engine.currentObjects, false);
		}

		// Restored after the loop, because each iteration's removeAll may unset names that existed
		// before the loop.
		Map variablesBackup = new HashMap();
		variablesBackup.putAll(variables);
		// Iterate over the current group of images
		Template template = new Template(fileIterator.getContent());
		if (fileIterator.getAttributes().containsKey("start")) {
			// Handle the case where individual files should be looped over

			boolean relative = false;
			String s = parseAttributeValue(fileIterator.getAttribute("start"));
			int start;
			// A leading "+" or a negative start counts from the imageNum variable of the enclosing
			// iteration. With imageNum 5, "+1" becomes 4+1=5, the next file, and "-2" becomes 2,
			// two files back.
			if (s.startsWith("+")) {
				relative = true;
				start = Integer.parseInt(s.substring(1));
			} else {
				start = Integer.parseInt(s);
			}
			if(start<0) {
				relative = true;
			}
			int count = Integer
					.parseInt(parseAttributeValue(fileIterator.getAttribute("count", "" + Integer.MAX_VALUE)));
			int step = Integer.parseInt(parseAttributeValue(fileIterator.getAttribute("step", "1")));
			if (relative) {
				NameSpace ns = engine.interpreter.getNameSpace();
				try {
					// VOID means no enclosing file iteration has set imageNum.
					Primitive imageNum = (Primitive) ns.getVariable("imageNum");
					if (imageNum == Primitive.VOID) {
						throw new ElementException(
								"Relative indexing in ja:fileiterator not allowed in this scope");
					}
					int current = imageNum.intValue() - 1;
					start += current;
				} catch (UtilEvalError ex) {
					throw new ElementException(ex.toString());
				}
			}
			// Clamping keeps the window's end where it was. For example, start -3 with count 5
			// becomes start 0 with count 2, covering indexes 0 and 1.
			int oldStart = start;
			if (start < 0) {
				start = 0;
			}
			count -= Math.abs(start - oldStart);

			// The count is only decremented once i is known to be in range. A negative step walks
			// backwards until index 0.
			for (int i = start; i >= 0 && i < localObjects.length && count-- > 0; i += step) {

				handleIteration(i, template, buf, localObjects);

			}

		} else {
			// Handle the default case where all files are looped over

			for (int i = this.imageNum; i < localObjects.length
					&& i - this.imageNum < engine.currentRows * engine.getCols(); i++) {

				handleIteration(i, template, buf, localObjects);

			}
		}
		putAll(variablesBackup);

		parseElements(fileIterator.getPostElementSection(), buf);

	}

	private void handleIteration(int i, Template template, StringBuilder buf,
			AlbumObject[] localObjects) throws ElementException, EvalError, UtilEvalError {
		// The new Scope adds the 1-based imageNum, so index 0 gives 1, and the full filtered array
		// as files. The relative start of a nested iterator reads this imageNum.
		Scope locals = localObjects[i].getVars();
		Scope fix = new Scope(locals);
		// imageNum is the 1-based position of the file in localObjects
		fix.put("imageNum", new Integer(i + 1));
		fix.put("files", AlbumBean.toFileArray(localObjects));
		Map allLocals = fix.flatten();

		// Set all current variables within this iteration
		this.putAll(allLocals);

		parseElements(new Section(template.toString(allLocals)), buf);

		// Remove all current variables within this iteration
		this.removeAll(allLocals.keySet());

	}

	/**
	 * Handles a switch/case statement
	 * 
	 * @param switchElem
	 *            the switch element itself
	 * @param buf
	 *            the buffer to print the details to
	 */
	private void handleSwitch(Element switchElem, StringBuilder buf)
			throws ElementException {

		String testExpression = switchElem.getAttribute("test");
		if (testExpression == null) {
			throw new ElementException(Msg
					.get("scripting.missingTestAttibuteForJaSwitchElement"));
		}

		try {

			// The test is evaluated once and compared as a string with each case's literal value
			// attribute. The first match runs and ends the loop with no fall-through. ja:default
			// is reached only when no case matched.
			String value = parseAttributeValue(testExpression);

			// Handle the cases
			for (Element nextElem = Elements.getElementByName("ja:", switchElem
					.getContentSection(), true); nextElem != null; nextElem = Elements
					.getElementByName("ja:", nextElem.getPostElementSection(), true)) {

				if (nextElem.getName().equals("ja:case")) {

					String caseValue = nextElem.getAttribute("value");
					if (value.equals(caseValue)) {

						// Handle content, exit loop
						parseElements(nextElem.getContentSection(), buf);
						break;

					}

				} else if (nextElem.getName().equals("ja:default")) {

					// Make sure there are no more elements
					if (Elements.getElementByName("ja:", nextElem
							.getPostElementSection(), true) != null) {
						throw new ElementException(Msg
								.get("scripting.JaDefaultNotLastInJaSwitch"));
					}
					parseElements(nextElem.getContentSection(), buf);

				} else {
					throw new ElementException(Msg
							.get("scripting.invalidElementForJaSwitch")
							+ ": " + nextElem.getName());
				}

			}

			// Parse post of ja:switch
			parseElements(switchElem.getPostElementSection(), buf);
		} catch (Exception ex) {
			// Every failure, including those from nested content and the post section, is
			// rewrapped as ElementException carrying the exception's toString.
			throw new ElementException(ex.toString());
		}
	}

	private void handleIfElse(Element ifElem, StringBuilder buf)
			throws ElementException {

		String existTest = ifElem.getAttribute("exists");
		String testExpression = ifElem.getAttribute("test");
		String valueExpression = ifElem.getAttribute("value");
		// A missing value attribute makes test compare its evaluated text with "true".
		if (valueExpression == null) {
			valueExpression = "true";
		}
		// not negates each check on its own, and the two checks are ORed. For example, with not,
		// exists="x" test="t" passes if x is missing or t does not evaluate to value.
		boolean not = ifElem.getAttributes().containsKey("not");
		if (existTest == null && testExpression == null) {
			throw new ElementException(Msg
					.get("scripting.missingAttibutesForJaIfElement"));
		}

		Element elseElem = null;
		Element nextElem = Elements.getElementByName("ja:", ifElem
				.getPostElementSection(), true);
		// ja:else counts only if it is the next ja: element after the ja:if and only whitespace
		// separates them. StringTokenizer's default delimiters are whitespace, so any token means
		// other text.
		if (nextElem != null && nextElem.getName().equals("ja:else")) {
			elseElem = nextElem;
			// Make sure the else tag directly follows the if tag
			String whiteCheck = elseElem.getPreElement();
			StringTokenizer testTokenizer = new StringTokenizer(whiteCheck);
			if (testTokenizer.hasMoreTokens()) {
				throw new ElementException(Msg
						.get("scripting.elseNotFollowingIfError"));
			}
		}

		try {

			if ((existTest != null && (not ? !exists(existTest)
					: exists(existTest)))
					|| (testExpression != null && (not ? !parseAttributeValue(
							testExpression).equals(valueExpression)
							: parseAttributeValue(testExpression).equals(
									valueExpression)))) {

				parseElements(ifElem.getContentSection(), buf);

				// When the condition holds and an else exists, the else content is skipped but
				// parsing resumes after the else.
				if (elseElem == null) {
					// Parse post of the ja:if
					parseElements(ifElem.getPostElementSection(), buf);
				} else {
					// Parse post of ja:else
					parseElements(elseElem.getPostElementSection(), buf);
				}

			} else {

				if (elseElem == null) {
					// Parse post of the ja:if
					parseElements(ifElem.getPostElementSection(), buf);
				} else {

					// Handle else tag content
					parseElements(elseElem.getContentSection(), buf);

					// Parse post of ja:else
					parseElements(elseElem.getPostElementSection(), buf);
				}
			}

		} catch (ElementException ex) {
			// These two pass through unchanged. Any other failure is reported as a test expression
			// that did not evaluate to a boolean.
			throw ex;
		} catch (OperationAbortedException ex) {
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw new ElementException(Msg
					.get("scripting.expressionNotEvaluatingToBooleanError")
					+ testExpression
					+ Msg
							.get("scripting.expressionNotEvaluatingToBooleanError2"));
		}
	}

	/**
	 * Missing, null and void variables count as absent, as do empty String or StringBuilder
	 * values. Any other value, such as 0 or false, counts as present.
	 */
	private boolean exists(String name) throws UtilEvalError {
		NameSpace ns = engine.interpreter.getNameSpace();
		Object val = ns.getVariable(name);
		if (val == null || val == Primitive.NULL || val == Primitive.VOID) {
			return false;
		} else if (val instanceof String || val instanceof StringBuilder) {
			return val.toString().length() > 0;
		} else {
			return true;
		}
	}

	private void handleIgnore(Element elem, StringBuilder buf)
			throws ElementException, EvalError, UtilEvalError {
		// The content is appended without parsing, so any tags inside it come out verbatim.
		buf.append(elem.getContent());
		parseElements(elem.getPostElementSection(), buf);
	}

	/**
	 * Evaluates each non-null value in place, changing the map it is given.
	 */
	private Map<String, String> parseValues(Map<String, String> attributes)
		throws ElementException, EvalError, UtilEvalError {
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			if (e.getValue() != null) {
				e.setValue(parseAttributeValue(e.getValue()));
			}
		}
		return attributes;
	}
	
	private void handleInclude(Element elem, StringBuilder buf) throws ElementException, EvalError, UtilEvalError {
		
		Map<String, String> attrs = parseValues(elem.getAttributes());
		String page = attrs.get("page");
		if (page == null) {
			throw new ElementException(Msg
					.get("scripting.missingPageAttributeForJaIncludeElementError"));
		}

		File f = new File(page);

		// The once check keys on the page as written, resolved against the working directory, not
		// on the path found below. Every include is recorded, so a later once include of the same
		// name is skipped.
		boolean once = attrs.containsKey("once");
		boolean root = attrs.containsKey("root");

		// If the once attribute is present and the page has already been
		// included, skip parsing it
		if (once && includedPages.contains(f.getAbsolutePath())) {
			parseElements(elem.getPostElementSection(), buf);
			return;
		}
		includedPages.add(f.getAbsolutePath());

		// If this is a relative path, resolve it
		if (!f.isAbsolute()) {

			// Include from the root of the image hierarchy if root attribute is
			// present
			if (root) {
				File curdir = (File) variables.get("rootImageDirectory");
				if (curdir != null) {
					f = new File(curdir, page);
				}
			} else {

				// Try including from the current directory
				File curdir = (File) variables.get("imageDirectory");
				if (curdir != null) {
					f = new File(curdir, page);
				}
				if (!f.exists()) {

					// Try including from the current skin directory
					curdir = (File) variables.get("skinDirectory");
					if (curdir != null) {
						f = new File(curdir, page);
						if (!f.exists()) {
							// Try including from the includes directory
							curdir = new File(Config.getConfig().progDir,
									"includes");
							f = new File(curdir, page);
						}
					}

				}

			}

		}

		try {
			if (f.exists()) {

				// The attributes become variables so the included page can read them. They are not
				// removed afterwards.
				putAll(attrs);
				String data = IO.readTextFile(f);

				// Substitute template variables with the correct values
				Template t = new Template(data);
				// Template placeholders are filled from this parser's variables before any tags in
				// the page are parsed.
				data = t.toString(variables);

				// Parse recursively
				buf.append(parseElements(data));

			} else {
				// When no file is found, the element's own body is parsed as a fallback.
				parseElements(elem.getContentSection(), buf);
			}
		} catch (IOException ex) {
			// On a read error, the body is appended raw and unparsed.
			buf.append(elem.getContent());
		}

		// Print any remaining body
		parseElements(elem.getPostElementSection(), buf);
	}

	private void handleEval(Element evalElem, StringBuilder buf) throws ElementException, EvalError, UtilEvalError {
		StringWriter sw = new StringWriter();
		String result = eval(evalElem.getContent(), sw);
		// Text the code printed to out comes before its return value.
		buf.append(sw.toString());
		buf.append(result);
		// Print any remaining body
		parseElements(evalElem.getPostElementSection(), buf);

	}
	
	private void handleWidget(Element elem, StringBuilder buf) throws ElementException, EvalError, UtilEvalError {

		// The pageType attribute is required only when widget injection is enabled. Otherwise the
		// tag just vanishes.
		if (engine.isWidgetInjection()) {
			Map<String, String> attrs = parseValues(elem.getAttributes());
			String pageType = attrs.get("pageType");
			if (pageType == null) {
				throw new ElementException(Msg
						.get("scripting.missingPageTypeAttributeForJaWidgetElementError"));
			}
			String rootPath = (String) engine.interpreter.get("rootPath");
			buf.append(engine.getWidgetInjectionCode(pageType, rootPath));
		}
		
		// Print remaining body
		parseElements(elem.getPostElementSection(), buf);
		
	}
	
	/**
	 * For example, "imageNum" gives "ImageNum". An empty string throws because charAt(0) is out of
	 * range.
	 */
	private String upperInitial(String s) {
		return "" + Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
	
	/**
	 * Tries getName and then isName. If neither exists, the exception from the get lookup is
	 * rethrown.
	 */
	private Object invokeGetter(Object bean, String name) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Class beanClass = bean.getClass();
		Method m = null;
		try {
			m = beanClass.getMethod("get" + upperInitial(name));
		} catch (NoSuchMethodException ex) {
			try {
				m = beanClass.getMethod("is" + upperInitial(name));
			} catch (NoSuchMethodException ex2) {
				throw ex;
			}
		}
		return m.invoke(bean, (Object[])null);
	}

	private void handleExpressionLanguage(Element exprElem, StringBuilder buf) 
		throws ElementException, EvalError, UtilEvalError {

		try {
			String expr = exprElem.getContent();
			Object o = null;
			// For "a.b.c", a is read from the interpreter, then b and c are each looked up as a
			// map key or through a getter. A null along the way stays null, so nothing is printed.
			if (expr.indexOf('.') != -1) {
				// Dotted expression
				StringTokenizer tokens = new StringTokenizer(expr, ".");
				String token = tokens.nextToken();
				String next = tokens.nextToken();
				o = engine.interpreter.get(token);
				// Allow direct field access only for smart resource bundles,
				// string map access for regular maps else use the bean property standards
				if (o instanceof SmartResourceBundle) {
					// The whole rest after the first dot is the key, so "texts.nav.next" looks up
					// "nav.next". o is set to null so the value is not appended twice.
					String key = expr.substring(expr.indexOf('.') + 1);
					buf.append(((SmartResourceBundle)o).getString(key));
					o = null;
				} else {
					while (true) {
						if (o instanceof Map) {
							o = ((Map)o).get(next);
						} else if (o != null) {
							o = invokeGetter(o, next);
						}
						if (!tokens.hasMoreTokens()) {
							break;
						}
						next = tokens.nextToken();
					}
				}
			} else {
				// Single symbol expression
				if (engine.using != null) {
					try {
						Field f = engine.using.getClass().getField(expr);
						o = f.get(engine.using);
					} catch (NoSuchFieldException ex) {
						NameSpace ns = engine.interpreter.getNameSpace();
						o = ns.getVariable(expr);
					}
				} else {
					NameSpace ns = engine.interpreter.getNameSpace(); 
					o = ns.getVariable(expr);
				}
			}
			// Null-like values print nothing rather than "null".
			if (o != null && o != Primitive.NULL && o != Primitive.VOID) {
				buf.append(o.toString());
			}
		} catch (Exception ex) {
			// The post section is parsed only when the expression succeeded.
			throw new ElementException (ex.toString()); 
		}
		
		// Print any remaining body
		parseElements(exprElem.getPostElementSection(), buf);
	}

	private void handleScriptlet(Element scriptlet, StringBuilder buf)
		throws ElementException, EvalError, UtilEvalError {

		// Check if the scriptlet is annotated as a definition scriptlet and evaluate it unless already done
		if (scriptlet.isDefinitionScriptlet()) {
			// Definitions are deduplicated by the hash of their text, so identical definition
			// scriptlets run once per parser. reset does not clear this.
			Integer contentHash = new Integer(scriptlet.getContent().hashCode());
			if (evaluatedDefinitions.contains(contentHash)) {
				// Skip this scriptlet as it has already been evaluated earlier
				parseElements(scriptlet.getPostElementSection(), buf);
				return;
			} else {
				// Keep track of this hash to avoid reevaluation by other scriptlets
				evaluatedDefinitions.add(contentHash);
			}
		}
		
		StringWriter sw = new StringWriter();
		String result = eval(scriptlet.getContent(), sw);
		buf.append(sw.toString());
		// Only eval scriptlets contribute their return value. Others contribute just what they
		// print to out.
		if (scriptlet.isEvalScriptlet()) {
			buf.append(result);
		}

		// Print any remaining body
		parseElements(scriptlet.getPostElementSection(), buf);

	}

	/**
	 * Resolves only the first scriptlet in the value, or, failing that, the first expression. For
	 * example, "img<%=n%>.jpg" with n 3 gives "img3.jpg", and plain text is returned unchanged.
	 */
	private String parseAttributeValue(String s) throws ElementException,
			EvalError, UtilEvalError {
		
		StringWriter sw = new StringWriter();
		StringBuilder buf = new StringBuilder();
		Element scriptlet = Elements.getScriptlet(s);
		// Check for EL
		if (scriptlet == null) {
			scriptlet = Elements.getExpressionLanguage(s);
			if (scriptlet == null) {
				return s;
			}
			buf.append(scriptlet.getPreElement());
			// handleExpressionLanguage itself parses the text after the expression, which is why
			// this branch returns directly.
			handleExpressionLanguage(scriptlet, buf);
			return buf.toString();
		} else {
			buf.append(scriptlet.getPreElement());
			String result = eval(scriptlet.getContent(), sw);
			buf.append(sw.toString());
			if (scriptlet.isEvalScriptlet()) {
				buf.append(result);
			}
		}

		// Print post
		buf.append(scriptlet.getPostElement());

		return buf.toString();

	}
	
	private String eval(String expr, Writer writer)
			throws ElementException {

		PrintWriter out = new PrintWriter(writer);
		try {
			// Binding out to a PrintWriter over writer captures whatever the script prints. The
			// flush makes it visible to the caller.
			engine.interpreter.set("out", out);
			Object ret = engine.doProcessExpression(expr);
	        out.flush();
	        return ret != null ? ret.toString() : "";
		} catch (EvalError e) {
			throw new ElementException("Evaluation error on line " + e.getErrorLineNumber() + ":\n\nDetails:\n"+e.getMessage());
		}
	}

	/**
	 * Process an already substituted result and remove lines that were inbetween jsp tags only 
	 */
	private String removeEmptyLines(String res) {
		// Only lines carrying a marker can be dropped, so blank lines from the template itself
		// stay. Every kept line, including the last, ends with "\r\n".
		StringBuilder buf = new StringBuilder();
		Scanner sc = new Scanner(res);
		while (sc.hasNextLine()) {
			String line = sc.nextLine();
			if (line.indexOf(magic) != -1) {
				// Contains jsp tags maybe?
				line = line.replace(magicString, "");
				if (line.trim().length() == 0) {
					// Checks out, skip this line
					continue;
				}
			}
			buf.append(line);
			buf.append("\r\n");
		}
		return buf.toString();
	}
	
	/**
	 * Each comment is cut out, with markers placed where it was and at the end of the remaining
	 * text. For example, "a<%--x--%>b" gives "a", a form feed, "b" and a form feed. An
	 * unterminated comment drops everything from its start.
	 */
	private static String stripJSPComments(String doc) {
		int cStart = doc.indexOf("<%--");
		if (cStart == -1) {
			return doc;
		}
		StringBuilder buf = new StringBuilder();
		do {
			buf.append(doc.substring(0, cStart));
			doc = doc.substring(cStart);
			int cEnd = doc.indexOf("--%>");
			if (cEnd != -1) {
				// Found an end
				doc = magic+doc.substring(cEnd + 4)+magic;
			} else {
				// Found no end, expand this comment to cover the rest of doc 
				return buf.toString();
			}
			cStart = doc.indexOf("<%--");
		} while (cStart != -1);
		buf.append(doc);
		return buf.toString();
	}

}
