import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Growable int list. count is the used size and items.length the capacity.
 */
public class IntList {
    private int[] items;
    private int count;

    public IntList(int initialCapacity) {
        super();

        count = 0;

        // items is null until here. Nothing is copied because count is 0.
        ensureCapacity(initialCapacity);
    }

    public void set(int value, int index) {
        items[index] = value;
    }

    public int get(int index) {
        return items[index];
    }

    public void add(int value) {
        // Expand the array if necessary by 10 slots.
        if (count >= items.length) {
            ensureCapacity(items.length + 10);
        }

        // Add the new value to the end of the list.
        items[count] = value;

        // Increment the value of the internal list size.
        count++;
    }

    public int getCount() {
        return count;
    }

    /**
     * No check here. count must stay at or below capacity, or later copies and reads fail.
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Replaces the array with exactly minCapacity slots. Going below count throws in arraycopy.
     */
    public void ensureCapacity(int minCapacity) {
        int[] temp = new int[minCapacity];

        if (count > 0) {
            System.arraycopy(items, 0, temp, 0, count);
        }

        items = temp;
    }

    public void copyTo(IntList copyTo) {
        // The target only grows when too small. Its slots past count keep old values.
        if (copyTo.items.length < count) {
            copyTo.items = new int[count];
        }

        System.arraycopy(items, 0, copyTo.items, 0, count);

        copyTo.count = count;
    }

    public void append(IntList other) {
        if (count + other.count > items.length) {
            ensureCapacity(count + other.count);
        }

        System.arraycopy(other.items, 0, items, count, other.count);

        count += other.count;
    }

    /**
     * Compares only the masked bits. With mask 0xFF, 0x1203 matches 0x0503. Returns -1 when
     * nothing matches.
     */
    public int indexOf(int val, int mask) {
        // For each item in this list..
        for (int i = 0; i < count; i++) {
            // Check to see if the current item matches the specified item.
            if ((items[i] & mask) == (val & mask)) {
                return i;
            }
        }

        return -1;   // No item found.
    }

    /**
     * Reads capacity, count, then count ints, the same order write uses. A stream that ends or
     * fails midway throws, so the caller does not take a part list as whole.
     */
    public void read(DataInputStream in) throws IOException {
        ensureCapacity(in.readInt());

        // Read # of elements in list.
        count = in.readInt();

        // Read each element of list.
        for (int i = 0; i < count; i++) {
            items[i] = in.readInt();
        }
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(items.length);

        out.writeInt(count);

        for (int i = 0; i < count; i++) {
            out.writeInt(items[i]);
        }
    }
}
