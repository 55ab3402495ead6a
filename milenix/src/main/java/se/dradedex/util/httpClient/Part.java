/*
 * A named body part whose bytes come from doGetContent on first use. The result is cached, so both
 * getContent and getContentLength reuse the same array afterward.
 */
package se.dradedex.util.httpClient;

public abstract class Part
{

    protected String name;
    private byte[] content;

    public byte[] getContent()
    {
        if ( content == null ) content = doGetContent();
        return content;
    }

    public long getContentLength()
    {
        if ( content == null ) content = doGetContent();
        return content.length;
    }

    protected abstract byte[] doGetContent();

    protected Part(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
