package com.apptimize;

/** A node of the metadata tree, as the pipeline's dispatchers see it. */
interface Event extends TreeNode {
}
