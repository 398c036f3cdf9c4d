/*
 * Groups a parent agent with its optional child agents and keeps a per-child enabled flag and
 * status, from which the parent's own status can be derived. Lifecycle operations go to the parent
 * first, then to each child in list order. Child state is changed only through enableChild, and
 * the readers of that state lock the same children list, so updates and scans of it do not
 * interleave.
 */
package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.data.dto.AgentStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AgentHierarchy {

  private final IAgent parent;
  private final List<ChildAgent> children;
  private boolean enabled;
  /**
   * Starts DISABLED; syncChildStatus overwrites it unless it is INVALID or INVALID_WL.
   */
  private volatile AgentStatus status = AgentStatus.DISABLED;
  private String cronExpr;

  public AgentHierarchy(IAgent parent, List<IAgent> children) {
    if (parent == null)
      throw new NullPointerException("Null parent agent");

    this.parent = parent;
    this.children = initChildren(children);
    // The schedule starts as the parent's default until setCronExpr replaces it.
    cronExpr = parent.getDefaultCronExpr();
  }

  private List<ChildAgent> initChildren(List<IAgent> children) {
    // A null list means no children: hasChildren is false, and the child operations below skip the
    // children or return without effect.
    if (children == null)
      return null;

    List<ChildAgent> res = new ArrayList<>(children.size());
    children.forEach(a -> res.add(new ChildAgent(a)));
    return res;
  }

  public IAgent getParent() {
    return parent;
  }

  public List<ChildAgent> getChildren() {
    return children;
  }

  public boolean hasChildren() {
    return children != null;
  }

  public String getCronExpr() {
    return cronExpr;
  }

  public void setCronExpr(String cronExpr) {
    this.cronExpr = cronExpr;
  }

  public int getId() {
    return parent.getId();
  }

  public String getName() {
    return parent.getName();
  }

  public AgentStatus getStatus() {
    return status;
  }

  public void setStatus(AgentStatus status) {
    this.status = status;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void init(AgentOperation op) {
    parent.init(op);
    if (children != null) {
      children.forEach(a -> a.getAgent().init(op));
    }
  }

  public void stop(AgentOperation op) {
    parent.stop(op);
    if (children != null) {
      children.forEach(a -> a.getAgent().stop(op));
    }
  }

  public void enableChild(IAgent a, boolean enable, AgentStatus status) {
    if (children == null)
      return;

    synchronized (children) {
      for (ChildAgent child : children) {
        // Children are matched by id and only the first match is updated; an agent not in the list
        // changes nothing.
        if (child.getAgent().getId() == a.getId()) {
          child.setEnabled(enable);
          child.setStatus(status);
          break;
        }
      }
    }
  }

  public boolean hasEnabledChild() {
    // No children, or a parent marked INVALID or INVALID_WL, counts as having no enabled child.
    if (isInvalidParent())
      return false;

    synchronized (children) {
      for(ChildAgent a : children) {
        // A child counts only if it is both enabled and schedulable for its current status.
        if (a.isEnabled() && a.isSchedulable())
          return true;
      }
    }

    return false;
  }

  /**
   * Any ENABLED child makes the parent ENABLED; otherwise any DISABLED child makes it DISABLED,
   * else NO_MODULE. For example child statuses NO_MODULE and DISABLED give DISABLED, and an empty
   * list gives NO_MODULE.
   */
  public void syncChildStatus() {
    if (isInvalidParent()) return;

    synchronized (children) {
      boolean hasDisabled = false;
      for (ChildAgent a : children) {
        if (a.getStatus() == AgentStatus.ENABLED) {
          status = AgentStatus.ENABLED;
          return;
        } else if (a.getStatus() == AgentStatus.DISABLED) {
          hasDisabled = true;
        }
      }
      status = hasDisabled ? AgentStatus.DISABLED : AgentStatus.NO_MODULE;
    }
  }

  private boolean isInvalidParent() {
    return children == null || status == AgentStatus.INVALID || status == AgentStatus.INVALID_WL;
  }

  public static class ChildAgent {

    private final IAgent agent;
    private final AtomicBoolean enabled;
    private volatile AgentStatus status;

    public ChildAgent(IAgent agent) {
      this.agent = agent;
      this.enabled = new AtomicBoolean(false);
      this.status = AgentStatus.DISABLED;
    }

    public IAgent getAgent() {
      return agent;
    }

    public boolean isEnabled() {
      return enabled.get();
    }

    /**
     * Private, so only the enclosing AgentHierarchy can change a child, which it does through
     * enableChild under the list lock.
     */
    private void setEnabled(boolean enabled) {
      this.enabled.set(enabled);
    }

    public AgentStatus getStatus() {
      return status;
    }

    private void setStatus(AgentStatus status) {
      this.status = status;
    }

    public boolean isSchedulable() {
      // Whether the child can be scheduled is decided by its agent for the child's own status.
      return agent.isSchedulable(status);
    }
  }
}
