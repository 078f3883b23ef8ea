package oracle.opatchauto.core.binary;

/**
 * Handle of one binary patching session, made by OPatchAutoCore.initBinarySession. The session's
 * work is done by SessionPatches and OPatchAutoBinary; this type carries no state of its own.
 */
public class BinarySession {

    public BinarySession() {
    }
}
