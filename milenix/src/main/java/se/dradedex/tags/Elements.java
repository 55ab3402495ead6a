package se.dradedex.tags;

/**
 * The class <CODE>Elements</CODE> contains a set of static methods to locate
 * and manipulate XML and HTML elements (including embedded scriptlets) in a
 * string containing a document.
 *
 */
public class Elements {

    /**
     * This method returns a new string corresponding to the input string with
     * HTML or XML comments stripped.
     *
     * @param doc
     *            the document string to be filtered
     * @return a new document string with comments removed
     */
    public static String stripComments(String doc) {
        // Without any "<!--" the same string object comes back; otherwise a new string is built
        // from the text around each comment.
        int cStart, cEnd;
        cStart = doc.indexOf("<!--");
        if (cStart == -1) {
            return doc;
        }
        StringBuilder buf = new StringBuilder();
        while (true) {
            buf.append(doc.substring(0, cStart));
            doc = doc.substring(cStart);
            cEnd = doc.indexOf("-->");
            // A comment that is never closed ends the loop with nothing after its opener appended,
            // so the rest of the document is left out.
            if (cEnd == -1) {
                break;
            }
            // The 3 skips "-->" itself. Comments do not nest: the first "-->" closes, even after a
            // second "<!--".
            doc = doc.substring(cEnd + 3);
            cStart = doc.indexOf("<!--");
            if (cStart == -1) {
                buf.append(doc);
                break;
            }
        }
        return buf.toString();
    }

    /**
     * Returns first element in a set of named elements in a document.
     *
     * @param names
     *            the names of the elements to look for
     * @param doc
     *            the document string to search
     * @param startsWith
     *            <CODE>true</CODE> if elements that begin with the given name
     *            should match, <CODE>false</CODE> if they should not
     * @return the <CODE>Element</CODE> or null if not found
     * @exception ElementException
     *                if the document has a name tag and missing end tag
     */
    public static Element getNextElement(String names[], String doc, boolean startsWith) throws ElementException {
        return getNextElement(names, new Section(doc), 0, startsWith);
    }

    /**
     * Offset of the first '<' or '$' at or after start, or -1 if neither occurs. A missing one
     * counts as Integer.MAX_VALUE so it never wins; e.g. '<' at 9 and no '$' gives 9.
     */
    static final int indexOfIntroducer(Section s, int start) {
        int boff, doff;
        boff = s.indexOf('<', start);
        doff = s.indexOf('$', start);
        if (boff == -1 && doff == -1) {
            return -1;
        }
        if (boff == -1) {
            boff = Integer.MAX_VALUE;
        }
        if (doff == -1) {
            doff = Integer.MAX_VALUE;
        }
        return boff < doff ? boff : doff;
    }

    /**
     * Returns first element in a set of named elements in a document starting
     * at a given offset.
     *
     * @param names
     *            an array of String objects representing the names of the
     *            elements to look for
     * @param doc
     *            the document string to search
     * @param start
     *            the offset at which searching should start
     * @param startsWith
     *            <CODE>true</CODE> if elements that begin with the given name
     *            should match, <CODE>false</CODE> if they should not
     * @return the <CODE>Element</CODE> or null if not found
     * @exception ElementException
     *                if the document has a name tag and missing end tag
     */
    public static Element getNextElement(String names[], String doc, int start, boolean startsWith) throws ElementException {
        return getNextElement(names, new Section(doc), start, startsWith);
    }

