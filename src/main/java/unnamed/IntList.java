package unnamed;

import multime.MultiME;

public final class IntList {
    public int size;
    private int[] values;
    private int growStep;    

    static {
        MultiME.classLoaded("ag");
    }

    public IntList() {
        this(16);
    }
    
    private IntList(int initSize) {
        growStep = initSize;
        values = new int[growStep];
    }


    /**
     * Add an element to the end of the vector.
     *
     * @param value The value of the element to add
     */
    public final synchronized void add(int value) {
        int oldSize = this.size;
        /* Since we are adding an element we have to increment
         * the size
         */     
        this.size++;
        // Check if the added element fits in the vector
        if (oldSize >= this.values.length) {
            int[] oldValues = this.values;
            this.values = new int[oldSize + this.growStep];
            System.arraycopy(oldValues, 0, this.values, 0, oldSize);
        }
        // Add the element to the vector
        this.values[oldSize] = value;
    }
    
    private synchronized int removeAt(int index) {
        int value = this.values[index];
        for (int i = index; i < this.values.length - 1; ++i) {
            this.values[i] = 
                this.values[i + 1];
        }
        this.size--;
        return value;
    }

    public final synchronized int remove(int value) {
        int index;
        if ((index = indexOf(value, 0)) >= 0) {
            removeAt(index);
            return index;
        } else {
            return -1;
        }
    }
    
    private synchronized int indexOf(int value, int index) {
        for (int i = index; i < this.size; ++i) {
            if (value == this.values[i]) {
                return i;
            }
        }
        return -1;
    }

    public final boolean contains(int value) {
        if (this.indexOf(value, 0) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ag");
    }

    public static void staticSuperCleaningRoutine() {}
}
