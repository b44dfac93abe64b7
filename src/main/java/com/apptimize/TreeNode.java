/*
 * Tree node that tests itself against a visitor and exposes its child nodes.
 */
package com.apptimize;

import java.util.List;

public interface TreeNode {
    boolean matches(ElementVisitor accessor);


    List<TreeNode> getChildren();
}
