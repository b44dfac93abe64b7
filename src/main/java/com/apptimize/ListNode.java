/*
 * An immutable singly linked list node. fromList turns a List into a chain by recursion from index
 * 0, and an empty list gives null.
 */
package com.apptimize;

import java.util.List;

public class ListNode<E> {

    private final E value;
    private final ListNode<E> next;

    public ListNode(E value, ListNode<E> next) {
        this.value = value;
        this.next = next;
    }

    private static <E> ListNode<E> buildChain(List<E> list, int elem) {
        if (elem == list.size()) {
            return null;
        } else {
            // Each call builds the tail first, so [a, b] becomes node(a, node(b, null)).
            return new ListNode<E>(list.get(elem), buildChain(list, elem + 1));
        }
    }

    public static <E> ListNode<E> fromList(List<E> list) {
        return buildChain(list, 0);
    }

    public E getValue() {
        return value;
    }

    public ListNode<E> getNext() {
        return next;
    }
}
