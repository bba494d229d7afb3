/*
 * A doubly linked list whose nodes are handed out to callers, so a node can be unlinked or have a
 * new node linked before it without a search. BestFit2D keeps its gaps and its per-width item
 * allocations in such lists and reaches their neighbours through prev and next.
 */
package garnebex.algorithm.bins.bestfit;

public class LinkedNodeList<T> {

    private Node2<T> first = null;
    private Node2<T> last = null;

    /**
     * Appends the item at the end of the list.
     */
    public void add(T item) {
        linkBefore(item, null);
    }

    /**
     * Returns the node at the given index, or null when the list is shorter.
     */
    public Node2<T> node(int index) {
        Node2<T> node = first;
        for (int i = 0; i < index && node != null; i++) node = node.next;
        return node;
    }

    /**
     * Takes the node out of the list and joins its neighbours; the node keeps its own links, so a
     * caller may still step from it to its former next.
     */
    public void unlink(Node2<T> node) {
        if (node.prev == null) first = node.next;
        else node.prev.next = node.next;
        if (node.next == null) last = node.prev;
        else node.next.prev = node.prev;
    }

    /**
     * Inserts a new node with the item before succ, or at the end when succ is null.
     */
    public void linkBefore(T item, Node2<T> succ) {
        Node2<T> node = new Node2<>(item);
        node.next = succ;
        node.prev = (succ == null) ? last : succ.prev;
        if (node.prev == null) first = node;
        else node.prev.next = node;
        if (succ == null) last = node;
        else succ.prev = node;
    }

    /**
     * One element of the list with its neighbours.
     */
    public static class Node2<T> {
        public T item;
        public Node2<T> prev;
        public Node2<T> next;

        Node2(T item) {
            this.item = item;
        }
    }
}
