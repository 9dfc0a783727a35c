package GalteDex;

/**
 * The DES key of TripleDesCore: the JDK expands it, so the schedule keeps the 8 key bytes.
 */
class DesKeySchedule {
    static void expand(byte[] key, int offset, int[] out) {
        for (int i = 0; i < 8; i++) {
            out[i] = key[offset + i];
        }
    }
}
