package GalteDex;

/**
 * ByteStrings under the name SessionRecorder uses.
 */
class ByteUtil extends ByteStrings {
}
