package se.dradedex.milenix.ast;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

import se.dradedex.milenix.ASTEvaluator;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;

/**
 * An ASTNode group which can contain members. Each member is an ASTNode.
 *
 */
public class GroupNode extends ASTNode {

    /**
     * The members of this group
     */
    private List<ASTNode> members;

    /**
     * Members are created lazily. A group may have null members, which count as zero.
     */
    public GroupNode(Section section) {
        super(section);
    }

    public GroupNode(int beginIndex) {
        super(beginIndex);
    }

    /**
     * Offset -1 marks a group not taken from a source position.
     */
    public GroupNode() {
        super(-1);
    }

    public GroupNode(List<ASTNode> children) {
        super(-1);
        members = children;
    }

    /**
     * Get a list of all members meaning all ASTNode's in this group.
     *
     * @return list of members
     */
    public List<ASTNode> getMembers() {
        return members;
    }

    public int getMemberCount() {
        return members != null ? members.size() : 0;
    }

    /**
     * Sets the members of this group
     *
     * @param members - the membes
     */
    protected void setMembers(List<ASTNode> members) {
        this.members = members;
    }

    /**
     * Returns whether a node was added. Empty sections are skipped.
     */
    public boolean addTextNode(Section section) {
        if (section.length() > 0) {
            add(new TextNode(section));
            return true;
        }
        return false;
    }

    public boolean add(ASTNode member) {
        // Empty text nodes are never stored, which keeps member counts meaningful for callers such
        // as ElementNode.
        if (member instanceof TextNode && ((TextNode)member).isEmpty()) {
            return false;
        }

        if (members == null) {
            members = new ArrayList<>();
        }
        members.add(member);
        return true;
    }

    @Override
    protected void doEval(ASTEvaluator ev, StringBuilder out) throws ScriptException, ElementException {
        if (members != null) {
            for (ASTNode member : members) {
                member.eval(ev, out);
            }
        }
    }

}
