/*
 * Stores the priority, group and type that every rule kind shares and formats them for logs;
 * subclasses supply only match and the extra fields in their own toString.
 */
package com.lanvovel.updater.agent.snmp.classification;

public abstract class AbstractClassificationRule implements IClassificationRule {

    protected final int priority;
    protected final String group;
    protected final String type;

    protected AbstractClassificationRule(int priority, String group, String type) {
        this.priority = priority;
        this.group = group;
        this.type = type;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // Priority appears only when above zero, and type and group only when non-null, each
        // ending in a comma and space so subclasses can append straight after; e.g. priority 5,
        // type null, group net gives "pri=5, group=net, ".
        var bld = new StringBuilder();
        if (priority > 0) {
            bld.append("pri=").append(priority).append(", ");
        }
        if (type != null) {
            bld.append("type=").append(type).append(", ");
        }
        if (group != null) {
            bld.append("group=").append(group).append(", ");
        }
        return bld.toString();
    }
}