    /**
     * Returns first element in a set of named elements in a document section starting at a given
     * offset. The parts of the element are sections of the same document, so they keep their
     * position in it.
     *
     * @param names
     *            an array of String objects representing the names of the
     *            elements to look for
     * @param doc
     *            the document section to search
     * @param start
     *            the offset at which searching should start
     * @param startsWith
     *            <CODE>true</CODE> if elements that begin with the given name
     *            should match, <CODE>false</CODE> if they should not
     * @return the <CODE>Element</CODE> or null if not found
     * @exception ElementException
     *                if the document has a name tag and missing end tag
     */
    public static Element getNextElement(String names[], Section doc, int start, boolean startsWith) throws ElementException {
        Element e = null;
        int offset = start;

        while ((offset = indexOfIntroducer(doc, offset)) != -1) {
            // A '$' not followed by '{' is plain text and skipped. On "${" the expression parser
            // takes over, starting at offset.
            if (doc.charAt(offset) == '$') {
                if (offset + 1 < doc.length() && doc.charAt(offset + 1) == '{') {
                    return getExpressionLanguage(doc, offset);
                }
                offset++;
                continue;
            }
            int i;

            for (i = 0; i < names.length; i++) {
                if (doc.startsWith(names[i], offset + 1)) {
                    if (startsWith) {
                        break;
                    } else if (offset + 1 + names[i].length() < doc.length()) {
                        // For an exact match the name must be followed by '=' or a non-identifier
                        // character, so "a" skips "<abbr>" but takes "<a href" or "<a>".
                        char c = doc.charAt(offset + 1 + names[i].length());
                        if (c == '=' || !Character.isJavaIdentifierPart(c)) {
                            break;
                        }
                    }
                }
            }

            // The loop breaks only on a match, so i below names.length is the matched entry.
            if (i != names.length) {
                // The name "%" stands for scriptlets, which have no attributes and use their own
                // parser.
                if (names[i].equals("%")) {
                    return getScriptlet(doc, offset);
                }
                e = new Element();
                int elementStart = offset;
                e.preElement = doc.subsection(0, offset);
                AttributeTokenizer at = new AttributeTokenizer(doc.toString(), offset + 1);
                String name = e.name = at.nextName();

                while (at.hasMoreTokens()) {
                    e.attributes.put(at.nextName(), at.nextValue());
                }

                // The tokenizer stops at the first character after the attributes, which must be
                // '/' for a self-closing tag or '>'.
                offset = at.getPosition();
                char c = offset < doc.length() ? doc.charAt(offset) : 0;
                if (c == '/') {
                    e.content = doc.subsection(offset, offset);
                    // Skips the "/>" pair, so content is empty and postIndex points just past it.
                    e.postElement = doc.subsection(offset + 2);
                    e.postIndex = offset + 2;
                    return e;
                } else if (c != '>') {
                    throw new ElementException("Begin tag not closed", doc.subsection(elementStart));
                }

                int contentStart = offset + 1;

                // Scan for the end tag. An opening tag with the same name is parsed recursively
                // first, so its end tag is not taken as this element's.
                while ((offset = doc.indexOf('<', offset)) != -1) {
                    if (doc.startsWith(name, offset + 1)) {
                        Element subElem = getNextElement(new String[] { name },
                                doc, offset, startsWith);
                        // Minus one because the offset++ below moves it back onto postIndex.
                        if (subElem != null) {
                            offset = subElem.getPostIndex() - 1;
                        }

                    } else if (doc.startsWith("/" + name, offset + 1)) {
                        // content
                        e.content = doc.subsection(contentStart, offset);

                        // terminating element
                        int endTagStart = offset;
                        offset = doc.indexOf('>', offset);
                        if (offset == -1) {
                            throw new ElementException("Element " + e.name +
                                    " has malformad ending tag", doc.subsection(endTagStart));
                        }
                        e.postElement = doc.subsection(offset + 1);
                        e.postIndex = offset + 1;
                        return e;
                    }

                    offset++;
                }

                // Reaching the end of the document without "</name" throws rather than returning
                // null.
                throw new ElementException("Element " + e.name +
                        " has no matching ending tag", doc.subsection(elementStart));
            } else {
                offset++;
            }
        }

        // Reached only when no name matched anywhere, so e is still null.
        return e; // null
    }

    /**
     * Returns first element with name <CODE>name</CODE> in a document string,
     * optionally including elements whose name begins with
     * <CODE>name</CODE>.
     *
     * @param name
     *            the name of the element to look for
     * @param doc
     *            the document string to search
     * @param startsWith
     *            <CODE>true</CODE> if elements that begin with the given name
     *            should match, <CODE>false</CODE> if they should not
     * @return the <CODE>Element</CODE> or null if not found
     * @exception ElementException
     *                if the document has a name tag and missing end tag
     */
    public static Element getElementByName(String name, String doc, boolean startsWith) throws ElementException {
        return getNextElement(new String[] { name }, doc, startsWith);
    }

    /**
     * Returns first element with name <CODE>name</CODE> in a document section, optionally
     * including elements whose name begins with <CODE>name</CODE>.
     *
     * @param name
     *            the name of the element to look for
     * @param doc
     *            the document section to search
     * @param startsWith
     *            <CODE>true</CODE> if elements that begin with the given name
     *            should match, <CODE>false</CODE> if they should not
     * @return the <CODE>Element</CODE> or null if not found
     * @exception ElementException
     *                if the document has a name tag and missing end tag
     */
    public static Element getElementByName(String name, Section doc, boolean startsWith) throws ElementException {
        return getNextElement(new String[] { name }, doc, 0, startsWith);
    }

