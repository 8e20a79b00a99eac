package arrays;

/**
 * System.arraycopy in the argument order ArrayMap uses: the elements from startIndex up to endIndex
 * of source go to destination, starting at destinationOffset.
 */
public final class ArrayCopies {
    private ArrayCopies() {
    }

    public static void copyInts(int destinationOffset, int startIndex, int endIndex, int[] source, int[] destination) {
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static void copyObjects(int destinationOffset, int startIndex, int endIndex, Object[] source, Object[] destination) {
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }
}
