/*
 * Stand-in for the Coral engine's growable object list (not the original engine).
 */
package Coral.Util;

public final class ObjectList {
    public int size;
    private Object[] items = new Object[8];

    public void add(Object item) {
        if (size == items.length) {
            Object[] grown = new Object[size << 1];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = item;
    }

    public Object get(int index) {
        return items[index];
    }

    public void removeAt(int index) {
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        items[--size] = null;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }
}