    /**
     * Returns the content of the first element that has name <CODE>name</CODE>
     * in a document.
     *
     * @param name
     *            the name of the element to look for
     * @param doc
     *            the document string to search
     * @return the content string of the <CODE>Element</CODE> or null if not
     *         found
     * @exception ElementException
     *                if the document has a name tag and missing end tag
     */
    public static String contentOfElement(String name, String doc) throws ElementException {
        Element el = getElementByName(name, doc, false);
        return el != null ? el.getContent() : null;
    }

    /**
     * Returns the first scriptlet element in the given document.
     *
     * @param doc
     *            the document string to search
     * @return the <CODE>Element</CODE> object that represents the scriptlet or
     *         null if no scriptlet was found
     * @exception ElementException
     *                if the document contains a malformed scriptlet
     */
    public static Element getScriptlet(String doc) throws ElementException {
        return getScriptlet(new Section(doc));
    }

    /**
     * Returns the first scriptlet element in the given document section.
     *
     * @param doc
     *            the document section to search
     * @return the <CODE>Element</CODE> object that represents the scriptlet or
     *         null if no scriptlet was found
     * @exception ElementException
     *                if the document contains a malformed scriptlet
     */
    public static Element getScriptlet(Section doc) throws ElementException {
        return getScriptlet(doc, 0);
    }

    /**
     * Returns the first scriptlet element at or after offset in the given document section.
     */
    private static Element getScriptlet(Section doc, int offset) throws ElementException {

        // Only the first "<%" is used: if it lacks "%>" an exception follows and later scriptlets
        // are not tried.
        while ((offset = doc.indexOf('<', offset)) != -1) {
            if (doc.charAt(offset + 1) != '%') {
                offset++;
                continue;
            }
            Element e = new Element();
            e.name = "%";
            int elementStart = offset;
            e.preElement = doc.subsection(0, offset);
            int contentStart = offset + 2;
            // "<%!" marks a definition and "<%=" an expression; the marker character is left out
            // of content.
            switch (contentStart < doc.length() ? doc.charAt(contentStart) : 0) {
            case '!':
                e.definitionScriptlet = true;
                contentStart++;
                break;
            case '=':
                e.evalScriptlet = true;
                contentStart++;
                break;
            }

            offset = contentStart;

            // Content ends at the first '%' directly followed by '>', e.g. "<%= a %>" gives
            // content " a ".
            while ((offset = doc.indexOf('%', offset)) != -1) {
                if (doc.charAt(offset + 1) == '>') {
                    e.content = doc.subsection(contentStart, offset);

                    e.postElement = doc.subsection(offset + 2);
                    return e;
                }
                offset++;
            }

            throw new ElementException("Scriptlet has no ending", doc.subsection(elementStart));
        }
        return null;
    }

    /**
     * Returns the first expression language element in the given document.
     *
     * @param doc
     *            the document string to search
     * @return the <CODE>Element</CODE> object that represents the expression
     *         language or null if no element was found
     * @exception ElementException
     *                if the document contains a malformed element
     */
    public static Element getExpressionLanguage(String doc) throws ElementException {
        return getExpressionLanguage(new Section(doc));
    }

    /**
     * Returns the first expression language element in the given document section.
     *
     * @param doc
     *            the document section to search
     * @return the <CODE>Element</CODE> object that represents the expression
     *         language or null if no element was found
     * @exception ElementException
     *                if the document contains a malformed element
     */
    public static Element getExpressionLanguage(Section doc) throws ElementException {
        return getExpressionLanguage(doc, 0);
    }

    /**
     * Returns the first expression language element at or after offset in the given document
     * section.
     */
    private static Element getExpressionLanguage(Section doc, int offset) throws ElementException {

        while ((offset = doc.indexOf('$', offset)) != -1) {
            if (offset + 1 >= doc.length() || doc.charAt(offset + 1) != '{') {
                offset++;
                continue;
            }
            Element e = new Element();
            e.name = "$";
            int elementStart = offset;
            e.preElement = doc.subsection(0, offset);
            int contentStart = offset + 2;

            offset = contentStart;

            // Content ends at the first '}', with no count of nested braces; "${a}" gives content
            // "a".
            if ((offset = doc.indexOf('}', offset)) != -1) {
                e.content = doc.subsection(contentStart, offset);

                e.postElement = doc.subsection(offset + 1);
                return e;
            }

            throw new ElementException("Expression has no ending brace", doc.subsection(elementStart));
        }
        return null;
    }

}
