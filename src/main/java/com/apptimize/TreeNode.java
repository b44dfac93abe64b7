package com.apptimize;

import java.util.List;

public interface TreeNode {
    boolean matches(ElementVisitor2 accessor);


    List<TreeNode> getChildren();
}
