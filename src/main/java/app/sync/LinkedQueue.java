/*
 * Keeps a doubly linked list where add pushes each value at the head and hands back its node, and
 * remove takes such a node and unlinks it in constant time by patching head, tail, the neighbour
 * links and size.
 */
package app.sync;

public class LinkedQueue<T> implements TypedPayload<T> {
    public TypedMarker<T> head;
    public TypedMarker<T> tail;
    public int size = 0;

    public int getSize() {
        return this.size;
    }

    /**
     * The first node becomes both head and tail; later ones go in front, so adding a then b leaves
     * head b and tail a.
     */
    public TypedMarker<T> add(T obj) {
        TypedMarker<T> oldHead = this.head;
        Node<T> node = new Node<>(null, obj, oldHead);
        this.head = node;
        if (oldHead == null) {
            this.tail = node;
        } else {
            ((Node<T>) oldHead).prev = node;
        }
        this.size++;
        return node;
    }

    /**
     * The handle must be a node still linked in this queue; its value is cleared after it is
     * unlinked.
     */
    public void remove(TypedMarker<T> ds) {
        Node<T> ref = (Node<T>) ds;
        ref.getValue();
        TypedMarker<T> next = ref.getNext();
        TypedMarker<T> prev = ref.prev;
        if (prev == null) {
            this.head = next;
        } else {
            ((Node<T>) prev).next = next;
            ref.prev = null;
        }
        if (next == null) {
            this.tail = prev;
        } else {
            ((Node<T>) next).prev = prev;
            ref.next = null;
        }
        ref.setValue(null);
        this.size--;
    }

    public static class Node<Y> implements TypedMarker<Y> {
        public Y value;
        public TypedMarker<Y> next;
        public TypedMarker<Y> prev;

        public Node(TypedMarker<Y> prev2, Y value2, TypedMarker<Y> next2) {
            this.value = value2;
            this.next = next2;
            this.prev = prev2;
        }

        public Y getValue() {
            return this.value;
        }

        public TypedMarker<Y> getNext() {
            return this.next;
        }

        public void setValue(Y value2) {
            this.value = value2;
        }
    }
}
