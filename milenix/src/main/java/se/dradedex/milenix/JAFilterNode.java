/*
 * Pairs a JAFilter with a stage number as a serializable value that equals another node only when
 * both hold the very same filter object and the same stage.
 */
package se.dradedex.milenix;

import java.io.Serializable;

public class JAFilterNode implements Serializable
{
    public JAFilterNode(JAFilter filter, int stage)
    {
        this.filter = filter;
        this.stage = stage;
    }

    public boolean equals(Object o)
    {
        if ( !( o instanceof JAFilterNode ) ) return false;
        JAFilterNode n = (JAFilterNode) o;
        // Filters are compared by identity
        return filter == n.filter
                && stage == n.stage;
    }

    public int hashCode()
    {
        int hash = 3;
        // A null filter hashes as 0, so a node from the no-argument constructor still works as a
        // map key.
        hash = 61 * hash + ( this.filter != null ? this.filter.hashCode() : 0 );
        hash = 61 * hash + this.stage;
        return hash;
    }

    public JAFilterNode()
    {
    }    
    public JAFilter getFilter()
    {
        return filter;
    }

    public void setFilter( JAFilter filter )
    {
        this.filter = filter;
    }

    public int getStage()
    {
        return stage;
    }

    public void setStage( int stage )
    {
        this.stage = stage;
    }

    private JAFilter filter;
    private int stage;
}
